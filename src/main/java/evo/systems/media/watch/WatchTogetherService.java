/*
 * Keeps at most two decoders alive: the local player's own video as host, and one other player's
 * video as a viewer, all driven once per client tick through static fields with no locking.
 * Commands set the host or joined state, publishPayload turns the host decoder into the object the
 * presence feed sends, and applyRemotes folds received objects into the remotes map keyed by
 * identity. Each tick prunes stale remotes, reports host status changes in chat, and then
 * selectActive picks which remote to decode, its gain and the position to sync to. sessionOf,
 * overlayPlayer and updateFrames read that same state for drawing.
 */
package evo.systems.media.watch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.impl.render.GuiPresenceModule;
import evo.systems.social.GuiPresenceService;
import evo.util.ChatUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

/**
 * Shared YouTube playback across every player running this mod.
 *
 * <p>The host's state is published through {@link GuiPresenceService}: the video itself, the
 * position it plays at, whether it is paused. Nearby players receive it and play the same video
 * in step.</p>
 *
 * <p>Every player is a viewer and, separately, optionally a host. Viewing is automatic:
 * the nearest player playing something is heard, or the one explicitly joined. Hosting is
 * explicit: {@link #play(String)} makes you the thing the nearby people watch. Nearby audio
 * falls off with distance.</p>
 */
public final class WatchTogetherService {
	/**
	 * Short keys of the published JSON object; publishPayload writes all of them except the age,
	 * which applyRemotes only reads when the feed supplies it.
	 */
	private static final String KEY_VIDEO = "v";       // 11-char video id
	private static final String KEY_POSITION = "t";    // position in ms when sent
	private static final String KEY_PAUSED = "p";      // boolean
	private static final String KEY_TITLE = "n";       // title, display only
	private static final String KEY_AGE = "a";         // ms the state is old

	private static final String SELF_KEY = "";

	/**
	 * Titles longer than this many chars are cut by truncate before publishing.
	 */
	private static final int MAX_TITLE = 96;
	private static final long MILLIS_PER_SECOND = 1000L;

	/** Fade time for a viewer card entering or leaving the screen. */
	private static final long FADE_MS = 220L;
	/** How long a remote viewer survives without a single state sample. */
	private static final long REMOTE_TIMEOUT_MS = 6000L;
	/** Stale time after which a viewer starts fading out. */
	private static final long MISSING_GRACE_MS = 1200L;
	/** Drift (ms) from the host position that is tolerated when syncing. */
	private static final long DRIFT_TOLERANCE_MS = 1500L;
	/** Speaker gain below which the audio is muted outright. */
	private static final float MIN_AUDIBLE_GAIN = 0.001f;

	private static final String LOADING = "Loading video...";
	private static final String STARTED = "Now playing: ";
	private static final String STOPPED = "Video stopped";
	private static final String ENDED = "Video ended";
	private static final String PLAY_FAILED = "Could not play video: ";
	private static final String BAD_LINK = "Not a YouTube link: ";
	private static final String NOT_HOSTING = "You are not playing a video";
	private static final String JOINED = "Watching together with ";
	private static final String JOIN_MISSING = " is not playing a video nearby";
	private static final String LEFT = "Stopped watching with ";
	private static final String NOT_JOINED = "You are not watching with anyone";
	private static final String REMOTE_FAILURE = "watch playback of {} for {} failed";

	/**
	 * Snapshot handed to the renderer: player is null for any remote that is not the active one,
	 * fade runs from 0 to 1, and local marks the own player's card, which always has fade 1.
	 */
	public record Session(String videoId, String title, VideoPlayer player, float fade, boolean local) {
	}

	/** State the feed last reported for one nearby viewer. */
	private static final class Remote {
		private String videoId;
		private String title;
		/** Position the host was at when this sample was written. */
		private long positionMs;
		/** Local clock time the sample arrived, for extrapolating a playing video. */
		private long receivedAt;
		private boolean paused;
		private boolean live;
		/** When fading in. */
		private long shownAt;
		/** When fading out. */
		private long hiddenAt;

		/**
		 * Opacity ramps from 0 to 1 over FADE_MS after shownAt while live, and from 1 to 0 after
		 * hiddenAt once not live; for example, 110 ms after shownAt gives 0.5. A new Remote has
		 * live false and hiddenAt 0, so it reads as fully faded out.
		 */
		private float fade(long now) {
			if (live) {
				return Mth.clamp((now - shownAt) / (float) FADE_MS, 0f, 1f);
			}
			return 1f - Mth.clamp((now - hiddenAt) / (float) FADE_MS, 0f, 1f);
		}

