/*
 * Keeps the list of offline and Microsoft accounts, loads it lazily from AccountStore and saves it
 * after every change, and switches the running client to a chosen account. Microsoft sign-in and
 * account switching run on one daemon worker thread, guarded by the busy flag. They report
 * progress through post(), whose message fields the UI reads through the generated getters.
 * beginMicrosoft() starts a LoginCallbackServer whose code callback feeds completeMicrosoft().
 * login() either applies an offline session directly or validates, and if needed refreshes, the
 * stored Microsoft tokens before applySession() swaps the client's session objects on the client
 * thread.
 */
package evo.systems.accounts;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;

import evo.mixin.MinecraftClientSessionAccessor;
import evo.systems.auth.HardwareId;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Getter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.chat.report.ReportEnvironment;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.client.telemetry.ClientTelemetryManager;
import net.minecraft.server.Services;
import net.minecraft.util.Util;

public final class AccountManager
{
    /**
     * A single thread runs tasks in submission order, so completeMicrosoft(), which the code
     * callback submits, only starts after the beginMicrosoft() task that created the server has
     * finished; the daemon flag keeps it from holding the JVM open at exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable ->
    {
        Thread thread = new Thread(runnable, "evo-accounts");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Copy-on-write because all() hands this live list to other threads while the worker adds
     * accounts; each iteration sees a fixed snapshot.
     */
    private static final List<Account> accounts = new CopyOnWriteArrayList<>();
    private static volatile boolean loaded;
    /**
     * Time of the first deferred load attempt, or 0 while no attempt has waited on the hardware
     * ID.
     */
    private static volatile long loadFirstTriedAt;

    @Getter
    private static volatile boolean busy;

    @Getter
    private static volatile String message;

    @Getter
    private static volatile boolean messageError;

    @Getter
    private static volatile long messageAt;

    /**
     * Callback server of the sign-in in progress, or null when none is running;
     * completeMicrosoft() treats null as an ended attempt.
     */
    private static volatile LoginCallbackServer authServer;

    private AccountManager()
    {
    }

    /**
     * Returns the live list rather than a copy; it stays empty while a legacy-format load is still
     * being deferred.
     */
    public static List<Account> all()
    {
        ensureLoaded();
        return accounts;
    }

    // A legacy store needs the HWID to be read; loading waits up to five seconds for it to be
    // computed and then loads anyway.
    private static synchronized void ensureLoaded()
    {
        if (loaded)
        {
            return;
        }

        // With no store file there is nothing to read, so the empty list is accepted as loaded.
        if (!AccountStore.fileExists())
        {
            loaded = true;
            return;
        }

        if (AccountStore.isLegacyFormat() && HardwareId.get() == null)
        {
            HardwareId.computeAsync();
            if (loadFirstTriedAt == 0L)
            {
                loadFirstTriedAt = System.currentTimeMillis();
            }
            // For example, a first call at t=0 records the time and returns with the list
            // untouched, and a call at t=3000 returns again. A call at t=5200 loads the store even
            // though the hardware ID is still null.
            if (System.currentTimeMillis() - loadFirstTriedAt < 5_000L)
            {
                return;
            }
        }

        // Clearing first keeps a load from adding the stored accounts on top of ones already in
        // the list.
        accounts.clear();
        accounts.addAll(AccountStore.load());
        loaded = true;
    }

    public static String currentName()
    {
        return Minecraft.getInstance().getUser().getName();
    }

    /**
     * Accounts with a UUID are matched by profile ID, others by an exact, case-sensitive name.
     */
    public static boolean isActive(final Account account)
    {
        User user = Minecraft.getInstance().getUser();
        UUID accountUuid = account.getUuid();
        if (accountUuid != null)
        {
            return accountUuid.equals(user.getProfileId());
        }
        return account.getName().equals(user.getName());
    }

    public static void addOffline(final String name)
    {
        ensureLoaded();
        if (!loaded)
        {
            post("Accounts are still loading, try again shortly", true);
            return;
        }
        String nick = name.trim();
        // The name is trimmed first. For example, "Steve_01" passes, while "Steve 01" fails the
        // pattern and a 17-character name fails the length check.
        if (nick.isEmpty() || nick.length() > 16 || !nick.matches("[A-Za-z0-9_]+"))
        {
            post("Nickname must be 1-16 letters, digits or _", true);
            return;
        }
        for (Account account : accounts)
        {
            // Duplicates are checked case-insensitively and only against offline accounts, so a
            // Microsoft account with the same name does not block the addition.
            if (account.getType() == Account.Type.OFFLINE && account.getName().equalsIgnoreCase(nick))
            {
                post("This account is already added", true);
                return;
            }
        }
        accounts.add(Account.offline(nick));
        AccountStore.save(accounts);
        post("Added " + nick, false);
    }

    public static void remove(final Account account)
    {
        ensureLoaded();
        accounts.remove(account);
        AccountStore.save(accounts);
    }

