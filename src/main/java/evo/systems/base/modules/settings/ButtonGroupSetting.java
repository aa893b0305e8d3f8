/*
 * Describes a grid of action buttons for the GUI, laid out in a fixed number of columns, and saves
 * nothing. Each Action receives an ActionContext when clicked, through which it can open a titled
 * list of ListEntry rows. Only ACTION rows that have a runnable respond to clicks; SECTION and
 * NOTE rows are for display only.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

/**
 * 动作按钮组：一组按钮按 columns 列排列。该 Setting 不持久化任何值，仅在 GUI 上呈现。
 */
public class ButtonGroupSetting extends Setting {

    private final int columns;
    private final List<Action> actions;

    public ButtonGroupSetting(String name, int columns, List<Action> actions) {
        super(name);
        // Guarantees at least one column; for example 0 or -3 becomes 1.
        this.columns = Math.max(1, columns);
        // List.copyOf makes an unmodifiable copy and rejects null elements, so later changes to
        // the caller's list do not reach the buttons.
        this.actions = List.copyOf(actions);
    }

    public int columns() {
        return columns;
    }

    public List<Action> actions() {
        return actions;
    }

    @Override
    public void save(JsonObject jsonObject) {
        // 普通动作，不持久化
    }

    @Override
    public void load(JsonObject jsonObject) {
        // 普通动作，不加载持久化内容
    }

    /**
     * 动作点击时拿到的上下文：可打开一个带标题的条目列表。
     */
    public interface ActionContext {
        void openList(String title, List<ListEntry> entries);
    }

    /**
     * 列表中可显示的一个条目。
     */
    public record ListEntry(String label, String detail, Kind kind, Runnable run) {

        public enum Kind {
            /** 可点击的操作项 */
            ACTION,
            /** 仅标题/分隔 */
            SECTION,
            /** 灰色说明 */
            NOTE
        }

        public static ListEntry action(String label, String detail, Runnable run) {
            return new ListEntry(label, detail, Kind.ACTION, run);
        }

        public static ListEntry section(String label) {
            return new ListEntry(label, null, Kind.SECTION, null);
        }

        public static ListEntry note(String label) {
            return new ListEntry(label, null, Kind.NOTE, null);
        }

        public boolean clickable() {
            // An ACTION entry built with a null runnable is still shown but is not clickable.
            return kind == Kind.ACTION && run != null;
        }
    }

    /**
     * 一个按钮：标签、说明与点击动作。
     */
    public record Action(String label, String description, Consumer<ActionContext> run) {

    }
}
