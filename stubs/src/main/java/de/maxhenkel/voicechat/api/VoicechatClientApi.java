// Stand-in for the host's de.maxhenkel.voicechat.api.VoicechatClientApi: only what the mod calls (see README).
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface VoicechatClientApi extends VoicechatApi {
    boolean isMuted();

    boolean isDisabled();

    boolean isDisconnected();

    boolean isTalking(UUID playerUuid);

    boolean isWhispering(UUID playerUuid);

    boolean isPushToTalkKeyPressed();

    Group getGroup();
}
