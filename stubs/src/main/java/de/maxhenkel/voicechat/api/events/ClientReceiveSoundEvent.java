// Stand-in for the host's de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent: only what the mod calls (see README).
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface ClientReceiveSoundEvent extends ClientEvent {
    UUID getId();

    short[] getRawAudio();

    interface EntitySound extends ClientReceiveSoundEvent {
        UUID getEntityId();

        boolean isWhispering();
    }

    interface LocationalSound extends ClientReceiveSoundEvent {
    }

    interface StaticSound extends ClientReceiveSoundEvent {
    }
}
