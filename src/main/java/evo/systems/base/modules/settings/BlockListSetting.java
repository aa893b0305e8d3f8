/*
 * Keeps a list of string ids for blocks and items and stores it in the module config as a JSON
 * array under the setting name. The Block and Item overloads strip the vanilla description-id
 * prefix and then call the String methods, so both forms read and change the same list. load swaps
 * in a freshly parsed list rather than merging into the old one.
 */
package evo.systems.base.modules.settings;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class BlockListSetting extends Setting {

    /**
     * The list passed in is kept as given rather than copied, so the caller and this setting share
     * it. add accepts duplicates, and remove drops only the first match.
     */
    private List<String> itemsById;

    public void setItemsById(List<String> itemsById){
        this.itemsById = itemsById;
    }

    public BlockListSetting(String name, List<String> list) {
        this(name, list, () -> true);
    }
    public BlockListSetting(String name, List<String> itemsById, Supplier<Boolean> visible) {
        super(name);
        this.itemsById = itemsById;
    }

    public List<String> getItemsById(){
        return itemsById;
    }

    public void add(String id){ itemsById.add(id); }
    public void remove(String id){ itemsById.remove(id); }
    public boolean contains(String id){ return itemsById.contains(id); }

    /**
     * For example "block.minecraft.stone" becomes "stone". An id from another namespace keeps its
     * full description id, since only the vanilla prefix is removed.
     */
    public void add(Block block){ add(block.getDescriptionId().replace("block.minecraft.", "")); }
    public void add(Item item){ add(item.getDescriptionId().replace("item.minecraft.", "")); }
    public void remove(Block block){ remove(block.getDescriptionId().replace("block.minecraft.", "")); }
    public void remove(Item item){ remove(item.getDescriptionId().replace("item.minecraft.", "")); }
    public boolean contains(Block block){ return contains(block.getDescriptionId().replace("block.minecraft.", "")); }
    public boolean contains(Item item){ return contains(item.getDescriptionId().replace("item.minecraft.", "")); }
    public void clear(){ itemsById.clear(); }

    private static final Gson gson = new Gson();
    @Override
    public void save(JsonObject jsonObject) {
        jsonObject.add(String.valueOf(name), gson.toJsonTree(getItemsById()));
    }

    @Override
    public void load(JsonObject jsonObject) {
        Type listType = new TypeToken<List<String>>() {}.getType();

        JsonElement elem = jsonObject.get(String.valueOf(name));
        // A missing key or a non-array value leaves the current list untouched instead of clearing
        // it.
        if (elem != null && elem.isJsonArray()) {
            List<String> list = gson.fromJson(elem, listType);
            setItemsById(list);
        }
    }
}
