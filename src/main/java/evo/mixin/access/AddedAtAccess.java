/*
 * Exposes one long value, evo$addedAt, from the implementing object.
 */
package evo.mixin.access;

public interface AddedAtAccess {
    long evo$addedAt();
}
