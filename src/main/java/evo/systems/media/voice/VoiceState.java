/*
 * Queries for local voice chat status: mute, connection, per-player talking or whispering, and
 * group name.
 */
package evo.systems.media.voice;

import java.util.UUID;

public interface VoiceState
{
    boolean isMuted();

    boolean isDisabled();

    boolean isDisconnected();

    boolean isTalking(UUID playerUuid);

    boolean isWhispering(UUID playerUuid);

    boolean isPushToTalkPressed();

    String getGroupName();
}
