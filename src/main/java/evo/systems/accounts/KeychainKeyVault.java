/*
 * Keeps the vault key hex-encoded as a generic password in the macOS login keychain, through the
 * system's security tool. Supported on macOS only.
 */
package evo.systems.accounts;

import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

final class KeychainKeyVault implements KeyVaultBackend
{
    private static final String SERVICE = "Evolution accounts";
    private static final String ACCOUNT = "vault-key";
    /**
     * Exit status of find-generic-password when no such item exists.
     */
    private static final int ITEM_NOT_FOUND = 44;

    @Override
    public String name()
    {
        return "keychain";
    }

    @Override
    public boolean isSupported()
    {
        return Platform.isMac();
    }

    /**
     * Null while the keychain holds no item for this service.
     */
    @Override
    public byte[] load() throws Exception
    {
        Process process = new ProcessBuilder("security", "find-generic-password", "-s", SERVICE, "-a", ACCOUNT, "-w")
                .redirectErrorStream(false)
                .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        int status = finish(process);
        if (status == ITEM_NOT_FOUND)
        {
            return null;
        }
        if (status != 0)
        {
            throw new IOException("security exited with " + status);
        }
        return HexFormat.of().parseHex(output);
    }

    @Override
    public void store(final byte[] key) throws Exception
    {
        Process process = new ProcessBuilder("security", "add-generic-password", "-U", "-s", SERVICE, "-a", ACCOUNT,
                "-w", HexFormat.of().formatHex(key))
                .start();
        int status = finish(process);
        if (status != 0)
        {
            throw new IOException("security exited with " + status);
        }
    }

    private static int finish(final Process process) throws Exception
    {
        if (!process.waitFor(10, TimeUnit.SECONDS))
        {
            process.destroyForcibly();
            throw new IOException("security timed out");
        }
        return process.exitValue();
    }
}
