// Stand-in for the host's net.minecraft.client.User: only what the mod calls (see README).
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final String name;
    private final UUID profileId;

    public User(String name, UUID profileId) {
        this.name = name;
        this.profileId = profileId;
    }

    public User(String name, UUID profileId, String accessToken, java.util.Optional<String> xuid, java.util.Optional<String> clientId) {
        this(name, profileId);
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }
}
