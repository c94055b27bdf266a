/*
 * Shows one line of text in a filled strip at the bottom of the screen: centred when it fits the
 * width, otherwise scrolled left with a repeated copy after a gap. setText measures the text with
 * the BitmapFont and picks the mode. draw paints the strip and text. update moves the scroll one
 * step every pauseDuration frames and counts the timer down.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollingLabel {
	private int width, lineHeight, scrollOffset, scrollGap, scrollSpeed, pauseFrames, pauseDuration, color;
	public String text = null, prevText = null;
	public boolean drawn, scrollDone;
	public BitmapFont font;
	public int textWidth, minInterval, timer, pendingHold;

	// scroll mode: 0 = static, 1 = scrolling
	public int scrollMode = 0;

	public ScrollingLabel(int width, int scrollGap, int scrollSpeed, int scrollPauseTime, int color, BitmapFont font) {
		this.width = width;
		this.scrollGap = scrollGap;
		this.scrollSpeed = scrollSpeed;
		this.font = font;
		this.color = color;
		this.pauseDuration = scrollPauseTime;
		this.lineHeight = font.lineHeight + 2;
		this.scrollDone = false;
		this.text = "";
		this.minInterval = 1000;
	}

	public void setText(String text, int delayFrames, int limitTime) {
		// Any call whose limitTime exceeds minInterval (1000 unless reassigned) is ignored.
		if (minInterval < limitTime) {
			return;
		}

		if (this.text == null ? text == null : this.text.equals(text)) {
			return;
		}

		if (delayFrames > 0) {
			// With a positive delay, the replaced text and the delay are kept in prevText and
			// pendingHold.
			this.pendingHold = delayFrames;
			prevText = this.text;
		}

		this.text = text;

		// compute scroll width if needed
		if (text != null) {
			textWidth = font.measure(text);

			if (textWidth <= width) {
				// if the text fits the screen without scrolling...
				scrollMode = 0;
			}
			else {
				// else, we'll need to scroll
				textWidth = font.measure("...") + textWidth;
				scrollMode = 1;

				scrollDone = true;

				// Scrolling text starts a quarter of the width in, e.g. 32 for width 128.
				scrollOffset = width >> 2;
			}

			// -1 marks the timer as not started; draw sets it on first display.
			this.timer = -1;
		}
		drawn = false;
		pauseFrames = pauseDuration;
	}

	// x & y not used
	public void draw(Graphics g, int x, int y) {
		if (text != null) {

			// paint the backing area
			g.setColor(color);
			g.fillRect(0, GameCanvas.screenHeight - lineHeight, width, lineHeight);

			if (scrollMode == 0) {
				font.drawString(g, text, width >> 1, (GameCanvas.screenHeight) - lineHeight + 1, Graphics.HCENTER | Graphics.TOP);

				if (timer == -1) {
					timer = GameCanvas.defaultTimer;
				}
			}
			else {
				// paint the first section
				font.drawString(g, text, scrollOffset, (GameCanvas.screenHeight) - lineHeight + 1, Graphics.TOP | Graphics.LEFT);

				// draw the repeat after the gap
				final int repeatX = scrollOffset + textWidth + scrollGap;
				// The copy appears once the first run's end plus gap is on screen, e.g. textWidth
				// 200, scrollGap 20, width 128: offset below -92.
				if (repeatX < width) {
					if (timer == -1) {
						timer = GameCanvas.defaultTimer;
					}
					scrollDone = false;
					font.drawString(g, text, repeatX, (GameCanvas.screenHeight) - lineHeight + 1, Graphics.TOP | Graphics.LEFT);

				}
			}
			drawn = true;
		}
	}

	public void update() {
		if (this.scrollMode == 1) {
			pauseFrames--;

			// only scrolls when pause = 0
			if (pauseFrames <= 0) {
				// wrap
				scrollOffset -= scrollSpeed;
				// Once the first copy has fully left, the offset restarts at scrollGap.
				if (scrollOffset < -textWidth) {
					scrollOffset = scrollGap;
				}

				// repaint again
				drawn = false;

				// reset pause
				pauseFrames = pauseDuration;
			}
		}

		if (timer > 0) {
			timer--;
		}
	}
}
