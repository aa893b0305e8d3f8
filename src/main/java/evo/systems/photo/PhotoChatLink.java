/*
 * Wraps photo ids in a chat token and recovers them from incoming text. send publishes the photo
 * through PhotoNetwork before messaging the token.
 */
package evo.systems.photo;

import evo.systems.social.SocialService;

import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PhotoChatLink {
	private static final String PREFIX = "[photo:";
	private static final String SUFFIX = "]";
	private static final Pattern PATTERN = Pattern.compile("^\\[photo:(\\d{1,20}_\\d{1,10})]$");

	private PhotoChatLink() {
	}

	public static String encode(String id) {
		return PREFIX + id + SUFFIX;
	}

	public static String decode(String content) {
		String id = null;
		if (content == null) {
			return null;
		}
		// The whole trimmed message must be the token: " [photo:12_3] " yields 12_3, while any
		// surrounding text yields null.
		Matcher matcher = PATTERN.matcher(content.trim());
		if (matcher.matches()) {
			id = matcher.group(1);
		}
		return id;
	}

	public static void send(String recipient, String photoId, Consumer<String> callback) {
		PhotoNetwork.publishPhotoById(photoId);
		SocialService.sendMessage(recipient, encode(photoId), callback);
	}
}
