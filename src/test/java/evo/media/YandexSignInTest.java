package evo.media;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.base.media.lyrics.YandexAuth;

import org.junit.jupiter.api.Test;

import standin.media.YandexOAuthServer;

/** The Yandex Music sign-in runs the device flow against the OAuth stand-in. */
class YandexSignInTest {

    @Test
    void approvedDeviceCodeConnectsAndLogoutForgetsTheToken() throws Exception {
        try (YandexOAuthServer oauth = YandexOAuthServer.start()) {
            System.setProperty("evo.yandex.oauth.url", oauth.url());
            YandexAuth auth = YandexAuth.getInstance();
            auth.logout();
            auth.login();
            String userCode = null;
            for (int attempt = 0; attempt < 50 && userCode == null; attempt++) {
                Thread.sleep(100L);
                userCode = oauth.waitingUserCode();
            }
            assertNotNull(userCode, "no device code was requested");
            assertFalse(auth.connected());
            assertTrue(oauth.approve(userCode));
            for (int attempt = 0; attempt < 50 && !auth.connected(); attempt++) {
                Thread.sleep(100L);
            }
            assertTrue(auth.connected());
            auth.logout();
            assertFalse(auth.connected());
        }
    }
}
