// Stand-in for the host's de.maxhenkel.voicechat.api.events.ClientEvent: only what the mod calls (see README).
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public interface ClientEvent {
    VoicechatClientApi getVoicechat();
}
