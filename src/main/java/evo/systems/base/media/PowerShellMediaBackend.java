/*
 * Keeps one hidden PowerShell helper running, which reads the current Windows media session and
 * prints one tab-separated state line per interval while listening on its stdin for transport
 * commands. `poll` and `sendCommand` both go through `ensureProcess`, which starts the helper on
 * demand and gives up after a fixed number of starts until `close` resets the counters. `poll`
 * drains whatever stdout lines are ready and keeps the newest parsed snapshot, setting aside lines
 * that carry the failure marker. When the helper dies, `reportExit` logs its own failure line or
 * the tail of its stderr file before `closeProcess` drops the pipes and the process. `dispatch`
 * writes a command word to the helper and falls back to `MediaKeys` when that write cannot happen.
 */
package evo.systems.base.media;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/// Windows media backend that keeps one PowerShell helper alive and talks to it over a line
/// protocol.
final class PowerShellMediaBackend implements MediaBackend {

    /**
     * Started by bare name, so the system search path decides which executable runs.
     */
    private static final String POWERSHELL = "powershell.exe";

    /**
     * `-EncodedCommand` must stay last, because `ensureProcess` appends the encoded script
     * directly after these flags.
     */
    private static final List<String> POWERSHELL_FLAGS = List.of(
            "-NoProfile",
            "-NonInteractive",
            "-WindowStyle",
            "Hidden",
            "-EncodedCommand"
    );

    private static final String POLL_FAILURE = "windows media backend poll failed";
    private static final String START_FAILURE = "windows media helper failed to start";
    /**
     * The two placeholders take the exit code (or the pending marker) and then the reason text
     * from `reportExit`.
     */
    private static final String HELPER_EXITED = "windows media helper exited with code {}: {}";
    private static final String HELPER_GAVE_UP = "windows media helper gave up after {} starts";
    private static final String NO_STDERR = "<no stderr>";
    /**
     * Stands in for the exit code when `awaitExit` times out before the process has finished
     * exiting.
     */
    private static final String EXIT_CODE_PENDING = "pending";

    /// How long the exit wait may block the poll loop. It only runs once the process has died.
    private static final long EXIT_WAIT_MILLIS = 250L;

    private static final String STDERR_UNREADABLE = "stderr unreadable: ";
    /**
     * Matches the backtick-t separators in the line the script writes.
     */
    private static final String SESSION_FIELD_SEPARATOR = "\t";

    /// Field index of the session trace column.
    private static final int SESSION_FIELD_INDEX = 7;

    private static final String BACKEND_NAME = "powershell";

    /// How much of the end of stderr is kept for the exit log.
    private static final int MAX_STDERR_CHARS = 600;

    /**
     * One fixed file shared by every track; the script overwrites it whenever it reads a thumbnail
     * for a new artist and title pair.
     */
    private static final String ARTWORK_FILE_NAME = "evovis_media_artwork.png";

    /**
     * `Redirect.to` truncates this file at each start, so it only ever holds the stderr of the
     * most recent helper.
     */
    private static final String STDERR_FILE_NAME = "evovis_media_helper.err";

    /**
     * If the property is missing, the empty fallback makes both paths relative to the working
     * directory.
     */
    private static final String TEMP_DIRECTORY_PROPERTY = "java.io.tmpdir";

    /// Without a cap, a helper that dies at once would respawn every poll, forever.
    private static final int MAX_PROCESS_STARTS = 3;

    /**
     * Bounds each drain in `poll` and `drainFailureReport`, so a helper that writes quickly cannot
     * hold the caller in the loop indefinitely.
     */
    private static final int MAX_LINES_PER_POLL = 16;

    /**
     * These words are substituted into the script and compared there against the trimmed input
     * line, so both sides must match exactly.
     */
    private static final String COMMAND_PLAY_PAUSE = "toggle";
    private static final String COMMAND_NEXT = "next";
    private static final String COMMAND_PREVIOUS = "prev";

    /// The helper emits one line per interval and waits for commands in slices of the second
    /// value, so a command can cut in before the interval ends.
    private static final int POLL_INTERVAL_MILLIS = 1000;
    /**
     * With these values the helper checks for a pending command about 25 times per interval, so a
     * command waits roughly 40 ms rather than up to a full second.
     */
    private static final int COMMAND_WAIT_SLICE_MILLIS = 40;

    /// Time for the control call to land before the next snapshot is read.
    private static final int COMMAND_SETTLE_MILLIS = 150;

