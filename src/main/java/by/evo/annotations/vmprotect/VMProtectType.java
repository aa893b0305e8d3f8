/*
 * Protection levels that VMProtect names.
 */
package by.evo.annotations.vmprotect;

public enum VMProtectType {
    ULTRA
}
