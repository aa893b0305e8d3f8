/*
 * Reads and controls media playing in browser tabs by running JavaScript for Automation scripts
 * through osascript. poll runs one script that walks the listed browsers, their windows and their
 * tabs in order, stops at the first tab whose URL matches the media pattern, and returns one
 * tab-separated line that MediaPayloadParser turns into a snapshot. dispatch runs a second script
 * that clicks a known control button in the first matching tab; when no tab reports success it
 * posts a system media key event instead. Both scripts carry the same browser list and URL
 * pattern, so a change to one must be made in the other.
 */
package evo.systems.base.media;

import java.util.List;

// Reads playback from browser tabs (YouTube, Spotify web, SoundCloud, Deezer, VK...) through the
// Apple Events JavaScript interface. Every browser is probed through Application(name) directly.
final class MacBrowserMediaBackend {
	private static final String OSASCRIPT = "osascript";
	private static final String LANGUAGE_FLAG = "-l";
	private static final String JAVASCRIPT_LANGUAGE = "JavaScript";
	private static final String SCRIPT_FLAG = "-e";

	private static final long FETCH_TIMEOUT_MILLIS = 4_000L;

	private static final int MEDIA_KEY_PLAY_PAUSE = 16;
	private static final int MEDIA_KEY_NEXT = 17;
	private static final int MEDIA_KEY_PREVIOUS = 18;

	/**
	 * Inside this text block Java consumes one level of escaping, so "\\." reaches the JavaScript
	 * regex as "\." and "\\t" reaches the injected page code as the tab escape used by join.
	 */
	private static final String FETCH_SCRIPT = """
			var browsers = ["Brave Browser", "Google Chrome", "Chromium", "Microsoft Edge", "Yandex"];
			var media = /music\\.youtube|youtube\\.com\\/watch|open\\.spotify|soundcloud\\.com|deezer\\.com|music\\.yandex|vk\\.com\\/(audio|music)|music\\.apple/i;
			var result = "";
			function inspect(app, tab) {
			    if (result) { return; }
			    var url = "";
			    try { url = tab.url(); } catch (error) { return; }
			    if (!media.test(url)) { return; }
			    var payload = "";
			    try {
			        payload = app.execute(tab, {javascript:
			            "(function(){var m=navigator.mediaSession&&navigator.mediaSession.metadata;"
			            + "var e=[].slice.call(document.querySelectorAll('video,audio'));"
			            + "var v=e.filter(function(x){return !x.muted&&isFinite(x.duration)&&x.duration>0;})[0]"
			            + "||e.filter(function(x){return isFinite(x.duration)&&x.duration>0;})[0]||e[0];"
			            + "if(!m&&!v){return '';}"
			            + "var a=(m&&m.artwork&&m.artwork.length)?m.artwork[m.artwork.length-1].src:'';"
			            + "var p=v?Math.round(v.currentTime*1000):0;"
			            + "var d=(v&&isFinite(v.duration))?Math.round(v.duration*1000):0;"
			            + "var s=(v&&!v.paused)?'playing':'paused';"
			            + "return [s,m?m.artist:'',m?m.title:'',p,d,a].join('\\t');})()"});
			    } catch (error) {
			        payload = "";
			    }
			    if (payload) { result = payload; return; }
			    var title = "";
			    try { title = tab.title(); } catch (error) { return; }
			    if (title) { result = "playing\\t\\t" + title + "\\t0\\t0\\t"; }
			}
			browsers.forEach(function (name) {
			    if (result) { return; }
			    var app;
			    try {
			        app = Application(name);
			        if (!app.running()) { return; }
			    } catch (error) { return; }
			    try {
			        app.windows().forEach(function (window) {
			            if (result) { return; }
			            window.tabs().forEach(function (tab) { inspect(app, tab); });
			        });
			    } catch (error) { }
			});
			result;
			""";

	// Clicks the first visible known control in a media tab; for play/pause it falls back to
	// toggling the page's media element.
	private static final String CONTROL_SCRIPT_TEMPLATE = """
			var browsers = ["Brave Browser", "Google Chrome", "Chromium", "Microsoft Edge", "Yandex"];
			var media = /music\\.youtube|youtube\\.com\\/watch|open\\.spotify|soundcloud\\.com|deezer\\.com|music\\.yandex|vk\\.com\\/(audio|music)|music\\.apple/i;
			var done = "";
			function act(app, tab) {
			    if (done) { return; }
			    var url = "";
			    try { url = tab.url(); } catch (error) { return; }
			    if (!media.test(url)) { return; }
			    try {
			        var answer = app.execute(tab, {javascript:
			            "(function(){var s=%1$s;"
			            + "for(var i=0;i<s.length;i++){var b=document.querySelector(s[i]);"
			            + "if(b&&b.offsetParent!==null){b.click();return 'ok';}}"
			            + "var e=[].slice.call(document.querySelectorAll('video,audio'));"
			            + "var v=e.filter(function(x){return !x.muted&&isFinite(x.duration)&&x.duration>0;})[0]"
			            + "||e.filter(function(x){return isFinite(x.duration)&&x.duration>0;})[0]||e[0];"
			            + "if(v&&%2$b){if(v.paused){v.play();}else{v.pause();}return 'ok';}"
			            + "return '';})()"});
			        if (answer) { done = "ok"; }
			    } catch (error) { }
			}
			browsers.forEach(function (name) {
			    if (done) { return; }
			    var app;
			    try {
			        app = Application(name);
			        if (!app.running()) { return; }
			    } catch (error) { return; }
			    try {
			        app.windows().forEach(function (window) {
			            if (done) { return; }
			            window.tabs().forEach(function (tab) { act(app, tab); });
			        });
			    } catch (error) { }
			});
			done;
			""";