    /**
     * busy stays set until the server's error callback runs, the task below fails, or
     * completeMicrosoft() finishes.
     */
    public static void beginMicrosoft()
    {
        if (busy)
        {
            return;
        }
        busy = true;
        post("Opening the browser...", false);

        EXECUTOR.submit(() ->
        {
            closeAuthServer();
            try
            {
                // The code callback only queues completeMicrosoft() on the worker instead of
                // running it on the server's thread; the error callback clears busy and closes the
                // server itself.
                LoginCallbackServer server = new LoginCallbackServer(
                        code -> EXECUTOR.submit(() -> completeMicrosoft(code)),
                        error ->
                        {
                            post(error, true);
                            busy = false;
                            closeAuthServer();
                        });
                authServer = server;
                server.start();
                Util.getPlatform().openUri(URI.create(server.authUrl()));
                post("Waiting for the sign-in in your browser...", false);
            }
            catch (Exception exception)
            {
                post(friendly(exception), true);
                busy = false;
                closeAuthServer();
            }
        });
    }

    /**
     * Exchanges the browser code for Microsoft tokens, then for Xbox Live and XSTS tokens, then
     * for a Minecraft access token, and fetches the profile for it. The finally block clears busy
     * and closes the server on every path, including the early return.
     */
    private static void completeMicrosoft(final String code)
    {
        try
        {
            // Without a callback server the sign-in attempt has already ended.
            LoginCallbackServer server = authServer;
            if (server == null)
            {
                return;
            }
            post("Signing in to Xbox Live...", false);
            // The code is redeemed with the redirect URI reported by the same server that received
            // it.
            MicrosoftAuth.Tokens tokens = MicrosoftAuth.codeToTokens(code, server.redirectUri());
            MicrosoftAuth.XboxToken xbl = MicrosoftAuth.xblToXsts(MicrosoftAuth.msaToXbl(tokens.access()));

            post("Signing in to Minecraft...", false);
            String mcAccessToken = MicrosoftAuth.xstsToMinecraftToken(xbl);
            MicrosoftAuth.Profile profile = MicrosoftAuth.fetchProfile(mcAccessToken);

            ensureLoaded();
            Account existing = null;
            // An existing Microsoft account with the same UUID is updated in place with the new
            // name and tokens instead of being added twice.
            for (Account account : accounts)
            {
                if (account.getType() == Account.Type.MICROSOFT && profile.uuid().equals(account.getUuid()))
                {
                    existing = account;
                    break;
                }
            }
            if (existing == null)
            {
                Account created = new Account(Account.Type.MICROSOFT, profile.name(), profile.uuid(),
                        mcAccessToken, tokens.refresh());
                accounts.add(created);
            }
            else
            {
                existing.setName(profile.name());
                existing.setAccessToken(mcAccessToken);
                existing.setRefreshToken(tokens.refresh());
            }

            AccountStore.save(accounts);
            post("Added " + profile.name(), false);
        }
        catch (Exception exception)
        {
            post(friendly(exception), true);
        }
        finally
        {
            busy = false;
            closeAuthServer();
        }
    }

