/*
 * The friend list: player names kept in friends.json under Evolution.DIRECTORY. Names are matched
 * without regard to case, as player names are.
 */
package evo.systems.base.filemanager;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class FriendManager extends JsonStore<String> {
    public FriendManager() {
        super("friends.json", "", new TypeToken<ArrayList<String>>() {}.getType(), ArrayList::new);
    }

    public boolean isFriend(String name) {
        return getItems().stream().anyMatch(friend -> friend.equalsIgnoreCase(name));
    }

    public void removeFriend(String name) {
        getItems().removeIf(friend -> friend.equalsIgnoreCase(name));
    }
}
