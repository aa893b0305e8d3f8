/*
 * Stand-in for the Microsoft / Xbox Live / Minecraft sign-in service (a sign-in service is not
 * rebuilt; see README). It builds the browser sign-in address and the loopback redirect address
 * that LoginCallbackServer serves, and it answers every token or profile request with an
 * IOException, which AccountManager reports as a failed sign-in. Offline accounts do not use it.
 */
package evo.systems.accounts;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class MicrosoftAuth
{
    private static final String AUTHORIZE_URL = "https://login.live.com/oauth20_authorize.srf";
    private static final String CALLBACK_PATH = "/in_game_account_switcher_long_enough_uri_to_prevent_accidental_leaks_on_screensharing_even_if_you_have_like_extremely_big_screen_though_it_might_not_mork_but_we_will_try_it_anyway_to_prevent_funny_things_from_happening_or_something";
    private static final String CLIENT_ID_PROPERTY = "evo.microsoftClientId";
    private static final String SCOPE = "XboxLive.signin offline_access";
    private static final String UNAVAILABLE = "Microsoft sign-in is not available in this build";

    record Tokens(String access, String refresh)
    {
    }

    record XboxToken(String token, String userHash)
    {
    }

    record Profile(String name, UUID uuid)
    {
    }

    private MicrosoftAuth()
    {
    }

    static String redirectUri(final int port)
    {
        return "http://localhost:" + port + CALLBACK_PATH;
    }

    static String authUrl(final String redirectUri, final String state)
    {
        return AUTHORIZE_URL
                + "?client_id=" + encode(System.getProperty(CLIENT_ID_PROPERTY, ""))
                + "&response_type=code"
                + "&redirect_uri=" + encode(redirectUri)
                + "&scope=" + encode(SCOPE)
                + "&state=" + encode(state)
                + "&prompt=select_account";
    }

    static Tokens codeToTokens(final String code, final String redirectUri) throws IOException
    {
        throw new IOException(UNAVAILABLE);
    }

    static Tokens refreshTokens(final String refreshToken) throws IOException
    {
        throw new IOException(UNAVAILABLE);
    }

    static XboxToken msaToXbl(final String accessToken) throws IOException
    {
        throw new IOException(UNAVAILABLE);
    }

    static XboxToken xblToXsts(final XboxToken xbl) throws IOException
    {
        throw new IOException(UNAVAILABLE);
    }

    static String xstsToMinecraftToken(final XboxToken xsts) throws IOException
    {
        throw new IOException(UNAVAILABLE);
    }

    static Profile fetchProfile(final String accessToken) throws IOException
    {
        throw new IOException(UNAVAILABLE);
    }

    private static String encode(final String value)
    {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
