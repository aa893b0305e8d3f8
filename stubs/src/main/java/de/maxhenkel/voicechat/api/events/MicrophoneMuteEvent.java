// Stand-in for the host's de.maxhenkel.voicechat.api.events.MicrophoneMuteEvent: only what the mod calls (see README).
package de.maxhenkel.voicechat.api.events;

public interface MicrophoneMuteEvent extends ClientEvent {
}
