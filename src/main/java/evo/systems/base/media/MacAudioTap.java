/*
 * Launches a bundled helper executable and turns its stdout stream of little-endian float32
 * samples into float arrays for the caller. isAvailable limits use to macOS major version 13 or
 * later with the helper resource present. start installs the helper into the application's native
 * directory, launches it and wraps the process. read is then polled without blocking and keeps
 * partial samples in a shared buffer between calls, while a daemon thread drains stderr. close
 * ends the process, forcibly if it has not exited after a short wait.
 */
package evo.systems.base.media;

import evo.Evolution;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

// Captures system audio through a bundled macOS helper process that streams float samples on stdout.
final class MacAudioTap implements AutoCloseable {
	static final int SAMPLE_RATE = 48_000;

	private static final String RESOURCE = "/assets/evolution/native/macos/evovis-audiotap";
	private static final String NATIVE_DIRECTORY = "native";
	private static final String EXECUTABLE_NAME = "evovis-audiotap";
	private static final String TEMP_SUFFIX = ".tmp";
	private static final String EXECUTABLE_PERMISSIONS = "rwxr-xr-x";

	private static final String OS_NAME_PROPERTY = "os.name";
	private static final String OS_VERSION_PROPERTY = "os.version";
	private static final String MAC_PREFIX = "mac";
	private static final String VERSION_SEPARATOR = "\\.";
	private static final int MIN_MAJOR_VERSION = 13;

	private static final int EXIT_PERMISSION_DENIED = 2;
	private static final int BYTES_PER_SAMPLE = 4; // float32
	/**
	 * At four bytes per sample this buffer holds 12000 samples, so one read call never returns
	 * more than that, nor more than samples.length.
	 */
	private static final int READ_BUFFER_BYTES = 48000;
	private static final long STOP_WAIT_MILLIS = 500L;

	private static final String ERROR_PREFIX = "error";
	private static final String STDERR_THREAD = "evolution-audiotap-stderr";
	private static final String HELPER_ERROR = "macOS audio helper: {}";
	private static final String EXTRACT_FAILURE = "Could not install macOS audio helper";

	private final Process process;
	private final InputStream stdout;
	private final byte[] bytes = new byte[READ_BUFFER_BYTES];
	/**
	 * Wraps the same array as bytes, so getFloat at an absolute byte index decodes freshly read
	 * data without copying; the buffer's position is never used.
	 */
	private final ByteBuffer view = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	/**
	 * Count of leftover bytes at the start of bytes from the previous read: a partial sample of 1
	 * to 3 bytes, or whole samples as well when samples was too short to take them all.
	 */
	private int carry;

	private MacAudioTap(Process process) {
		this.process = process;
		this.stdout = process.getInputStream();

		// Keep the helper's stderr drained so the pipe buffer never fills, and log any line it
		// marks as an error.
		Thread stderr = new Thread(() -> pumpErrors(process.getErrorStream()), STDERR_THREAD);
		// Daemon, so the drainer thread never keeps the JVM running after the helper is abandoned.
		stderr.setDaemon(true);
		stderr.start();
	}