    /// Upper bound on waiting for the playback status to change after a play/pause toggle.
    private static final int COMMAND_CONFIRM_MILLIS = 2000;

    /// Thumbnail opens to try per track before giving up.
    private static final int MAX_ARTWORK_ATTEMPTS = 5;

    /// Timeout for the session manager request at helper startup.
    private static final int MANAGER_REQUEST_TIMEOUT_MILLIS = 10000;

    /// Marks a failure the process can still report on its own.
    private static final String FAILURE_MARKER = "evo-media-fail";

    /// Helper script. The language mode is checked first, since the WinRT types it uses need
    /// full language mode.
    private static final String METADATA_SCRIPT_TEMPLATE = """
            $ErrorActionPreference = 'SilentlyContinue'
            $ProgressPreference = 'SilentlyContinue'
            if ($ExecutionContext.SessionState.LanguageMode -ne 'FullLanguage') {
                Write-Output ('%11$s stage=language mode=' + $ExecutionContext.SessionState.LanguageMode)
                exit 1
            }
            [Console]::OutputEncoding = [System.Text.Encoding]::UTF8
            function Fail($stage, $problem) {
                $cause = $problem
                if ($cause -is [System.Management.Automation.ErrorRecord]) { $cause = $cause.Exception }
                while ($cause -is [System.Exception] -and $cause.InnerException -ne $null) { $cause = $cause.InnerException }
                if ($cause -is [System.Exception]) {
                    $detail = 'hresult=0x{0:X8} type={1} msg={2}' -f $cause.HResult, $cause.GetType().FullName, $cause.Message
                } else {
                    $detail = "$cause"
                }
                [Console]::Out.WriteLine('%11$s stage=' + $stage + ' ' + ($detail -replace '\\s+', ' '))
                [Console]::Out.Flush()
                exit 1
            }
            try { Add-Type -AssemblyName System.Runtime.WindowsRuntime } catch { Fail 'runtime' $_ }
            $asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0]
            function Await($operation, $resultType) {
                $task = $asTask.MakeGenericMethod($resultType).Invoke($null, @($operation))
                if (-not $task.Wait(2000)) { return $null }
                return $task.Result
            }
            function InvokeControl($operation) {
                if ($operation -eq $null) { return }
                try { $null = Await ($operation) ([bool]) } catch { }
            }
            if ($asTask -eq $null) { Fail 'astask' 'AsTask overload not found' }
            try {
                $null = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager,Windows.Media.Control,ContentType=WindowsRuntime]
                $null = [Windows.Storage.Streams.DataReader,Windows.Storage.Streams,ContentType=WindowsRuntime]
            } catch { Fail 'types' $_ }
            $managerType = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]
            $propertiesType = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties]
            $streamType = [Windows.Storage.Streams.IRandomAccessStreamWithContentType]
            $manager = $null
            try {
                $managerTask = $asTask.MakeGenericMethod($managerType).Invoke($null, @($managerType::RequestAsync()))
                if (-not $managerTask.Wait(%10$d)) { Fail 'request' 'timed out' }
                $manager = $managerTask.Result
            } catch { Fail 'request' $_ }
            if ($manager -eq $null) { Fail 'request' 'manager is null' }
            $artworkPath = '%1$s'
            $lastKey = ''
            $haveArt = $false
            $lastSource = ''
            $playingStatus = 'Playing'
            $artAttempts = 0
            $stdin = [System.IO.StreamReader]::new([Console]::OpenStandardInput())
            $commandTask = $null
            $command = ''
            while ($true) {
                $line = ''
                $session = $null
                $kept = $null
                $firstPlaying = $null
                $sessions = $manager.GetSessions()
                if ($sessions -ne $null) {
                    foreach ($candidate in $sessions) {
                        $candidateStatus = "$($candidate.GetPlaybackInfo().PlaybackStatus)"
                        if ($candidate.SourceAppUserModelId -eq $lastSource) { $kept = $candidate }
                        if ($firstPlaying -eq $null -and $candidateStatus -eq $playingStatus) { $firstPlaying = $candidate }
                    }
                }
                if ($kept -ne $null -and "$($kept.GetPlaybackInfo().PlaybackStatus)" -eq $playingStatus) {
                    $session = $kept
                } elseif ($firstPlaying -ne $null) {
                    $session = $firstPlaying
                } elseif ($kept -ne $null) {
                    $session = $kept
                } else {
                    $session = $manager.GetCurrentSession()
                }
                if ($session -ne $null) { $lastSource = $session.SourceAppUserModelId }
                if ($session -ne $null) {
                    $properties = Await ($session.TryGetMediaPropertiesAsync()) ($propertiesType)
                    if ($properties -ne $null) {
                        $status = $session.GetPlaybackInfo().PlaybackStatus
                        $position = 0
                        $duration = 0
                        $timeline = $session.GetTimelineProperties()
                        if ($timeline -ne $null) {
                            $position = [int64]$timeline.Position.TotalMilliseconds
                            $duration = [int64]($timeline.EndTime.TotalMilliseconds - $timeline.StartTime.TotalMilliseconds)
                        }
                        $key = "$($properties.Artist)|$($properties.Title)"
                        if ($key -ne $lastKey) {
                            $lastKey = $key
                            $haveArt = $false
                            $artAttempts = 0
                        }
                        $thumbState = 'skip'
                        if (-not $haveArt -and $artAttempts -lt %8$d) {
                            $artAttempts++
                            if ($properties.Thumbnail -eq $null) {
                                $thumbState = 'null'
                            } else {
                                try {
                                    $reader = $null
                                    $stream = $null
                                    $stream = Await ($properties.Thumbnail.OpenReadAsync()) ($streamType)
                                    if ($stream -eq $null) {
                                        $thumbState = 'nostream'
                                    } elseif ($stream.Size -le 0) {
                                        $thumbState = 'size0'
                                    } else {
                                        $reader = [Windows.Storage.Streams.DataReader]::new($stream)
                                        $null = Await ($reader.LoadAsync([uint32]$stream.Size)) ([uint32])
                                        $buffer = New-Object byte[] ([int]$stream.Size)
                                        $reader.ReadBytes($buffer)
                                        $reader.Dispose()
                                        $stream.Dispose()
                                        [System.IO.File]::WriteAllBytes($artworkPath, $buffer)
                                        $haveArt = $true
                                        $thumbState = 'ok'
                                    }
                                } catch { $haveArt = $false; $thumbState = 'err:' + $_.Exception.GetType().Name } finally { if ($reader -ne $null) { try { $reader.Dispose() } catch { } }; if ($stream -ne $null) { try { $stream.Dispose() } catch { } } }
                            }
                        }
                        $artwork = ''
                        if ($haveArt) { $artwork = $artworkPath }
                        $sessionCount = if ($sessions -ne $null) { @($sessions).Count } else { 0 }
                        $line = "$status`t$($properties.Artist)`t$($properties.Title)`t$position`t$duration`t$artwork`t$thumbState`tsrc=$($session.SourceAppUserModelId) n=$sessionCount"
                    }
                }
                [Console]::Out.WriteLine($line)
                [Console]::Out.Flush()
                $command = ''
                $deadline = [DateTime]::UtcNow.AddMilliseconds(%2$d)
                while ([DateTime]::UtcNow -lt $deadline) {
                    if ($commandTask -eq $null) { $commandTask = $stdin.ReadLineAsync() }
                    if ($commandTask.IsFaulted -or $commandTask.IsCanceled) { exit 0 }
                    if ($commandTask.IsCompleted) {
                        $received = $commandTask.Result
                        $commandTask = $null
                        if ($received -eq $null) { exit 0 }
                        $command = "$received".Trim()
                        break
                    }
                    Start-Sleep -Milliseconds %3$d
                }
                if ($command -ne '' -and $session -ne $null) {
                    try {
                        $statusBefore = "$($session.GetPlaybackInfo().PlaybackStatus)"
                        $controls = $session.GetPlaybackInfo().Controls
                        if ($command -eq '%4$s') {
                            if ($controls -eq $null -or $controls.IsNextEnabled) { InvokeControl ($session.TrySkipNextAsync()) }
                        } elseif ($command -eq '%5$s') {
                            if ($controls -eq $null -or $controls.IsPreviousEnabled) { InvokeControl ($session.TrySkipPreviousAsync()) }
                        } elseif ($command -eq '%6$s') {
                            if ($controls -eq $null -or $controls.IsPlayPauseToggleEnabled) {
                                InvokeControl ($session.TryTogglePlayPauseAsync())
                            } elseif ("$($session.GetPlaybackInfo().PlaybackStatus)" -eq $playingStatus) {
                                if ($controls.IsPauseEnabled) { InvokeControl ($session.TryPauseAsync()) }
                            } elseif ($controls.IsPlayEnabled) {
                                InvokeControl ($session.TryPlayAsync())
                            }
                        }
                        if ($command -eq '%6$s') {
                            $confirmDeadline = [DateTime]::UtcNow.AddMilliseconds(%9$d)
                            while ([DateTime]::UtcNow -lt $confirmDeadline) {
                                Start-Sleep -Milliseconds %7$d
                                if ("$($session.GetPlaybackInfo().PlaybackStatus)" -ne $statusBefore) { break }
                            }
                        } else {
                            Start-Sleep -Milliseconds %7$d
                        }
                    } catch { }
                }
            }
            """;

