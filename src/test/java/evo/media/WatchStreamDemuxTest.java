package evo.systems.media.watch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.media.VideoHostServer;

/**
 * A fragmented MP4 that the test builds, two one-second segments of two samples each, streamed
 * from the video host stand-in through the range reader into the demuxer.
 */
class WatchStreamDemuxTest {
    private static final byte[] AVCC = {1, 66, 0, 30, -1, -31, 0, 0, 1, 0, 0};
    private static VideoHostServer host;

    @BeforeAll
    static void startHost() throws IOException {
        host = VideoHostServer.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @Test
    void demuxerIndexesSegmentsAndReadsSamplesOverRanges() throws IOException {
        Mp4Demuxer demuxer = open(host.publish("video.mp4", fragmentedMp4(true)));
        assertTrue(demuxer.isVideo());
        assertArrayEquals(AVCC, demuxer.codecConfig());
        assertEquals(2, demuxer.segmentCount());
        assertEquals(1, demuxer.segmentAt(1_500L));
        List<Mp4Demuxer.Sample> samples = demuxer.readSegment(1);
        assertEquals(List.of(1_000L, 1_500L), samples.stream().map(Mp4Demuxer.Sample::ptsMs).toList());
        assertTrue(samples.get(0).sync());
        assertFalse(samples.get(1).sync());
        ByteBuffer data = demuxer.read(samples.get(1), null);
        assertEquals("segment1-sample1", StandardCharsets.US_ASCII.decode(data).toString());
    }

    @Test
    void streamWithoutSegmentIndexIsRefused() {
        String url = host.publish("noindex.mp4", fragmentedMp4(false));
        IOException refused = assertThrows(IOException.class, () -> open(url));
        assertEquals("stream has no segment index", refused.getMessage());
    }

    @Test
    void runWithoutDataOffsetFollowsThePreviousRun() throws IOException {
        Mp4Demuxer demuxer = open(host.publish("runs.mp4", fragmentedMp4(true, true)));
        List<Mp4Demuxer.Sample> samples = demuxer.readSegment(0);
        assertEquals(List.of(0L, 500L), samples.stream().map(Mp4Demuxer.Sample::ptsMs).toList());
        ByteBuffer data = demuxer.read(samples.get(1), null);
        assertEquals("segment0-sample1", StandardCharsets.US_ASCII.decode(data).toString());
    }

    private static Mp4Demuxer open(String url) throws IOException {
        return Mp4Demuxer.open(new HttpRangeChannel(new RangeBlockReader(url)));
    }

    private static byte[] fragmentedMp4(boolean indexed) {
        return fragmentedMp4(indexed, false);
    }

    private static byte[] fragmentedMp4(boolean indexed, boolean splitRuns) {
        byte[] avc1 = concat(new byte[78], box("avcC", AVCC));
        byte[] stsd = box("stsd", ints(0, 1), box("avc1", avc1));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 1_000, 2_000, 0));
        byte[] trak = box("trak", box("mdia", mdhd, box("minf", box("stbl", stsd))));
        byte[] moov = box("moov", trak, box("mvex", box("trex", ints(0, 1, 1, 500, 0, 0))));
        byte[][] segments = {segment(0, splitRuns), segment(1, splitRuns)};
        byte[] sidx = box("sidx", ints(0, 1, 1_000, 0, 0, 2),
                ints(segments[0].length, 1_000, 0x90000000), ints(segments[1].length, 1_000, 0x90000000));
        return concat(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0)), moov,
                indexed ? sidx : new byte[0], segments[0], segments[1]);
    }

    /**
     * A moof with one run of two samples, the second not a sync sample, followed by its mdat; or,
     * split, with one run a sample, the second run without a data offset.
     */
    private static byte[] segment(int index, boolean splitRuns) {
        byte[] first = ("segment" + index + "-sample0").getBytes(StandardCharsets.US_ASCII);
        byte[] second = ("segment" + index + "-sample1").getBytes(StandardCharsets.US_ASCII);
        int moofSize = 8 + (8 + 8) + (8 + (8 + 8) + (8 + 8) + (8 + 12 + 24)) + (splitRuns ? 16 : 0);
        byte[] runs = splitRuns
                ? concat(box("trun", ints(0x701, 1, moofSize + 8, 500, first.length, 0)),
                        box("trun", ints(0x700, 1, 500, second.length, 0x10000)))
                : box("trun", ints(0x701, 2, moofSize + 8, 500, first.length, 0, 500, second.length, 0x10000));
        byte[] traf = box("traf", box("tfhd", ints(0, 1)), box("tfdt", ints(0, index * 1_000)), runs);
        return concat(box("moof", box("mfhd", ints(0, index + 1)), traf), box("mdat", first, second));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(body.length + 8), type.getBytes(StandardCharsets.US_ASCII), body);
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
