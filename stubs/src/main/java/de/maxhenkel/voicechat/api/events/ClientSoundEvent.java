// Stand-in for the host's de.maxhenkel.voicechat.api.events.ClientSoundEvent: only what the mod calls (see README).
package de.maxhenkel.voicechat.api.events;

public interface ClientSoundEvent extends ClientEvent {
    short[] getRawAudio();

    boolean isWhispering();
}
