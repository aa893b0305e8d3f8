// Stand-in for the host's com.mojang.serialization.JsonOps: only what the mod calls (see README).
package com.mojang.serialization;

public class JsonOps {
}
