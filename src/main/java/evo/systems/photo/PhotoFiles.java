/*
 * Owns the photo folder under the game directory and a single I/O thread. Async writes, deletes
 * and submitted tasks all queue on that one thread, so they run in submission order. Reads run on
 * the caller's thread and return null when the file is absent or unreadable, and failures are
 * logged rather than thrown.
 */
package evo.systems.photo;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;

final class PhotoFiles {
	private static final String ROOT = "Evolution";
	private static final String FOLDER = "photos";
	private static final String TEMP_SUFFIX = ".tmp";
	private static final String THREAD_NAME = "evo-photo-io";
	private static final String SANITIZE_PATTERN = "[^a-z0-9._-]";
	private static final String SANITIZE_REPLACEMENT = "_";
	private static final int MAX_NAME_LENGTH = 64;
	private static final String WRITE_FAILURE = "photo write failed for {}";
	private static final String READ_FAILURE = "photo read failed for {}";
	private static final String DELETE_FAILURE = "photo delete failed for {}";

	/**
	 * Daemon, so the thread never keeps the JVM alive; work still queued at shutdown may not run.
	 */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, THREAD_NAME);
		t.setDaemon(true);
		return t;
	});

	private PhotoFiles() {
	}

	static Path directory() {
		return FabricLoader.getInstance().getGameDir().resolve(ROOT).resolve(FOLDER);
	}

	/**
	 * Lower-cases with Locale.ROOT so the result does not depend on the system locale. It then
	 * replaces everything but a-z, 0-9, dot, underscore and hyphen, and cuts the result to 64
	 * characters; "Ab C!" becomes "ab_c_", and owner must not be null.
	 */
	static String sanitize(String owner) {
		String cleaned = owner.toLowerCase(Locale.ROOT).replaceAll(SANITIZE_PATTERN, SANITIZE_REPLACEMENT);
		return cleaned.length() <= MAX_NAME_LENGTH ? cleaned : cleaned.substring(0, MAX_NAME_LENGTH);
	}

	static void submit(Runnable task) {
		IO.execute(task);
	}

	static void writeTextAsync(Path file, String content) {
		IO.execute(() -> writeBytes(file, content.getBytes(StandardCharsets.UTF_8)));
	}

	static void writeBytesAsync(Path file, byte[] bytes) {
		IO.execute(() -> writeBytes(file, bytes));
	}

	static void writeBytes(Path file, byte[] bytes) {
		try {
			Files.createDirectories(file.getParent());
			// Writes a .tmp sibling and then moves it over the target, so the target changes only
			// after the whole write has finished; if the write fails, the old file stays as it
			// was.
			Path temp = file.resolveSibling(file.getFileName() + TEMP_SUFFIX);
			Files.write(temp, bytes);
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			EvoLog.warn(LogCategory.COSMETIC, WRITE_FAILURE, file.getFileName(), e);
		}
	}

	static String readText(Path file) {
		try {
			// A missing file returns null without logging; only I/O errors are logged.
			return Files.exists(file)
				? Files.readString(file, StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			EvoLog.warn(LogCategory.COSMETIC, READ_FAILURE, file.getFileName(), e);
			return null;
		}
	}

	static byte[] readBytes(Path file) {
		try {
			return Files.exists(file) ? Files.readAllBytes(file) : null;
		} catch (IOException e) {
			EvoLog.warn(LogCategory.COSMETIC, READ_FAILURE, file.getFileName(), e);
			return null;
		}
	}

	static void deleteAsync(Path file) {
		IO.execute(() -> {
			try {
				Files.deleteIfExists(file);
			} catch (IOException e) {
				EvoLog.warn(LogCategory.COSMETIC, DELETE_FAILURE, file.getFileName(), e);
			}
		});
	}
}
