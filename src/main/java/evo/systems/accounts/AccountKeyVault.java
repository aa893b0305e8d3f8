/*
 * Supplies one 32-byte key for the accounts store. It loads the key from the first platform vault
 * that holds a usable one, or generates and stores a fresh key when no vault does. key() walks the
 * backends from vaults() in a fixed order: a DPAPI blob in the given directory, the keychain, then
 * a file under the user's home. create() writes a new key to the first of those that accepts it.
 * The result is cached for the life of the process, and callers always receive a copy.
 */
package evo.systems.accounts;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

final class AccountKeyVault
{
    /**
     * Length in bytes every loaded key must have; a stored key of any other length is zeroed and
     * counted as a failure.
     */
    static final int KEY_LENGTH = 32;

    private static final String USER_HOME_PROPERTY = "user.home";
    private static final String USER_DIRECTORY = ".evovis";
    private static final String USER_KEY_FILE = "accounts.key";
    private static final String DPAPI_BLOB_FILE = "accounts.key";

    private static final String LOAD_FAILURE = "accounts key vault {} unreadable";
    private static final String STORE_FAILURE = "accounts key vault {} rejected new key";
    private static final String MALFORMED_KEY = "accounts key vault {} holds a malformed key";
    private static final String KEY_CREATED = "accounts key created in vault {}";
    private static final String KEY_UNAVAILABLE = "accounts key unavailable";

    /**
     * Holds the key once it is loaded or created; it only leaves the class as a clone, so a caller
     * wiping its copy leaves this one intact.
     */
    private static byte[] cached;

    private AccountKeyVault()
    {
    }

    /**
     * Synchronized so two first callers cannot each generate and store a different key. A vault
     * that returns null moves the search on. A wrong length or a thrown error marks the lookup as
     * failed, including a LinkageError from a backend whose classes or native code fail to link.
     */
    static synchronized byte[] key(Path directory) throws GeneralSecurityException
    {
        if (cached != null)
        {
            return cached.clone();
        }
        List<KeyVaultBackend> backends = vaults(directory);
        boolean failed = false;

        for (KeyVaultBackend backend : backends)
        {
            if (!backend.isSupported())
            {
                continue;
            }
            try
            {
                byte[] key = backend.load();
                if (key == null)
                {
                    continue;
                }
                if (key.length != KEY_LENGTH)
                {
                    Arrays.fill(key, (byte) 0);
                    EvoLog.warn(LogCategory.AUTH, MALFORMED_KEY, backend.name());
                    failed = true;
                    continue;
                }
                cached = key;
                return cached.clone();
            }
            catch (Exception | LinkageError error)
            {
                EvoLog.warn(LogCategory.AUTH, LOAD_FAILURE, backend.name(), error);
                failed = true;
            }
        }

        if (failed)
        {
            // A vault held a key that could not be used, so no new key is generated over it.
            throw new GeneralSecurityException(KEY_UNAVAILABLE);
        }
        return create(backends);
    }

    /**
     * Every store attempt uses the same freshly generated key, so the cached key is exactly the
     * one a vault accepted; if no supported vault takes it, the key is zeroed before the
     * exception.
     */
    private static byte[] create(List<KeyVaultBackend> backends) throws GeneralSecurityException
    {
        byte[] key = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(key);

        for (KeyVaultBackend backend : backends)
        {
            if (!backend.isSupported())
            {
                continue;
            }
            try
            {
                backend.store(key);
                EvoLog.info(LogCategory.AUTH, KEY_CREATED, backend.name());
                cached = key;
                return cached.clone();
            }
            catch (Exception | LinkageError error)
            {
                EvoLog.warn(LogCategory.AUTH, STORE_FAILURE, backend.name(), error);
            }
        }

        Arrays.fill(key, (byte) 0);
        throw new GeneralSecurityException(KEY_UNAVAILABLE);
    }

    private static List<KeyVaultBackend> vaults(Path directory)
    {
        // The fallback file has the same name as the DPAPI blob but lives under the user's home
        // rather than the given directory.
        Path fallback = Path.of(System.getProperty(USER_HOME_PROPERTY), USER_DIRECTORY, USER_KEY_FILE);
        return List.of(
                new DpapiKeyVault(directory.resolve(DPAPI_BLOB_FILE)),
                new KeychainKeyVault(),
                new FileKeyVault(fallback));
    }
}
