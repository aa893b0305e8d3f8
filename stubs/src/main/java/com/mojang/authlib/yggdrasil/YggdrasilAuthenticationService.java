// Stand-in for the host's com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService: only what the mod calls (see README).
package com.mojang.authlib.yggdrasil;

public class YggdrasilAuthenticationService {
}