    /**
     * Receives the trace column of every state line; `close` resets it.
     */
    private final MediaSessionLog sessionLog = new MediaSessionLog(BACKEND_NAME);

    private final Path artworkPath =
            Path.of(System.getProperty(TEMP_DIRECTORY_PROPERTY, ""), ARTWORK_FILE_NAME);

    private final Path stderrPath =
            Path.of(System.getProperty(TEMP_DIRECTORY_PROPERTY, ""), STDERR_FILE_NAME);

    /**
     * The process, `reader` and `writer` are set together in `ensureProcess` and cleared together
     * in `closeProcess`.
     */
    private Process process;
    private BufferedReader reader;
    private BufferedWriter writer;

    /**
     * Counts starts since construction or the last `close`; a helper that runs well and later dies
     * still uses up one start.
     */
    private int processStarts;

    /// Newest state seen, kept because a poll may find nothing *new* while still having state.
    private MediaSnapshot lastSnapshot = MediaSnapshot.EMPTY;

    /**
     * Ensures the give-up error is logged once per `close` cycle, not on every poll.
     */
    private boolean gaveUpLogged;

    /// The helper's own account of why it ended, already read off stdout.
    private String failureReport;

    /**
     * Called repeatedly; each call may start the helper, and it returns the newest known state
     * even when no new line has arrived.
     */
    @Override
    public MediaSnapshot poll() {
        // Returns `EMPTY` rather than `lastSnapshot`, so stale state is not shown while no helper
        // is available.
        if (!ensureProcess()) {
            return MediaSnapshot.EMPTY;
        }

        try {
            // Read several and keep the newest: a poll can lag behind playback, and the state
            // worth showing is the most recent line, not the oldest.
            for (int lines = 0; lines < MAX_LINES_PER_POLL && reader.ready(); lines++) {
                String line = reader.readLine();

                // `readLine` returns null only at end of stream, which means the helper has closed
                // its stdout.
                if (line == null) {
                    // The helper has died.
                    reportExit();
                    // Must run after `reportExit`, which still needs `process` and `reader` to
                    // drain the failure line and read the exit code.
                    closeProcess();
                    return MediaSnapshot.EMPTY;
                }

                // The helper prints the failure line and then exits, so the line is only stored
                // here and logged once the exit is detected.
                if (line.startsWith(FAILURE_MARKER)) {
                    failureReport = line.strip();
                } else {
                    // The script prints an empty line when it finds no session or no media
                    // properties, and that line is parsed too, so it also replaces `lastSnapshot`.
                    lastSnapshot = MediaPayloadParser.parse(line);

                    // The -1 limit keeps empty trailing fields. For example,
                    // "Playing\tA\tT\t1200\t180000\t\tskip\tsrc=X n=2" splits into eight fields
                    // and index 7 is "src=X n=2". An empty line yields one field, so an empty
                    // trace is reported.
                    String[] fields = line.split(SESSION_FIELD_SEPARATOR, -1);
                    sessionLog.report(fields.length > SESSION_FIELD_INDEX ? fields[SESSION_FIELD_INDEX] : "",
                            lastSnapshot);
                }
            }
        } catch (IOException exception) {
            // The start counter is left alone here, so the next poll starts a new helper and that
            // start counts toward the cap.
            EvoLog.warn(LogCategory.MEDIA, POLL_FAILURE, exception);
            closeProcess();

            return MediaSnapshot.EMPTY;
        }

        // Unchanged when no line was ready, which is why the snapshot lives in a field rather than
        // a local.
        return lastSnapshot;
    }

