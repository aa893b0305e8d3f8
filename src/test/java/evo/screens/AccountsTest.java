package evo.screens;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.Evolution;
import evo.systems.accounts.Account;
import evo.systems.accounts.AccountManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Offline accounts are checked, added once and kept sealed in the accounts store. */
class AccountsTest {

    @Test
    void offlineAccountIsAddedOnceAndSaved() throws Exception {
        Path home = Files.createTempDirectory("evo-home");
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            addAndSave(home);
        } finally {
            System.setProperty("user.home", realHome);
        }
    }

    private void addAndSave(Path home) throws Exception {
        // A store in the legacy format waits for the hardware ID before it is read, and meanwhile is not overwritten.
        Path store = Evolution.DIRECTORY.toPath().resolve("accounts.dat");
        byte[] legacy = "sealed with the hardware ID".getBytes(StandardCharsets.US_ASCII);
        Files.createDirectories(store.getParent());
        Files.write(store, legacy);
        AccountManager.addOffline("Alex");
        assertArrayEquals(legacy, Files.readAllBytes(store), "the unread store is kept");
        assertTrue(AccountManager.isMessageError());
        Files.delete(store);

        for (Account left : List.copyOf(AccountManager.all())) {
            AccountManager.remove(left);
        }

        AccountManager.addOffline("bad name");
        assertTrue(AccountManager.isMessageError());
        AccountManager.addOffline(" Steve_01 ");
        AccountManager.addOffline("steve_01");
        assertTrue(AccountManager.isMessageError(), "a duplicate differing in case is refused");

        List<Account> accounts = AccountManager.all();
        assertEquals(1, accounts.size());
        assertEquals("Steve_01", accounts.get(0).getName());
        byte[] stored = Files.readAllBytes(Evolution.DIRECTORY.toPath().resolve("accounts.dat"));
        String raw = new String(stored, StandardCharsets.ISO_8859_1);
        assertTrue(raw.startsWith("EVA2"));
        assertFalse(raw.contains("Steve_01"), "the store is sealed");
        assertTrue(Files.isRegularFile(home.resolve(".evovis/accounts.key")));
    }
}
