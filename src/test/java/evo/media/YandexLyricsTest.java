package evo.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.Evolution;
import evo.systems.base.media.lyrics.LyricsOrigin;
import evo.systems.base.media.lyrics.LyricsResult;
import evo.systems.base.media.lyrics.YandexAuth;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.media.MusicCatalogServer;
import standin.media.MusicCatalogServer.Service;
import standin.media.MusicCatalogServer.Track;
import standin.media.YandexOAuthServer;

/** Lyrics from the Yandex Music account: asked with the kept token only, and a rejected token is forgotten. */
class YandexLyricsTest {
    private static final String LRC = "[00:02.00]Only on the account\n[00:05.00]Second line\n";

    @Test
    void accountLyricsNeedATokenTheServerIssued() throws Exception {
        try (MusicCatalogServer catalog = MusicCatalogServer.start(); YandexOAuthServer oauth = YandexOAuthServer.start()) {
            for (String service : new String[] {"lrclib", "netease", "ytmusic", "yandex"}) {
                System.setProperty("evo." + service + ".url", catalog.url());
            }
            System.setProperty("evo.yandex.oauth.url", oauth.url());
            String[] titles = {"Forged", "Signed In", "Signed Out"};
            for (int id = 0; id < titles.length; id++) {
                catalog.add(new Track(id, "Echo Hall", titles[id], 190, LRC, null, null, Set.of(Service.YANDEX_MUSIC)));
            }
            // A token the server never issued, kept from an earlier session: the server rejects it.
            Path tokenFile = Evolution.DIRECTORY.toPath().resolve("yandex-music.json");
            Files.createDirectories(tokenFile.getParent());
            Files.writeString(tokenFile, "{\"token\":\"forged\"}");
            YandexAuth auth = YandexAuth.getInstance();
            assertTrue(auth.connected());
            assertEquals(LyricsOrigin.NONE, LyricsLookupTest.resolve("Echo Hall", "Forged", 190).origin());
            assertFalse(auth.connected());
            assertFalse(Files.exists(tokenFile));

            auth.login();
            String userCode = null;
            for (int attempt = 0; attempt < 50 && userCode == null; attempt++, Thread.sleep(100L)) {
                userCode = oauth.waitingUserCode();
            }
            assertTrue(oauth.approve(userCode));
            for (int attempt = 0; attempt < 50 && !auth.connected(); attempt++) {
                Thread.sleep(100L);
            }
            LyricsResult result = LyricsLookupTest.resolve("Echo Hall", "Signed In", 190);
            assertNotNull(result);
            assertEquals(LyricsOrigin.YANDEX_MUSIC, result.origin());
            assertEquals(5_000L, result.lyrics().lines().get(1).startMillis());
            assertEquals("Second line", result.lyrics().lines().get(1).text());

            auth.logout();
            assertEquals(LyricsOrigin.NONE, LyricsLookupTest.resolve("Echo Hall", "Signed Out", 190).origin());
        }
    }
}
