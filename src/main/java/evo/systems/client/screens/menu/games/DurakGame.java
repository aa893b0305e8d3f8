/*
 * Draws a Durak session as 36 card sprites that ease toward target positions, plus a stacked deck,
 * a discard pile and a fanned opponent hand of card backs. sync compares each new view with the
 * sprites: it gives each card a logical place, spawns new arrivals and sends departing cards
 * toward the discard pile or the opponent. Each render recomputes the anchor points, sets every
 * sprite's target, eases all sprites with frame-rate-independent smoothing and then draws them in
 * layers. click and keyPressed turn input into moves, and the Take and Done buttons do the same
 * through the session remembered by the last render.
 */
package evo.systems.client.screens.menu.games;

import evo.render.CornerRadii;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.minigame.GameSession;
import evo.systems.minigame.durak.DurakCards;
import evo.systems.minigame.durak.DurakMove;
import evo.systems.minigame.durak.DurakPhase;
import evo.systems.minigame.durak.DurakView;
import evo.util.color.Color;

import java.util.Arrays;

import org.joml.Matrix3x2fStack;

/**
 * Durak, drawn as a real card game: cards are sprites on a felt table,
 * sliding between the deck, your hand and the battlefield with eased motion.
 */
final class DurakGame
	extends MiniGame<DurakView, DurakMove> {
	
	/**
	 * Texture atlas cells: a card's rank picks the column in steps of CELL_U and its suit picks
	 * the row in steps of CELL_V, while BACK_U and BACK_V select the cell for the face-down back.
	 */
	private static final float CELL_U = 1F / 10F;
	private static final float CELL_V = 1F / 4F;
	private static final float BACK_U = 9F / 10F;
	private static final float BACK_V = 0F;
	
	/**
	 * Every position in this class is a card centre, so drawing subtracts half of these sizes.
	 */
	private static final float CARD_W = 46F;
	private static final float CARD_H = 64.4F;
	private static final float CARD_SHADOW = 6F;
	private static final float OPPONENT_SCALE = 0.62F;
	
	private static final float SIDE_MARGIN = 22F;
	/**
	 * handY puts the hand's centre 0.40 × 64.4 ≈ 25.8 above the bottom of the play area, so about
	 * 6.4 of each card hangs below it.
	 */
	private static final float HAND_RAISE = 0.40F;
	private static final float OPPONENT_SPACING = 13F;
	private static final float HAND_SPACING = 30F;
	/**
	 * Caps the distance between the outermost centres of a fan: with 10 cards the spacing is
	 * min(30, 250 / 9 ≈ 27.8) = 27.8.
	 */
	private static final float HAND_MAX_SPREAD = 250F;
	private static final float HAND_ARC = 0.9F;
	private static final float HAND_TILT = 0.045F;
	private static final float HOVER_LIFT = 12F;
	private static final float PLAYABLE_LIFT = 3F;
	private static final float HOVER_SCALE = 1.06F;
	private static final float SLOT_GAP = 16F;
	private static final float DEFENSE_OFFSET_X = 8F;
	private static final float DEFENSE_OFFSET_Y = 10F;
	private static final float DEFENSE_ROTATION = 0.14F;
	private static final float DECK_STACK_STEP = 0.6F;
	private static final int DECK_STACK_MAX = 6;
	private static final float TRUMP_SHIFT = 0.42F;
	/**
	 * Equals π/2 radians, the rotation that lays the trump card sideways.
	 */
	private static final float HALF_TURN = (float) (Math.PI / 2D);
	private static final float DIM_TINT = 0.62F;
	private static final float LEAVING_SPEED = 2.6F;
	
	/**
	 * Rates for exponential easing: each frame covers 1 − exp(−k·delta) of the remaining gap,
	 * which is about 0.195 for k = 13 at 60 fps.
	 */
	private static final float MOVE_SHARPNESS = 13F;
	private static final float FADE_SHARPNESS = 9F;
	/**
	 * Below GONE_ALPHA drawCard skips the card and a leaving sprite is retired; FULL is where
	 * cardColor treats a card as opaque and skips the alpha multiply.
	 */
	private static final float GONE_ALPHA = 0.02F;
	private static final float FULL = 0.999F;
	
	private static final int TEXT_TRUMP_RED = 0xFFFF8A80;
	private static final int TEXT_TRUMP_BLACK = 0xFFD7DEE8;
	private static final int SLOT_OUTLINE = 0x40FFFFFF;
	private static final float SLOT_ALPHA = 0.35F;
	
	private static final CornerRadii CARD_RADIUS = CornerRadii.all(3.5F);
	/**
	 * Each channel is round(255 × 0.62) = 158, the grey multiplier for unplayable hand cards.
	 */
	private static final Color DIMMED = new Color(
		Math.round(255F * DIM_TINT),
		Math.round(255F * DIM_TINT),
		Math.round(255F * DIM_TINT)
	);
	
	private static final String TAKE = "Take";
	private static final String DONE = "Done";
	private static final String LOSS = "You're the Durak";
	private static final String STATUS_LEAD = "Your move: play any card";
	private static final String STATUS_ADD = "Throw in a matching card or press Done";
	private static final String STATUS_THROW = "%s takes: throw in more or press Done";
	private static final String STATUS_DEFEND = "Beat the card or take";
	private static final String STATUS_THINKING = "%s is thinking...";
	private static final String STATUS_TAKING = "Waiting for %s to throw in...";
	private static final String DECK_LABEL = "Deck: %d";
	private static final String DISCARD_LABEL = "Discard: %d";
	private static final String TRUMP_LABEL = "trump %s";
	private static final String CARDS_LABEL = "%d cards";
	
	/** A card's logical location. */
	private enum Place {
		NONE,
		HAND,
		TABLE,
		TRUMP
	}
	
	/**
	 * Holds a card's current and target transform; step closes part of the gap on every frame.
	 * place is the location from the last sync, and leaving marks a card that is still fading out
	 * toward the discard pile or the opponent.
	 */
	private static final class CardSprite {
		float x;
		float y;
		float rotation;
		float scale = 1F;
		float alpha;
		float targetX;
		float targetY;
		float targetRotation;
		float targetScale = 1F;
		float targetAlpha = 1F;
		float tint = 1F;
		Place place = Place.NONE;
		boolean leaving;
		
		/**
		 * Starts the card invisible at the given point, so it fades in while sliding toward
		 * whatever target aim sets next.
		 */
		void spawn(float startX, float startY) {
			x = startX;
			y = startY;
			rotation = 0F;
			scale = 1F;
			alpha = 0F;
			leaving = false;
		}
		
		void aim(float tx, float ty, float tr, float ts) {
			targetX = tx;
			targetY = ty;
			targetRotation = tr;
			targetScale = ts;
			targetAlpha = 1F;
		}
		
		void step(float move, float fade) {
			x += (targetX - x) * move;
			y += (targetY - y) * move;
			rotation += (targetRotation - rotation) * move;
			scale += (targetScale - scale) * move;
			alpha += (targetAlpha - alpha) * fade;
		}
	}
	
	/**
	 * Indexed by card id, so the ids in a view must lie in 0..35.
	 */
	private final CardSprite[] sprites = new CardSprite[36];
	private final Place[] nextPlaces = new Place[36];
	/**
	 * The hand in sorted display order, which the aiming, hit-testing and drawing code all share
	 * so that they agree on which card sits where.
	 */
	private int[] displayHand = new int[0];
	private int hoveredCard = -1;
	/**
	 * Set by render so the take and pass runnables handed to kit.button can reach the session; it
	 * stays null before the first render.
	 */
	private GameSession<DurakView, DurakMove> current;
	
	private final Runnable take = () -> submit(DurakMove.take());
	private final Runnable pass = () -> submit(DurakMove.pass());
	
	private final Labels labels = new Labels();
	private final CachedText thinking = new CachedText(STATUS_THINKING);
	private final CachedText taking = new CachedText(STATUS_TAKING);
	private final CachedText throwing = new CachedText(STATUS_THROW);
	
	/**
	 * Anchor centres, recomputed by layout at the start of both sync and render so they follow any
	 * change in the kit's geometry.
	 */
	private float deckX, deckY, discardX, discardY, opponentX, opponentY, handY;
	
	DurakGame(GameKit kit) {
		super(kit);
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new CardSprite();
		}
	}
	
	@Override
	void reset() {
		for (CardSprite sprite : sprites) {
			sprite.place = Place.NONE;
			sprite.leaving = false;
			sprite.alpha = 0F;
		}
		displayHand = new int[0];
	}
	
	private void layout() {
		deckX = kit.playX + kit.playW - SIDE_MARGIN - CARD_W / 2F;
		deckY = kit.centerY - 8F;
		discardX = kit.playX + SIDE_MARGIN + CARD_W / 2F;
		discardY = deckY;
		opponentX = kit.centerX;
		opponentY = kit.playY + 6F + CARD_H * 0.31F;
		handY = kit.playY + kit.playH - CARD_H * HAND_RAISE;
	}
	
	/**
	 * Diffs the view's card locations against the sprites and returns true only when some card
	 * changed place and an earlier view existed, so the very first sync never reports a change.
	 */
	@Override
	boolean sync(GameSession<DurakView, DurakMove> session, DurakView now, DurakView before) {
		layout();
		
		// Any card that is not in the hand, on the table or the trump card ends up NONE, which
		// covers the deck, the discard pile and the opponent's hand.
		Arrays.fill(nextPlaces, Place.NONE);
		for (int card : now.hand()) {
			nextPlaces[card] = Place.HAND;
		}
		for (int i = 0; i < now.tableSize(); i++) {
			nextPlaces[now.attacks()[i]] = Place.TABLE;
			if (now.defenses()[i] != -1) {
				nextPlaces[now.defenses()[i]] = Place.TABLE;
			}
		}
		if (now.trumpCard() != -1) {
			nextPlaces[now.trumpCard()] = Place.TRUMP;
		}
		
		// Departing cards go to the discard pile only when the discard count grew; otherwise they
		// went to the opponent, for example when the opponent picks up the table. With no earlier
		// view, departures count as discards.
		boolean discarded = before == null || now.discardCount() > before.discardCount();
		boolean changed = false;
		for (int card = 0; card < 36; card++) {
			CardSprite sprite = sprites[card];
			// A sprite that is still leaving counts as NONE, so if its card reappears that is
			// treated as a change and the sprite is reclaimed.
			Place place = sprite.leaving ? Place.NONE : sprite.place;
			Place next = nextPlaces[card];
			if (place == next) {
				continue;
			}
			changed = true;
			if (next == Place.NONE) {
				sprite.leaving = true;
				sprite.place = Place.NONE;
				// Cards leaving without a discard (and the trump card) go to the opponent
				boolean opponent = place == Place.TRUMP || !discarded;
				sprite.targetX = opponent ? opponentX : discardX;
				sprite.targetY = opponent ? opponentY : discardY;
				// A discarded card lands with a fixed tilt: card 1 gives (37 % 7 − 3) × 0.012 × 4
				// = −0.048 radians.
				sprite.targetRotation = opponent ? 0F : jitter(card) * 4F;
				sprite.targetScale = opponent ? OPPONENT_SCALE : 1F;
				sprite.targetAlpha = 0F;
			} else {
				// Only a sprite that has fully gone is respawned; one still leaving is redirected
				// from where it currently is, so its motion stays continuous.
				if (place == Place.NONE && !sprite.leaving) {
					// A card appearing on the table without coming from your hand was played by
					// the opponent, so it starts at the opponent's fan; hand draws and a new trump
					// start at the deck.
					if (next == Place.TABLE) {
						sprite.spawn(opponentX, opponentY);
					} else {
						sprite.spawn(deckX, deckY);
					}
				}
				sprite.leaving = false;
				sprite.place = next;
			}
		}
		displayHand = sortedHand(now.hand(), now.trumpSuit());
		return changed && before != null;
	}
	
	/** Hands read suit by suit, trumps last, by rank. */
	private static int[] sortedHand(int[] hand, int trumpSuit) {
		int[] sorted = hand.clone();
		for (int i = 1; i < sorted.length; i++) {
			int card = sorted[i];
			int j = i - 1;
			while (j >= 0 && sortKey(sorted[j], trumpSuit) > sortKey(card, trumpSuit)) {
				sorted[j + 1] = sorted[j];
				j--;
			}
			sorted[j + 1] = card;
		}
		return sorted;
	}
	
	/**
	 * The trump suit is mapped to 4 so it sorts after suits 0..3. With trump suit 2, a suit-2
	 * rank-3 card keys 4 × 9 + 3 = 39, which is above 17 for a suit-1 rank-8 card.
	 */
	private static int sortKey(int card, int trumpSuit) {
		int suit = DurakCards.suit(card) == trumpSuit ? 4 : DurakCards.suit(card);
		return suit * 9 + DurakCards.rank(card);
	}
	
	/** A fixed per-card tilt so a stack never looks perfectly aligned. */
	private static float jitter(int card) {
		return ((card * 37) % 7 - 3) * 0.012F;
	}
	
	@Override
	String status(GameSession<DurakView, DurakMove> session, DurakView view) {
		String opponent = session.opponentName();
		if (!view.myTurn()) {
			if (view.attacker() || view.phase() != DurakPhase.THROW_IN) {
				return thinking.of(opponent);
			}
			return taking.of(opponent);
		}
		if (!view.attacker()) {
			return STATUS_DEFEND;
		}
		if (view.phase() == DurakPhase.THROW_IN) {
			return throwing.of(opponent);
		}
		return view.tableSize() == 0 ? STATUS_LEAD : STATUS_ADD;
	}
	
	@Override
	String subtitle(DurakView view) {
		return labels.cards(view.opponentCards());
	}
	
	@Override
	String lossText() {
		return LOSS;
	}
	
	@Override
	void render(GameSession<DurakView, DurakMove> session, DurakView view, float delta) {
		current = session;
		layout();
		
		drawDeck(view);
		drawDiscard(view);
		drawOpponentHand(view);
		
		aimSprites(view);
		animate(delta);
		drawSprites(view);
		
		// Take wins over Done when both are allowed, and neither button is shown once the game is
		// finished or while the session is busy.
		if (!view.finished() && !session.busy()) {
			float buttonX = kit.feltX + kit.feltW - 12F - GameKit.BUTTON_W;
			float buttonY = kit.feltY + kit.feltH - 8F - GameKit.BUTTON_H - 8F;
			if (view.canTake()) {
				kit.button(TAKE, buttonX, buttonY, GameKit.BUTTON_W, true, take);
			} else if (view.canPass()) {
				kit.button(DONE, buttonX, buttonY, GameKit.BUTTON_W, true, pass);
			}
		}
	}
	
	/**
	 * Does nothing until render has stored a session.
	 */
	private void submit(DurakMove move) {
		GameSession<DurakView, DurakMove> session = current;
		if (session != null) {
			session.submit(move);
		}
	}
	
	/** Draws the deck as a stack, with the trump card beneath it. */
	private void drawDeck(DurakView view) {
		SizedFont font = Fonts.MEDIUM.getFont(6.5F);
		int count = view.deckCount();
		
		if (count > 0) {
			if (view.trumpCard() != -1) {
				CardSprite trump = sprites[view.trumpCard()];
				drawCard(view.trumpCard(), trump.x, trump.y, trump.rotation,
					trump.scale, kit.alpha * trump.alpha, 1F
				);
			}
			int stacked = count - (view.trumpCard() == -1 ? 0 : 1);
			for (int layer = 0; layer < Math.min(DECK_STACK_MAX, stacked); layer++) {
				float offset = layer * DECK_STACK_STEP;
				drawCard(-1,
					deckX - offset, deckY - offset, 0F, 1F, kit.alpha, 1F
				);
			}
		} else {
			// When the deck is empty, only a faded outline marks where it was.
			ShapeRenderer.drawRoundedBorder(kit.matrices,
				deckX - CARD_W / 2F, deckY - CARD_H / 2F, CARD_W, CARD_H,
				1F, CARD_RADIUS, kit.fade(SLOT_OUTLINE)
			);
		}
		
		float labelY = deckY + CARD_H / 2F + 8F;
		float labelX = deckX - CARD_W * 0.15F;
		kit.centered(font, labels.deck(count), labelX, labelY, kit.text);
		// Suits 1 and 2 are the red ones
		boolean red = view.trumpSuit() == 1 || view.trumpSuit() == 2;
		kit.centered(font, labels.trump(view.trumpSuit()),
			labelX, labelY + font.height() + 2F, red ? TEXT_TRUMP_RED : TEXT_TRUMP_BLACK
		);
	}
	
	/** Draws the discard slot outline and a pile sized by the discard count. */
	private void drawDiscard(DurakView view) {
		SizedFont font = Fonts.MEDIUM.getFont(6.5F);
		float x = discardX - CARD_W / 2F;
		float y = discardY - CARD_H / 2F;
		ShapeRenderer.drawRoundedBorder(kit.matrices, x, y, CARD_W, CARD_H,
			1F, CARD_RADIUS, GameKit.fade(kit.accent, kit.alpha * SLOT_ALPHA)
		);
		// One back is drawn for every two discarded cards, capped at 6, so 7 discards give 3
		// layers. Each layer gets its own tilt, and layer 0 uses jitter(1) × 6 = −0.072 radians.
		int piles = Math.min(DECK_STACK_MAX, view.discardCount() / 2);
		for (int layer = 0; layer < piles; layer++) {
			drawCard(-1,
				discardX, discardY, jitter(layer * 5 + 1) * 6F, 1F, kit.alpha, 1F
			);
		}
		kit.centered(font, labels.discard(view.discardCount()),
			discardX, discardY + CARD_H / 2F + 8F, kit.muted
		);
	}
	
	/**
	 * The opponent's cards are drawn as plain backs rather than sprites, in a fan that dips by t²
	 * × 0.25 and tilts opposite to your hand. A single card gets zero spacing and sits centred.
	 */
	private void drawOpponentHand(DurakView view) {
		int count = view.opponentCards();
		float scale = OPPONENT_SCALE;
		float spacing = count > 1
			? Math.min(OPPONENT_SPACING, HAND_MAX_SPREAD / (count - 1)) : 0F;
		for (int i = 0; i < count; i++) {
			float t = i - (count - 1) / 2F;
			drawCard(-1,
				opponentX + t * spacing, opponentY - t * t * 0.25F,
				-t * HAND_TILT * 0.6F, scale, kit.alpha, 1F
			);
		}
	}
	
	/** Decides where every settled card belongs this frame. */
	private void aimSprites(DurakView view) {
		// The trump is re-aimed on every frame, turned sideways and shifted left by 0.42 × 46 ≈
		// 19.3 so it shows from under the deck.
		if (view.trumpCard() != -1) {
			sprites[view.trumpCard()].aim(deckX - CARD_W * TRUMP_SHIFT, deckY, -HALF_TURN, 1F);
		}
		
		int tables = view.tableSize();
		// Slots are centred as a row: 3 slots span 3 × 62 − 16 = 170, so the first centre sits at
		// centerX − 85 + 23.
		float spanWidth = tables * (CARD_W + SLOT_GAP) - SLOT_GAP;
		float slotStart = kit.centerX - spanWidth / 2F + CARD_W / 2F;
		for (int slot = 0; slot < tables; slot++) {
			float slotX = slotStart + slot * (CARD_W + SLOT_GAP);
			int attack = view.attacks()[slot];
			sprites[attack].aim(slotX, kit.centerY, jitter(attack), 1F);
			// The tint is reset here because the same card may have been dimmed while it was in
			// the hand.
			sprites[attack].tint = 1F;
			int defense = view.defenses()[slot];
			if (defense != -1) {
				sprites[defense].aim(slotX + DEFENSE_OFFSET_X, kit.centerY + DEFENSE_OFFSET_Y,
					DEFENSE_ROTATION + jitter(defense), 1F
				);
				sprites[defense].tint = 1F;
			}
		}
		
		// Hover is tested against the resting fan layout, not the animated positions, so a card in
		// motion cannot flicker in and out of hover.
		hoveredCard = kit.interactive && !view.finished()
			? cardAt(kit.mouseX, kit.mouseY) : -1;
		int hand = displayHand.length;
		float spacing = handSpacing(hand);
		for (int i = 0; i < hand; i++) {
			int card = displayHand[i];
			float t = i - (hand - 1) / 2F;
			boolean playable = view.playable(card);
			boolean hovered = card == hoveredCard;
			// A hovered card rises 12 and is scaled up, a playable one rises 3, and any other card
			// stays flat.
			float lift = hovered ? HOVER_LIFT : playable ? PLAYABLE_LIFT : 0F;
			sprites[card].aim(
				kit.centerX + t * spacing, handY + t * t * HAND_ARC - lift,
				t * HAND_TILT, hovered ? HOVER_SCALE : 1F
			);
			// Cards are dimmed only on your turn and only when they cannot be played.
			sprites[card].tint = !view.myTurn() || playable ? 1F : DIM_TINT;
		}
	}
	
	private static float handSpacing(int hand) {
		return hand > 1
			? Math.min(HAND_SPACING, HAND_MAX_SPREAD / (hand - 1)) : 0F;
	}
	
	/** Hit testing from the fanned spread, front card wins (drawn last). */
	private int cardAt(double mx, double my) {
		int hand = displayHand.length;
		float spacing = handSpacing(hand);
		for (int i = hand - 1; i >= 0; i--) {
			float t = i - (hand - 1) / 2F;
			float x = kit.centerX + t * spacing;
			float y = handY + t * t * HAND_ARC;
			if (mx >= x - CARD_W / 2F && mx <= x + CARD_W / 2F
				&& my >= y - CARD_H / 2F - HOVER_LIFT
				&& my <= y + CARD_H / 2F) {
				return displayHand[i];
			}
		}
		return -1;
	}
	
	private void animate(float delta) {
		// Because these fractions depend on delta, the easing speed stays the same at any frame
		// rate.
		float move = 1F - (float) Math.exp(-MOVE_SHARPNESS * delta);
		float fade = 1F - (float) Math.exp(-FADE_SHARPNESS * delta);
		// Leaving cards fade at the rate 9 × 2.6 × 0.5 = 11.7 instead of 9.
		float drift = 1F - (float) Math.exp(-FADE_SHARPNESS * LEAVING_SPEED * delta * 0.5F);
		for (CardSprite sprite : sprites) {
			// A leaving sprite stops being stepped once its alpha reaches GONE_ALPHA; sprites
			// whose place is NONE and that are not leaving are never stepped.
			if (sprite.leaving) {
				sprite.step(move, drift);
				if (sprite.alpha <= GONE_ALPHA) {
					sprite.leaving = false;
					sprite.alpha = 0F;
				}
			} else if (sprite.place != Place.NONE) {
				sprite.step(move, fade);
			}
		}
	}
	
	/** Draws table cards, leaving cards and the hand; the hovered hand card goes last. */
	private void drawSprites(DurakView view) {
		for (int slot = 0; slot < view.tableSize(); slot++) {
			drawSprite(view.attacks()[slot]);
		}
		for (int slot = 0; slot < view.tableSize(); slot++) {
			if (view.defenses()[slot] != -1) {
				drawSprite(view.defenses()[slot]);
			}
		}
		for (int card = 0; card < sprites.length; card++) {
			if (sprites[card].leaving) {
				drawSprite(card);
			}
		}
		for (int card : displayHand) {
			if (card != hoveredCard) {
				drawSprite(card);
			}
		}
		if (hoveredCard != -1) {
			drawSprite(hoveredCard);
		}
	}
	
	private void drawSprite(int card) {
		CardSprite sprite = sprites[card];
		drawCard(card, sprite.x, sprite.y, sprite.rotation,
			sprite.scale, kit.alpha * sprite.alpha, sprite.tint
		);
	}
	
	/**
	 * Applies translate, then rotate, then scale, so rotation and scaling happen around the card's
	 * centre; card −1 draws the back cell.
	 */
	private void drawCard(
		int card, float x, float y, float rotation,
		float scale, float alpha, float tint
	) {
		if (alpha <= GONE_ALPHA) {
			return;
		}
		// Card -1 is the card back
		float u = card == -1 ? BACK_U : DurakCards.rank(card) * CELL_U;
		float v = card == -1 ? BACK_V : DurakCards.suit(card) * CELL_V;
		
		Matrix3x2fStack matrices = kit.matrices;
		matrices.pushMatrix();
		matrices.translate(x, y);
		if (rotation != 0F) {
			matrices.rotate(rotation);
		}
		if (scale != 1F) {
			matrices.scale(scale);
		}
		
		// The shadow is offset 1.5 downward and faded by the same alpha as the card.
		ShapeRenderer.drawShadow(matrices,
			-CARD_W / 2F, -CARD_H / 2F + 1.5F, CARD_W, CARD_H,
			CARD_SHADOW, CARD_RADIUS, GameKit.fade(GameKit.SHADOW, alpha)
		);
		ShapeRenderer.drawTexture(matrices, GameKit.CARDS,
			-CARD_W / 2F, -CARD_H / 2F, CARD_W, CARD_H,
			u, u + CELL_U, v, v + CELL_V, cardColor(alpha, tint)
		);
		
		matrices.popMatrix();
	}
	
	/** Picks white or dimmed, faded by alpha unless fully opaque. */
	private static Color cardColor(float alpha, float tint) {
		boolean opaque = alpha >= FULL;
		if (tint >= 1F) {
			return opaque ? Color.WHITE : Color.WHITE.mulAlpha(alpha);
		}
		return opaque ? DIMMED : DIMMED.mulAlpha(alpha);
	}
	
	@Override
	boolean click(GameSession<DurakView, DurakMove> session, DurakView view, double mx, double my) {
		if (view.finished() || !view.myTurn() || session.busy()) {
			return false;
		}
		int card = cardAt(mx, my);
		if (card == -1) {
			return false;
		}
		if (view.canAttack(card)) {
			session.submit(DurakMove.attack(card));
			return true;
		}
		int slot = view.defendSlot(card);
		if (slot != -1) {
			session.submit(DurakMove.defend(card, slot));
			return true;
		}
		return false;
	}
	
	@Override
	boolean keyPressed(GameSession<DurakView, DurakMove> session, DurakView view, int key) {
		if (!view.myTurn() || session.busy()) {
			return false;
		}
		// Space passes
		if (key == 32 && view.canPass()) {
			session.submit(DurakMove.pass());
			return true;
		}
		// T takes
		if (key == 84 && view.canTake()) {
			session.submit(DurakMove.take());
			return true;
		}
		return false;
	}
	
	/** Cached label text, only rebuilt when its value changes. */
	private static final class Labels {
		private int deck = -1;
		private String deckText = "";
		private int discard = -1;
		private String discardText = "";
		private int cards = -1;
		private String cardsText = "";
		private int trump = -1;
		private String trumpText = "";
		
		String deck(int value) {
			if (value != deck) {
				deck = value;
				deckText = String.format(DECK_LABEL, value);
			}
			return deckText;
		}
		
		String discard(int value) {
			if (value != discard) {
				discard = value;
				discardText = String.format(DISCARD_LABEL, value);
			}
			return discardText;
		}
		
		String cards(int value) {
			if (value != cards) {
				cards = value;
				cardsText = String.format(CARDS_LABEL, value);
			}
			return cardsText;
		}
		
		String trump(int suit) {
			if (suit != trump) {
				trump = suit;
				trumpText = String.format(TRUMP_LABEL, DurakCards.suitName(suit));
			}
			return trumpText;
		}
	}
}
