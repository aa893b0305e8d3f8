/*
 * Holds a FIFO of container slot clicks and fires them from tick through the game mode, a limited
 * number per call. submit decides whether a new batch may join, tick drains the queue while
 * checking that the open menu still matches, and cancel resets all state. tick runs at the end of
 * every client tick, registered when the queue is created.
 */
package evo.systems.base.inventory;

import evo.util.MinecraftAccess;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

/**
 * Sends queued container slot clicks at a limited rate per player tick.
 *
 * <p>One operation is active at a time, owned by its container id:
 * <ul>
 *   <li>submissions made only of QUICK_MOVE clicks for the same container
 *       merge into the current queue, unless the current one is exclusive;
 *   <li>a submission containing any other click type needs the queue to
 *       itself and is rejected while anything is in flight;
 *   <li>a submission for a different container is rejected while the queue
 *       is busy.
 * </ul>
 */
public final class ClickQueue implements MinecraftAccess {
    public static final ClickQueue INSTANCE = new ClickQueue();

    private static final int NO_CONTAINER = -1;
    private static final int MIN_BUDGET = 1;

    private final Deque<SlotClick> pending = new ArrayDeque<>();
    /** Container the outstanding clicks were planned against. */
    private int containerId = NO_CONTAINER;
    private int budgetPerTick = MIN_BUDGET;
    /**
     * True while the queued batch contains any click other than QUICK_MOVE; cleared when the queue
     * drains or is cancelled.
     */
    private boolean exclusive;

    private ClickQueue() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    public boolean isBusy() {
        return !pending.isEmpty();
    }

    /**
     * Enqueues the click list of one operation against {@code containerId}.
     *
     * @return true when the clicks were queued; false when the caller must
     *         retry on a later tick
     */
    public boolean submit(int containerId, List<SlotClick> clicks, int budget) {
        if (clicks.isEmpty()) {
            return false;
        }
        boolean incomingExclusive = requiresExclusive(clicks);
        // When merging into a non-exclusive batch for the same container, the clicks are appended
        // and the new budget replaces the old one.
        if (isBusy() && (incomingExclusive || exclusive || this.containerId != containerId)) {
            return false;
        }
        this.containerId = containerId;
        this.budgetPerTick = Math.max(MIN_BUDGET, budget);
        this.exclusive = incomingExclusive;
        pending.addAll(clicks);
        return true;
    }

    /** Drops all pending clicks. */
    public void cancel() {
        pending.clear();
        containerId = NO_CONTAINER;
        exclusive = false;
    }

    /**
     * Fires up to the budget, continuing past it while the cursor holds a
     * stack. Cancels when the player, the menu or the container changed, or
     * when the cursor is occupied at the start of the tick.
     */
    public void tick() {
        if (pending.isEmpty()) {
            return;
        }

        LocalPlayer player = mc.player;
        if (player == null || mc.gameMode == null) {
            cancel();
            return;
        }
        AbstractContainerMenu menu = player.containerMenu;
        // A different container id, or a stack already on the cursor before this tick's first
        // click, cancels the remaining clicks instead of firing them.
        if (menu == null || menu.containerId != containerId || !menu.getCarried().isEmpty()) {
            cancel();
            return;
        }

        int budget = budgetPerTick;
        // After the budget is spent, clicks keep firing while the cursor holds a stack, so budget
        // can go negative; e.g. with budget 2, a pickup as the second click is followed at once by
        // the next click.
        while (!pending.isEmpty() && (budget > 0 || !menu.getCarried().isEmpty())) {
            SlotClick click = pending.poll();
            mc.gameMode.handleContainerInput(containerId, click.slot(), click.button(), click.type(), player);
            budget--;
        }

        // containerId is left as is; an idle queue accepts any container on the next submit.
        if (pending.isEmpty()) {
            exclusive = false;
        }
    }

    private static boolean requiresExclusive(List<SlotClick> clicks) {
        for (SlotClick click : clicks) {
            if (click.type() != ContainerInput.QUICK_MOVE) {
                return true;
            }
        }
        return false;
    }
}
