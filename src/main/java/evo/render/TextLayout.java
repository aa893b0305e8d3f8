/*
 * Lays out a text as wrapped lines for a SizedFont and maps cursor offsets back to a line and an x
 * position. update stores the inputs, then layout splits the text at newlines and wrapParagraph
 * breaks each paragraph by measured width. add records each line's string and its start and end
 * offsets in parallel arrays that grow on demand, and keeps track of the widest line. The caret
 * queries read those offsets and cache the last cursor until the next layout.
 */
package evo.render;

import evo.systems.base.font.SizedFont;

import java.util.Arrays;

/** Wrapped line layout of a text in a SizedFont. */
public final class TextLayout {

	private static final char NEWLINE = '\n';

	private static final char SPACE = ' ';
	private static final int INITIAL_CAPACITY = 4;

	private SizedFont font;
	private String text = "";
	/**
	 * A value of zero or below turns wrapping off, so each paragraph becomes a single line.
	 */
	private float maxWidth = -1.0F;

	/**
	 * These parallel arrays are indexed by line. starts and ends are offsets into text with the
	 * end exclusive, and the strings are the same ranges with trailing whitespace stripped.
	 */
	private String[] lines = new String[INITIAL_CAPACITY];
	private int[] starts = new int[INITIAL_CAPACITY];
	private int[] ends = new int[INITIAL_CAPACITY];
	private int count;
	private float widest;

	/**
	 * -1 means no caret is cached. Any other value is the clamped cursor that caretLine and caretX
	 * currently describe.
	 */
	private int caretCursor = -1;
	private int caretLine;
	private float caretX;

	public void update(final SizedFont font, final String text, final float maxWidth) {
		final String value = text == null ? "" : text;
		if (font == this.font && maxWidth == this.maxWidth && value.equals(this.text))
			return;
		this.font = font;
		this.text = value;
		this.maxWidth = maxWidth;
		// The stored offsets are about to change, so the cached caret must be dropped.
		this.caretCursor = -1;
		this.layout();
	}

	public int lineCount() {
		return this.count;
	}

	public String line(final int index) {
		return this.lines[index];
	}

	public float widest() {
		return this.widest;
	}

	/** Index of the line that holds the cursor. */
	public int caretLine(final int cursor) {
		this.resolveCaret(cursor);
		return this.caretLine;
	}

	/** Width of the text before the cursor on its line. */
	public float caretX(final int cursor) {
		this.resolveCaret(cursor);
		return this.caretX;
	}

	private void resolveCaret(final int cursor) {
		final int at = Math.max(0, Math.min(cursor, this.text.length()));
		if (at == this.caretCursor)
			return;
		this.caretCursor = at;
		int line = 0;
		for (int i = 0; i < this.count; i++)
			if (this.starts[i] <= at)
				line = i;
		this.caretLine = line;
		final int limit = Math.min(at, this.ends[line]);
		// The substring is not stripped, so trailing spaces before the cursor add to the width.
		this.caretX = limit <= this.starts[line] ? 0.0F : this.font.width(this.text.substring(this.starts[line], limit));
	}

	private void layout() {
		this.count = 0;
		this.widest = 0.0F;
		int start = 0;
		final int length = this.text.length();
		while (true) {
			// Text "ab\n" gives the lines "ab" and "". Empty text gives one empty line.
			final int newline = this.text.indexOf(NEWLINE, start);
			final int end = newline < 0 ? length : newline;
			this.wrapParagraph(start, end);
			if (newline < 0)
				return;
			start = newline + 1;
		}
	}

	private void wrapParagraph(final int start, final int end) {
		if (start == end || this.maxWidth <= 0.0F) {
			this.add(start, end);
			return;
		}
		int lineStart = start;
		while (lineStart < end) {
			int lineEnd = lineStart;
			int breakAt = -1;
			// The line grows one char at a time while its measured prefix fits. breakAt keeps the
			// offset just after the last space seen.
			while (lineEnd < end && this.font.width(this.text.substring(lineStart, lineEnd + 1)) <= this.maxWidth) {
				lineEnd++;
				if (this.text.charAt(lineEnd - 1) == SPACE)
					breakAt = lineEnd;
			}
			if (lineEnd == end) {
				this.add(lineStart, end);
				return;
			}
			// If not even one char fits, one char is taken anyway so the loop always advances.
			// Otherwise the line breaks after the last space, or else mid-word.
			if (lineEnd == lineStart)
				lineEnd++;
			else if (breakAt > lineStart)
				lineEnd = breakAt;
			this.add(lineStart, lineEnd);
			lineStart = lineEnd;
		}
	}

	/**
	 * Capacity doubles, 4 to 8 to 16, whenever the arrays are full.
	 */
	private void add(final int start, final int end) {
		if (this.count == this.lines.length) {
			final int grown = this.lines.length * 2;
			this.lines = Arrays.copyOf(this.lines, grown);
			this.starts = Arrays.copyOf(this.starts, grown);
			this.ends = Arrays.copyOf(this.ends, grown);
		}
		// For "ab cd" with room for four chars, the loop stops at "ab c" with breakAt 3. The
		// stored line is "ab" over [0,3), and the next line starts at 3.
		final String line = this.text.substring(start, end).stripTrailing();
		this.lines[this.count] = line;
		this.starts[this.count] = start;
		this.ends[this.count] = end;
		this.count++;
		this.widest = Math.max(this.widest, this.font.width(line));
	}

}