	static boolean isAvailable() {
		// The name is lowercased with Locale.ROOT before the prefix test, so the check does not
		// depend on the default locale.
		if (!System.getProperty(OS_NAME_PROPERTY, "").toLowerCase(Locale.ROOT).startsWith(MAC_PREFIX)) {
			return false;
		}
		// Only the major component counts: "14.2.1" splits to "14", which passes; "12.7" gives 12
		// and fails; a non-numeric first part lands in the catch and returns false.
		String[] parts = System.getProperty(OS_VERSION_PROPERTY, "0").split(VERSION_SEPARATOR);
		try {
			return Integer.parseInt(parts[0]) >= MIN_MAJOR_VERSION
					&& MacAudioTap.class.getResource(RESOURCE) != null;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	static MacAudioTap start() throws IOException {
		// The helper is installed or verified before every launch, so the executed file always
		// matches the bundled resource.
		Path helper = install();
		Process process = new ProcessBuilder(helper.toString()).start();
		return new MacAudioTap(process);
	}

	boolean isAlive() {
		return process.isAlive();
	}

	// True only when the helper has exited with its permission-denied exit code.
	boolean permissionDenied() {
		return !process.isAlive() && process.exitValue() == EXIT_PERMISSION_DENIED;
	}

	int read(float[] samples) throws IOException {
		// Checking available() first keeps read from blocking the caller when the helper has
		// written nothing; it then returns 0 and carry is left untouched.
		int available = stdout.available();
		if (available <= 0) {
			return 0;
		}

		// New bytes are appended after any carried bytes, limited to what is available and to the
		// free space left in the buffer.
		int read = stdout.read(bytes, carry, Math.min(available, bytes.length - carry));
		if (read <= 0) {
			return 0;
		}

		int total = carry + read;
		// Example: carry 2 plus 10 new bytes gives total 12, so 3 samples are decoded if samples
		// has room for them.
		int sampleCount = Math.min(total / BYTES_PER_SAMPLE, samples.length);
		for (int index = 0; index < sampleCount; index++) {
			samples[index] = view.getFloat(index * BYTES_PER_SAMPLE);
		}

		// Example: total 10 decodes 2 samples, leaving carry 2; bytes 8 and 9 move to the front to
		// be completed by the next read.
		carry = total - sampleCount * BYTES_PER_SAMPLE;
		System.arraycopy(bytes, sampleCount * BYTES_PER_SAMPLE, bytes, 0, carry);
		return sampleCount;
	}

	@Override
	public void close() {
		try {
			// Closing the helper's stdin is the first stop step; a failure here is only logged and
			// the wait below still runs.
			process.getOutputStream().close();
		} catch (IOException e) {
			EvoLog.debug(LogCategory.MEDIA, HELPER_ERROR, e.getMessage());
		}

		try {
			// Waits up to 500 ms for a normal exit before killing the process.
			if (!process.waitFor(STOP_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
			}
		} catch (InterruptedException e) {
			process.destroyForcibly();
			// Restores the interrupt flag so code further up the stack still sees the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}

	private static Path install() throws IOException {
		byte[] bundled;
		// The whole resource is read into memory because it is needed both for the comparison and
		// for writing.
		try (InputStream stream = MacAudioTap.class.getResourceAsStream(RESOURCE)) {
			if (stream == null) {
				throw new IOException(EXTRACT_FAILURE);
			}
			bundled = stream.readAllBytes();
		}

		Path directory = Evolution.DIRECTORY.toPath().resolve(NATIVE_DIRECTORY);
		Path destination = directory.resolve(EXECUTABLE_NAME);

		// Reuse the installed copy only when it is executable and matches the bundled helper byte for byte.
		if (Files.isRegularFile(destination)
				&& Files.isExecutable(destination)
				&& Arrays.equals(Files.readAllBytes(destination), bundled)) {
			return destination;
		}

		Files.createDirectories(directory);
		Path temporary = directory.resolve(EXECUTABLE_NAME + TEMP_SUFFIX);
		// Writing to a temporary name and then moving atomically means the destination name never
		// points at a partly written or not-yet-executable file.
		Files.write(temporary, bundled);
		Files.setPosixFilePermissions(temporary, PosixFilePermissions.fromString(EXECUTABLE_PERMISSIONS));
		Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		return destination;
	}

	private static void pumpErrors(InputStream stream) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String line;
			// The loop ends when the helper closes stderr, usually on exit; lines without the
			// error prefix are still read so the pipe keeps draining.
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(ERROR_PREFIX)) {
					EvoLog.warn(LogCategory.MEDIA, HELPER_ERROR, line);
				}
			}
		} catch (IOException e) {
			EvoLog.debug(LogCategory.MEDIA, HELPER_ERROR, e.getMessage());
		}
	}
}
