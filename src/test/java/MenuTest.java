/*
 * Walks the main menu and its text screens with menu-canvas keys: -2 and -1 move down and up, -5
 * selects, and screenState tells which screen is shown, 2 being the main menu. Rows 1 to 7 open
 * the screens, and long text is paged one drawn page at a time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameHarness {
	// Pages down, one drawn page a press, until the text's end has been drawn
	private void pageToTheEnd() throws InterruptedException {
		// Waiting for loadingFrame to advance by two after each press makes sure the page is drawn
		// before finished is read, and 20 pages bound the loop if the end never comes.
		for (int page = 0; !this.midlet.menuCanvas.finished && page < 20; ++page) {
			this.menuKey(-2);
			int frame = this.midlet.loadingFrame;
			waitFor("page drawn", () -> this.midlet.loadingFrame > frame + 1);
		}
	}

	@Test
	public void startShowsLoadingThenIntroThenMenuOnSelect() throws Exception {
		this.start(false);
		// On an empty store the first screen is loading (state 0), and no saved text has been
		// read.
		assertEquals(0, this.midlet.screenState);
		assertNull(this.midlet.savedData);
		waitFor("loading bar", () -> this.midlet.loadingFrame > 5);
		this.introToMenu();
		assertSame(this.midlet.menuCanvas, this.midlet.display.getCurrent());
		assertEquals(2, this.midlet.screenState);
	}

	@Test
	public void resumeAfterPauseKeepsTheMenuWhereItWas() throws Exception {
		this.toMenu(false);
		this.menuKey(-2);
		int row = this.midlet.menuSelection;
		// Pausing and restarting through the emulator keeps the screen, the row and the canvas
		// shown.
		MIDletBridge.getMIDletAccess(this.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(this.midlet).startApp();
		assertEquals(2, this.midlet.screenState);
		assertEquals(row, this.midlet.menuSelection);
		assertSame(this.midlet.menuCanvas, this.midlet.display.getCurrent());
	}

	@Test
	public void downAndUpMoveTheHighlightAndWrapRound() throws Exception {
		this.toMenu(false);
		int first = this.midlet.menuSelection;
		this.menuKey(-2);
		assertEquals(first + 1, this.midlet.menuSelection);
		this.menuKey(-1);
		assertEquals(first, this.midlet.menuSelection);
		// Rows run 1 to 7: down from 7 wraps to 1, and up from 1 goes back to 7.
		while (this.midlet.menuSelection != 7) {
			this.menuKey(-2);
		}
		this.menuKey(-2);
		assertEquals(1, this.midlet.menuSelection);
		this.menuKey(-1);
		assertEquals(7, this.midlet.menuSelection);
	}

	@Test
	public void instructionsPageDownToTheEndUpAgainAndSelectReturns() throws Exception {
		this.toMenu(false);
		this.select(2);
		assertEquals(3, this.midlet.screenState);
		this.pageToTheEnd();
		assertTrue(this.midlet.menuCanvas.finished);
		int last = this.midlet.menuCanvas.scrollIndex;
		assertTrue(last > 0);
		// At the end down leaves scrollIndex alone, up steps back one, and select returns to the
		// menu with scrollIndex reset to 0.
		this.menuKey(-2);
		assertEquals(last, this.midlet.menuCanvas.scrollIndex);
		this.menuKey(-1);
		assertEquals(last - 1, this.midlet.menuCanvas.scrollIndex);
		this.menuKey(-5);
		assertEquals(2, this.midlet.screenState);
		assertEquals(0, this.midlet.menuCanvas.scrollIndex);
	}

	@Test
	public void topScoreShowsTheFiveBestStored() throws Exception {
		this.start(false);
		// The store is emptied, then written before the restart with keepStore true, so the MIDlet
		// reads these six entries; the first five names and scores are checked.
		ScoreStore.save("Vic@95/Una*90~Ted^85(Sal)80!Ray#75%Quin&72$Vic::v@x.example::Peru::^^1");
		this.toMenu(true);
		this.select(3);
		assertEquals(4, this.midlet.screenState);
		assertArrayEquals(new String[] { "Vic", "Una", "Ted", "Sal", "Ray" },
				java.util.Arrays.copyOf(this.midlet.playerNames, 5));
		assertArrayEquals(new int[] { 95, 90, 85, 80, 75 }, java.util.Arrays.copyOf(this.midlet.playerScores, 5));
		this.menuKey(-5);
		assertEquals(2, this.midlet.screenState);
	}

	@Test
	public void soundSelectFlipsTheLabel() throws Exception {
		this.toMenu(false);
		this.select(4);
		// Row 4 toggles soundOn from 1 to 0 and goes straight back to the menu.
		assertEquals(1, this.midlet.soundOn);
		this.menuKey(-5);
		assertEquals(0, this.midlet.soundOn);
		assertEquals(2, this.midlet.screenState);
	}

	@Test
	public void exampleGamesPagesAndHashReturns() throws Exception {
		this.toMenu(false);
		this.select(6);
		assertEquals(6, this.midlet.screenState);
		this.pageToTheEnd();
		assertTrue(this.midlet.menuCanvas.scrollIndex > 0);
		// '#' leaves the example-games screen for the menu.
		this.menuKey('#');
		waitFor("main menu", () -> this.midlet.screenState == 2);
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		this.toMenu(false);
		this.select(7);
		waitFor("destroyed", () -> MIDletBridge.getMIDletContext(this.midlet) == null);
	}
}
