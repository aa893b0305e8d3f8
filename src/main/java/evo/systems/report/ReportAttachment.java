package evo.systems.report;

import java.nio.file.Path;

/** A file chosen for a report (path on disk + display info). */
public record ReportAttachment(Path path, String name, long size) {}
