/*
 * Turns module toggles and ad-hoc messages into two outputs. A card is always pushed to
 * IslandCardQueue, while a HUD entry appears only once setNotifyComponent has supplied a
 * NotificationsHud with notifications enabled. Building the lazy singleton registers it on
 * EventManager, so onModuleToggle receives events only after getInstance has been called. Text and
 * custom notifications also play a sound when they reach the HUD; module notifications never do.
 */
package evo.systems.base.notify;

import com.evo.eventapi.EventManager;
import com.evo.eventapi.EventTarget;

import evo.Evolution;
import evo.systems.base.events.impl.other.ModuleToggleEvent;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.hud.IslandCard;
import evo.systems.base.modules.hud.IslandCardQueue;
import evo.systems.base.modules.hud.NotificationsHud;
import evo.systems.base.sound.SoundPlayer;
import evo.systems.base.sound.SoundRole;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Central entry-point that watches for module toggle events and
 * pushes them into the island card queue and the {@link NotificationsHud} display.
 *
 * <p>Registers itself on the event bus when the singleton is created.
 * Use {@link #addNotification(Module, boolean)},
 * {@link #addNotification(String, Component)}, or
 * {@link #addCustomNotification} to emit notifications from anywhere
 * in the code.
 */
public class NotificationManager {
    private static final String LABEL_SEPARATOR = " ";
    private static NotificationManager instance;
    /**
     * Stays null until setNotifyComponent is called. Every method checks it, so notifications sent
     * before then still produce cards but no HUD entries.
     */
    private NotificationsHud notifyComponent;

    /**
     * Private constructor - registers itself as an event listener.
     */
    private NotificationManager() {
        // The listener is live from the moment the singleton exists.
        EventManager.register(this);
    }

    /**
     * Returns the singleton instance, creating it on first call.
     *
     * @return the shared {@link NotificationManager}
     */
    public static NotificationManager getInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }
        return instance;
    }

    /**
     * Wires the HUD notification component so that manager-generated
     * notifications reach the screen.
     *
     * @param notifyComponent the {@link NotificationsHud} to push to
     */
    public void setNotifyComponent(NotificationsHud notifyComponent) {
        this.notifyComponent = notifyComponent;
    }

    /**
     * Listens for {@link ModuleToggleEvent} and queues a corresponding
     * notification while a player is present.
     *
     * @param event the module toggle event
     */
    @EventTarget
    public void onModuleToggle(ModuleToggleEvent event) {
        // Toggles while no player exists yield neither card nor HUD entry. The public
        // addNotification overloads have no such check.
        if (Minecraft.getInstance().player == null) {
            return;
        }
        pushModuleCard(event.getModule(), event.isEnabled());
        if (notifyComponent != null && notifyComponent.isNotificationsEnabled()) {
            notifyComponent.addNotification(event.getModule(), event.isEnabled());
        }
    }

    /**
     * Displays a notification for the given module with its toggle status.
     *
     * @param module  the module that toggled
     * @param enabled {@code true} if the module was enabled, {@code false} otherwise
     */
    public void addNotification(Module module, boolean enabled) {
        // The card is pushed even when the HUD is missing or disabled.
        pushModuleCard(module, enabled);
        if (notifyComponent != null && notifyComponent.isNotificationsEnabled()) {
            notifyComponent.addNotification(module, enabled);
        }
    }

    /**
     * Displays a text notification.
     *
     * @param tag       the notification tag
     * @param component the notification text
     */
    public void addNotification(String tag, Component component) {
        // The trimmed text serves as both card title and label. The tag goes only to the HUD, and
        // the card gets null.
        String title = component.getString().trim();
        IslandCardQueue.push(IslandCard.event(title, title, null));
        if (notifyComponent != null && notifyComponent.isNotificationsEnabled()) {
            notifyComponent.addTextNotification(tag, component);
            // The sound follows the HUD entry, so a disabled HUD stays silent.
            playNotificationSound();
        }
    }

    /**
     * Displays a custom notification with a title and a text body.
     *
     * @param tag   the notification tag
     * @param title the notification title
     * @param text  the notification text body
     */
    public void addCustomNotification(String tag, String title, String text) {
        // The label joins title and text with one space, e.g. Saved and config give Saved config.
        // Unlike the Component overload, this one passes the tag to the card.
        IslandCardQueue.push(IslandCard.event(title, title + LABEL_SEPARATOR + text, tag));
        if (notifyComponent != null && notifyComponent.isNotificationsEnabled()) {
            notifyComponent.addCustomNotification(tag, title, text);
            playNotificationSound();
        }
    }

    private static void pushModuleCard(Module module, boolean enabled) {
        String label = module.getName();
        // The label is the module name, a space, then NotificationsHud.statusText for that state.
        // The card also carries the enabled flag.
        IslandCardQueue.push(IslandCard.toggle(
                label, label + LABEL_SEPARATOR + NotificationsHud.statusText(module, enabled), enabled));
    }

    /**
     * Plays the notification sound through the sound manager.
     */
    private void playNotificationSound() {
        SoundPlayer soundManager = Evolution.getInstance().getSoundManager();
        // With a null sound manager nothing plays, and no error is raised.
        if (soundManager != null) {
            soundManager.play(SoundRole.NOTIFICATION);
        }
    }
}
