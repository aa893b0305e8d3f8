/*
 * Abstracts a named source that loads or stores the vault key as raw bytes and reports whether it
 * works here.
 */
package evo.systems.accounts;

/**
 * A source for the vault key.
 */
interface KeyVaultBackend {
    String name();

    /**
     * Whether this backend can work on this machine.
     */
    boolean isSupported();

    /**
     * Loads the vault key.
     */
    byte[] load() throws Exception;

    /**
     * Writes a new vault key.
     */
    void store(byte[] key) throws Exception;
}
