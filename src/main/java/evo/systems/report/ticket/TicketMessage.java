package evo.systems.report.ticket;

import evo.systems.report.ReportAttachmentInfo;

import java.util.List;

/**
 * Jedna zpráva ve vláknu tiketu.
 */
public record TicketMessage(String id, TicketAuthor author, String text, long at, boolean seen,
                            List<ReportAttachmentInfo> attachments) {
}
