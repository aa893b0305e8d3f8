// Stand-in for the host's net.minecraft.client.gui.Hud: only what the mod calls (see README).
package net.minecraft.client.gui;

public class Hud {
    /** The HUD sprite of a mob effect: hud/mob_effect/<effect path> in the effect's namespace. */
    public static net.minecraft.resources.Identifier getMobEffectSprite(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        net.minecraft.resources.Identifier id = effect instanceof net.minecraft.core.Holder.Reference<net.minecraft.world.effect.MobEffect> reference ? reference.key().identifier() : null;
        return id == null ? null : net.minecraft.resources.Identifier.fromNamespaceAndPath(id.getNamespace(), "hud/mob_effect/" + id.getPath());
    }

    /** The player's hearts and food bar above the hotbar; the stand-in draws no sprites, it lays out their rows. */
    private void extractPlayerHealth(GuiGraphicsExtractor graphics) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        if (player == null) return;
        int left = mc.getWindow().getGuiScaledWidth() / 2 - 91;
        int right = mc.getWindow().getGuiScaledWidth() / 2 + 91;
        int top = mc.getWindow().getGuiScaledHeight() - 39;
        float maxHealth = Math.max(player.getMaxHealth(), 1.0F);
        int health = (int) Math.ceil(player.getHealth());
        int absorption = (int) Math.ceil(player.getAbsorptionAmount());
        int rows = (int) Math.ceil((maxHealth + absorption) / 2.0F / 10.0F);
        int lineHeight = Math.max(10 - (rows - 2), 3);
        extractHearts(graphics, player, left, top, lineHeight, -1, maxHealth, health, health, absorption, false);
        extractFood(graphics, player, top, right);
    }

    private void extractHearts(GuiGraphicsExtractor graphics, net.minecraft.world.entity.player.Player player, int left, int top,
                               int lineHeight, int regenIndex, float maxHealth, int currentHealth, int displayHealth,
                               int absorption, boolean blink) {
    }

    private void extractFood(GuiGraphicsExtractor graphics, net.minecraft.world.entity.player.Player player, int top, int right) {
    }

    private final net.minecraft.client.gui.components.BossHealthOverlay bossOverlay = new net.minecraft.client.gui.components.BossHealthOverlay();

    public net.minecraft.client.gui.components.BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    /**
     * The HUD layers of a frame that the stand-in draws, in the host's order: the camera overlays, the player's health
     * and food where the hotbar is (while the game mode can hurt the player), the effect icons, the boss bars, the
     * scoreboard sidebar, the chat (unless the chat screen is open, which leaves it out), the player list and the
     * subtitles.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        if (hidden) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        extractCameraOverlays(graphics, deltaTracker);
        if (mc.gameMode != null && mc.gameMode.canHurtPlayer()) extractPlayerHealth(graphics);
        extractEffects(graphics, deltaTracker);
        extractBossOverlay(graphics, deltaTracker);
        extractScoreboardSidebar(graphics, deltaTracker);
        if (!(mc.gui.screen() instanceof net.minecraft.client.gui.screens.ChatScreen)) {
            chat.extractRenderState(graphics, getFont(), tickCount, graphics.mouseX, graphics.mouseY,
                    net.minecraft.client.gui.components.ChatComponent.DisplayMode.BACKGROUND, false);
        }
        extractTabList(graphics, deltaTracker);
        subtitleOverlay.extractRenderState(graphics);
    }

    /** The player's effects at the top right, each on its background tile (the stand-in has no effect icons). */
    private void extractEffects(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) return;
        int x = graphics.guiWidth();
        for (int i = 0; i < player.getActiveEffectsMap().size(); i++) {
            graphics.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, EFFECT_BACKGROUND_SPRITE, x - 25 * (i + 1), 1, 24, 24);
        }
    }

    private static final net.minecraft.resources.Identifier EFFECT_BACKGROUND_SPRITE = net.minecraft.resources.Identifier.withDefaultNamespace("hud/effect_background");

    /** The objective the level's scoreboard shows in its sidebar, if any: its title, then its score rows. */
    private void extractScoreboardSidebar(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        net.minecraft.world.scores.Objective objective = level == null ? null : level.getScoreboard().getDisplayObjective(net.minecraft.world.scores.DisplaySlot.SIDEBAR);
        if (objective == null) return;
        int y = graphics.guiHeight() / 3;
        graphics.text(getFont(), objective.getDisplayName(), graphics.guiWidth() - 60, y, -1, false);
        for (net.minecraft.world.scores.PlayerScoreEntry score : level.getScoreboard().listPlayerScores(objective)) {
            graphics.text(getFont(), score.ownerName(), graphics.guiWidth() - 60, y += 9, -1, false);
        }
    }

    /** The player list while its key is held; on a local server only with another listed player or a list objective. */
    private void extractTabList(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.scores.Scoreboard scoreboard = mc.level.getScoreboard();
        net.minecraft.world.scores.Objective objective = scoreboard.getDisplayObjective(net.minecraft.world.scores.DisplaySlot.LIST);
        if (!mc.options.keyPlayerList.isDown() || mc.player == null || mc.player.connection == null
                || mc.isLocalServer() && mc.player.connection.getListedOnlinePlayers().size() <= 1 && objective == null) {
            tabList.setVisible(false);
            return;
        }
        tabList.setVisible(true);
        tabList.extractRenderState(graphics, graphics.guiWidth(), scoreboard, objective);
    }

    /** Client ticks the HUD has run, the age its chat lines fade by. */
    private int tickCount;

    /** One client tick of the HUD. */
    public void tick() {
        tickCount++;
    }

    private final net.minecraft.client.gui.components.SubtitleOverlay subtitleOverlay = new net.minecraft.client.gui.components.SubtitleOverlay();

    /** The camera overlays: in first person the spyglass's scope while the player looks through one, and nausea's wobble. */
    private void extractCameraOverlays(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null && net.minecraft.client.Minecraft.getInstance().options.getCameraType().isFirstPerson() && player.isScoping()) {
            extractSpyglassOverlay(graphics, 1.0F);
        }
        if (player != null && player.hasEffect(net.minecraft.world.effect.MobEffects.NAUSEA)) {
            extractConfusionOverlay(graphics, 1.0F);
        }
    }

    /** The nausea's wobble over the whole view, at a strength from 0 to 1 (the stand-in draws it at full strength). */
    private void extractConfusionOverlay(GuiGraphicsExtractor graphics, float strength) {
        graphics.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, NAUSEA_LOCATION, 0, 0, 0.0F, 0.0F,
                graphics.guiWidth(), graphics.guiHeight(), graphics.guiWidth(), graphics.guiHeight(), graphics.guiWidth(), graphics.guiHeight(), -1);
    }

    /** The spyglass's scope over the view at a scale, 1 when fully raised (the stand-in draws it at full scale). */
    private void extractSpyglassOverlay(GuiGraphicsExtractor graphics, float scopeScale) {
        graphics.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, SPYGLASS_SCOPE_LOCATION, 0, 0, 0.0F, 0.0F,
                graphics.guiWidth(), graphics.guiHeight(), graphics.guiWidth(), graphics.guiHeight(), graphics.guiWidth(), graphics.guiHeight(), -1);
    }

    private static final net.minecraft.resources.Identifier SPYGLASS_SCOPE_LOCATION = net.minecraft.resources.Identifier.withDefaultNamespace("textures/misc/spyglass_scope.png");
    private static final net.minecraft.resources.Identifier NAUSEA_LOCATION = net.minecraft.resources.Identifier.withDefaultNamespace("textures/misc/nausea.png");

    private void extractBossOverlay(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        bossOverlay.extractRenderState(graphics);
    }
    /** Whether the HUD is hidden, as with F1. */
    private boolean hidden;

    /** The item whose name shows above the hotbar, and the ticks it stays. */
    public net.minecraft.world.item.ItemStack lastToolHighlight = net.minecraft.world.item.ItemStack.EMPTY;
    public int toolHighlightTimer;
    /** The action-bar message, the ticks it stays, and whether it cycles colors. */
    public net.minecraft.network.chat.Component overlayMessageString;
    public int overlayMessageTime;
    public boolean animateOverlayMessageColor;
    private final net.minecraft.client.gui.components.PlayerTabOverlay tabList = new net.minecraft.client.gui.components.PlayerTabOverlay();

    public Font getFont() {
        return net.minecraft.client.Minecraft.getInstance().font;
    }

    private final net.minecraft.client.gui.components.ChatComponent chat = new net.minecraft.client.gui.components.ChatComponent();

    public net.minecraft.client.gui.components.ChatComponent getChat() {
        return chat;
    }

    public net.minecraft.client.gui.components.PlayerTabOverlay getTabList() {
        return tabList;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void toggle() {
        hidden = !hidden;
    }

}
