/*
 * Connects the voice chat plugin API to the mod. It registers for connection, mute and audio
 * events, passes connection changes and raw audio on to VoiceTracker, and answers the VoiceState
 * queries. The client API handle is bound in initialize or, failing that, from the first client
 * event that carries one, and binding also hands this object to VoiceTracker. Each query reads the
 * volatile handle once and returns a fixed default when no API is bound or the call throws.
 */
package evo.systems.media.voice;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientEvent;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophoneMuteEvent;

import java.util.UUID;

public final class EvoVoicechatPlugin implements VoicechatPlugin, VoiceState
{
    private static final String PLUGIN_ID = "evolutiondlc";

    // The group name is cached this long so frequent calls don't query the API each time.
    private static final long GROUP_REFRESH_NANOS = 500000000L;

    /**
     * Volatile so a handle bound inside an event callback is seen by callers of the query methods
     * on other threads.
     */
    private volatile VoicechatClientApi clientApi;
    private volatile String groupName;
    /**
     * System.nanoTime of the last group lookup, compared against GROUP_REFRESH_NANOS.
     */
    private volatile long groupRefreshNanos;

    @Override
    public String getPluginId()
    {
        return PLUGIN_ID;
    }

    @Override
    public void initialize(VoicechatApi api)
    {
        // A non-client API binds nothing here, and binding is left to the first client event.
        if (api instanceof VoicechatClientApi)
            bind((VoicechatClientApi) api);
    }

    @Override
    public void registerEvents(EventRegistration registration)
    {
        registration.registerEvent(ClientVoicechatConnectionEvent.class, this::onConnectionChanged);
        // The mute event is used only to bind the API handle.
        registration.registerEvent(MicrophoneMuteEvent.class, this::onClientEvent);
        registration.registerEvent(ClientSoundEvent.class, this::onLocalSound);
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, this::onEntitySound);
        registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class, this::onReceivedSound);
        // Locational and static sounds share one handler that always passes whispering as false.
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class, this::onReceivedSound);
    }

    @Override
    public boolean isMuted()
    {
        VoicechatClientApi api = this.clientApi;
        if (api == null) return false;
        // Any failure inside the API reports unmuted rather than propagating.
        try { return api.isMuted(); } catch (Throwable error) { return false; }
    }

    @Override
    public boolean isDisabled()
    {
        VoicechatClientApi api = this.clientApi;
        if (api == null) return false;
        try { return api.isDisabled(); } catch (Throwable error) { return false; }
    }

    @Override
    public boolean isDisconnected()
    {
        VoicechatClientApi api = this.clientApi;
        // Unlike the other flags, this one defaults to true when no API is bound or the call
        // fails.
        if (api == null) return true;
        try { return api.isDisconnected(); } catch (Throwable error) { return true; }
    }

    @Override
    public boolean isTalking(UUID playerUuid)
    {
        VoicechatClientApi api = this.clientApi;
        if (api == null) return false;
        try { return api.isTalking(playerUuid); } catch (Throwable error) { return false; }
    }

    @Override
    public boolean isWhispering(UUID playerUuid)
    {
        VoicechatClientApi api = this.clientApi;
        if (api == null) return false;
        try { return api.isWhispering(playerUuid); } catch (Throwable error) { return false; }
    }

    @Override
    public boolean isPushToTalkPressed()
    {
        VoicechatClientApi api = this.clientApi;
        if (api == null) return false;
        try { return api.isPushToTalkKeyPressed(); } catch (Throwable error) { return false; }
    }

    @Override
    public String getGroupName()
    {
        VoicechatClientApi api = this.clientApi;
        if (api == null) return null;

        long now = System.nanoTime();
        // Calls within 0.5 s of the last lookup return the cached name; a call 0.6 s later queries
        // the API again.
        if (now - this.groupRefreshNanos < GROUP_REFRESH_NANOS)
            return this.groupName;

        // The timestamp moves before the query, so a failed lookup is also cached as null for the
        // whole window.
        this.groupRefreshNanos = now;

        try
        {
            Group group = api.getGroup();
            this.groupName = group == null ? null : group.getName();
        }
        catch (Throwable error)
        {
            this.groupName = null;
        }

        return this.groupName;
    }

    private void bind(VoicechatClientApi api)
    {
        this.clientApi = api;
        // Let the voice tracker read local voice state through this plugin.
        VoiceTracker.bindLocalState(this);
    }

    private void onConnectionChanged(ClientVoicechatConnectionEvent event)
    {
        onClientEvent(event);
        // The connection flag follows the event both ways, including disconnects.
        VoiceTracker.setConnected(event.isConnected());
    }

    private void onClientEvent(ClientEvent event)
    {
        if (this.clientApi == null)
        {
            VoicechatClientApi api = event.getVoicechat();
            if (api != null) bind(api);
        }
    }

    private void onLocalSound(ClientSoundEvent event)
    {
        onClientEvent(event);
        // Any local or received audio marks voice as connected.
        VoiceTracker.setConnected(true);
        VoiceTracker.onLocalAudio(event.getRawAudio(), event.isWhispering());
    }

    private void onEntitySound(ClientReceiveSoundEvent.EntitySound sound)
    {
        onClientEvent(sound);
        VoiceTracker.setConnected(true);
        // The event's entity id identifies the speaker passed on to VoiceTracker.
        VoiceTracker.onReceivedAudio(sound.getEntityId(), sound.getRawAudio(), sound.isWhispering());
    }

    private void onReceivedSound(ClientReceiveSoundEvent event)
    {
        onClientEvent(event);
        VoiceTracker.setConnected(true);
        // getId() is used as the speaker id, with no whisper flag.
        VoiceTracker.onReceivedAudio(event.getId(), event.getRawAudio(), false);
    }
}
