/*
 * Base for a minigame screen, typed by a GameView subtype and a second parameter M, and drawing
 * through a shared GameKit. Subclasses supply syncing, rendering, click handling, status and
 * subtitle text, and reset. Loss text, detail and key handling have defaults that subclasses may
 * override.
 */
package evo.systems.client.screens.menu.games;

import evo.systems.minigame.GameSession;
import evo.systems.minigame.GameView;

abstract class MiniGame<V extends GameView, M> {

	private static final String LOSS = "You lost";
	protected final GameKit kit;

	protected MiniGame(GameKit kit) {
		this.kit = kit;
	}

	abstract boolean sync(GameSession<V, M> session, V previous, V current);

	abstract void render(GameSession<V, M> session, V view, float alpha);

	abstract boolean click(GameSession<V, M> session, V view, double mouseX, double mouseY);

	abstract String status(GameSession<V, M> session, V view);

	abstract String subtitle(V view);

	String lossText() {
		return LOSS;
	}

	String detail(V view) {
		return null;
	}

	boolean keyPressed(GameSession<V, M> session, V view, int key) {
		return false;
	}

	abstract void reset();

	/**
	 * Reformats only when the argument changes, so an unchanged value reuses the last string; a
	 * null argument is reformatted on every call.
	 */
	static final class CachedText {
		private final String template;
		private Object argument;
		private String text = "";

		CachedText(String template) {
			this.template = template;
		}

		String of(Object value) {
			if (argument == null || !argument.equals(value)) {
				argument = value;
				text = String.format(template, value);
			}
			return text;
		}
	}
}
