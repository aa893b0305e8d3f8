package evo.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import evo.systems.report.BugReportClient;
import evo.systems.tier.TierService;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import standin.social.ReportServer;
import standin.social.TierServer;

class ReportAndTierTest {
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(25);
    }

    @Test
    void bugReportReachesTheServiceWithDiagnosticsAndChatConfirms() throws Exception {
        try (ReportServer server = ReportServer.start()) {
            System.setProperty("evo.reports.url", server.url());
            BugReportClient.submit("no");
            BugReportClient.submit("  the menu freezes  ");
            await(() -> !server.reports().isEmpty());
            await(() -> { Minecraft.getInstance().runTasks(); return chatEndsWith("Thanks!"); });

            JsonObject report = server.reports().getFirst();
            assertEquals(1, server.reports().size());
            assertEquals("the menu freezes", report.get("text").getAsString());
            assertTrue(report.has("java") && report.has("log"));
            assertTrue(chatEndsWith("Thanks!"));
        }
    }

    private static boolean chatEndsWith(String text) {
        var messages = Minecraft.getInstance().gui.hud.getChat().messages;
        return !messages.isEmpty() && messages.getLast().getString().endsWith(text);
    }

    @Test
    void playersTierIsFetchedAndShownAsABadge() throws Exception {
        try (TierServer server = TierServer.start()) {
            System.setProperty("evo.tiers.url", server.url());
            UUID player = UUID.randomUUID();
            server.rank(player, "sword", 2, 1, false, 0, 0);
            assertEquals(null, TierService.lookup(player, "sword", false));
            await(() -> TierService.lookup(player, "sword", false) != null);
            TierService.Ranking ranking = TierService.lookup(player, "sword", false);
            assertNotNull(ranking);
            assertEquals("LT2", TierService.badgeOf(ranking).label());
        }
    }
}
