/*
 * Renders a sentence as custom-drawn text with optional small readings centred above segments of
 * it, wraps it to the available width, and reports which block a touch lands on. A setter parses
 * the marked-up string into TextChunk objects after initPaints has rebuilt every paint, because
 * each TextRun measures itself with those paints when it is created. onMeasure then calls
 * layoutLines, which packs chunks into Line and ReadingLine rows, and onDraw paints those rows
 * from the top down. Touches map back to runs and post a BreakPoint event on the default EventBus.
 * Highlighting is applied only during layout, so it is refreshed through requestLayout rather than
 * through invalidate alone.
 */
package com.bradedex.zzplay.ui.widget.furigana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bradedex.zzplay.R;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class SentenceFuriganaView extends View {
	private TextPaint basePaint = new TextPaint();
	private TextPaint textPaint = new TextPaint();
	private TextPaint markPaint = new TextPaint();
	private TextPaint breakPaint1 = new TextPaint();
	private TextPaint breakPaint2 = new TextPaint();
	private TextPaint breakPaint3 = new TextPaint();
	private TextPaint focusPaint = new TextPaint();
	private TextPaint underlinePaint = new TextPaint();
	private TextPaint strikePaint = new TextPaint();
	/**
	 * Row pitch used by drawing, measuring and touch hit-testing alike; it is set in initPaints
	 * from the paints' font spacing plus furiganaSpacing.
	 */
	private float lineHeight = 0;
	/**
	 * Ascent-to-descent height of the base text; it places readings above each row, sizes the
	 * highlight box and shapes the touch band.
	 */
	private float textHeight = 0;
	private float furiganaTextHeight = 0;
	/**
	 * When false, readings and unmarked runs are drawn in the plain colours, whatever their
	 * breakType.
	 */
	private boolean breakColorEnabled;

	/**
	 * Widest laid-out row in pixels after layoutLines; ReadingLine.computePositions also uses it
	 * as the right-hand limit for readings.
	 */
	private float contentWidth = 0;

	private Vector<TextChunk> blocks = new Vector<TextChunk>();
	private Vector<Line> lines = new Vector<Line>();
	/**
	 * Kept index-for-index with lines whenever readings are enabled; onDraw fetches
	 * furiganaLines.get(i) for each lines.get(i).
	 */
	private Vector<ReadingLine> furiganaLines = new Vector<ReadingLine>();
	private boolean furiganaEnabled = true;
	private boolean furiganaSpaceEnabled = false;

	private boolean fakeBold = true;
	private float leftPadding = 0;
	private boolean underlineEnabled = false;
	private boolean strikeThruEnabled = false;
	private float textSize;
	private int textColor;
	private float furiganaSpacing;
	private float furiganaTextSize;
	private int furiganaColor;
	private int mainColor;
	private int breakColor1;
	private int breakColor2;
	private int breakColor3;
	private int focusColor;
	/**
	 * Opaque value copied into each BreakPoint event so the receiver can tell which view sent it.
	 */
	private int position;
	/**
	 * Block id whose runs get a focus background; -1 means none, and TextRun.containsBlock rejects
	 * negative ids.
	 */
	private int highlightBlock = -1;
	public ArrayList<int[]> breakData = new ArrayList<int[]>();
	private int underlineColor;
	private int strikeColor;
	/**
	 * Upper bound for the measured width; -1 leaves the width uncapped.
	 */
	private int maxWidth = -1;

	private boolean supportsJapaneseLocale() {
		// setTextLocale exists only from API 17 (JELLY_BEAN_MR1) on, and one manufacturer is
		// excluded by name.
		return !Build.MANUFACTURER.equalsIgnoreCase("Coolpad") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * Every paint is rebuilt as a copy of the caller's paint, so typeface and flags come from p
	 * while size and colour come from this view's attributes. With readings off, basePaint is
	 * shrunk to size 1, so any Reading measured afterwards is nearly zero wide.
	 */
	private void initPaints(TextPaint p) {
		this.textPaint = new TextPaint(p);
		this.textPaint.setTextSize(this.textSize);
		this.textPaint.setColor(this.textColor);
		this.markPaint = new TextPaint(p);
		this.markPaint.setTextSize(this.textSize);
		if (this.fakeBold)
			this.markPaint.setFakeBoldText(true);
		this.markPaint.setColor(this.mainColor);
		this.breakPaint1 = new TextPaint(p);
		this.breakPaint1.setTextSize(this.textSize);
		this.breakPaint1.setColor(this.breakColor1);
		this.breakPaint2 = new TextPaint(p);
		this.breakPaint2.setTextSize(this.textSize);
		this.breakPaint2.setColor(this.breakColor2);
		this.breakPaint3 = new TextPaint(p);
		this.breakPaint3.setTextSize(this.textSize);
		this.breakPaint3.setColor(this.breakColor3);
		this.focusPaint = new TextPaint(p);
		this.focusPaint.setTextSize(this.textSize);
		this.focusPaint.setColor(this.focusColor);
		// The underline and strike paints are replaced only when their flag is on; otherwise they
		// keep their earlier state.
		if (this.underlineEnabled) {
			this.underlinePaint = new TextPaint(p);
			this.underlinePaint.setColor(underlineColor);
			this.underlinePaint.setStrokeWidth(AppUtil.dpToPx(getContext(), 1.5f));
		}
		if (this.strikeThruEnabled) {
			this.strikePaint = new TextPaint(p);
			this.strikePaint.setColor(strikeColor);
			this.strikePaint.setStrokeWidth(AppUtil.dpToPx(getContext(), 2f));
		}
		this.basePaint = new TextPaint(p);
		if (this.furiganaEnabled)
			this.basePaint.setTextSize(this.furiganaTextSize);
		else
			this.basePaint.setTextSize(1);
		this.basePaint.setColor(this.furiganaColor);
		if (supportsJapaneseLocale()) {
			this.textPaint.setTextLocale(Locale.JAPANESE);
			this.markPaint.setTextLocale(Locale.JAPANESE);
			this.breakPaint1.setTextLocale(Locale.JAPANESE);
			this.breakPaint2.setTextLocale(Locale.JAPANESE);
			this.breakPaint3.setTextLocale(Locale.JAPANESE);
			this.focusPaint.setTextLocale(Locale.JAPANESE);
			this.basePaint.setTextLocale(Locale.JAPANESE);
		}
		this.textHeight = this.textPaint.descent() - this.textPaint.ascent();

		this.furiganaTextHeight = this.basePaint.descent() - this.basePaint.ascent();
		if (this.furiganaEnabled)
			this.lineHeight = this.textHeight + this.furiganaTextHeight;
		else
			lineHeight = textHeight;

		// Clearing here means each setter rebuilds the chunk list from scratch; the setters depend
		// on this running before their parse loop.
		this.blocks.clear();
		// The final row pitch is the reading row's font spacing plus the larger of the plain and
		// bold font spacings plus furiganaSpacing, or the text part alone when readings are off.
		if (this.furiganaEnabled)
			this.lineHeight = this.furiganaSpacing + this.basePaint.getFontSpacing() + Math.max(this.textPaint.getFontSpacing(), this.markPaint.getFontSpacing());
		else
			lineHeight = this.furiganaSpacing + Math.max(this.textPaint.getFontSpacing(), this.markPaint.getFontSpacing());
	}

	/**
	 * A negative width puts every chunk on one unwrapped row. Otherwise chunks are packed
	 * greedily, character by character, from leftPadding. A chunk that carries a reading has a
	 * single width entry, so it either fits whole or moves to the next row, and only reading-less
	 * chunks are ever split. After packing, readings are spread out and the run highlight flags
	 * are reset from highlightBlock.
	 */
	private void layoutLines(float contentWidth) {
		this.lines.clear();
		if (this.furiganaEnabled)
			this.furiganaLines.clear();
		this.contentWidth = 0;
		if (contentWidth < 0) {
			Line curLine = new Line();
			ReadingLine curReadingLine = new ReadingLine();
			for (TextChunk block : this.blocks) {
				curLine.addRuns(block.getRuns());
				// The reading is centred over the chunk's span, starting at the width gathered so
				// far.
				curReadingLine.addReading(block.placeReading(this.contentWidth));
				for (float w : block.getWidths())
					this.contentWidth += w;
			}
			this.lines.add(curLine);
			if (this.furiganaEnabled)
				this.furiganaLines.add(curReadingLine);
		} else {
			float curX = this.leftPadding;
			Line curLine = new Line();
			ReadingLine curReadingLine = new ReadingLine();
			int firstIndex = 0;

			int block_i = 0;
			// blocks must hold at least one chunk; both setters ensure this by falling back to a
			// single plain chunk.
			TextChunk curBlock = this.blocks.get(block_i);
			while (curBlock != null) {
				Vector<Float> curWidths = curBlock.getWidths();
				float startX = curX;
				int char_i = 0;
				for (; char_i < curWidths.size(); char_i++) {
					// punctuation of an unmarked block may overflow the line
					if ((curX + curWidths.get(char_i)) > contentWidth && !(!curBlock.isMarked() && !TextUtils.isEmpty(curBlock.getBaseText()) && char_i < curBlock.getBaseText().length() && isPunctuation(curBlock.getBaseText().charAt(char_i))))
						break;
					curX = curX + curWidths.get(char_i);
				}
				// The whole chunk fits. It gets reading padding through layoutRuns, with
				// firstOfLine true when it opens the row, so no left padding is added there.
				if (char_i < 0 || char_i >= curWidths.size()) {
					if (block_i == 0 || firstIndex == block_i) {
						Vector runs = curBlock.layoutRuns(true);
						curLine.addRuns(runs);
					} else {
						curLine.addRuns(curBlock.layoutRuns(false));
					}
					curReadingLine.addReading(curBlock.placeReading(startX));
					block_i++;
					if (block_i < this.blocks.size())
						curBlock = this.blocks.get(block_i);
					else
						curBlock = null;
				} else {
					// Part of the chunk fits. The left runs stay on this row and the remainder
					// replaces curBlock without advancing block_i, so the next pass retries it on
					// a fresh row.
					if (char_i > 0) {
						Vector leftRuns = new Vector<TextRun>();
						Vector rightRuns = new Vector<TextRun>();
						curBlock.splitAt(char_i, leftRuns, rightRuns);
						curLine.addRuns(leftRuns);
						curBlock = new TextChunk(rightRuns);
					}
					// Closing the row and setting firstIndex to block_i makes the carried-over
					// chunk count as first of line when it is placed.
					if (curLine.getRunCount() != 0) {
						this.contentWidth = Math.max(this.contentWidth, curX);
						this.lines.add(curLine);
						if (this.furiganaEnabled)
							this.furiganaLines.add(curReadingLine);
						curLine = new Line();
						curReadingLine = new ReadingLine();
						curX = this.leftPadding;
						firstIndex = block_i;
					} else {
						// nothing fits on an empty line: the block is dropped
						block_i++;
						if (block_i < this.blocks.size())
							curBlock = this.blocks.get(block_i);
						else
							curBlock = null;
					}
				}
			}

			if (curLine.getRunCount() != 0) {
				this.contentWidth = Math.max(this.contentWidth, curX);
				this.lines.add(curLine);
				if (this.furiganaEnabled)
					this.furiganaLines.add(curReadingLine);
			}
		}
		// Reading centres are adjusted only after all rows exist, because computePositions needs
		// the final contentWidth.
		if (this.furiganaEnabled)
			for (ReadingLine curLine : this.furiganaLines)
				curLine.computePositions();

		// Flags are cleared first so a change of highlightBlock followed by a new layout leaves no
		// stale highlight.
		for (int i = 0; i < this.lines.size(); i++) {
			Line curLine = this.lines.get(i);
			for (int j = 0; j < curLine.getRunCount(); j++)
				curLine.runs.get(j).highlighted = false;
		}

		if (this.highlightBlock != -1)
			for (int i = 0; i < this.lines.size(); i++) {
				Line curLine = this.lines.get(i);
				for (int j = 0; j < curLine.getRunCount(); j++) {
					TextRun curRun = curLine.runs.get(j);
					if (curRun.containsBlock(this.highlightBlock))
						curRun.highlighted = true;
				}
			}
	}

	public SentenceFuriganaView(Context context) {
		super(context);
	}

	/**
	 * Distance from the row top to the reading baseline area, made of spacing plus reading ascent;
	 * it is spacing alone when readings are off.
	 */
	public float getFuriganaHeight() {
		if (this.furiganaEnabled)
			return this.furiganaSpacing + Math.abs(this.basePaint.ascent());
		return this.furiganaSpacing;
	}

	@Override
	public void onDraw(Canvas canvas) {
		boolean hasFurigana = this.furiganaEnabled;
		// YStart is the bottom of the current row: row i spans from i*lineHeight to
		// (i+1)*lineHeight.
		float YStart = this.lineHeight;

		for (int i = 0; i < this.lines.size(); i++) {
			Line curLine = this.lines.get(i);
			curLine.draw(canvas, YStart);
			if (hasFurigana) {
				ReadingLine curReading = this.furiganaLines.get(i);
				// Readings sit one text height above the row bottom, which is just over the base
				// glyphs.
				curReading.draw(canvas, YStart - this.textHeight);
			}
			YStart += this.lineHeight;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (maxWidth > 0)
			widthSize = Math.min(widthSize, maxWidth);
		if (widthMode == MeasureSpec.EXACTLY || (widthMode == MeasureSpec.AT_MOST && widthSize > 0))
			layoutLines(widthSize);
		else if (maxWidth > 0) {
			widthSize = maxWidth;
			layoutLines(widthSize);
		}
		else
			layoutLines(-1);

		// Height is rows times the row pitch, rounded up; for example 2 rows of 30.4 px give 61.
		int viewHeight = (int) Math.round(Math.ceil(this.lineHeight * this.lines.size()));
		// A single row measured without EXACTLY shrinks to its content width. When the rows need
		// more height than the parent allows, MEASURED_STATE_TOO_SMALL is set.
		setMeasuredDimension((widthMode != MeasureSpec.EXACTLY && this.lines.size() <= 1) ? (int) Math.round(Math.ceil(this.contentWidth)) : widthSize, (heightMode == MeasureSpec.UNSPECIFIED) ? viewHeight
				: ((viewHeight > heightSize) ? (viewHeight | MEASURED_STATE_TOO_SMALL) : viewHeight));
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float curX = e.getX();
		float curY = e.getY();
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// Truncation maps y to a row; for example y=45 with lineHeight 30 is row 1.
			int lineNum = (int) (curY / this.lineHeight);
			if (lineNum < this.lines.size()) {
				int charIndex = 0;
				Line curLine = this.lines.get(lineNum);
				float x1 = this.leftPadding;
				int char_i = 0;

				// Each run's extent is left space plus width plus right space, the same sum
				// Line.draw advances by. charIndex ends on the last run starting at or before the
				// touch x. A touch left of leftPadding falls on run 0.
				while ((char_i < curLine.getRunCount()) && !(curX < x1)) {
					charIndex = char_i;
					TextRun curRun = curLine.runs.get(char_i);
					x1 = x1 + curRun.getLeftSpace() + curRun.getWidth() + curRun.getRightSpace();
					char_i += 1;
				}
				// A touch past the end of the last run is not consumed.
				if ((char_i == curLine.getRunCount()) && (curX > x1))
					return false;

				TextRun curRun = curLine.runs.get(charIndex);
				int breakType = curRun.breakType;
				int breakBlock;
				// Runs without block ids take the block of the nearest earlier run that has them;
				// if none exists, the touch is ignored.
				if (curRun.hasBlocks())
					breakBlock = curRun.blockIds[0];
				else {
					int index = charIndex;
					TextRun run = null;
					while (index >= 0) {
						TextRun candidate = curLine.runs.get(index);
						if (candidate.hasBlocks()) {
							run = candidate;
							break;
						}
						index--;
					}
					if (run == null)
						return false;
					else
						breakBlock = run.blockIds[0];
				}
				// rawY minus y is the view's screen offset, so y becomes the top of the touched
				// row in screen coordinates.
				float y = lineNum * lineHeight + (e.getRawY() - e.getY());
				float top;
				float bottom;
				if (furiganaEnabled) {
					top = y + (textHeight - 7);
					bottom = textHeight / 2 + top;
				} else {
					top = y + 6;
					bottom = textHeight / 2 + top + 12;
				}
				// requestLayout is needed as well as invalidate, because highlight flags are only
				// set inside layoutLines.
				this.highlightBlock = breakBlock;
				EventBus.getDefault().post(new EventModels.BreakPoint(this.position, breakBlock, e.getRawX(), e.getRawY(), top, bottom));
				invalidate();
				requestLayout();
				return true;
			}
		}

		return false;
	}

	public void setBreakColorEnable(boolean breakColorEnable) {
		this.breakColorEnabled = breakColorEnable;
	}

	/**
	 * The flag, like the other setters here, is read at the next setMarkedText or
	 * setTextWithBreaks call and at the layout and draw that follow.
	 */
	public void setFuriganaEnable(boolean enable) {
		this.furiganaEnabled = enable;
	}

	public void setFuriganaSpaceEnable(boolean enable) {
		this.furiganaSpaceEnabled = enable;
	}

	public void setFuriganaTextSize(float size) {
		this.furiganaTextSize = size;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setStrikeThruText(boolean enabled) {
		this.strikeThruEnabled = enabled;
	}

	public void setUnderlineText(boolean enabled) {
		this.underlineEnabled = enabled;
	}

	/**
	 * Parses text where plain spans alternate with {base;reading} groups into one chunk per span.
	 * Focus offsets count only base characters and are shifted past each consumed span, so they
	 * stay relative to the next chunk. For example "{漢字;かんじ}です" with focus 2..4 gives an unmarked
	 * 漢字 chunk, then focus becomes 0..2 and です is fully marked.
	 */
	public void setMarkedText(TextPaint textPaint, String textWithFurigana, int startOfFocus, int endOfFocus) {
		// Readings switch on only when a brace is present, unless furiganaSpaceEnabled keeps the
		// reading row reserved.
		if (!this.furiganaSpaceEnabled) {
			if (!textWithFurigana.contains("{"))
				this.furiganaEnabled = false;
			else
				this.furiganaEnabled = true;
		} else
			this.furiganaEnabled = true;
		initPaints(textPaint);
		String remainingText = textWithFurigana;
		boolean badFormat = false;

		while (remainingText.length() > 0) {
			int kanjiStart = remainingText.indexOf('{');
			if (kanjiStart < 0) {
				this.blocks.add(new TextChunk("", remainingText, startOfFocus, endOfFocus));
				remainingText = "";
				continue;
			}

			if (kanjiStart > 0) {
				this.blocks.add(new TextChunk("", remainingText.substring(0, kanjiStart), startOfFocus, endOfFocus));
				remainingText = remainingText.substring(kanjiStart);
				startOfFocus = startOfFocus - kanjiStart;
				endOfFocus = endOfFocus - kanjiStart;
			}
			int furiStart = remainingText.indexOf('}');
			// No closing brace ahead: the string is treated as malformed.
			if (furiStart < 1) {
				badFormat = true;
				break;
			}

			// An empty "{}" group is skipped.
			if (furiStart == 1) {
				remainingText = remainingText.substring(2);
				continue;
			}

			String kanjiAndFurigana = remainingText.substring(1, furiStart);
			// Text after a semicolon is the reading; a group with no semicolon becomes a base-only
			// chunk.
			String[] split = kanjiAndFurigana.split(";");
			this.blocks.add(new TextChunk((split.length > 1) ? split[1] : "", split[0], startOfFocus, endOfFocus));
			remainingText = remainingText.substring(furiStart + 1);
			startOfFocus = startOfFocus - split[0].length();
			endOfFocus = endOfFocus - split[0].length();
		}

		// On malformed input, or if nothing was parsed, the whole raw string, braces included, is
		// shown as one unmarked chunk.
		if (badFormat || blocks.size() == 0) {
			this.blocks.clear();
			this.blocks.add(new TextChunk("", textWithFurigana, -1, -1));
		}

		invalidate();
		requestLayout();
	}

	/**
	 * Same brace grammar as setMarkedText, but spans come from a list of marks, each [start, end,
	 * id, extra ids...], in base-text coordinates. The marks are deep-copied first because the
	 * loop shifts their start and end after each chunk. The readings flag is not recomputed here,
	 * and readings are dropped when it is off.
	 */
	public void setTextWithBreaks(TextPaint textPaint, String textWithFurigana, ArrayList<int[]> focusPositions, ArrayList<int[]> breakData, int position, int highlightBlock) {
		ArrayList<int[]> curBlockMarks = new ArrayList<int[]>();
		for (int i = 0; i < focusPositions.size(); i++) {
			int[] curFocus = focusPositions.get(i);
			int newFocus[] = new int[curFocus.length];
			for (int j = 0; j < curFocus.length; j++)
				newFocus[j] = curFocus[j];
			curBlockMarks.add(newFocus);
		}

		this.position = position;
		this.highlightBlock = highlightBlock;
		this.breakData = breakData;
		initPaints(textPaint);
		String remainingText = textWithFurigana;
		boolean badFormat = false;

		while (remainingText.length() > 0) {
			int kanjiStart = remainingText.indexOf('{');
			if (kanjiStart < 0) {
				this.blocks.add(new TextChunk("", remainingText, curBlockMarks));
				remainingText = "";
				continue;
			}

			if (kanjiStart > 0) {
				this.blocks.add(new TextChunk("", remainingText.substring(0, kanjiStart), curBlockMarks));
				remainingText = remainingText.substring(kanjiStart);
				for (int[] curBlockMark : curBlockMarks) {
					curBlockMark[0] = curBlockMark[0] - kanjiStart;
					curBlockMark[1] = curBlockMark[1] - kanjiStart;
				}
			}
			int furiStart = remainingText.indexOf('}');
			if (furiStart < 1) {
				badFormat = true;
				break;
			}

			if (furiStart == 1) {
				remainingText = remainingText.substring(2);
				continue;
			}

			String kanjiAndFurigana = remainingText.substring(1, furiStart);
			String[] split = kanjiAndFurigana.split(";");
			if (this.furiganaEnabled)
				this.blocks.add(new TextChunk((split.length > 1) ? split[1] : "", split[0], curBlockMarks));
			else
				this.blocks.add(new TextChunk("", split[0], curBlockMarks));
			remainingText = remainingText.substring(furiStart + 1);
			for (int[] curBlockMark : curBlockMarks) {
				curBlockMark[0] = curBlockMark[0] - split[0].length();
				curBlockMark[1] = curBlockMark[1] - split[0].length();
			}
		}

		if (badFormat || blocks.size() == 0) {
			this.blocks.clear();
			this.blocks.add(new TextChunk("", textWithFurigana, -1, -1));
		}

		invalidate();
		requestLayout();
	}

	/**
	 * Characters allowed to hang past the right edge when an unmarked chunk wraps.
	 */
	private boolean isPunctuation(char c) {
		switch (c) {
		case ' ':
		case '—':
		case '’':
		case '…':
		case '　':
		case '、':
		case '。':
		case '」':// CJK
		case '』':// CJK
		case '・':// CJK
		case '！':// CJK
		case '）':// CJK
		case '：':// CJK
		case '；':// CJK
		case '？':// CJK
		case '］':
		case '｝':
		case '～':// Fullwidth Tilde
		case '，':
		case '．':
			return true;
		}
		return false;
	}

	/**
	 * One parsed span of base text, split into TextRuns by focus or block marks, with an optional
	 * Reading centred over it.
	 */
	private class TextChunk {
		private Reading reading = null;
		private Vector<TextRun> runs = new Vector<TextRun>();
		private Vector<Float> widths = new Vector<Float>();
		private float width = 0;
		private float readingWidth = 0;
		private String baseText = "";
		private boolean marked = false;

		/**
		 * Without a reading, every character has its own width entry, so the chunk may wrap
		 * between any two characters. With a reading, there is a single entry equal to the larger
		 * of text and reading width. For example, text 30 with reading 40 gives [40], and the
		 * chunk stays unbreakable.
		 */
		private void computeWidths() {
			if (this.reading == null) {
				for (TextRun curRun : this.runs) {
					float[] arrayOfFloat = curRun.getCharWidths();
					for (float w : arrayOfFloat)
						this.widths.add(w);
				}
			} else {
				float runsWidth = 0;
				for (TextRun curRun : this.runs)
					for (float w1 : curRun.getCharWidths())
						runsWidth += w1;
				this.widths.add(Math.max(runsWidth, this.readingWidth));
			}
			this.width = 0;
			for (Float curWidth : this.widths)
				this.width += curWidth;

		}

		/**
		 * Focus bounds are relative to this chunk and may lie outside it. An overlapping focus
		 * yields up to three runs: before, marked, after. A non-overlapping focus yields one plain
		 * run.
		 */
		public TextChunk(String furigana, String contents, int blockStart, int blockEnd) {
			if (furigana.length() > 0) {
				this.reading = new Reading(furigana, 0);
				this.readingWidth = this.reading.getWidth();
			}
			if (blockStart < contents.length() && blockEnd > 0 && blockStart < blockEnd) {
				int localFocusStart = Math.max(0, blockStart);
				int localFocusEnd = Math.min(contents.length(), blockEnd);

				if (localFocusStart > 0)
					this.runs.add(new TextRun(contents.substring(0, localFocusStart), false));
				if (localFocusEnd > localFocusStart) {
					this.runs.add(new TextRun(contents.substring(localFocusStart, localFocusEnd), true));
					this.marked = true;
				}
				if (localFocusEnd < contents.length())
					this.runs.add(new TextRun(contents.substring(localFocusEnd), false));
			} else {
				this.runs.add(new TextRun(contents, false));
			}
			this.baseText = contents;
			computeWidths();
		}

		/**
		 * Walks the marks with a cursor that assumes marks arrive in ascending order. Gaps before
		 * a mark become plain runs with no ids. An overlapping mark becomes a run whose breakType
		 * is the mark's third entry and whose blockIds are the remaining entries. Scanning stops
		 * once a mark reaches the chunk's end, or at a non-overlapping mark after coverage has
		 * started, in which case the rest is appended as a plain run.
		 */
		public TextChunk(String furigana, String contents, ArrayList<int[]> blockMarks) {
			this.baseText = contents;
			ArrayList<Integer> assignList = new ArrayList<Integer>();
			int cursor = 0;
			int i = 0;
			while (i < blockMarks.size()) {
				int blockStart = blockMarks.get(i)[0];
				int blockEnd = blockMarks.get(i)[1];
				int blockId = blockMarks.get(i)[2];
				int[] blockBreaks = new int[blockMarks.get(i).length - 3];
				for (int b = 0; b < blockBreaks.length; b++) {
					blockBreaks[b] = blockMarks.get(i)[b + 3];
				}
				if (blockStart < contents.length() && blockEnd > 0 && blockStart < blockEnd) {
					int localStart = Math.max(0, blockStart);
					int localEnd = Math.min(contents.length(), blockEnd);

					if (localStart > cursor)
						this.runs.add(new TextRun(contents.substring(cursor, localStart), false, 0, null));
					if (localEnd > localStart) {
						TextRun run = new TextRun(contents.substring(localStart, localEnd), false, blockId, blockBreaks);
						this.runs.add(run);
						if (furigana.length() > 0)
							if (assignList.size() == 0) {
								assignList.add(blockId);
							} else {
								int lastAssigned = assignList.get(assignList.size() - 1);
								if (lastAssigned != blockId) {
									assignList.add(blockId);
								}
							}
					}
					if (localEnd >= contents.length())
						break;
					cursor = localEnd;
				} else {
					if (cursor != 0 && cursor < contents.length()) {
						this.runs.add(new TextRun(contents.substring(cursor), false, 0, null));
						break;
					}
				}
				i++;
			}
			if (!(i < blockMarks.size()) && cursor != 0 && cursor < contents.length())
				this.runs.add(new TextRun(contents.substring(cursor), false, 0, null));
			// When no mark overlaps the chunk, the whole chunk is one plain run.
			if (this.runs.size() == 0)
				this.runs.add(new TextRun(contents, false, 0, null));
			// The reading takes the breakType of the first mark that overlaps the chunk, or 0 when
			// none does.
			if (furigana.length() > 0) {
				if (assignList.size() >= 1)
					this.reading = new Reading(furigana, assignList.get(0));
				else
					this.reading = new Reading(furigana, 0);
				this.readingWidth = this.reading.getWidth();
			}
			computeWidths();
		}

		/**
		 * Used for the carried-over part of a split chunk; it has no reading, and baseText stays
		 * empty, so the punctuation overhang check never applies to it.
		 */
		public TextChunk(Vector<TextRun> runs) {
			this.runs = runs;
			computeWidths();
		}

		public Reading placeReading(float offset) {
			if (this.reading == null)
				return null;
			// Stores the reading's centre: offset 100 with chunk width 40 gives 120.
			this.reading.setPosition(offset + this.width / 2);
			return this.reading;
		}

		public String getBaseText() {
			return baseText;
		}

		public boolean isMarked() {
			return marked;
		}

		public Vector<TextRun> getRuns() {
			return this.runs;
		}

		/**
		 * Spreads any extra reading width around the base runs. With reading 40 over text 30, a
		 * mid-row chunk gets 5 on each side, while a row-opening chunk gets 0 left and 10 right.
		 * Negative values, meaning the text is wider or there is no reading, clamp to 0.
		 */
		public Vector<TextRun> layoutRuns(boolean firstOfLine) {
			int runsSize = runs.size();
			float paddingLeft = 0;
			float paddingRight = 0;

			if (runsSize == 1) {
				paddingLeft = this.readingWidth / 2 - this.runs.get(0).getTextWidth() / 2;
				paddingRight = this.readingWidth - this.runs.get(0).getTextWidth();

			} else {
				float runsWidth = 0;
				for (int i = 0; i < runsSize; i++) {
					runsWidth += this.runs.get(i).getTextWidth();
				}
				paddingLeft = (this.readingWidth / 2 - runsWidth / 2);
				paddingRight = this.readingWidth - runsWidth;
			}
			if (firstOfLine) {
				this.runs.get(0).setLeftSpace(0);
				this.runs.get(runsSize - 1).setRightSpace((paddingRight > 0) ? paddingRight : 0);
			} else {
				this.runs.get(0).setLeftSpace((paddingLeft > 0) ? paddingLeft : 0);
				this.runs.get(runsSize - 1).setRightSpace((paddingLeft > 0) ? paddingLeft : 0);
			}
			return this.runs;
		}

		/**
		 * index counts characters across runs. Runs ending at or before it go left, the run it
		 * falls inside is cut in two, and later runs go right unchanged.
		 */
		public void splitAt(int index, Vector<TextRun> left, Vector<TextRun> right) {
			for (TextRun curRun : this.runs) {
				if (index <= 0)
					right.add(curRun);
				else if (index >= curRun.getLength()) {
					left.add(curRun);
				} else {
					TextRun[] split = curRun.split2(index);
					left.add(split[0]);
					right.add(split[1]);
				}
				index -= curRun.getLength();
			}

		}

		public Vector<Float> getWidths() {
			return this.widths;
		}
	}

	private class Line {
		private Vector<TextRun> runs = new Vector<TextRun>();

		public Line() {
		}

		public void addRuns(Vector<TextRun> runs) {
			this.runs.addAll(runs);
		}

		/**
		 * Runs are laid end to end from leftPadding; the baseline sits one text descent above the
		 * row bottom.
		 */
		public void draw(Canvas canvas, float start) {
			float baseline = start - SentenceFuriganaView.this.textPaint.descent();
			float offsetX = SentenceFuriganaView.this.leftPadding;
			for (TextRun curTextRun : this.runs) {
				offsetX += curTextRun.getLeftSpace();
				offsetX += curTextRun.draw(canvas, offsetX, baseline, curTextRun.getLeftSpace(), curTextRun.getRightSpace());
				offsetX += curTextRun.getRightSpace();
			}
		}

		public int getRunCount() {
			return this.runs.size();
		}
	}

	private class ReadingLine {
		private Vector<Reading> readings = new Vector<Reading>();
		private Vector<Float> positions = new Vector<Float>();

		public ReadingLine() {
		}

		public void addReading(Reading r) {
			if (r != null) {
				this.readings.add(r);
			}
		}

		/**
		 * Builds a system whose unknowns are per-reading shifts. The first row asks shift0 to
		 * equal the left overshoot. Each middle row asks the difference of neighbouring shifts to
		 * equal their overlap. The last row asks minus the final shift to equal the right
		 * overshoot past contentWidth. The solver's result is added to each centre. Example:
		 * widths 20 and 20, centres 10 and 25, contentWidth 40 give right-hand side [0, 5, -5], so
		 * the shifts are 0 and 5 and the centres become 10 and 30, edge to edge.
		 */
		public void computePositions() {
			if (this.readings.size() == 0) {
				return;
			}
			int numInner = this.readings.size();
			float[] readingCenters = new float[numInner];
			for (int j = 0; j < this.readings.size(); j++) {
				Reading singleReading = readings.get(j);
				readingCenters[j] = singleReading.getPosition();
			}

			int rows = this.readings.size() + 1;
			int columns = this.readings.size();

			float[][] matrix = new float[rows][columns];

			// Initialize
			for (int i = 0; i < matrix.length; i++) {
				for (int j = 0; j < matrix[0].length; j++) {
					matrix[i][j] = 0;
				}
			}

			matrix[0][0] = 1;
			for (int i = 1; i < matrix.length - 1; i++) {
				matrix[i][i - 1] = -1;
				matrix[i][i] = 1;
			}
			matrix[matrix.length - 1][matrix[0].length - 1] = -1;

			float[] readingWidths = new float[this.readings.size() + 1];
			readingWidths[0] = (-readingCenters[0] + 0.5f * readings.get(0).getWidth());
			for (int i = 1; i < readingWidths.length - 1; i++) {
				readingWidths[i] = (readings.get(i).getWidth() + readings.get(i - 1).getWidth()) * 0.5f + (readingCenters[i - 1] - readingCenters[i]);
			}

			readingWidths[readingWidths.length - 1] = (-contentWidth + readingCenters[readingCenters.length - 1] + 0.5f
					* readings.get((readings.size() - 1)).getWidth());

			float[] positionCorrections = new float[this.readings.size()];
			for (int i = 0; i < positionCorrections.length; i++)
				positionCorrections[i] = 0;

			LinearSystemSolver m = new LinearSystemSolver(matrix, readingWidths);
			m.solve(positionCorrections);
			for (int i = 0; i < positionCorrections.length; i++) {
				this.positions.add(positionCorrections[i] + readingCenters[i]);
			}
		}

		public void draw(Canvas canvas, float start) {
			float baseline = start - SentenceFuriganaView.this.basePaint.descent();
			// Computed positions are used only when every reading has one; otherwise each
			// reading's raw centre is used.
			if (this.positions.size() == this.readings.size())
				for (int i = 0; i < this.positions.size(); i++) {
					Reading curReading = this.readings.get(i);
					curReading.draw(canvas, this.positions.get(i), baseline);
				}
			else
				for (Reading curReading : this.readings) {
					curReading.draw(canvas, curReading.getPosition(), baseline);
				}
		}
	}

	/**
	 * A reading string measured with basePaint at creation; position holds its centre x.
	 */
	private class Reading {
		float position = 0;
		float width = 0;
		private String text;
		public int breakType;

		public Reading(String text, int breakType) {
			this.text = text;
			this.breakType = breakType;
			this.width = SentenceFuriganaView.this.basePaint.measureText(this.text);
		}

		public void draw(Canvas canvas, float x, float y) {
			// basePaint is shared, so the colour is set again before each draw. A breakType
			// outside 0 to 3 keeps whatever colour the previous draw left, and with break colours
			// disabled every reading uses furiganaColor.
			if (breakType == 0)
				SentenceFuriganaView.this.basePaint.setColor(SentenceFuriganaView.this.furiganaColor);
			else if (breakType == 1)
				SentenceFuriganaView.this.basePaint.setColor(SentenceFuriganaView.this.breakColor1);
			else if (breakType == 2)
				SentenceFuriganaView.this.basePaint.setColor(SentenceFuriganaView.this.breakColor2);
			else if (breakType == 3)
				SentenceFuriganaView.this.basePaint.setColor(SentenceFuriganaView.this.breakColor3);
			if (!breakColorEnabled)
				SentenceFuriganaView.this.basePaint.setColor(SentenceFuriganaView.this.furiganaColor);
			float startX = x - this.width / 2;
			canvas.drawText(this.text, 0, this.text.length(), startX, y, SentenceFuriganaView.this.basePaint);
		}

		public float getPosition() {
			return this.position;
		}

		public void setPosition(float position) {
			this.position = position;
		}

		public float getWidth() {
			return this.width;
		}
	}

	/**
	 * A piece of base text with one style. width, the sum of per-character widths, is the advance
	 * used by layout and drawing; textWidth, from measureText, sizes decorations and reading
	 * padding.
	 */
	private class TextRun {
		public int breakType;
		public int[] blockIds;
		public boolean highlighted = false;
		private float leftSpace = 0;
		private float rightSpace = 0;
		private float textWidth = 0;

		private float[] charWidths;

		private float width;
		public String text;
		private boolean marked;

		public TextRun(String text, boolean marked) {
			this.text = text;
			this.marked = marked;
			this.breakType = 0;
			this.blockIds = null;
			this.highlighted = false;
			this.charWidths = new float[text.length()];
			if (this.marked) {
				SentenceFuriganaView.this.markPaint.getTextWidths(this.text, this.charWidths);
				this.textWidth = SentenceFuriganaView.this.markPaint.measureText(this.text);
			} else {
				SentenceFuriganaView.this.textPaint.getTextWidths(this.text, this.charWidths);
				this.textWidth = SentenceFuriganaView.this.textPaint.measureText(this.text);
			}
			this.width = 0;

			for (float w : this.charWidths)
				this.width += w;
		}

		/**
		 * Ids are copied so later edits to the caller's array do not reach this run. Break types 1
		 * to 3 replace the widths measured earlier with those of the matching break paint.
		 */
		public TextRun(String text, boolean marked, int breakType, int[] breakBlockIds) {
			int[] curIds;
			if (breakBlockIds != null) {
				curIds = new int[breakBlockIds.length];
				for (int i = 0; i < breakBlockIds.length; i++)
					curIds[i] = breakBlockIds[i];
			} else {
				curIds = null;
			}
			this.text = text;
			this.marked = marked;
			this.breakType = breakType;
			this.blockIds = curIds;
			this.highlighted = false;
			this.charWidths = new float[text.length()];
			if (this.marked) {
				SentenceFuriganaView.this.markPaint.getTextWidths(this.text, this.charWidths);
				this.textWidth = SentenceFuriganaView.this.markPaint.measureText(this.text);
			} else {
				SentenceFuriganaView.this.textPaint.getTextWidths(this.text, this.charWidths);
				this.textWidth = SentenceFuriganaView.this.textPaint.measureText(this.text);
			}
			if (breakType == 1) {
				SentenceFuriganaView.this.breakPaint1.getTextWidths(this.text, this.charWidths);
				this.textWidth = SentenceFuriganaView.this.breakPaint1.measureText(this.text);
			} else if (breakType == 2) {
				SentenceFuriganaView.this.breakPaint2.getTextWidths(this.text, this.charWidths);
				this.textWidth = SentenceFuriganaView.this.breakPaint2.measureText(this.text);
			} else if (breakType == 3) {
				SentenceFuriganaView.this.breakPaint3.getTextWidths(this.text, this.charWidths);
				this.textWidth = SentenceFuriganaView.this.breakPaint3.measureText(this.text);
			}
			this.width = 0;
			for (float w : this.charWidths)
				this.width += w;
		}

		public float draw(Canvas canvas, float x, float y, float paddingLeft, float paddingRight) {
			// The focus box spans the run and its padding, from the text top down to 4 px below
			// the baseline.
			if (this.highlighted)
				canvas.drawRect(x - paddingLeft, y - textHeight + SentenceFuriganaView.this.textPaint.descent(), x + textWidth + paddingRight, y + 4, SentenceFuriganaView.this.focusPaint);
			if (this.marked) {
				float underlineY = 0;
				if (SentenceFuriganaView.this.underlineEnabled) {
					// The underline sits one stroke width above the marked text's descent line.
					underlineY = y + SentenceFuriganaView.this.markPaint.descent() - SentenceFuriganaView.this.underlinePaint.getStrokeWidth();
					canvas.drawLine(x - paddingLeft, underlineY, x + textWidth + paddingRight, underlineY, underlinePaint);
				}
				canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.markPaint);
				if (SentenceFuriganaView.this.strikeThruEnabled) {
					// The strike line runs through the middle of the marked glyphs, between ascent
					// and descent.
					underlineY = y - Math.abs((SentenceFuriganaView.this.markPaint.ascent() + SentenceFuriganaView.this.markPaint.descent())) / 2;
					canvas.drawLine(x - paddingLeft, underlineY, x + textWidth + paddingRight, underlineY, strikePaint);
				}
			} else {
				if (breakColorEnabled) {
					if (breakType == 1)
						canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.breakPaint1);
					else if (breakType == 2)
						canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.breakPaint2);
					else if (breakType == 3)
						canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.breakPaint3);
					else
						canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.textPaint);
				} else
					canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.textPaint);
			}
			return this.width;
		}

		public float getTextWidth() {
			return this.textWidth;
		}

		public float getWidth() {
			return this.width;
		}

		public boolean hasBlocks() {
			return this.blockIds != null;
		}

		public float getLeftSpace() {
			return this.leftSpace;
		}

		public void setLeftSpace(float paddingLeft) {
			this.leftSpace = paddingLeft;
		}

		public int getLength() {
			return this.text.length();
		}

		public boolean containsBlock(int block) {
			if ((this.blockIds == null) || (block < 0))
				return false;
			else {
				for (int i = 0; i < this.blockIds.length; i++)
					if (this.blockIds[i] == block)
						return true;
			}
			return false;
		}

		public float getRightSpace() {
			return this.rightSpace;
		}

		public void setRightSpace(float rightSpace) {
			this.rightSpace = rightSpace;
		}

		/**
		 * Both halves keep the style and ids and are measured again; leftSpace and rightSpace
		 * start at 0.
		 */
		public TextRun[] split2(int index) {
			TextRun[] curRun = new TextRun[2];
			curRun[0] = new TextRun(this.text.substring(0, index), this.marked, this.breakType, this.blockIds);
			curRun[1] = new TextRun(this.text.substring(index), this.marked, this.breakType, this.blockIds);
			return curRun;
		}

		public float[] getCharWidths() {
			return this.charWidths;
		}
	}

	/**
	 * Reads size, colour and decoration attributes, falling back to resource colours and dp
	 * defaults. The two attribute constructors repeat the same reads, so any change must go in
	 * both; the Context-only constructor leaves these fields at their Java defaults, apart from
	 * fakeBold, which starts true.
	 */
	public SentenceFuriganaView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FuriganaView, 0, 0);
		this.textSize = a.getDimensionPixelSize(R.styleable.FuriganaView_fv_textSize, AppUtil.dpToPx(context, 16));
		this.textColor = a.getColor(R.styleable.FuriganaView_fv_textColor, getResources().getColor(R.color.word_list_text_color));
		this.furiganaTextSize = a.getDimensionPixelSize(R.styleable.FuriganaView_fv_furiganaTextSize, AppUtil.dpToPx(context, 8));
		this.furiganaColor = a.getColor(R.styleable.FuriganaView_fv_furiganaColor, getResources().getColor(R.color.word_list_text_color));
		this.mainColor = a.getColor(R.styleable.FuriganaView_fv_mainColor, getResources().getColor(R.color.zz_main_color));
		this.breakColor1 = a.getColor(R.styleable.FuriganaView_fv_breakColor1, getResources().getColor(R.color.break_color_1));
		this.breakColor2 = a.getColor(R.styleable.FuriganaView_fv_breakColor2, getResources().getColor(R.color.break_color_2));
		this.breakColor3 = a.getColor(R.styleable.FuriganaView_fv_breakColor3, getResources().getColor(R.color.break_color_3));
		this.focusColor = a.getColor(R.styleable.FuriganaView_fv_focusColor, getResources().getColor(R.color.break_color_focus));
		this.fakeBold = a.getBoolean(R.styleable.FuriganaView_fv_fakeBold, true);
		this.leftPadding = a.getDimensionPixelSize(R.styleable.FuriganaView_fv_leftPadding, AppUtil.dpToPx(context, 0));
		this.underlineEnabled = a.getBoolean(R.styleable.FuriganaView_fv_underlineEnabled, false);
		this.strikeThruEnabled = a.getBoolean(R.styleable.FuriganaView_fv_strikeThruEnabled, false);
		this.underlineColor = a.getColor(R.styleable.FuriganaView_fv_underlineColor, getResources().getColor(R.color.white));
		this.strikeColor = a.getColor(R.styleable.FuriganaView_fv_strikeColor, getResources().getColor(R.color.white));
		this.furiganaSpacing = a.getDimensionPixelSize(R.styleable.FuriganaView_fv_furiganaSpacing, AppUtil.dpToPx(context, 2));

		// The TypedArray must be recycled once every value has been read.
		a.recycle();
	}

	public SentenceFuriganaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FuriganaView, 0, 0);
		this.textSize = a.getDimensionPixelSize(R.styleable.FuriganaView_fv_textSize, AppUtil.dpToPx(context, 16));
		this.textColor = a.getColor(R.styleable.FuriganaView_fv_textColor, getResources().getColor(R.color.word_list_text_color));
		this.furiganaTextSize = a.getDimensionPixelSize(R.styleable.FuriganaView_fv_furiganaTextSize, AppUtil.dpToPx(context, 8));
		this.furiganaColor = a.getColor(R.styleable.FuriganaView_fv_furiganaColor, getResources().getColor(R.color.word_list_text_color));
		this.mainColor = a.getColor(R.styleable.FuriganaView_fv_mainColor, getResources().getColor(R.color.zz_main_color));
		this.breakColor1 = a.getColor(R.styleable.FuriganaView_fv_breakColor1, getResources().getColor(R.color.break_color_1));
		this.breakColor2 = a.getColor(R.styleable.FuriganaView_fv_breakColor2, getResources().getColor(R.color.break_color_2));
		this.breakColor3 = a.getColor(R.styleable.FuriganaView_fv_breakColor3, getResources().getColor(R.color.break_color_3));
		this.focusColor = a.getColor(R.styleable.FuriganaView_fv_focusColor, getResources().getColor(R.color.break_color_focus));
		this.fakeBold = a.getBoolean(R.styleable.FuriganaView_fv_fakeBold, true);
		this.leftPadding = a.getDimensionPixelSize(R.styleable.FuriganaView_fv_leftPadding, AppUtil.dpToPx(context, 0));
		this.underlineEnabled = a.getBoolean(R.styleable.FuriganaView_fv_underlineEnabled, false);
		this.strikeThruEnabled = a.getBoolean(R.styleable.FuriganaView_fv_strikeThruEnabled, false);
		this.underlineColor = a.getColor(R.styleable.FuriganaView_fv_underlineColor, getResources().getColor(R.color.white));
		this.strikeColor = a.getColor(R.styleable.FuriganaView_fv_strikeColor, getResources().getColor(R.color.white));
		this.furiganaSpacing = a.getDimensionPixelSize(R.styleable.FuriganaView_fv_furiganaSpacing, AppUtil.dpToPx(context, 2));
		a.recycle();
	}
}
