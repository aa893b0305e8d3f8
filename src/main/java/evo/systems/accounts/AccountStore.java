/*
 * Saves the account list as JSON sealed with AES-GCM in one file under the Evolution directory.
 * The current format starts with a magic header and uses the key from AccountKeyVault. The legacy
 * format has no header and is sealed with a key derived from the hardware ID, which is why
 * AccountManager waits for that ID before loading a legacy file; the next save rewrites it in the
 * current format. Every failure is logged, and a failed load gives an empty list.
 */
package evo.systems.accounts;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import evo.Evolution;
import evo.systems.auth.HardwareId;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AccountStore
{
    private static final String FILE_NAME = "accounts.dat";
    private static final byte[] MAGIC = "EVA2".getBytes(StandardCharsets.US_ASCII);
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final String LOAD_FAILURE = "accounts store unreadable";
    private static final String SAVE_FAILURE = "accounts store not saved";

    private static final Gson GSON = new Gson();

    private AccountStore()
    {
    }

    static boolean fileExists()
    {
        return Files.isRegularFile(file());
    }

    /**
     * A file that does not start with the current header was written in the legacy format.
     */
    static boolean isLegacyFormat()
    {
        try
        {
            byte[] data = Files.readAllBytes(file());
            return !hasMagic(data);
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    static List<Account> load()
    {
        try
        {
            byte[] data = Files.readAllBytes(file());
            byte[] plain = hasMagic(data)
                    ? open(Arrays.copyOfRange(data, MAGIC.length, data.length), AccountKeyVault.key(directory()))
                    : open(data, legacyKey());
            List<Account> accounts = GSON.fromJson(new String(plain, StandardCharsets.UTF_8),
                    new TypeToken<List<Account>>() {}.getType());
            return accounts == null ? new ArrayList<>() : accounts;
        }
        catch (Exception exception)
        {
            EvoLog.warn(LogCategory.AUTH, LOAD_FAILURE, exception);
            return new ArrayList<>();
        }
    }

    static void save(final List<Account> accounts)
    {
        try
        {
            byte[] sealed = seal(GSON.toJson(accounts).getBytes(StandardCharsets.UTF_8), AccountKeyVault.key(directory()));
            Files.createDirectories(directory());
            Files.write(file(), ByteBuffer.allocate(MAGIC.length + sealed.length).put(MAGIC).put(sealed).array());
        }
        catch (Exception exception)
        {
            EvoLog.warn(LogCategory.AUTH, SAVE_FAILURE, exception);
        }
    }

    private static boolean hasMagic(final byte[] data)
    {
        return data.length >= MAGIC.length && Arrays.equals(data, 0, MAGIC.length, MAGIC, 0, MAGIC.length);
    }

    /**
     * The IV is written in front of the ciphertext.
     */
    private static byte[] seal(final byte[] plain, final byte[] key) throws GeneralSecurityException
    {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] body = cipher.doFinal(plain);
        return ByteBuffer.allocate(IV_LENGTH + body.length).put(iv).put(body).array();
    }

    private static byte[] open(final byte[] sealed, final byte[] key) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BITS, sealed, 0, IV_LENGTH));
        return cipher.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);
    }

    private static byte[] legacyKey() throws GeneralSecurityException
    {
        String hwid = HardwareId.get();
        if (hwid == null)
        {
            throw new GeneralSecurityException("hardware ID unavailable");
        }
        return MessageDigest.getInstance("SHA-256").digest(hwid.getBytes(StandardCharsets.UTF_8));
    }

    private static Path directory()
    {
        return Evolution.DIRECTORY.toPath();
    }

    private static Path file()
    {
        return directory().resolve(FILE_NAME);
    }
}
