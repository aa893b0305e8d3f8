package evo.systems.report;

/**
 * Display description of an attachment chosen for a report: name, kind and
 * size, without the file path.
 */
public record ReportAttachmentInfo(String name, String kind, long size) {}
