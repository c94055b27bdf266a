/*
 * Checks the help screen through the Pinball harness: it is reached from the main menu, turns
 * pages in both directions, stops at each end and returns to the menu on fire. A second test
 * checks that every \p line starts a page and that an image line adds its own height to a page.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class HelpTest {

	@Before
	public void start() throws Exception {
		Pinball.start();
		Pinball.mainMenu();
	}

	@Test
	public void helpPagesTurnAndStopAtBothEnds() {
		// Up from the first item wraps to the last, then moves to help.
		Pinball.press(Pinball.UP);
		Pinball.press(Pinball.UP);
		Pinball.press(Pinball.FIRE);
		assertEquals(GameCanvas.HELP, GameCanvas.state);
		TextPager help = GameCanvas.help;
		assertEquals(0, help.lastPage);
		Pinball.press(Pinball.LEFT);
		assertEquals(0, help.lastPage);
		// Alternates RIGHT with '6' to test both keys, and runs two presses past the last page to
		// show lastPage stops at pageCount.
		for (int page = 1; page <= help.pageCount + 2; page++) {
			Pinball.press(page % 2 == 0 ? '6' : Pinball.RIGHT);
			Pinball.frames(1);
			assertEquals(Math.min(page, help.pageCount), help.lastPage);
		}
		// '4' turns back one page from the last.
		Pinball.press('4');
		assertEquals(help.pageCount - 1, help.lastPage);
		Pinball.press(Pinball.FIRE);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
	}

	@Test
	public void pageBreaksAndImagesShareOutThePages() {
		TextPager help = GameCanvas.help;
		assertTrue(help.pageCount >= 1);
		// every \p starts a page, and an image takes its own height
		String breaks = ",";
		for (int page = 0; page < help.pageCount; page++) {
			breaks += help.pageBreaks[page] + ",";
		}
		int image = -1;
		for (int i = 0; i < help.lines.length; i++) {
			if (help.lines[i].startsWith("\\p")) {
				assertTrue(breaks.indexOf("," + i + ",") >= 0);
			}
			if (help.lines[i].startsWith("\\i")) {
				image = i;
			}
		}
		assertEquals("\\i02", help.lines[image]);
		// One \p makes pageCount 1, and the second page holds the image plus one text line.
		TextPager pager = new TextPager("\\cONE\\p\\i02\\lTWO", GameCanvas.images, 100, 100, GameCanvas.font);
		assertEquals(1, pager.pageCount);
		assertEquals(GameCanvas.images[2].getHeight() + GameCanvas.font.lineHeight, pager.contentHeight);
	}
}
