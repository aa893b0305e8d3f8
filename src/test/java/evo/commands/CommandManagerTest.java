package evo.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import evo.Evolution;
import evo.EvolutionClient;
import evo.systems.base.comand.CommandManager;
import evo.systems.base.filemanager.FriendManager;

import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandManagerTest {
    @BeforeAll
    static void start() {
        if (Evolution.getInstance().getModuleManager() == null) new EvolutionClient().onInitializeClient();
    }

    private static boolean send(String line) {
        return ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line);
    }

    @Test
    void typedCommandRunsAndNeverReachesTheServer() {
        FriendManager friends = Evolution.getInstance().getFriendManager();
        assertFalse(send(".friend add Alex"));
        assertTrue(friends.isFriend("Alex"));
        assertFalse(send(".friend remove Alex"));
        assertFalse(friends.isFriend("Alex"));
        assertTrue(send("hello"));
    }

    @Test
    void mistypedCommandIsAnsweredWithItsUsageInsteadOfThrown() {
        List<Component> chat = Minecraft.getInstance().gui.hud.getChat().messages;
        int before = chat.size();
        assertFalse(send(".friend ad Alex"));
        List<String> answer = chat.subList(before, chat.size()).stream().map(Component::getString).toList();
        assertTrue(answer.getFirst().contains("Incorrect argument for command"));
        assertTrue(answer.stream().anyMatch(line -> line.endsWith("Usage: .friend add <player>")));
        assertFalse(Evolution.getInstance().getFriendManager().isFriend("Alex"));
    }

    @Test
    void argumentSuggestionsComeFromTheFriendList() {
        Evolution.getInstance().getFriendManager().add("Notch");
        CommandManager commands = Evolution.getInstance().getCommandManager();
        CommandDispatcher<SharedSuggestionProvider> dispatcher = commands.getDispatcher();
        List<String> offered = dispatcher.getCompletionSuggestions(dispatcher.parse("friend remove No", commands.getSource()))
                .join().getList().stream().map(Suggestion::getText).toList();
        assertEquals(List.of("Notch"), offered);
    }
}
