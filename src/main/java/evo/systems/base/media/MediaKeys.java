/*
 * Sends media transport commands as synthetic key presses through the Windows user32 library,
 * bound with JNA. The library is loaded once when the class initialises. If that load fails, the
 * failure is logged and send quietly does nothing, so callers never see a loading error.
 */
package evo.systems.base.media;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

final class MediaKeys {

	private static final String USER32_LIBRARY = "user32";
	private static final String LOAD_FAILURE = "user32 media keys unavailable";
	private static final String SEND_FAILURE = "media key {} failed";

	private static final byte VK_MEDIA_NEXT_TRACK = (byte) 0xB0;
	private static final byte VK_MEDIA_PREV_TRACK = (byte) 0xB1;
	private static final byte VK_MEDIA_PLAY_PAUSE = (byte) 0xB3;

	private static final byte NO_SCAN_CODE = 0;
	private static final int KEY_EVENT_KEY_DOWN = 0x0000;
	private static final int KEY_EVENT_KEY_UP = 0x0002;

	/**
	 * Null when loading failed, which is why send checks it before every call.
	 */
	private static final User32 USER32 = load();

	private MediaKeys() {
	}

	static void send(MediaCommand command) {
		if (USER32 == null) {
			return;
		}

		byte virtualKey = virtualKeyOf(command);
		try {
			// A key-down followed by a key-up makes one complete press of the media key.
			USER32.keybd_event(virtualKey, NO_SCAN_CODE, KEY_EVENT_KEY_DOWN, null);
			USER32.keybd_event(virtualKey, NO_SCAN_CODE, KEY_EVENT_KEY_UP, null);
		} catch (RuntimeException | LinkageError failure) {
			EvoLog.warn(LogCategory.MEDIA, SEND_FAILURE, command, failure);
		}
	}

	private static byte virtualKeyOf(MediaCommand command) {
		// The switch covers every MediaCommand with no default, so a new constant will not compile
		// until it is mapped here.
		return switch (command) {
			case NEXT -> VK_MEDIA_NEXT_TRACK;
			case PREVIOUS -> VK_MEDIA_PREV_TRACK;
			case PLAY_PAUSE -> VK_MEDIA_PLAY_PAUSE;
		};
	}

	private static User32 load() {
		try {
			return Native.load(USER32_LIBRARY, User32.class);
		} catch (RuntimeException | LinkageError failure) {
			EvoLog.warn(LogCategory.MEDIA, LOAD_FAILURE, failure);
			return null;
		}
	}

	private interface User32 extends Library {

		void keybd_event(byte vk, byte scan, int flags, Pointer extraInfo);
	}
}
