// Stand-in for the host's com.mojang.brigadier.StringReader: only what the mod calls (see README).
package com.mojang.brigadier;

public class StringReader {
}
