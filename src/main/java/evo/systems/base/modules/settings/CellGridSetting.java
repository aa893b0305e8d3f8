/*
 * Passes three-axis integer steps from the GUI straight to a Handler and keeps no state of its
 * own, so save and load do nothing.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import java.util.function.Supplier;

import lombok.Getter;

/**
 * 三维整数微调设置：把 GUI 给出的增量交给 {@link Handler}。
 * 本 Setting 不持久化任何状态，仅作为 GUI 配置项存在。
 */
public class CellGridSetting extends Setting {

    @Getter
    private final Handler handler;

    public CellGridSetting(String name, Handler handler) {
        super(name);
        this.handler = handler;
    }

    public CellGridSetting(String name, Handler handler, Supplier<Boolean> visible) {
        super(name);
        this.handler = handler;
        this.setVisible(visible);
    }

    /**
     * 把增量原样转交给 handler，这里不做边界检查。
     */
    public void apply(int dx, int dy, int dz) {
        handler.nudge(dx, dy, dz);
    }

    @Override
    public void save(JsonObject jsonObject) {
        // 配置项，不需要存储
    }

    @Override
    public void load(JsonObject jsonObject) {
        // 配置项，不需要恢复
    }

    /**
     * Implementations receive each step exactly as given, including negative or zero deltas, and
     * own any bounds checks.
     */
    public interface Handler {
        void nudge(int dx, int dy, int dz);
    }
}
