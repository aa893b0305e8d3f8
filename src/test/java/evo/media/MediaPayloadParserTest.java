package evo.systems.base.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The tab-separated status line that media backends print, turned into a snapshot. */
class MediaPayloadParserTest {

    @Test
    void fieldsAreReadAndTimesScaledByTheDivisor() {
        MediaSnapshot snapshot = MediaPayloadParser.parse(
                "Playing\tThe Band\tA Song\t61500000.9\t215000000\tfile:///tmp/cover.png\n", 1_000L);
        assertTrue(snapshot.playing());
        assertEquals("The Band", snapshot.artist());
        assertEquals("A Song", snapshot.title());
        assertEquals(61_500L, snapshot.positionMillis());
        assertEquals(215_000L, snapshot.durationMillis());
        assertEquals("file:///tmp/cover.png", snapshot.artworkKey());
    }

    @Test
    void malformedLinesGiveNoTrack() {
        assertSame(MediaSnapshot.EMPTY, MediaPayloadParser.parse("Playing\tArtist\tTitle\t5", 1L));
        assertSame(MediaSnapshot.EMPTY, MediaPayloadParser.parse("Paused\tArtist\t\t5\t10", 1L));
        MediaSnapshot paused = MediaPayloadParser.parse("paused\t\tSong\tabc\t10", 0L);
        assertFalse(paused.playing());
        assertEquals(0L, paused.positionMillis());
        assertEquals(10L, paused.durationMillis());
    }

    @Test
    void emptyFieldsAtEitherEndKeepTheirColumns() {
        MediaSnapshot noLength = MediaPayloadParser.parse("Playing\tThe Band\tA Song\t5000000\t\t\n", 1_000L);
        assertTrue(noLength.playing());
        assertEquals("The Band", noLength.artist());
        assertEquals("A Song", noLength.title());
        assertEquals("The Band", MediaPayloadParser.parse("\tThe Band\tA Song\t5\t10", 1L).artist());
    }
}
