/*
 * One saved account: an offline nickname, or a Microsoft profile with the Minecraft access token
 * and the Microsoft refresh token that AccountManager redeems when the access token has expired.
 * AccountStore serialises these fields as they are.
 */
package evo.systems.accounts;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public final class Account
{
    public enum Type
    {
        OFFLINE,
        MICROSOFT
    }

    private Type type;
    private String name;
    private UUID uuid;
    private String accessToken;
    private String refreshToken;

    /**
     * An offline account gets the name-derived UUID the game gives offline players.
     */
    public static Account offline(final String name)
    {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new Account(Type.OFFLINE, name, uuid, null, null);
    }

    public boolean hasTokens()
    {
        return accessToken != null && !accessToken.isEmpty() && refreshToken != null && !refreshToken.isEmpty();
    }
}
