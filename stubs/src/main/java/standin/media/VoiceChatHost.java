// Stand-in for the Simple Voice Chat mod on the client: loads the voicechat plugins and fires the voice events they registered for (see README).
package standin.media;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophoneMuteEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Plays the voice chat mod's part: {@link #start} creates every "voicechat" entrypoint from the
 * loaded fabric.mod.json files, initializes it with this client API and lets it register its
 * event handlers. The host then connects, mutes, joins groups and lets players speak; each of
 * these fires the matching events, and the API answers from the same state.
 */
public final class VoiceChatHost implements VoicechatClientApi, EventRegistration {
    private final Map<Class<?>, List<Consumer<Object>>> handlers = new ConcurrentHashMap<>();
    private final List<VoicechatPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<UUID> talking = ConcurrentHashMap.newKeySet();
    private final Set<UUID> whispering = ConcurrentHashMap.newKeySet();
    private volatile boolean connected;
    private volatile boolean muted;
    private volatile boolean disabled;
    private volatile boolean pushToTalk;
    private volatile String group;

    public static VoiceChatHost start() {
        VoiceChatHost host = new VoiceChatHost();
        for (VoicechatPlugin plugin : FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class)) {
            plugin.initialize(host);
            plugin.registerEvents(host);
            host.plugins.add(plugin);
        }
        return host;
    }

    public List<VoicechatPlugin> plugins() {
        return plugins;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        handlers.computeIfAbsent(eventClass, key -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) onEvent);
    }

    /** Hands the event to the handlers of every event type it is an instance of. */
    private void fire(Object event) {
        handlers.forEach((type, list) -> {
            if (type.isInstance(event)) {
                list.forEach(handler -> handler.accept(event));
            }
        });
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        fire((ClientVoicechatConnectionEvent) new ConnectionEvent(connected));
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        fire((MicrophoneMuteEvent) () -> this);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setPushToTalk(boolean pressed) {
        this.pushToTalk = pressed;
    }

    public void joinGroup(String name) {
        this.group = name;
    }

    /** The local microphone sends a frame of 16-bit PCM. */
    public void speakLocally(short[] audio, boolean whisper) {
        fire(new LocalSound(audio, whisper));
    }

    /** A player's voice arrives from their entity, which also marks them as talking. */
    public void receive(UUID player, short[] audio, boolean whisper) {
        talking.add(player);
        if (whisper) {
            whispering.add(player);
        } else {
            whispering.remove(player);
        }
        fire(new EntitySound(player, audio, whisper));
    }

    /** The player's voice has stopped. */
    public void silence(UUID player) {
        talking.remove(player);
        whispering.remove(player);
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public boolean isDisconnected() {
        return !connected;
    }

    @Override
    public boolean isTalking(UUID playerUuid) {
        return talking.contains(playerUuid);
    }

    @Override
    public boolean isWhispering(UUID playerUuid) {
        return whispering.contains(playerUuid);
    }

    @Override
    public boolean isPushToTalkKeyPressed() {
        return pushToTalk;
    }

    @Override
    public Group getGroup() {
        String name = group;
        return name == null ? null : () -> name;
    }

    private final class ConnectionEvent implements ClientVoicechatConnectionEvent {
        private final boolean isConnected;

        ConnectionEvent(boolean isConnected) {
            this.isConnected = isConnected;
        }

        @Override
        public boolean isConnected() {
            return isConnected;
        }

        @Override
        public VoicechatClientApi getVoicechat() {
            return VoiceChatHost.this;
        }
    }

    private final class LocalSound implements ClientSoundEvent {
        private final short[] audio;
        private final boolean whisper;

        LocalSound(short[] audio, boolean whisper) {
            this.audio = audio;
            this.whisper = whisper;
        }

        @Override
        public short[] getRawAudio() {
            return audio;
        }

        @Override
        public boolean isWhispering() {
            return whisper;
        }

        @Override
        public VoicechatClientApi getVoicechat() {
            return VoiceChatHost.this;
        }
    }

    private final class EntitySound implements ClientReceiveSoundEvent.EntitySound {
        private final UUID player;
        private final short[] audio;
        private final boolean whisper;

        EntitySound(UUID player, short[] audio, boolean whisper) {
            this.player = player;
            this.audio = audio;
            this.whisper = whisper;
        }

        @Override
        public UUID getId() {
            return player;
        }

        @Override
        public UUID getEntityId() {
            return player;
        }

        @Override
        public short[] getRawAudio() {
            return audio;
        }

        @Override
        public boolean isWhispering() {
            return whisper;
        }

        @Override
        public VoicechatClientApi getVoicechat() {
            return VoiceChatHost.this;
        }
    }
}
