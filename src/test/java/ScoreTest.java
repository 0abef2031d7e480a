/*
 * Checks the local top list and profile kept through ScoreStore: a lost game, No on the submit
 * prompt, and then the name form's OK insert the score and write the whole text back. The stored
 * text holds name and score pairs, then '$' and the profile fields split by '::', then '^^' and
 * the level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ScoreTest extends GameHarness {
	/**
	 * Six entries, best first, then a profile and level 1.
	 */
	static final String STORED = "Vic@95/Una*90~Ted^85(Sal)80!Ray#75%Quin&72$Ann::ann@x.example::Peru::^^1";

	// Loses a game with the given score and answers No ('#') on the submit prompt
	private void declineAfterGame(int score) throws Exception {
		this.startGame();
		this.midlet.score = score;
		this.loseGame();
		// '#' answers No, which still opens the name form, filled from the stored profile.
		this.midlet.menuCanvas.keyPressed('#');
		waitFor("name form", () -> this.midlet.display.getCurrent() == this.midlet.nameEntryForm);
	}

	@Test
	public void declinedScoreGoesIntoTheTopListInOrderAndIsStored() throws Exception {
		this.start(false);
		ScoreStore.save(STORED);
		this.toMenu(true);
		this.declineAfterGame(82);
		// '#' stores the text again whole, with the level after "^^"
		assertEquals(STORED, ScoreStore.load());
		assertEquals("Ann", this.midlet.nameField.getString());
		assertEquals("ann@x.example", this.midlet.emailField.getString());
		assertEquals("Peru", this.midlet.countryField.getString());

		this.midlet.nameField.setString("Zed");
		command(this.midlet.nameEntryForm, "okCommand");
		assertEquals(2, this.midlet.screenState);
		waitFor("menu", () -> this.midlet.display.getCurrent() == this.midlet.menuCanvas);
		// 82 goes in below 85, pushing the 80 and 75 entries down a place and dropping 72, and the
		// profile takes the new name.
		assertEquals("Vic@95/Una*90~Ted^85(Zed)82!Sal#80%Ray&75$Zed::ann@x.example::Peru::^^1", ScoreStore.load());
		this.select(3);
		assertEquals(4, this.midlet.screenState);
		assertArrayEquals(new String[] { "Vic", "Una", "Ted", "Zed", "Sal" }, Arrays.copyOf(this.midlet.playerNames, 5));
	}

	@Test
	public void aNameHoldingTheStoreSeparatorsStillStartsAGameAndKeepsTheScores() throws Exception {
		this.toMenu(false);
		this.declineAfterGame(90);
		// Separator strings in a name must not break the stored text: the second game still reads
		// the profile back, and the entry leads the list ahead of those an empty store begins
		// with.
		this.midlet.nameField.setString("x^^::y");
		command(this.midlet.nameEntryForm, "okCommand");
		waitFor("menu", () -> this.midlet.display.getCurrent() == this.midlet.menuCanvas);
		// Starting a game reads the profile back, and '#' stores the level again
		this.declineAfterGame(40);
		assertTrue(ScoreStore.load().startsWith("x^^::y@90/Max*70"));
		assertTrue(ScoreStore.load().endsWith("$x^^::y::::::^^1"));
	}

	@Test
	public void okWithAnEmptyNameStaysOnTheFormAndCancelReturns() throws Exception {
		this.toMenu(false);
		this.declineAfterGame(40);
		String stored = ScoreStore.load();
		// OK with the name left empty keeps the form up and writes nothing.
		command(this.midlet.nameEntryForm, "okCommand");
		Thread.sleep(200);
		assertSame(this.midlet.nameEntryForm, this.midlet.display.getCurrent());
		assertEquals(stored, ScoreStore.load());
		command(this.midlet.nameEntryForm, "cancelCommand");
		assertEquals(2, this.midlet.screenState);
		waitFor("menu", () -> this.midlet.display.getCurrent() == this.midlet.menuCanvas);
	}

	@Test
	public void storedScoreAndProfileOutlastARestart() throws Exception {
		this.toMenu(false);
		this.declineAfterGame(90);
		this.midlet.nameField.setString("Bob");
		this.midlet.emailField.setString("bob@x.example");
		this.midlet.countryField.setString("Chile");
		command(this.midlet.nameEntryForm, "okCommand");

		// The restart keeps the record store, so the top list and, once a game starts, the name
		// form show what was saved.
		this.toMenu(true);
		this.select(3);
		assertEquals("Bob", this.midlet.playerNames[0]);
		assertEquals(90, this.midlet.playerScores[0]);
		this.menuKey(-5);
		this.startGame();
		assertEquals("Bob", this.midlet.nameField.getString());
		assertEquals("bob@x.example", this.midlet.emailField.getString());
		assertEquals("Chile", this.midlet.countryField.getString());
	}
}
