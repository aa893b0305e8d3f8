/*
 * The native whisper.cpp engine, reached through JNA with the C API of whisper.h: open loads the
 * library and a model with whisper_init_from_file_with_params, transcribe runs whisper_full with
 * greedy sampling on 16 kHz mono samples and reads every segment's text and its t0 and t1, and
 * close frees the context. Both parameter structs go by value. The context parameters are kept as
 * the library's defaults, so they are carried as opaque bytes; of the full parameters only the
 * leading fields up to suppress_nst are declared, in whisper.h's order (whisper.cpp 1.7.x), and the
 * rest is carried as opaque bytes as well. Both are sized above the header's structs, which by
 * value are passed and returned through memory, so the library reads and writes only its own size.
 */
package evo.systems.base.media.whisper;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class WhisperEngine implements AutoCloseable {
    /** WHISPER_SAMPLING_GREEDY of enum whisper_sampling_strategy. */
    private static final int SAMPLING_GREEDY = 0;
    private static final byte FALSE = 0;
    private static final byte TRUE = 1;
    private static final String MODEL_FAILURE = "whisper could not load the model ";
    private static final String RUN_FAILURE = "whisper_full returned ";

    private final WhisperLibrary library;
    private final Pointer context;

    /** One recognised segment: its bounds in whisper's 10 ms units from the window's start, and its text. */
    record Segment(long t0, long t1, String text) {
    }

    private WhisperEngine(WhisperLibrary library, Pointer context) {
        this.library = library;
        this.context = context;
    }

    /** Loads the native library by name and the model file; a missing library throws UnsatisfiedLinkError. */
    static WhisperEngine open(String libraryName, Path model) {
        WhisperLibrary library = Native.load(libraryName, WhisperLibrary.class);
        Pointer context = library.whisper_init_from_file_with_params(model.toString(),
                library.whisper_context_default_params());
        if (context == null) {
            throw new IllegalStateException(MODEL_FAILURE + model.getFileName());
        }
        return new WhisperEngine(library, context);
    }

    /**
     * Recognises one window of 16 kHz mono samples; {@code language} is a code such as "en", or
     * "auto" to detect it.
     */
    List<Segment> transcribe(float[] samples, String language) {
        FullParams params = library.whisper_full_default_params(SAMPLING_GREEDY);
        params.language = language;
        params.print_progress = FALSE;
        params.print_timestamps = FALSE;
        // Non-speech tokens such as "[Music]" are not lyrics.
        params.suppress_nst = TRUE;
        int result = library.whisper_full(context, params, samples, samples.length);
        if (result != 0) {
            throw new IllegalStateException(RUN_FAILURE + result);
        }
        int count = library.whisper_full_n_segments(context);
        List<Segment> segments = new ArrayList<>(count);
        for (int segment = 0; segment < count; segment++) {
            Pointer text = library.whisper_full_get_segment_text(context, segment);
            segments.add(new Segment(library.whisper_full_get_segment_t0(context, segment),
                    library.whisper_full_get_segment_t1(context, segment),
                    text == null ? "" : text.getString(0, StandardCharsets.UTF_8.name())));
        }
        return segments;
    }

    @Override
    public void close() {
        library.whisper_free(context);
    }

    /** The functions of whisper.h that are called. */
    public interface WhisperLibrary extends Library {
        ContextParams whisper_context_default_params();

        Pointer whisper_init_from_file_with_params(String pathModel, ContextParams params);

        FullParams whisper_full_default_params(int strategy);

        int whisper_full(Pointer context, FullParams params, float[] samples, int nSamples);

        int whisper_full_n_segments(Pointer context);

        Pointer whisper_full_get_segment_text(Pointer context, int segment);

        long whisper_full_get_segment_t0(Pointer context, int segment);

        long whisper_full_get_segment_t1(Pointer context, int segment);

        void whisper_free(Pointer context);
    }

    /** struct whisper_context_params, as the library's defaults. */
    @Structure.FieldOrder({"opaque"})
    public static class ContextParams extends Structure implements Structure.ByValue {
        public byte[] opaque = new byte[256];
    }

    /** struct whisper_full_params; C bool fields are bytes. */
    @Structure.FieldOrder({"strategy", "n_threads", "n_max_text_ctx", "offset_ms", "duration_ms",
            "translate", "no_context", "no_timestamps", "single_segment", "print_special", "print_progress",
            "print_realtime", "print_timestamps", "token_timestamps", "thold_pt", "thold_ptsum", "max_len",
            "split_on_word", "max_tokens", "debug_mode", "audio_ctx", "tdrz_enable", "suppress_regex",
            "initial_prompt", "prompt_tokens", "prompt_n_tokens", "language", "detect_language",
            "suppress_blank", "suppress_nst", "rest"})
    public static class FullParams extends Structure implements Structure.ByValue {
        public int strategy;
        public int n_threads;
        public int n_max_text_ctx;
        public int offset_ms;
        public int duration_ms;
        public byte translate;
        public byte no_context;
        public byte no_timestamps;
        public byte single_segment;
        public byte print_special;
        public byte print_progress;
        public byte print_realtime;
        public byte print_timestamps;
        public byte token_timestamps;
        public float thold_pt;
        public float thold_ptsum;
        public int max_len;
        public byte split_on_word;
        public int max_tokens;
        public byte debug_mode;
        public int audio_ctx;
        public byte tdrz_enable;
        public Pointer suppress_regex;
        public Pointer initial_prompt;
        public Pointer prompt_tokens;
        public int prompt_n_tokens;
        public String language;
        public byte detect_language;
        public byte suppress_blank;
        public byte suppress_nst;
        /** Every later field (decoding thresholds, callbacks, grammar, ...) as the defaults left it. */
        public byte[] rest = new byte[1024];
    }
}
