// Stand-in for the host's net.minecraft.client.gui.GuiGraphicsExtractor: only what the mod calls (see README).
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorType;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Turns one frame's GUI calls into elements of a GuiRenderState, each with the current pose and
 * scissor. The stand-in records a short description of each element; nothing is rasterized.
 */
public class GuiGraphicsExtractor {
    private static final int POSE_STACK_DEPTH = 16;

    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(POSE_STACK_DEPTH);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    public final int mouseX;
    public final int mouseY;
    private CursorType requestedCursor;

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public void nextStratum() {
        guiRenderState.nextStratum();
    }

    public void requestCursor(CursorType cursor) {
        this.requestedCursor = cursor;
    }

    public CursorType requestedCursor() {
        return requestedCursor;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void disableScissor() {
        scissors.poll();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        submit("fill", color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null) submit("text " + text, color);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) submit("text " + text.getString(), color);
    }

    public void textWithBackdrop(Font font, Component text, int x, int y, int width, int color) {
        if (text != null) submit("text " + text.getString(), color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        submit("blit " + texture, color);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        submit("sprite " + sprite, color);
    }

    /** A tooltip of these lines at the mouse, drawn above the rest of the frame. */
    public void setComponentTooltipForNextFrame(Font font, java.util.List<Component> lines, int x, int y) {
        for (Component line : lines) submit("tooltip " + line.getString(), -1);
    }

    public void item(ItemStack stack, int x, int y) {
        item(stack, x, y, 0);
    }

    public void item(ItemStack stack, int x, int y, int seed) {
        if (stack != null && !stack.isEmpty()) submit("item " + stack, -1);
    }

    public void fakeItem(ItemStack stack, int x, int y, int seed) {
        item(stack, x, y, seed);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        itemBar(stack, x, y);
        itemCooldown(stack, x, y);
    }

    private void itemBar(ItemStack stack, int x, int y) {
        submit("item bar " + stack, -1);
    }

    private void itemCooldown(ItemStack stack, int x, int y) {
        submit("item cooldown " + stack, -1);
    }

    private void submit(String what, int color) {
        guiRenderState.submit(new Element(what, new Matrix3x2f(pose), scissors.peek(), color));
    }

    /** One submitted element: what it is, with the pose, scissor and color it was submitted under. */
    public record Element(String what, Matrix3x2f pose, int[] scissor, int color) {
    }
}
