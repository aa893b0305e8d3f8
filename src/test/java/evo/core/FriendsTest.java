package evo.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.Evolution;
import evo.EvolutionClient;
import evo.systems.base.filemanager.FriendManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FriendsTest {
    @BeforeAll
    static void start() {
        if (Evolution.getInstance().getModuleManager() == null) new EvolutionClient().onInitializeClient();
    }

    @Test
    void friendsAreAddedSavedAndRemovedIgnoringCase() {
        FriendManager friends = Evolution.getInstance().getFriendManager();
        friends.add("Steve");
        friends.save();

        FriendManager reloaded = new FriendManager();
        assertTrue(reloaded.isFriend("steve"));
        reloaded.removeFriend("STEVE");
        assertFalse(reloaded.isFriend("Steve"));
    }
}
