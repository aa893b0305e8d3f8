package evo.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.auth.AuthService;
import evo.systems.auth.EvoUser;
import evo.systems.report.ReportAttachment;
import evo.systems.report.ticket.TicketMessage;
import evo.systems.report.ticket.TicketOperation;
import evo.systems.report.ticket.TicketService;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import standin.social.TicketServer;

class TicketTest {
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(25);
    }

    /** The sign-in stand-in never signs in; this test alone puts a tester's session in place. */
    private static void signIn(EvoUser user) throws ReflectiveOperationException {
        Field field = AuthService.class.getDeclaredField("user");
        field.setAccessible(true);
        field.set(null, user);
    }

    @Test
    void ticketIsFiledWithAnAttachmentAndReadBackWithTheDevelopersAnswer() throws Exception {
        Path log = Files.writeString(Files.createTempFile("evo-ticket", ".log"), "x".repeat(3_000_000));
        try (TicketServer server = TicketServer.start()) {
            System.setProperty("evo.tickets.url", server.url());
            signIn(new EvoUser("tester", 7, "tester", "t0ken"));
            assertTrue(TicketService.create("Menu freezes", "Opening the menu freezes the game",
                    List.of(new ReportAttachment(log, "latest.log", Files.size(log)))));
            await(() -> TicketService.operation().phase() == TicketOperation.Phase.DONE);
            assertEquals(1, TicketService.tickets().size());

            String id = server.ticketIds().getFirst();
            server.answer(id, "Fixed in the next build");
            TicketService.open(id);
            await(() -> TicketService.current() != null && TicketService.current().thread().size() == 2);
            List<TicketMessage> thread = TicketService.current().thread();
            assertEquals("latest.log", thread.getFirst().attachments().getFirst().name());
            assertEquals(3_000_000L, thread.getFirst().attachments().getFirst().size());
            assertEquals("Fixed in the next build", thread.getLast().text());
        } finally {
            signIn(null);
            Files.deleteIfExists(log);
        }
    }
}