    @Override
    public void dispatch(MediaCommand command) {
        // True only means the line reached the pipe. The helper acts on it during its next wait
        // after printing a state line, so it may run up to one interval later.
        if (sendCommand(commandOf(command))) {
            return;
        }

        // Key injection is the only path left when the helper cannot take the command.
        MediaKeys.send(command);
    }

    @Override
    public byte[] loadArtwork(MediaSnapshot snapshot) {
        // Returns null when the snapshot has no artwork key. Otherwise it reads the shared file,
        // whose content is whatever the helper last wrote there.
        if (snapshot.artworkKey().isEmpty()) {
            return null;
        }

        return MediaPayloadParser.readFile(artworkPath);
    }

    @Override
    public void close() {
        // The process is closed first; clearing `processStarts` and `gaveUpLogged` afterwards
        // gives the next poll a full set of starts and a fresh give-up log.
        closeProcess();

        processStarts = 0;
        gaveUpLogged = false;
        failureReport = null;

        sessionLog.reset();

        lastSnapshot = MediaSnapshot.EMPTY;
    }

    /// @return whether the helper took the command
    private boolean sendCommand(String command) {
        // May start the helper, so a command can be the first thing to spawn it.
        if (!ensureProcess() || writer == null) {
            return false;
        }

        try {
            // One command per line, because the script reads commands with `ReadLineAsync` and
            // trims each one.
            writer.write(command);
            writer.newLine();
            writer.flush();

            return true;
        } catch (IOException exception) {
            // After a failed write the pipes are dropped and `dispatch` falls back to key
            // injection; the next poll or command starts a new helper if starts remain.
            closeProcess();

            return false;
        }
    }

