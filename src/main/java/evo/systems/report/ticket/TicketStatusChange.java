package evo.systems.report.ticket;

/** One entry of a ticket's status log. */
public record TicketStatusChange(TicketStatus status, long at) { }