    /**
     * The in-world and already-active checks run on the calling thread before busy is set, so a
     * refused switch never reaches the worker.
     */
    public static void login(final Account account)
    {
        if (busy)
        {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (inWorld(minecraft))
        {
            post("Leave the world to switch accounts", true);
            return;
        }
        if (isActive(account))
        {
            post("This account is already active", true);
            return;
        }
        busy = true;

        EXECUTOR.submit(() ->
        {
            try
            {
                if (account.getType() == Account.Type.OFFLINE)
                {
                    // Offline sessions use the stored name and UUID with a fixed token string and
                    // an offline authentication service; this return still passes through finally,
                    // which clears busy.
                    applySession(account.getName(), account.getUuid(), "evo:offline", false);
                    post("Switched to " + account.getName(), false);
                    return;
                }

                if (!account.hasTokens())
                {
                    post("Sign-in data is missing, re-add this account", true);
                    return;
                }

                post("Checking the session...", false);
                String accessToken = account.getAccessToken();
                MicrosoftAuth.Profile profile;
                // Any failure fetching the profile is taken as an expired access token, so the
                // refresh token is redeemed and the full Xbox chain repeated. The new tokens are
                // set on the account before the second fetch, so if that fetch fails they stay in
                // memory but are not saved.
                try
                {
                    profile = MicrosoftAuth.fetchProfile(accessToken);
                }
                catch (Exception fetchError)
                {
                    post("Refreshing the session...", false);
                    MicrosoftAuth.Tokens tokens = MicrosoftAuth.refreshTokens(account.getRefreshToken());
                    MicrosoftAuth.XboxToken xbl = MicrosoftAuth.xblToXsts(MicrosoftAuth.msaToXbl(tokens.access()));
                    accessToken = MicrosoftAuth.xstsToMinecraftToken(xbl);
                    account.setAccessToken(accessToken);
                    account.setRefreshToken(tokens.refresh());
                    profile = MicrosoftAuth.fetchProfile(accessToken);
                }

                // Name and UUID come from the live profile and are saved before the session is
                // applied, so renames reach the store.
                account.setName(profile.name());
                account.setUuid(profile.uuid());
                AccountStore.save(accounts);

                applySession(profile.name(), profile.uuid(), accessToken, true);
                post("Switched to " + profile.name(), false);
            }
            catch (Exception exception)
            {
                post(friendly(exception), true);
            }
            finally
            {
                busy = false;
            }
        });
    }

    // Recreates the session services for the new account and swaps every field at once on the
    // client thread.
    private static void applySession(final String name, final UUID uuid, final String accessToken,
                                     final boolean premium)
    {
        Minecraft minecraft = Minecraft.getInstance();
        User newUser = new User(name, uuid, accessToken, Optional.empty(), Optional.empty());

        // Premium sessions get an online authentication service and a fetched game profile;
        // offline ones get an offline service and a game profile future completed with null.
        YggdrasilAuthenticationService authService = premium
                ? new YggdrasilAuthenticationService(minecraft.getProxy())
                : YggdrasilAuthenticationService.createOffline(minecraft.getProxy());
        Services newServices = Services.create(authService, minecraft.gameDirectory);
        ProfileResult gameProfile = premium
                ? newServices.sessionService().fetchProfile(uuid, true)
                : null;

        UserApiService userApiService;
        try
        {
            // A failure creating the API service falls back to the offline service, and a failure
            // fetching properties falls back to offline properties, so the switch still goes
            // ahead.
            userApiService = premium ? authService.createUserApiService(accessToken) : UserApiService.OFFLINE;
        }
        catch (Exception exception)
        {
            userApiService = UserApiService.OFFLINE;
        }
        UserApiService finalUserApiService = userApiService;
        UserApiService.UserProperties userProperties;
        try
        {
            userProperties = finalUserApiService.fetchProperties();
        }
        catch (Throwable throwable)
        {
            userProperties = UserApiService.OFFLINE_PROPERTIES;
        }
        UserApiService.UserProperties finalUserProperties = userProperties;

        // The new social manager keeps the current friends service and update handler and only
        // changes its API service. Everything is built here on the worker, leaving only field
        // assignment for the client thread.
        PlayerSocialManager playerSocialManager = new PlayerSocialManager(minecraft, finalUserApiService,
                minecraft.getPlayerSocialManager().friendsService,
                minecraft.getPlayerSocialManager().remoteFriendListUpdateHandler);
        ClientTelemetryManager telemetryManager = new ClientTelemetryManager(minecraft, finalUserApiService, newUser);
        ProfileKeyPairManager profileKeyPairManager = ProfileKeyPairManager.create(finalUserApiService, newUser,
                minecraft.gameDirectory.toPath());
        ReportingContext reportingContext = ReportingContext.create(ReportEnvironment.local(), finalUserApiService);

        minecraft.execute(() ->
        {
            // The client may have entered a world while the auth requests above ran;
            // re-check here so no field is swapped under a live session.
            if (inWorld(minecraft))
            {
                // login() posts its success message right after scheduling this task, so this
                // refusal replaces it.
                post("Leave the world to switch accounts", true);
                return;
            }
            MinecraftClientSessionAccessor session = (MinecraftClientSessionAccessor) minecraft;
            session.setApiServices(newServices);
            session.setSession(newUser);
            session.setGameProfileFuture(CompletableFuture.completedFuture(gameProfile));
            session.setUserApiService(finalUserApiService);
            session.setUserPropertiesFuture(CompletableFuture.completedFuture(finalUserProperties));
            session.setSocialInteractionsManager(playerSocialManager);
            session.setTelemetryManager(telemetryManager);
            session.setProfileKeys(profileKeyPairManager);
            session.setAbuseReportContext(reportingContext);
            minecraft.updateTitle();
        });
    }

    private static boolean inWorld(Minecraft minecraft)
    {
        // Any one of a level, a player, a connection or an integrated server counts as being in a
        // world.
        return minecraft.level != null
                || minecraft.player != null
                || minecraft.getConnection() != null
                || minecraft.getSingleplayerServer() != null;
    }

    private static void closeAuthServer()
    {
        // The field is cleared before closing, so a late completeMicrosoft() sees null and stops,
        // and repeated calls close the server only once.
        LoginCallbackServer server = authServer;
        authServer = null;
        if (server != null)
        {
            server.close();
        }
    }

    /**
     * A null or blank message becomes "Sign-in failed", and a 200-character message is cut to its
     * first 120 characters.
     */
    private static String friendly(final Exception exception)
    {
        String message = exception.getMessage();
        if (message == null || message.isBlank())
        {
            message = "Sign-in failed";
        }
        if (message.length() > 120)
        {
            message = message.substring(0, 120);
        }
        return message;
    }

    private static void post(final String text, final boolean error)
    {
        // One status slot that every operation overwrites, so the latest post wins; messageAt
        // records when it was written.
        message = text;
        messageError = error;
        messageAt = System.currentTimeMillis();
    }
}
