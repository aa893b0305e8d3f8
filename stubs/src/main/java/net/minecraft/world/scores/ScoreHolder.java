// Stand-in for the host's net.minecraft.world.scores.ScoreHolder: only what the mod calls (see README).
package net.minecraft.world.scores;

import com.mojang.authlib.GameProfile;

/** Whatever a score belongs to, known by its scoreboard name. */
public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder fromGameProfile(GameProfile profile) {
        String name = profile.name();
        return () -> name;
    }
}