		/**
		 * Where the host video is right now. A paused video stays put; a playing one is
		 * extrapolated from when the sample arrived.
		 */
		private long targetMs(long now) {
			if (paused) {
				return positionMs;
			}
			// Math.max keeps a clock step backwards from rewinding the target; positionMs 30000
			// received 2000 ms ago yields 32000.
			return positionMs + Math.max(0L, now - receivedAt);
		}
	}

	/**
	 * Keyed by the normalised identity from GuiPresenceService; entries stay here while fading out
	 * until tick removes them.
	 */
	private static final Map<String, Remote> remotes = new HashMap<>();

	/** Videos that failed to play, so they are not retried. */
	private static final Set<String> failedVideos = new HashSet<>();

	/** This player's own video while hosting, if any. */
	private static VideoPlayer hostPlayer;
	/**
	 * Set once the host decoder first reports PLAYING, so the started message appears once per
	 * video.
	 */
	private static boolean hostAnnounced;

	/** Whether this player is currently advertising a watch, so the stop can be sent once. */
	private static boolean publishedWatch;

	/** The viewer this player chose to join. */
	private static String joined;

	/** The video whose audio is coming out of the speakers. */
	private static VideoPlayer activePlayer;
	/**
	 * Identity whose video activePlayer decodes; closeActive clears both together.
	 */
	private static String activeKey;

	private WatchTogetherService() {
	}

	public static void initialize() {
		// All work runs at the end of each client tick; calling this twice would register tick
		// twice.
		ClientTickEvents.END_CLIENT_TICK.register(WatchTogetherService::tick);
	}

	// ---- Commands ----

	public static void play(String input) {
		String videoId = YouTubeUrl.parseVideoId(input);
		if (videoId == null) {
			ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, BAD_LINK + input);
			return;
		}

		// One video at a time, per player: starting a new one replaces the old one outright.
		stopHosting(false);
		// Hosting and joining are mutually exclusive — you are either the show or watching one.
		joined = null;
		// Clearing a recorded failure lets an explicit play retry the video, and lets nearby
		// playback pick it up again later.
		failedVideos.remove(videoId);

