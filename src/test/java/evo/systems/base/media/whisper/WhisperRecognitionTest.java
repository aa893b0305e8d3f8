package evo.systems.base.media.whisper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

/**
 * What runs without the native engine: captured 48 kHz PCM brought to whisper's 16 kHz through the
 * PcmSink, the recognized segments of a window queued as timed lines, and the state shown while
 * models download from a local server that answers each download only when the test lets it.
 */
class WhisperRecognitionTest {
    private static final CountDownLatch BASE_ASKED = new CountDownLatch(1);
    private static final CountDownLatch SMALL_ASKED = new CountDownLatch(1);
    private static final CountDownLatch BASE_ANSWER = new CountDownLatch(1);
    private static final CountDownLatch SMALL_ANSWER = new CountDownLatch(1);

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                boolean base = exchange.getRequestURI().getPath().endsWith(WhisperModel.BASE.fileName());
                (base ? BASE_ASKED : SMALL_ASKED).countDown();
                try {
                    (base ? BASE_ANSWER : SMALL_ANSWER).await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.setProperty("evo.whisper.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void capturedAudioBecomesAWindowAndItsSegmentsTimedLines() {
        SpeechBuffer buffer = new SpeechBuffer();
        float[] stream = new float[96_000];
        for (int index = 0; index < stream.length; index++) {
            stream[index] = index % 3 * 0.3f; // 0, 0.3, 0.6: each 16 kHz sample is their mean
        }
        // A batch whose length isn't a multiple of 3 carries its open span into the next one.
        long before = System.nanoTime();
        buffer.accept(stream, 47_999, 48_000);
        long after = System.nanoTime();
        assertNull(buffer.take(32_000));
        buffer.accept(Arrays.copyOfRange(stream, 47_999, 96_000), 48_001, 48_000);
        SpeechBuffer.Window window = buffer.take(32_000);
        assertEquals(32_000, window.samples().length);
        for (float sample : window.samples()) {
            assertEquals(0.3f, sample, 1e-6f);
        }
        // The first batch ended when it arrived, so its first sample was heard about a second before.
        long heard = 15_999 * 1_000_000_000L / 16_000;
        assertTrue(window.startNanos() >= before - heard && window.startNanos() <= after - heard);
        assertNull(buffer.take(1));

        WhisperTranscriber transcriber = WhisperTranscriber.getInstance();
        transcriber.queue("Wren & Pike - Paper Boats", window, List.of(new WhisperEngine.Segment(0, 150, " la la "),
                new WhisperEngine.Segment(150, 200, " "), new WhisperEngine.Segment(200, 320, "over the water")));
        TranscriptLine first = transcriber.poll(0L);
        assertEquals("la la", first.text());
        assertEquals("Wren & Pike - Paper Boats", first.trackKey());
        assertEquals(window.startNanos(), first.startNanos());
        assertEquals(window.startNanos() + 1_500_000_000L, first.endNanos());
        TranscriptLine second = transcriber.poll(first.sequence());
        assertTrue(second.sequence() > first.sequence());
        assertEquals("over the water", second.text());
        assertEquals(window.startNanos() + 2_000_000_000L, second.startNanos());
        assertEquals(window.startNanos() + 3_200_000_000L, second.endNanos());
        assertNull(transcriber.poll(second.sequence()));
    }

    /** The transcriber's worker thread that is running now. */
    private static Thread worker() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("evolution-whisper")).findFirst().orElseThrow();
    }

    @Test
    void aModelNoLongerWantedLeavesTheStateToTheOneThatIs() throws InterruptedException {
        WhisperTranscriber transcriber = WhisperTranscriber.getInstance();
        transcriber.request("Wren & Pike - Paper Boats", WhisperModel.BASE, "en");
        BASE_ASKED.await();
        Thread first = worker();
        transcriber.request("Wren & Pike - Paper Boats", WhisperModel.SMALL, "en");
        SMALL_ASKED.await();
        // The first model's download fails after the switch: the second one is still downloading.
        BASE_ANSWER.countDown();
        first.join();
        assertEquals(WhisperTranscriber.State.DOWNLOADING, transcriber.state());
        Thread second = worker();
        SMALL_ANSWER.countDown();
        second.join();
        assertEquals(WhisperTranscriber.State.FAILED, transcriber.state());
    }
}
