/*
 * Keeps the vault key as a blob sealed with the Windows Data Protection API for the current user,
 * so only that user on that machine can unseal it. Supported on Windows only.
 */
package evo.systems.accounts;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Crypt32Util;

import java.nio.file.Files;
import java.nio.file.Path;

final class DpapiKeyVault implements KeyVaultBackend
{
    private final Path blob;

    DpapiKeyVault(final Path blob)
    {
        this.blob = blob;
    }

    @Override
    public String name()
    {
        return "dpapi";
    }

    @Override
    public boolean isSupported()
    {
        return Platform.isWindows();
    }

    /**
     * Null while no blob exists yet.
     */
    @Override
    public byte[] load() throws Exception
    {
        return Files.isRegularFile(blob) ? Crypt32Util.cryptUnprotectData(Files.readAllBytes(blob)) : null;
    }

    @Override
    public void store(final byte[] key) throws Exception
    {
        Files.createDirectories(blob.getParent());
        Files.write(blob, Crypt32Util.cryptProtectData(key));
    }
}
