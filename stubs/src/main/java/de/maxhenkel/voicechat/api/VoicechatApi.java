// Stand-in for the host's de.maxhenkel.voicechat.api.VoicechatApi: only what the mod calls (see README).
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
