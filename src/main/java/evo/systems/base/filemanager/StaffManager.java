/*
 * The list of server staff names, kept in staff.json under Evolution.DIRECTORY.
 */
package evo.systems.base.filemanager;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class StaffManager extends JsonStore<String> {
    public StaffManager() {
        super("staff.json", "", new TypeToken<ArrayList<String>>() {}.getType(), ArrayList::new);
    }
}
