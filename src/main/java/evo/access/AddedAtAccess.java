/*
 * Exposes one long value, evo$addedAt, from the implementing object.
 */
package evo.access;

public interface AddedAtAccess {
    long evo$addedAt();
}
