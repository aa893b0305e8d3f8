/*
 * Runs a background verification loop that waits until the user is authorized and a hardware id
 * exists, then asks the server for a verdict about once a minute and switches client modules off
 * or back on to match it. The heartbeat thread alone decides transitions in tick and owns
 * revokeStreak, while the actual module toggling is handed to the game thread through
 * Minecraft.execute. The suspended flag is volatile so any thread can read it through isSuspended,
 * and the list of switched-off modules is shared between the suspend and restore tasks under
 * SNAPSHOT_LOCK. Nothing runs until initialize is called; later calls do nothing.
 */
package evo.systems.security;

import evo.Evolution;
import evo.systems.auth.AuthService;
import evo.systems.auth.EvoUser;
import evo.systems.auth.HardwareId;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleManager;
import evo.systems.base.notify.NotificationManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Continuous server verification. A background thread sends the session token
 * and hardware id to the server; once a revoked verdict is confirmed,
 * {@link #isSuspended()} goes true and all enabled modules are switched off.
 * An active verdict afterwards restores the modules that were switched off.
 */
public final class SessionHeartbeat {

    // Thread
    private static final String THREAD_NAME = "evo-session-heartbeat";

    // Cadence
    private static final long READINESS_POLL_MILLIS = 500L;
    /**
     * Normal wait between verdicts, used after ACTIVE, after any other non-REVOKED verdict, and
     * once the client is already suspended.
     */
    private static final long INTERVAL_MILLIS = 60_000L;
    /**
     * Shorter wait after an unconfirmed REVOKED verdict, so the confirming check comes 15 s later
     * instead of a minute later.
     */
    private static final long CONFIRM_BACKOFF_MILLIS = 15_000L;
    /**
     * REVOKED verdicts needed before suspending; the streak is capped at this value and only an
     * ACTIVE verdict resets it, so other verdicts in between do not break it.
     */
    private static final int REVOKE_CONFIRM_COUNT = 2;

    // Notifications
    private static final String NOTIFY_TITLE = "Session";
    private static final String NOTIFY_SUSPENDED = "revoked - modules off";
    private static final String NOTIFY_RESTORED = "restored";

    // Synchronization
    private static final Object LOCK = new Object();
    /**
     * Guards suspendedModules, which the suspend task fills and the restore task replays and
     * empties.
     */
    private static final Object SNAPSHOT_LOCK = new Object();

    /**
     * Exactly the modules we switched off on revoke, recorded so restore turns back on only those, never a
     * module the user disabled on purpose.
     */
    private static final List<evo.systems.base.modules.Module> suspendedModules = new ArrayList<>();

    /**
     * Set under LOCK so that only the first initialize call creates the thread.
     */
    private static volatile boolean started;
    private static volatile boolean suspended;
    /**
     * Read and written only on the heartbeat thread inside tick, so it needs neither volatile nor
     * a lock.
     */
    private static int revokeStreak;

    private SessionHeartbeat() {
    }

    /**
     * Starts the single daemon thread (idempotent). It polls until credentials
     * are available before contacting the server.
     */
    public static void initialize() {
        synchronized (LOCK) {
            if (started) {
                return;
            }
            started = true;
        }
        // Daemon, so the heartbeat never keeps the JVM alive at shutdown.
        Thread thread = new Thread(SessionHeartbeat::run, THREAD_NAME);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Whether the client is suspended by the current verdict.
     */
    public static boolean isSuspended() {
        return suspended;
    }

    private static void run() {
        // The loop ends only through an interrupt, which sleepQuietly reports as false.
        while (!Thread.currentThread().isInterrupted()) {
            String token = token();
            String hwid = HardwareId.get();
            long sleep;
            // Without a token or hardware id there is nothing to send, so the loop polls again in
            // 500 ms instead of calling the server.
            if (token == null || hwid == null) {
                sleep = READINESS_POLL_MILLIS;
            } else {
                sleep = tick(token, hwid);
            }
            if (!sleepQuietly(sleep)) {
                return;
            }
        }
    }

    /**
     * One verification cycle; returns how long to wait before the next one.
     */
    private static long tick(String token, String hwid) {
        AttestClient.Verdict verdict = AttestClient.heartbeat(token, hwid);
        if (verdict == AttestClient.Verdict.ACTIVE) {
            revokeStreak = 0;
            // Restoring only when suspended keeps routine ACTIVE verdicts from touching modules or
            // showing a notification.
            if (suspended) {
                restore();
            }
            return INTERVAL_MILLIS;
        }

        // A verdict that is neither ACTIVE nor REVOKED skips this and leaves the streak as it was.
        if (verdict == AttestClient.Verdict.REVOKED && revokeStreak < REVOKE_CONFIRM_COUNT) {
            revokeStreak++;
        }

        // Trace: first REVOKED gives streak 1, no suspend, returns 15000; second REVOKED gives
        // streak 2, suspend sets suspended, returns 60000; later non-ACTIVE verdicts only
        // reassert.
        if (suspended) {
            reassert();
        } else if (revokeStreak >= REVOKE_CONFIRM_COUNT) {
            suspend();
        }
        return verdict == AttestClient.Verdict.REVOKED && !suspended ? CONFIRM_BACKOFF_MILLIS : INTERVAL_MILLIS;
    }

    // Suspend / restore

    private static void suspend() {
        // Set before the game-thread task runs, so isSuspended reports true at once and the next
        // tick reasserts instead of suspending again.
        suspended = true;
        EvoLog.warn(LogCategory.SECURITY, "session heartbeat suspended client (server verdict revoked)");
        Minecraft.getInstance().execute(() -> {
            ModuleManager manager = manager();
            if (manager == null) {
                return;
            }
            synchronized (SNAPSHOT_LOCK) {
                // The snapshot is rebuilt from scratch, so only modules enabled at this moment are
                // turned back on by restore.
                suspendedModules.clear();
                for (evo.systems.base.modules.Module module : manager.getModules()) {
                    if (module.isEnabled()) {
                        suspendedModules.add(module);
                        module.setToggled(false);
                    }
                }
            }
            showNotification(NOTIFY_SUSPENDED);
        });
    }

    private static void restore() {
        // Cleared before the posted task runs; with the streak already reset, the next REVOKED
        // verdict must be confirmed again before another suspend.
        suspended = false;
        EvoLog.info(LogCategory.SECURITY, "session heartbeat restored client (server verdict active)");
        Minecraft.getInstance().execute(() -> {
            ModuleManager manager = manager();
            synchronized (SNAPSHOT_LOCK) {
                // Without a module manager nothing is re-enabled, but the snapshot is still
                // cleared so a stale list is never replayed later.
                if (manager != null) {
                    for (evo.systems.base.modules.Module module : suspendedModules) {
                        if (!module.isEnabled()) {
                            module.setToggled(true);
                        }
                    }
                }
                suspendedModules.clear();
            }
            showNotification(NOTIFY_RESTORED);
        });
    }

    /**
     * Re-disables any module that was enabled while suspended.
     */
    private static void reassert() {
        // Modules switched off here are not added to the snapshot, so a later restore leaves them
        // off.
        Minecraft.getInstance().execute(() -> {
            ModuleManager manager = manager();
            if (manager == null) {
                return;
            }
            for (evo.systems.base.modules.Module module : manager.getModules()) {
                if (module.isEnabled()) {
                    module.setToggled(false);
                }
            }
        });
    }

    // Helpers

    private static void showNotification(String status) {
        NotificationManager notifier = Evolution.getInstance().getNotifyManager();
        // With no notifier the state change still happens, just without a notification.
        if (notifier != null) {
            notifier.addCustomNotification(Category.MISC.getIcon(), NOTIFY_TITLE, status);
        }
    }

    private static ModuleManager manager() {
        return Evolution.getInstance().getModuleManager();
    }

    private static String token() {
        // An unauthorized session yields null, which run treats as not ready.
        if (!AuthService.isAuthorized()) {
            return null;
        }
        EvoUser user = AuthService.user();
        return user == null ? null : user.token();
    }

    private static boolean sleepQuietly(long millis) {
        try {
            // Clamped to at least READINESS_POLL_MILLIS, so a zero or negative wait still pauses
            // 500 ms.
            Thread.sleep(Math.max(millis, READINESS_POLL_MILLIS));
            return true;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the while condition in run also sees it.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