    /// Starts the helper if it is not running, at most `MAX_PROCESS_STARTS` times.
    ///
    /// @return whether a live helper is available
    private boolean ensureProcess() {
        // A live helper is reused as is; only a dead or absent one goes through the restart path
        // below.
        if (process != null && process.isAlive()) {
            return true;
        }

        // A helper that has died is reported before its pipes are discarded, so its failure line
        // can still be read from stdout.
        if (process != null) {
            reportExit();
        }

        // Also runs when `process` is null, clearing any pipes left from a failed start.
        closeProcess();

        // For example, after the third start has died, `processStarts` is 3, so this returns false
        // on every call until `close`.
        if (processStarts >= MAX_PROCESS_STARTS) {
            if (!gaveUpLogged) {
                gaveUpLogged = true;
                EvoLog.error(LogCategory.MEDIA, HELPER_GAVE_UP, processStarts);
            }

            return false;
        }

        // Incremented before the attempt, so a start that throws also counts toward the cap.
        processStarts++;

        try {
            // The script loads the WinRT media types, requests the session manager, and then
            // loops. It prefers the last-used source if it is playing, then the first playing
            // session, then the last source, then the current session. It prints one state line,
            // waits up to one interval for a command, and after play/pause polls until the status
            // changes or the confirm limit passes. Indexed placeholders let one value appear in
            // several places; any literal percent sign added to the script must be written as %%,
            // or `formatted` throws.
            String script = METADATA_SCRIPT_TEMPLATE.formatted(
                    /* 1  %1$s */ artworkPath.toString().replace("'", "''"),
                    /* 2  %2$d */ POLL_INTERVAL_MILLIS,
                    /* 3  %3$d */ COMMAND_WAIT_SLICE_MILLIS,
                    /* 4  %4$s */ COMMAND_NEXT,
                    /* 5  %5$s */ COMMAND_PREVIOUS,
                    /* 6  %6$s */ COMMAND_PLAY_PAUSE,
                    /* 7  %7$d */ COMMAND_SETTLE_MILLIS,
                    /* 8  %8$d */ MAX_ARTWORK_ATTEMPTS,
                    /* 9  %9$d */ COMMAND_CONFIRM_MILLIS,
                    /* 10 %10$d */ MANAGER_REQUEST_TIMEOUT_MILLIS,
                    /* 11 %11$s */ FAILURE_MARKER);
            // `-EncodedCommand` takes Base64 of UTF-16LE text, so the script passes through the
            // command line without any quoting.
            String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));

            ProcessBuilder builder = new ProcessBuilder();
            builder.command().add(POWERSHELL);
            builder.command().addAll(POWERSHELL_FLAGS);
            builder.command().add(encoded);

            // Stderr goes to a file so a full pipe cannot block the helper, and so it can be read
            // after an exit.
            builder.redirectError(ProcessBuilder.Redirect.to(stderrPath.toFile()));