	private static final String NEXT_SELECTORS = """
			['.next-button','.ytp-next-button','[data-testid=control-button-skip-forward]','.skipControl__next']""";
	private static final String PREVIOUS_SELECTORS = """
			['.previous-button','.ytp-prev-button','[data-testid=control-button-skip-back]','.skipControl__previous']""";
	private static final String PLAY_PAUSE_SELECTORS = """
			['#play-pause-button','.ytp-play-button','[data-testid=control-button-playpause]','.playControl']""";

	// Last resort when no tab answered the control script: posts a system-defined media key event.
	private static final String MEDIA_KEY_SCRIPT_TEMPLATE = """
			ObjC.import("Cocoa");
			[0xa, 0xb].forEach(function (state) {
			    var event = $.NSEvent.otherEventWithTypeLocationModifierFlagsTimestampWindowNumberContextSubtypeData1Data2(
			        14, $.NSMakePoint(0, 0), (state << 8), 0, 0, $(), 8, (%1$d << 16) | (state << 8), -1);
			    $.CGEventPost(0, event.CGEvent);
			});
			""";

	private MacBrowserMediaBackend() {
	}

	static MediaSnapshot poll() {
		// Waits at most 4000 ms; the script's final expression, result, becomes the output, empty
		// when no running browser had a matching tab.
		String output = ProcessRunner.capture(List.of(OSASCRIPT, LANGUAGE_FLAG, JAVASCRIPT_LANGUAGE,
				SCRIPT_FLAG, FETCH_SCRIPT), FETCH_TIMEOUT_MILLIS);
		MediaSnapshot snapshot = MediaPayloadParser.parse(output);
		// A tab-title fallback line has an empty artist and the whole title in the title field, so
		// this step lets WindowTitleParser derive the fields from the title instead.
		if (snapshot.hasTrack() && snapshot.artist().isEmpty()) {
			snapshot = WindowTitleParser.fromBrowserTitle(snapshot);
		}
		return snapshot;
	}

	static void dispatch(MediaCommand command) {
		String selectors = selectorsOf(command);
		// The selector array literal is pasted into the page code as %1$s, and %2$b is true only
		// for PLAY_PAUSE, so toggling the media element directly happens only for play/pause; next
		// and previous succeed only by clicking a visible button.
		String script = CONTROL_SCRIPT_TEMPLATE.formatted(selectors, command == MediaCommand.PLAY_PAUSE);
		String output = ProcessRunner.capture(List.of(OSASCRIPT, LANGUAGE_FLAG, JAVASCRIPT_LANGUAGE, SCRIPT_FLAG, script),
				FETCH_TIMEOUT_MILLIS);
		// The control script returns "ok" only when a tab clicked a button or toggled media; null
		// or blank output means nothing responded, so the media key event is tried next.
		if (output == null || output.trim().isEmpty()) {
			// The key code from mediaKeyOf is shifted into the event's data field, and one event
			// is posted for each of the two state values in the script.
			ProcessRunner.run(List.of(OSASCRIPT, LANGUAGE_FLAG, JAVASCRIPT_LANGUAGE, SCRIPT_FLAG,
					MEDIA_KEY_SCRIPT_TEMPLATE.formatted(mediaKeyOf(command))));
		}
	}

	private static String selectorsOf(MediaCommand command) {
		// A switch expression over the enum has to cover every constant, so adding a MediaCommand
		// fails to compile until selectors are added here and a key code in mediaKeyOf.
		return switch (command) {
			case NEXT -> NEXT_SELECTORS;
			case PREVIOUS -> PREVIOUS_SELECTORS;
			case PLAY_PAUSE -> PLAY_PAUSE_SELECTORS;
		};
	}

	private static int mediaKeyOf(MediaCommand command) {
		return switch (command) {
			case NEXT -> MEDIA_KEY_NEXT;
			case PREVIOUS -> MEDIA_KEY_PREVIOUS;
			case PLAY_PAUSE -> MEDIA_KEY_PLAY_PAUSE;
		};
	}
}
