// Stand-in for the host's net.minecraft.core.NonNullList: only what the mod calls (see README).
package net.minecraft.core;

import java.util.ArrayList;

/** A list that holds no nulls; the stand-in is a plain growable list. */
public class NonNullList<E> extends ArrayList<E> {
    public static <E> NonNullList<E> create() {
        return new NonNullList<>();
    }
}
