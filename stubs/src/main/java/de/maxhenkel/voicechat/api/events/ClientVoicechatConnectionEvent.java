// Stand-in for the host's de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent: only what the mod calls (see README).
package de.maxhenkel.voicechat.api.events;

public interface ClientVoicechatConnectionEvent extends ClientEvent {
    boolean isConnected();
}
