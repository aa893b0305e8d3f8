// Stand-in for the host's com.mojang.brigadier.Message: a small working replacement of Brigadier (see README).
package com.mojang.brigadier;

/** Text of an error or tooltip. */
public interface Message {
    String getString();
}
