/*
 * Keeps the vault key as a raw file, readable by the owner only where the file system allows it.
 * It works everywhere and is the last backend AccountKeyVault tries.
 */
package evo.systems.accounts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

final class FileKeyVault implements KeyVaultBackend
{
    private final Path file;

    FileKeyVault(final Path file)
    {
        this.file = file;
    }

    @Override
    public String name()
    {
        return "file";
    }

    @Override
    public boolean isSupported()
    {
        return true;
    }

    /**
     * Null while no key file exists yet.
     */
    @Override
    public byte[] load() throws Exception
    {
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    @Override
    public void store(final byte[] key) throws Exception
    {
        Files.createDirectories(file.getParent());
        Files.write(file, key);
        if (file.getFileSystem().supportedFileAttributeViews().contains("posix"))
        {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        }
    }
}
