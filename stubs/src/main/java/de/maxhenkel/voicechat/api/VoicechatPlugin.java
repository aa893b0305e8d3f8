// Stand-in for the host's de.maxhenkel.voicechat.api.VoicechatPlugin: only what the mod calls (see README).
package de.maxhenkel.voicechat.api;

public interface VoicechatPlugin {
}