            // A failed start throws `IOException` and is handled below; a helper that starts and
            // then fails shows up later as a dead process or a failure line.
            process = builder.start();

            // Decoded as UTF-8 because the script switches its console output encoding to UTF-8
            // once the language-mode check passes.
            reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));

            return true;
        } catch (IOException exception) {
            EvoLog.warn(LogCategory.MEDIA, START_FAILURE, exception);
            closeProcess();
            return false;
        }
    }

    /// Logs why the helper ended, preferring the helper's own failure report over the tail of
    /// its stderr, and waits briefly for the exit code.
    private void reportExit() {
        // Held in a local because the log line below needs the same process the exit wait used.
        Process process = this.process;
        if (process == null) {
            return;
        }

        // Must run before `failureReport` is read, since the failure line may still be waiting in
        // the pipe.
        drainFailureReport();

        String reason = failureReport != null ? failureReport : readStderrTail();
        // Cleared so a later exit cannot reuse this report.
        failureReport = null;

        String exitCode;
        // Waits at most `EXIT_WAIT_MILLIS`; when it times out, `exitValue` would throw, so the
        // pending marker is logged instead.
        if (awaitExit(process)) {
            exitCode = String.valueOf(process.exitValue());
        } else {
            exitCode = EXIT_CODE_PENDING;
        }

        EvoLog.warn(LogCategory.MEDIA, HELPER_EXITED, exitCode, reason);
    }

    /// Bounded, and never throws: the caller was here only to learn something else and must keep
    /// running whether or not it learns this.
    private static boolean awaitExit(Process process) {
        try {
            return process.waitFor(EXIT_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller and falls back to a liveness check for
            // the answer.
            Thread.currentThread().interrupt();
            return !process.isAlive();
        }
    }

    /// Pulls any queued failure report off stdout before the exit is logged.
    private void drainFailureReport() {
        // Null after `closeProcess`, when nothing is left to drain.
        if (reader == null) {
            return;
        }

        try {
            // Any state lines read here are discarded; only failure-marker lines are kept, and the
            // last one wins.
            for (int lines = 0; lines < MAX_LINES_PER_POLL && reader.ready(); lines++) {
                String line = reader.readLine();
                if (line == null) {
                    return;
                }

                if (line.startsWith(FAILURE_MARKER)) {
                    failureReport = line.strip();
                }
            }

        } catch (IOException exception) {
            EvoLog.warn(LogCategory.MEDIA, POLL_FAILURE, exception);
        }
    }

    /**
     * Gives the exit log a reason when the helper printed no failure line, and never throws.
     */
    private String readStderrTail() {
        try {
            if (!Files.isRegularFile(stderrPath)) {
                return NO_STDERR;
            }

            // Stripped first, so a file holding only whitespace counts as having no stderr.
            String stderr = new String(Files.readAllBytes(stderrPath), StandardCharsets.UTF_8).strip();
            if (stderr.isEmpty()) {
                return NO_STDERR;
            }

            // Keep only the last MAX_STDERR_CHARS characters, on one line.
            if (stderr.length() > MAX_STDERR_CHARS) {
                // For example, 1000 characters give `substring(400)`, which keeps the last 600.
                stderr = stderr.substring(stderr.length() - MAX_STDERR_CHARS);
            }

            // Line breaks become spaces so the exit log stays a single line.
            return stderr.replace('\r', ' ').replace('\n', ' ');
        } catch (IOException | RuntimeException exception) {
            // The logged reason then names the exception class instead of the stderr text.
            return STDERR_UNREADABLE + exception.getClass().getSimpleName();
        }
    }

    /**
     * Can be called repeatedly: each field is checked for null and cleared, so later calls do
     * nothing.
     */
    private void closeProcess() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // Killing the process below closes it out from under us. Not actionable.
            }

            writer = null;
        }

        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
                // Killing the process below closes it out from under us. Not actionable.
            }

            reader = null;
        }

        if (process != null) {
            // Also called for a process that has already exited, where it has no further effect.
            process.destroyForcibly();
            process = null;
        }
    }

    /**
     * A switch expression over the enum without a default, so adding a `MediaCommand` constant
     * fails to compile until it is mapped here.
     */
    private static String commandOf(MediaCommand command) {
        return switch (command) {
            case PLAY_PAUSE -> COMMAND_PLAY_PAUSE;
            case NEXT -> COMMAND_NEXT;
            case PREVIOUS -> COMMAND_PREVIOUS;
        };
    }
}
