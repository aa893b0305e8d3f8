/*
 * Reads the Windows build number from the registry once, during class initialisation, and keeps it
 * in BUILD. hasMediaSessions only compares that cached value, so later calls neither touch the
 * registry nor log again.
 */
package evo.systems.base.media;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

/**
 * The Windows build number, read once from the registry. Media sessions
 * exist from build 17763; older systems report "no media sessions" so that
 * tracks are read from window titles instead.
 */
final class WindowsBuild {

    private static final String VERSION_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
    private static final String BUILD_VALUE = "CurrentBuildNumber";

    /** The first build with media transport sessions. */
    private static final int FIRST_MEDIA_SESSION_BUILD = 17763;

    /** Unreadable: assume media sessions exist. */
    private static final int UNKNOWN_BUILD = -1;

    private static final String BUILD_UNREADABLE =
            "windows build number unreadable, assuming media sessions exist";
    private static final String NO_MEDIA_SESSIONS =
            "windows build {} has no media sessions, reading tracks from window titles";

    /** Read once when the class loads. */
    private static final int BUILD = readBuild();

    private WindowsBuild() {
    }

    static boolean hasMediaSessions() {
        // An unreadable build counts as having sessions, so a failed read keeps the session path.
        // Build 17134, for example, gives false.
        return BUILD == UNKNOWN_BUILD || BUILD >= FIRST_MEDIA_SESSION_BUILD;
    }

    private static int readBuild() {
        try {
            String text = Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE, VERSION_KEY, BUILD_VALUE);
            int build = Integer.parseInt(text.trim());
            if (build < FIRST_MEDIA_SESSION_BUILD) {
                EvoLog.info(LogCategory.MEDIA, NO_MEDIA_SESSIONS, build);
            }
            return build;
        } catch (RuntimeException | LinkageError ex) {
            EvoLog.warn(LogCategory.MEDIA, BUILD_UNREADABLE, ex);
            return UNKNOWN_BUILD;
        }
    }
}
