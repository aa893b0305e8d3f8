// Stand-in for the host's com.mojang.authlib.minecraft.UserApiService: only what the mod calls (see README).
package com.mojang.authlib.minecraft;

public class UserApiService {
}
