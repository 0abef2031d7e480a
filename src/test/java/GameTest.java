/*
 * Plays ChicagoWars through the harness on an empty record store: each test reaches the main menu,
 * starts a game, then presses game-canvas keys and sets the MIDlet's fields directly to stage
 * lanes, shots, cars, lives and scores. Assertions read the same fields back, and waitFor polls
 * them wherever the game's timer, not the key handler itself, makes the change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest extends GameHarness {
	@Test
	public void startGameScrollsTheMissionUntilFirePutsTheCarInTheMiddleLane() throws Exception {
		this.toMenu(false);
		this.select(1);
		waitFor("game canvas", () -> this.midlet.display.getCurrent() == this.midlet.gameCanvas);
		assertEquals(1, this.midlet.showingHelp);
		int textY = this.midlet.helpTextY;
		// Waits until the mission text has moved at least 5 pixels above where it began, so a real
		// scroll is seen rather than a single step.
		waitFor("mission text scrolling", () -> this.midlet.helpTextY < textY - 4);
		// No lane is set while the mission text shows; fire ends it and places the car in lane 2
		// at once, with no wait needed.
		assertEquals(-1, this.midlet.playerLane);
		this.gameKey('5');
		assertEquals(0, this.midlet.showingHelp);
		assertEquals(2, this.midlet.playerLane);
	}

	@Test
	public void leftAndRightMoveBetweenLanesOneToThreeOnly() throws Exception {
		this.toMenu(false);
		this.startGame();
		// '4' and '6' move one lane left or right and stop at lanes 1 and 3 instead of wrapping.
		this.gameKey('4');
		assertEquals(1, this.midlet.playerLane);
		this.gameKey('4');
		assertEquals(1, this.midlet.playerLane);
		this.gameKey('6');
		this.gameKey('6');
		assertEquals(3, this.midlet.playerLane);
		this.gameKey('6');
		assertEquals(3, this.midlet.playerLane);
		// the joystick's left
		this.gameKey(-3);
		assertEquals(2, this.midlet.playerLane);
	}

	@Test
	public void fireInTheBossLaneHitsAndFireInAnotherSendsNothing() throws Exception {
		this.toMenu(false);
		this.startGame();
		// Fire from lane 1, with the boss in its starting lane, starts none of the three shots.
		this.gameKey('4');
		this.gameKey(-5);
		assertEquals(0, this.midlet.leftShotActive + this.midlet.midShotActive + this.midlet.rightShotActive);
		// Putting the boss and the player in the same lane makes each shot a hit, so health drops
		// by one and the score rises by 3 once the shot lands.
		for (int lane = 1; lane <= 3; ++lane) {
			this.midlet.bossLane = lane;
			this.midlet.playerLane = lane;
			int health = this.midlet.enemyHealth;
			int score = this.midlet.score;
			this.gameKey(-5);
			waitFor("hit in lane " + lane, () -> this.midlet.enemyHealth == health - 1);
			assertEquals(score + 3, this.midlet.score);
		}
	}

	@Test
	public void bossShotsInThePlayersLaneCostLivesUntilGameOverThenThePrompt() throws Exception {
		this.toMenu(false);
		this.startGame();
		// In lane 1 the forced shot passes with both lives kept; after '6' moves the car to lane
		// 2, the next shot costs a life.
		this.gameKey('4');
		this.midlet.lives = 2;
		this.midlet.bulletTimer = 40;
		waitFor("shot fired", () -> this.midlet.bulletState == 1);
		waitFor("shot gone by", () -> this.midlet.bulletState == 0);
		assertEquals(2, this.midlet.lives);
		this.gameKey('6');
		this.midlet.bulletTimer = 40;
		waitFor("a life lost", () -> this.midlet.lives == 1);
		assertEquals(0, this.midlet.gamePhase);
		// The score set here must survive the loss of the last life.
		this.midlet.score = 12;
		this.loseGame();
		assertEquals(0, this.midlet.lives);
		assertEquals(12, this.midlet.score);
	}

	@Test
	public void aCarInThePlayersLaneEndsTheGame() throws Exception {
		this.toMenu(false);
		this.startGame();
		this.midlet.bossLane = 1;
		// The right-lane car passes the player in lane 2 harmlessly, while a car at the same index
		// in the middle lane crashes.
		this.midlet.rightActive = 1;
		this.midlet.rightIndex = 8;
		waitFor("right-lane car gone by", () -> this.midlet.rightActive == 0);
		assertEquals(0, this.midlet.gamePhase);
		this.midlet.midActive = 1;
		this.midlet.midIndex = 8;
		waitFor("crash", () -> this.midlet.gamePhase == 1);
		this.toPrompt();
	}

	@Test
	public void beatingTheBossAddsTheLivesBonusAndFireOpensThePrompt() throws Exception {
		this.toMenu(false);
		this.startGame();
		this.midlet.enemyHealth = 1;
		this.midlet.score = 30;
		this.gameKey(-5);
		waitFor("victory", () -> this.midlet.gamePhase == 2);
		// 53 is the 30 set above, plus 3 for the final hit, plus 5 * 4 as the lives bonus.
		assertEquals(30 + 3 + 5 * 4, this.midlet.score);
		this.toPrompt();
	}

	@Test
	public void pauseHoldsTheGameContinueResumesItAndExitEndsTheMidlet() throws Exception {
		this.toMenu(false);
		this.startGame();
		this.midlet.score = 21;
		this.gameKey('#');
		assertTrue(this.midlet.paused);
		// While paused the animation frame keeps advancing but tickCounter stays put.
		int ticks = this.midlet.tickCounter;
		int frame = this.midlet.animFrame;
		waitFor("ticks while paused", () -> this.midlet.animFrame > frame + 5);
		assertEquals(ticks, this.midlet.tickCounter);
		// Down and up move the pause choice between 2 and 1, and fire on choice 1 resumes with the
		// score kept.
		this.gameKey(-2);
		assertEquals(2, this.midlet.pauseChoice);
		this.gameKey(-1);
		assertEquals(1, this.midlet.pauseChoice);
		this.gameKey(-5);
		assertFalse(this.midlet.paused);
		waitFor("play again", () -> this.midlet.tickCounter > ticks);
		assertEquals(21, this.midlet.score);
		// -7 brings the pause choices back, down picks the second, and '5' on it ends the MIDlet.
		this.gameKey(-7);
		this.gameKey(-2);
		this.gameKey('5');
		waitFor("destroyed", () -> MIDletBridge.getMIDletContext(this.midlet) == null);
	}

	@Test
	public void inGameMenuContinuesStartsAgainLeavesForTheMenuAndExits() throws Exception {
		this.toMenu(false);
		this.startGame();
		this.midlet.score = 9;
		// '*' or -6 opens the in-game menu (state 15) on the menu canvas, and its first row
		// resumes the same game without the mission text.
		this.gameKey('*');
		waitFor("in-game menu", () -> this.midlet.screenState == 15
				&& this.midlet.display.getCurrent() == this.midlet.menuCanvas);
		this.menuKey(-5);
		waitFor("same game", () -> this.midlet.display.getCurrent() == this.midlet.gameCanvas);
		assertEquals(9, this.midlet.score);
		assertEquals(0, this.midlet.showingHelp);

		this.gameKey(-6);
		waitFor("in-game menu", () -> this.midlet.display.getCurrent() == this.midlet.menuCanvas);
		// The second row starts a new game, with the mission text again and the score back to 0.
		this.menuKey(-2);
		this.menuKey(-5);
		waitFor("new game", () -> this.midlet.display.getCurrent() == this.midlet.gameCanvas);
		assertEquals(1, this.midlet.showingHelp);
		assertEquals(0, this.midlet.score);

		this.gameKey('5');
		this.gameKey('*');
		waitFor("in-game menu", () -> this.midlet.display.getCurrent() == this.midlet.menuCanvas);
		// The third row leaves for the main menu.
		this.menuKey(-2);
		this.menuKey(-2);
		this.menuKey(-5);
		waitFor("main menu", () -> this.midlet.screenState == 2);
		assertSame(this.midlet.menuCanvas, this.midlet.display.getCurrent());

		this.startGame();
		this.gameKey('*');
		waitFor("in-game menu", () -> this.midlet.screenState == 15);
		// Up from the first row lands on the row that exits; select is pressed directly, without
		// menuKey's wait, and the test waits for destruction instead.
		this.menuKey(-1);
		this.midlet.menuCanvas.keyPressed(-5);
		waitFor("destroyed", () -> MIDletBridge.getMIDletContext(this.midlet) == null);
	}
}