		// Host playback always starts at 0 and unpaused; the started message waits until tickHost
		// sees PLAYING.
		hostPlayer = new VideoPlayer(videoId, 0L, false);
		hostPlayer.start();
		hostAnnounced = false;
		ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, LOADING);
	}

	public static void stop() {
		if (hostPlayer == null) {
			ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, NOT_HOSTING);
			return;
		}
		// The stop message is printed here, but the advertisement's false is only sent later, by
		// publishPayload.
		stopHosting(true);
	}

	public static void setPaused(boolean paused) {
		if (hostPlayer == null) {
			ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, NOT_HOSTING);
			return;
		}
		hostPlayer.setPaused(paused);
	}

	public static void seekSeconds(long seconds) {
		if (hostPlayer == null) {
			ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, NOT_HOSTING);
			return;
		}
		long duration = hostPlayer.durationMs();
		// Negative seconds clamp to 0, and with a known duration the target is capped to it: 900 s
		// on a 600000 ms video seeks to 600000. When durationMs is not positive, the target is not
		// capped.
		long target = Math.max(0L, seconds * MILLIS_PER_SECOND);
		hostPlayer.seek(duration > 0 ? Math.min(target, duration) : target);
	}

	public static void join(String input) {
		// Only an identity currently live in remotes can be joined; a fading or unknown one is
		// refused with a warning.
		String identity = GuiPresenceService.normalizeIdentity(input);
		Remote remote = identity == null ? null : remotes.get(identity);
		if (remote == null || !remote.live) {
			ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, input + JOIN_MISSING);
			return;
		}
		// Joining ends any hosting, just as play clears joined, so the two states never overlap.
		stopHosting(true);
		joined = identity;
		ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, JOINED + input);
	}

	public static void leave() {
		if (joined == null) {
			ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, NOT_JOINED);
			return;
		}
		ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, LEFT + joined);
		joined = null;
	}

	// ---- Accessors ----

	/** Identities currently running the feature and playing something. */
	public static Collection<String> watchingPlayers() {
		// Faded entries still in the map are skipped; the result is a list built at call time.
		return remotes.entrySet().stream()
			.filter(entry -> entry.getValue().live)
			.map(Map.Entry::getKey)
			.toList();
	}

	public static String joinedIdentity() {
		return joined;
	}

	/** Whether the publish channel needs to be told anything about the watch state. */
	public static boolean needsPublish() {
		// publishedWatch stays true after hosting ends, until publishPayload has sent the single
		// false.
		return hostPlayer != null || publishedWatch;
	}

	/** Whether any remote watch state is being tracked. */
	public static boolean hasRemotes() {
		return !remotes.isEmpty();
	}

	/**
	 * What the feed should receive for the watch state; {@code false} stops the advertisement,
	 * null means there is nothing to send.
	 */
	public static JsonElement publishPayload() {
		VideoPlayer player = hostPlayer;
		// A failed host decoder counts as no host, so the advertisement is withdrawn even before
		// tickHost clears hostPlayer.
		if (player == null || player.status() == VideoPlayer.Status.FAILED) {
			// Let the stop through exactly once; after that there is nothing to report.
			if (!publishedWatch) {
				return null;
			}
			publishedWatch = false;
			return new JsonPrimitive(false);
		}

		JsonObject payload = new JsonObject();
		payload.addProperty(KEY_VIDEO, player.videoId());
		// Position is sampled at call time; receivers extrapolate it from their own arrival time
		// and any age the feed adds.
		payload.addProperty(KEY_POSITION, player.positionMs());
		payload.addProperty(KEY_PAUSED, player.isPaused());
		String title = player.title();
		// A missing title is sent as an empty string, and long ones are cut to MAX_TITLE chars.
		payload.addProperty(KEY_TITLE, title == null ? "" : truncate(title));
		publishedWatch = true;
		return payload;
	}

	// ---- Feed intake ----

	/**
	 * Folds in the watch state the feed just reported for every identity it touched. An
	 * identity without a payload starts fading out once its last sample is older than the
	 * grace time.
	 */
	public static void applyRemotes(Collection<String> identities, Map<String, JsonObject> payloads) {
		// Wall-clock time, compared against receivedAt, shownAt and hiddenAt, which are all set
		// from the same clock.
		long now = System.currentTimeMillis();

		for (String identity : identities) {
			JsonObject data = payloads.get(identity);
			Remote remote = remotes.get(identity);
			if (data == null) {
				// An identity the feed touched without a payload is hidden only after
				// MISSING_GRACE_MS of silence, so a single missed sample does not make its card
				// flicker.
				if (remote != null && remote.live && now - remote.receivedAt > MISSING_GRACE_MS) {
					// hiddenAt is back-dated so the fade-out starts from the current opacity: at
					// fade 0.4 it moves back 132 ms, and 1 - 132/220 gives 0.4 now.
					remote.hiddenAt = now - Math.round((1f - remote.fade(now)) * FADE_MS);
					remote.live = false;
				}
				continue;
			}

			String videoId = string(data, KEY_VIDEO);
			// Samples with a missing or malformed id are ignored without touching an existing
			// entry.
			if (!YouTubeUrl.isVideoId(videoId)) {
				continue;
			}

			if (remote == null) {
				remote = new Remote();
				remotes.put(identity, remote);
			}
			if (!remote.live) {
				// shownAt is back-dated by the current opacity, so a card that was fading out
				// fades back in from where it was. A brand-new entry has fade 0, so its shownAt is
				// now.
				remote.shownAt = now - Math.round(remote.fade(now) * FADE_MS);
				remote.live = true;
			}

			remote.videoId = videoId;
			remote.title = string(data, KEY_TITLE);
			// A missing paused flag means playing.
			remote.paused = data.has(KEY_PAUSED) && data.get(KEY_PAUSED).getAsBoolean();

			// A playing video has moved on by the age of the sample.
			long age = data.has(KEY_AGE) ? Math.max(0L, data.get(KEY_AGE).getAsLong()) : 0L;
			long position = data.has(KEY_POSITION) ? data.get(KEY_POSITION).getAsLong() : 0L;
			remote.positionMs = remote.paused ? position : position + age;
			remote.receivedAt = now;
		}
	}

	// ---- Presentation ----

	/**
	 * The session drawn on a player's head, or null. Own player uses the host session when
	 * hosting and the joined viewer's when watching someone else's.
	 */
	public static Session sessionOf(AbstractClientPlayer player) {
		Minecraft client = Minecraft.getInstance();

		// When joined, the own card shows whatever activePlayer decodes, which selectActive keeps
		// on the joined identity; with nothing to show it returns null.
		if (player == client.player) {
			VideoPlayer own = hostPlayer != null ? hostPlayer : (joined != null ? activePlayer : null);
			if (own == null) {
				return null;
			}
			return new Session(own.videoId(), own.title(), own, 1f, true);
		}

		// Remote players are matched by the identity GuiPresenceService derives, and fully faded
		// entries draw nothing.
		String identity = GuiPresenceService.identityOf(player);
		Remote remote = identity == null ? null : remotes.get(identity);
		if (remote == null) {
			return null;
		}
		float fade = remote.fade(System.currentTimeMillis());
		if (fade <= 0f) {
			return null;
		}
		// Only the active video has a decoder; the rest draw a stopped card.
		VideoPlayer shared = identity.equals(activeKey) ? activePlayer : null;
		return new Session(remote.videoId, remote.title, shared, fade, false);
	}

	/**
	 * The player whose frame the overlay shows: your own video while hosting, otherwise the
	 * one you are watching together.
	 */
	public static VideoPlayer overlayPlayer() {
		if (hostPlayer != null) {
			return hostPlayer;
		}
		if (joined != null && joined.equals(activeKey)) {
			return activePlayer;
		}
		return null;
	}

	/** Uploads frames for every decoder in use. */
	public static void updateFrames() {
		if (hostPlayer != null) {
			hostPlayer.update();
		}
		// The comparison stops a decoder from being updated twice when both fields point to it.
		if (activePlayer != null && activePlayer != hostPlayer) {
			activePlayer.update();
		}
	}

	// ---- Driver ----

	private static void tick(Minecraft client) {
		// Disabling the module or leaving the world tears down all state. shutdown returns at once
		// when nothing is held, so calling it on every idle tick costs little.
		if (!GuiPresenceModule.INSTANCE.isEnabled() || client.player == null || client.level == null) {
			shutdown();
			return;
		}

		// Live entries are removed after REMOTE_TIMEOUT_MS without a sample, and hidden ones once
		// their FADE_MS fade-out has passed.
		long now = System.currentTimeMillis();

		// A host who stops reporting has to disappear, or their video plays forever
		// from ghost state.
		remotes.values().removeIf(remote -> remote.live
			? now - remote.receivedAt > REMOTE_TIMEOUT_MS
			: now - remote.hiddenAt > FADE_MS);

		// Dropping a joined identity once its entry is pruned lets selectActive fall back to
		// nearby playback on this same tick.
		if (joined != null && !remotes.containsKey(joined)) {
			ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, LEFT + joined);
			joined = null;
		}

		// Host status is handled first, so a host video that just ended or failed lets
		// selectActive choose a remote this tick.
		tickHost();
		selectActive(client, now);
	}

	private static void tickHost() {
		VideoPlayer player = hostPlayer;
		if (player == null) {
			return;
		}
		// The host plays at the module volume every tick, with no distance attenuation.
		player.setGain(GuiPresenceModule.INSTANCE.getVideoVolume());
		switch (player.status()) {
			case FAILED -> {
				ChatUtil.displayMessage(ChatUtil.LogLevel.ERROR, PLAY_FAILED + player.failure());
				// The false flag avoids a second message after the failure or end message already
				// shown.
				stopHosting(false);
			}
			case ENDED -> {
				ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, ENDED);
				stopHosting(false);
			}
			case PLAYING -> {
				if (!hostAnnounced) {
					hostAnnounced = true;
					ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, STARTED + player.title());
				}
			}
			default -> {
			}
		}
	}

	/**
	 * Choose whose video is decoded and heard. A joined viewer plays at the full video volume;
	 * otherwise, when nearby playback is enabled, the nearest live host within range plays,
	 * falling off with distance. While hosting, or with neither, nothing plays.
	 */
	private static void selectActive(Minecraft client, long now) {
		String key = null;
		Remote remote = null;
		float gain = 0f;
		float master = GuiPresenceModule.INSTANCE.getVideoVolume();

		// While hosting, key and remote stay null, so any remote decoder is closed below.
		if (hostPlayer == null) {
			if (joined != null) {
				Remote chosen = remotes.get(joined);
				// A joined identity that is fading out plays nothing, but stays joined until tick
				// prunes it.
				if (chosen != null && chosen.live) {
					key = joined;
					remote = chosen;
					gain = master;
				}
			} else if (GuiPresenceModule.INSTANCE.playsNearbyVideo()) {
				float max = GuiPresenceModule.INSTANCE.getMaxDistance();
				float nearest = Float.MAX_VALUE;
				for (AbstractClientPlayer other : client.level.players()) {
					if (other == client.player || other.isSpectator()) {
						continue;
					}
					String identity = GuiPresenceService.identityOf(other);
					Remote candidate = identity == null ? null : remotes.get(identity);
					// Failed videos are skipped here, so a nearer host with a broken video does
					// not hide a farther one that works.
					if (candidate == null || !candidate.live || failedVideos.contains(candidate.videoId)) {
						continue;
					}
					float distance = client.player.distanceTo(other);
					// Because the comparison is strict, a tie keeps the first player found.
					if (distance <= max && distance < nearest) {
						nearest = distance;
						key = identity;
						remote = candidate;
					}
				}
				if (remote != null) {
					// Quadratic falloff with distance.
					float attenuation = 1f - Mth.clamp(nearest / max, 0f, 1f);
					gain = master * attenuation * attenuation;
				}
			}
		}
		// The joined branch does not filter failed videos, so they are checked here for both
		// branches.
		if (remote == null || failedVideos.contains(remote.videoId)) {
			closeActive();
			return;
		}

		// A new decoder opens when the identity or its video changes, starting at the host's
		// extrapolated position and pause state; otherwise the existing one is kept and synced.
		if (activePlayer == null || !key.equals(activeKey) || !activePlayer.videoId().equals(remote.videoId)) {
			closeActive();
			activeKey = key;
			activePlayer = new VideoPlayer(remote.videoId, remote.targetMs(now), remote.paused);
			activePlayer.start();
		}

		// Checked on every tick, so a failure reported at any point after start closes the decoder
		// and blocks that video.
		if (activePlayer.status() == VideoPlayer.Status.FAILED) {
			// Remember the failure instead of reopening the video every time it comes back
			// into range.
			EvoLog.warn(LogCategory.MEDIA, REMOTE_FAILURE, remote.videoId, activeKey);
			failedVideos.add(remote.videoId);
			closeActive();
			return;
		}

		// Gains below MIN_AUDIBLE_GAIN are forced to exactly 0.
		activePlayer.setGain(gain < MIN_AUDIBLE_GAIN ? 0f : gain);
		// Resynced every tick against the extrapolated host position, with DRIFT_TOLERANCE_MS
		// passed along.
		activePlayer.sync(remote.targetMs(now), remote.paused, DRIFT_TOLERANCE_MS);
	}

	private static void stopHosting(boolean announce) {
		if (hostPlayer == null) {
			return;
		}
		// The decoder is closed before the reference is dropped, so no decoder is left running
		// unreachable.
		hostPlayer.close();
		hostPlayer = null;
		hostAnnounced = false;
		if (announce) {
			ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, STOPPED);
		}
	}

	private static void closeActive() {
		if (activePlayer != null) {
			activePlayer.close();
		}
		// The key is cleared with the player, so sessionOf and overlayPlayer never pair a key with
		// a closed decoder.
		activePlayer = null;
		activeKey = null;
	}

	private static void shutdown() {
		if (hostPlayer == null && activePlayer == null && remotes.isEmpty() && joined == null
			&& failedVideos.isEmpty()) {
			return;
		}
		if (hostPlayer != null) {
			hostPlayer.close();
			hostPlayer = null;
		}
		closeActive();
		remotes.clear();
		// Failed videos are forgotten too, so each gets a fresh attempt after the module is
		// re-enabled or a world is entered again.
		failedVideos.clear();
		joined = null;
		hostAnnounced = false;
	}

	// ---- Helpers ----

	private static String string(JsonObject object, String key) {
		JsonElement element = object.get(key);
		// An absent key or a JSON null both yield null, which isVideoId rejects and the title
		// accepts.
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static String truncate(String text) {
		// Cuts by char count, so a 100-char title keeps its first 96 chars.
		return text.length() <= MAX_TITLE ? text : text.substring(0, MAX_TITLE);
	}
}
