/*
 * Runs a three-lane car chase game on a MIDP phone, together with its menus, a local score table
 * and online score exchange. A java.util.Timer calls GameTimerTask every frameDelay milliseconds,
 * and the task passes each tick to the game canvas, the menu canvas or one of the two network
 * forms, according to screenState. Most state lives in fields of the MIDlet. Menu keys mostly set
 * flags that the next tick's update consumes, while game keys change lanes and shots directly.
 * Each update ends in a repaint that draws into an offscreen buffer. The forms write the score
 * table and profile through ScoreStore, and two of them fetch or submit scores over HTTP.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the state shared by all screens. The nested canvases, forms and timer task each hold a
 * reference to this MIDlet and read or write its package fields directly, so a value set by one of
 * them is seen by the others on the next tick.
 */
public class ChicagoWars extends MIDlet {
	MenuCanvas menuCanvas;
	GameCanvas gameCanvas;
	/**
	 * Built with this MIDlet during field initialisation, so its midlet reference is set before
	 * startApp schedules it on timer.
	 */
	GameTimerTask gameTask = new GameTimerTask(this);
	Timer timer = new Timer();
	SubmitScoreForm submitForm;
	Display display;
	Font font;
	HighScoreForm scoreForm;
	/**
	 * Set true when the player accepts the submit prompt, so NameEntryForm's OK opens
	 * SubmitScoreForm instead of going back to the main menu. The # key on the prompt sets it
	 * false.
	 */
	public boolean submitRequested;
	public boolean levelImagesLoaded;
	public boolean spareLoaded;
	public boolean spareActive;
	public boolean sharedImagesLoaded;
	int startCounter;
	int mainMenuIndex;
	/**
	 * Level stage number. GameCanvas.update derives the spawn spacing from it, and at 0 it locks
	 * spawning.
	 */
	int stage;
	/**
	 * Counts ticks of play; each time it is a multiple of frameInterval, the road and side
	 * animations step one frame.
	 */
	int tickCounter;
	/**
	 * 0 while the player may change lanes and the spawn timer may wrap; a crash or stage 0 sets it
	 * to 1, which stops both.
	 */
	int spawnLocked;
	int frameInterval;
	int sideFrame;
	int spareRoadState;
	int roadFrame;
	int soundPlayed;
	/**
	 * Screen position of the player's car in the middle lane. The side lanes draw the car at fixed
	 * x offsets from playerX, and every lane uses playerY for hit tests.
	 */
	int playerX;
	int playerY;
	/**
	 * 1 is the left lane, 2 the middle and 3 the right. The briefing holds it at -1, so no player
	 * car is drawn and no lane test matches.
	 */
	int playerLane;
	/**
	 * Step index of each lane's traffic car into its x/y table; it grows by one per tick while the
	 * car moves and returns to 0 when the car leaves the table.
	 */
	int midIndex;
	int leftIndex;
	int rightIndex;
	int midFrame;
	int leftFrame;
	int rightFrame;
	int spareNpcState;
	/**
	 * Per-lane traffic state: 0 no car, 1 car moving down the lane, 2 car stopped after hitting
	 * the player.
	 */
	int leftActive;
	int midActive;
	int rightActive;
	/**
	 * 0 while playing, 1 after the player is destroyed (blast, then game over card), 2 after the
	 * boss is destroyed (boss blast, the player's car driving off, then the end card).
	 */
	int gamePhase;
	int spawnRoll;
	/**
	 * Counts ticks between spawn attempts. A spawn is tried on a tick that starts with it at 0; -1
	 * means one more tick, because the counter is raised later in the same update.
	 */
	int spawnTimer;
	/**
	 * Tick count at which spawnTimer wraps back to 0, set from stage on each playing tick.
	 */
	int spawnInterval;
	int sparePhase;
	/**
	 * A lane whose value is 1 gets no new traffic car; resetLevelState clears all three.
	 */
	int leftBlocked;
	int midBlocked;
	int rightBlocked;
	int spareCarState;
	int spareSpawnState;
	/**
	 * Holds off the spawn timer for the first 13 ticks of a level. With spawnTimer starting at -1,
	 * the first spawn roll comes on tick 15.
	 */
	int spawnDelay;
	int mapY;
	int spareMapState;
	int spareMapOffset;
	int spareCounter = 0;
	/**
	 * Lane the boss is in, numbered like playerLane. Traffic in the boss's lane neither moves nor
	 * is drawn.
	 */
	int bossLane;
	int bossMidX;
	int bossY;
	/**
	 * Position of the player's shot. One pair is shared by the three per-lane shot flags.
	 */
	int shotY;
	int shotX;
	/**
	 * 1 draws a hit effect over the boss on the next frame. renderFrame clears it after one frame
	 * in the side lanes, and the middle-lane player branch clears it for the middle lane.
	 */
	int bossHitState;
	/**
	 * Per-lane flags for a shot in flight. Fire sets one only when it is 0, so each lane has at
	 * most one shot at a time.
	 */
	int leftShotActive;
	int midShotActive;
	int rightShotActive;
	/**
	 * Boss hit points, 40 at level start. Each shot that lands takes one and scores 3; on reaching
	 * 0, update sets it to -1 so the victory scoring runs once.
	 */
	int enemyHealth;
	/**
	 * Player hit points, 4 at level start. A boss bullet takes one, and below 1 the game ends.
	 */
	int lives;
	/**
	 * Boss bullet: 0 while waiting and following the boss lane, 1 while falling toward the player.
	 */
	int bulletState;
	int bulletX;
	int helpTextY;
	int bulletY;
	/**
	 * Ticks waited before the next boss bullet; it launches once this passes 40.
	 */
	int bulletTimer;
	int score;
	/**
	 * 1 for up to 20 ticks after a bullet hits the player, while renderFrame draws blood over the
	 * car.
	 */
	int playerHitFlash;
	/**
	 * Global frame counter, wrapped above 10000. Its value modulo 2 or 3 chooses animation frames,
	 * and modulo 5 or 2 paces the end blasts.
	 */
	int animFrame;
	/**
	 * 1 while the level briefing scrolls over the game; the fire key clears it and restarts the
	 * level state.
	 */
	int showingHelp = 1;
	int leftBossX;
	int rightBossX;
	/**
	 * Current level number. renderFrame shows missionTexts[difficulty - 1], and saveScore stores
	 * it after "^^".
	 */
	int difficulty = 1;
	int bulletFrames;
	int frameDelay = 66;
	/**
	 * Highest level the level-select screen offers, read from the number after the last "^^" in
	 * the saved record.
	 */
	int unlockLevel = 1;
	/**
	 * Created by the GameCanvas constructor, which the MIDlet constructor runs, so it exists
	 * before any update.
	 */
	private Random random;
	Runtime runtime = Runtime.getRuntime();
	/**
	 * Traffic paths: entry i of an xs/ys pair is the car's top-left corner at step i. Each table
	 * has 23 steps running from y 29 to y 128, the bottom of the 128-pixel screen, and the left
	 * lane drifts off the left edge to x -2.
	 */
	int[] midCarXs = {57, 57, 57, 56, 55, 55, 54, 53, 53, 53, 53, 53, 53, 53, 53, 50, 50, 50, 50, 50, 50, 50, 50};
	int[] midCarYs = {29, 33, 38, 44, 49, 53, 57, 61, 65, 71, 75, 79, 84, 88, 92, 96, 100, 104, 109, 114, 120, 124, 128};
	int[] leftCarXs = {37, 35, 34, 33, 32, 31, 29, 28, 26, 24, 22, 20, 19, 17, 15, 14, 12, 10, 9, 7, 4, 1, -2};
	int[] leftCarYs = {29, 33, 36, 40, 44, 48, 53, 58, 63, 68, 73, 77, 81, 85, 89, 95, 100, 105, 110, 115, 120, 124, 128};
	int[] rightCarXs = {74, 75, 75, 76, 76, 77, 78, 79, 80, 82, 83, 84, 85, 86, 87, 88, 88, 89, 90, 91, 92, 93, 94};
	int[] rightCarYs = {29, 33, 36, 40, 44, 48, 53, 58, 63, 68, 73, 77, 81, 85, 89, 95, 100, 105, 110, 115, 120, 124, 128};
	/**
	 * Three more x/y path pairs of 20 steps each, running from y 67 to y 211.
	 */
	int[] midPathXs = {77, 76, 75, 73, 72, 70, 69, 68, 66, 65, 63, 62, 61, 59, 58, 57, 55, 54, 53, 51};
	int[] midPathYs = {67, 74, 82, 90, 97, 105, 113, 120, 128, 135, 143, 151, 158, 166, 173, 181, 188, 196, 204, 211};
	int[] leftPathXs = {57, 53, 49, 45, 41, 37, 33, 29, 25, 20, 16, 12, 8, 4, 0, -4, -8, -12, -16, -20};
	int[] leftPathYs = {67, 74, 82, 90, 97, 105, 113, 120, 128, 135, 143, 151, 158, 166, 177, 181, 189, 196, 204, 211};
	int[] rightPathXs = {98, 100, 101, 103, 104, 106, 107, 109, 110, 112, 113, 115, 116, 117, 119, 120, 122, 123, 125, 126};
	int[] rightPathYs = {67, 74, 82, 90, 97, 105, 113, 120, 128, 135, 143, 151, 158, 166, 173, 181, 189, 196, 204, 211};
	String[] bossNames = {"Paul the Waiter Ricca", "Tough Tony Capezio", "Rocco Mr. Big DeGrazia"};
	public Image mapImage;
	/**
	 * Each sprite array's length matches the frame indices used on it, for example five traffic
	 * sizes picked by midFrame 0 to 4, and three frames picked by animFrame % 3.
	 */
	public Image[] npcFrontImages = new Image[5];
	public Image[] npcSideImages = new Image[5];
	public Image[] npcLeftImages = new Image[5];
	public Image[] roadImages = new Image[2];
	public Image[] animRightImages = new Image[3];
	public Image[] animLeftImages = new Image[3];
	public Image[] introSplashImages = new Image[3];
	public Image[] playerLeftHitImages = new Image[3];
	public Image[] playerRightHitImages = new Image[3];
	public Image[] bloodImages = new Image[2];
	public Image[] hitEffectImages = new Image[2];
	public Image[] threeFrameImages = new Image[3];
	public Image[] bossMidHitImages = new Image[3];
	public Image[] carBlastImages = new Image[3];
	public Image[] bossRightHitImages = new Image[3];
	public Image[] bossLeftHitImages = new Image[3];
	public Image[] otherThreeFrameImages = new Image[3];
	public Image[] fiveFrameImages = new Image[5];
	public Image[] otherFiveFrameImages = new Image[5];
	public Image[] fourFrameImages = new Image[4];
	public Image[] playerCarImages = new Image[5];
	/**
	 * Selects what the timer drives and what MenuCanvas draws. 0 is the loading bar, 1 the intro,
	 * 2 the main menu, 3 instructions, 4 top scores, 5 the global scorecard notice, 6 the info
	 * page, 7 exit, 8 level select, 10 the game, 11 score submission, 12 the online score list, 13
	 * the submit prompt and 15 the in-game menu.
	 */
	int screenState;
	int loadingFrame;
	int introFrame;
	int transitionTimer;
	int menuSelection;
	/**
	 * Key flags for the menus. keyPressed sets a flag to 1 only while it is 0, and
	 * MenuCanvas.update acts on it on the next tick, so one press moves the selection once.
	 */
	int upPressed;
	int downPressed;
	/**
	 * Pending menu selection, 1 when pressed. Any other non-zero value blocks presses: startApp
	 * sets 5, so keys during the loading bar are ignored until the intro screen resets it to 0.
	 */
	int selectPressed;
	/**
	 * 0 labels the sound button Sound ON and 1 labels it Sound OFF; the select key toggles it.
	 */
	int soundOn;
	/**
	 * 1 makes the first main-menu button read Play Again, and makes the next entry into screen 10
	 * run resetGame and resetLevelState.
	 */
	int needsRefresh = 0;
	int screenWidth;
	int screenHeight;
	/**
	 * Frames drawn since the game canvas was last entered, capped at 5. The canvas pauses itself
	 * when hidden only after five frames, so the ticks before it first appears don't pause it.
	 */
	int readyFrames;
	int spareRender;
	/**
	 * Set to 1 by every game frame drawn. The first main-menu button gets its label only while
	 * this is not 1, and paths back to the menu, such as showSubmitPrompt, reset it to 0.
	 */
	int renderReady = 0;
	int menuScroll;
	int spareHeight = 193;
	int spareValue;
	/**
	 * Up and down keys in MenuCanvas register only while this is 2.
	 */
	int menuLock;
	/**
	 * Pause menu choice: 1 is Continue and 2 is Exit; up and down wrap between them.
	 */
	int pauseChoice;
	int menuStart;
	int menuEnd;
	public Image introImage;
	public Image joystickImage;
	public Image loadingImage;
	public Image arrowUpImage;
	public Image arrowDownImage;
	public Image missionImage;
	public Image spareBackImage;
	public Image bossMidImage;
	public Image bossRightImage;
	public Image bossLeftImage;
	public Image spareIconImage;
	public Image buttonImage;
	public Image buttonSelectImage;
	public Image hudImage;
	public Image hudRightImage;
	public Image emptyHeartImage;
	public Image heartImage;
	public Image smallBulletImage;
	public Image bulletImage;
	public Image spareIntroImage;
	public Image spareTitleImage;
	public Image menuBackground;
	public Image spareFrameImage;
	public Image spareOverlayImage;
	public Image spareBannerImage;
	public Image sparePanelImage;
	public Image gameOverImage;
	public Image helpImage;
	static final int SPARE_LIMIT = 10;
	/**
	 * Whole saved record as ScoreStore returns it: the score list, then "$" and the profile fields
	 * and level.
	 */
	String savedData;
	String tempName;
	String playerName;
	String tempSaveString;
	String savedRest;
	/**
	 * Six local score slots with matching names. The sixth slot receives the latest score before
	 * each sort, and the Top Score screen lists only the first five.
	 */
	String[] playerNames = {"Max", "Suzan", "Joan", "Andie", "Jeff", "Nikki"};
	int[] playerScores = {70, 70, 70, 70, 70, 70};
	/**
	 * One briefing per level, chosen by difficulty - 1 and scrolled by helpTextY.
	 */
	String[] missionTexts = {"\u2018Mad Dog\u2019 Madden has hired professional killers and has ordered a hit on Paulo Manzetti. Your instructions are clear. Stop him at all costs and rid Chicago of scum like Madden.",
			"The Gambini\u2019s have gunned down Philly mob boss Vito Del Rio at the corner of Washington and Pasadena Avenue, leaving the hooch operations in disarray. The syndicate has ordered a hit on Marco Gambini. Your orders are to carry it out",
			"Sam Nitti has taken over day-to-day operations of the Chicago underworld while Capone is in prison. You are now serving as underboss. Chicago has become virtually united under the new regime except for opposition from Lupo Luziano. Take care of him to finally unite all Mafiosi"};
	/**
	 * Each carriage return in this text forces a new line in drawPagedText.
	 */
	String introText = "The year is 1932. Prohibition and the political machine in Chicago have come together to create one of the most notorious criminal organizations in America's history. The Mafia.\rAs the main hit man for the Manzetti family, you need to brutally unite the Chicago Families by eliminating any dissenting voices. Pursue them on the streets of Chicago and blow them up \rPress 4 / Joystick left to move left \rPress 6 / Joystick right to move right \rPress 5 / Fire to shoot, avoid return fire";
	String defeatText = "You career with the Mafiosi has come to an abrupt end";
	/**
	 * Labels picked by index: 0 or 1 for the first main-menu button, 2 to 7 and 12 for the other
	 * buttons, 8 to 10 for the score table header, 11 as an empty prefix for table cells, 13 and
	 * 14 for soft-key hints, and 15 to 18 for the level-select entries.
	 */
	String[] menuLabels = {"Play Again", "Start Game", "Instructions", "Sound ON", "Sound OFF", "Top Score", "Gobal Scorecard",
			"Example Games", "top5", "Name", "score", "", "Exit", "Back", "Continue", "Madden Hit", "Gambini Contract",
			"Gambini Contract", "Luziano Whack"};
	String[] infoTexts = {"Retrieval of Global Scorecard will depend on carrier networks and handset compatibility",
			"Did you know that Fugu is a fatal delicacy? Now experience the same heart pounding but yet deliciously prepared menu of games @ www.examplegames.example What r u  waiting for? Get Hooked!",
			"Submit your score to compete with gamers all round the globe. (This feature will depend on carrier networks and handset compatibility.)"};
	String hitSuccessText = "The Hit has been successful, you have lived up to your reputation as an enforcer";
	String victoryText = "All opposition has been wiped out. You are now the Capo di tutti Capi";
	/**
	 * Scratch values for sortScores: the score being swapped and the count of swaps in the current
	 * pass.
	 */
	public int swapScore;
	public int swapped;
	public NameEntryForm nameEntryForm;
	public TextField nameField;
	public TextField emailField;
	public TextField countryField;
	boolean spawnDisabled;
	public boolean paused;

	/**
	 * Both canvases allocate their offscreen buffers here, and the game canvas creates the random
	 * source. Images, scores and the timer start only in startApp.
	 */
	public ChicagoWars() {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.menuCanvas = new MenuCanvas(this);
		this.gameCanvas = new GameCanvas(this);
		this.display = Display.getDisplay(this);
	}

	// Switches to the "submit your score" prompt on the menu canvas
	public void showSubmitPrompt() {
		// needsRefresh makes the next game start from a full reset, and renderReady 0 lets the
		// first main-menu button show its label again.
		this.needsRefresh = 1;
		this.readyFrames = 0;
		this.renderReady = 0;
		this.screenState = 13;
		this.display.setCurrent(this.menuCanvas);
	}

	// Draws text centred at x = 64, breaking lines at spaces before maxChars
	public static void drawWrappedText(String text, int y, int maxChars, Graphics g, Font font) {
		// Each line is found by walking from space to space. cut tracks the last space still
		// before maxChars; when the next space is at or past maxChars, or no space remains, the
		// text up to cut is drawn and cut + 1 onward becomes the rest. For "aa bb cc" with
		// maxChars 5, the space at 2 is kept, the space at 5 ends the line "aa", and "bb cc" has
		// no space after index 2, so it is drawn whole.
		int cut = 0, spaceIndex;
		int more = 1;
		int lineHeight = font.getHeight();

		while (more != 0) {
			// Searching from cut + 1 steps past the space that ended the previous match.
			spaceIndex = text.indexOf(" ", cut + 1);
			if (spaceIndex >= maxChars || spaceIndex == -1) {
				if (spaceIndex == -1) {
					cut = text.length();
				}

				String line = text.substring(0, cut);
				if (spaceIndex != -1) {
					text = text.substring(cut + 1, text.length());
				}

				// Anchor 17 is HCENTER | TOP, so x = 64 centres each line on a 128-pixel-wide
				// screen.
				g.drawString(line, 64, y, 17);
				y += lineHeight;
				cut = 0;
			} else {
				cut = spaceIndex;
			}

			if (spaceIndex == -1) {
				more = 0;
			}
		}

	}

	// Draws the given page of the text; returns true once the end of the text was drawn
	public boolean drawPagedText(String text, Graphics g, int maxChars, int startY, int page, Font font, int maxY) {
		// Page n is found by running the same line breaking n + 1 times from startY. Each pass
		// consumes lines until the next would start at or below maxY, and only the pass whose
		// index equals page draws. A call thus shows the text that follows n full pages, and the
		// caller needs to keep nothing but the page number.
		int cut = 0, spaceIndex;
		int lineHeight = font.getHeight();

		// cut is not reset between passes, so the line that did not fit is measured on from where
		// it stopped and drawn first on the next page.
		for (int pageIndex = 0; pageIndex <= page; ++pageIndex) {
			int lineY = startY;
			boolean more = true;

			while (more) {
				spaceIndex = text.indexOf(" ", cut + 1);
				if (spaceIndex >= maxChars || spaceIndex == -1) {
					if (spaceIndex == -1) {
						cut = text.length();
					}

					// A line is placed only while it starts above maxY. With startY 30, maxY 120
					// and a 13-pixel font, for example, lines sit at 30, 43, ..., 108, so a page
					// holds seven.
					if (lineY < maxY) {
						String line = text.substring(0, cut);
						int crIndex = line.indexOf("\r");
						// A carriage return at the very start is dropped, and the line is measured
						// again from the new start of the text.
						if(crIndex == 0){
							text = text.substring(1,text.length());
							cut = 0;
							continue;
						}
						else if (crIndex != -1) {
							line = line.substring(0, crIndex);
							if (page == pageIndex) {
								g.drawString(line, 64, lineY, 17);
							}

							lineY += lineHeight;
							cut = 0;
							text = text.substring(crIndex + 1, text.length());
							continue;
						}
						else{
							if (page == pageIndex) {
								g.drawString(line, 64, lineY, 17);
							}
							if (spaceIndex != -1) {
								text = text.substring(cut + 1, text.length());
							}
							 else if (spaceIndex == -1 ){
								return true;
							}
							lineY += lineHeight;
							cut = 0;
							continue;
						}
					} else {
						more = false;
					}
				}
				else {
					cut = spaceIndex;
				}
			}
		}
		// Reached when the requested page filled up before the text ran out, telling the caller
		// that more pages follow.
		return false;
	}

	public void onStateChange(int state) {
		if (this.soundOn == 0) {
		}
	}

	public void sortScores() {
		// Bubble sort into descending score order, moving each name with its score. A pass with no
		// swaps ends the sort early, and equal scores are not swapped, so ties keep their order.
		// For {70, 90, 80} the first pass gives {90, 80, 70}, and the second pass finds nothing to
		// swap.
		for (int pass = 0; pass < this.playerScores.length; ++pass) {
			this.swapped = 0;

			for (int idx = 0; idx < this.playerScores.length - pass - 1; ++idx) {
				if (this.playerScores[idx] < this.playerScores[idx + 1]) {
					this.swapScore = this.playerScores[idx];
					this.tempName = this.playerNames[idx];
					this.playerScores[idx] = this.playerScores[idx + 1];
					this.playerNames[idx] = this.playerNames[idx + 1];
					this.playerScores[idx + 1] = this.swapScore;
					this.playerNames[idx + 1] = this.tempName;
					++this.swapped;
				}
			}

			if (this.swapped == 0) {
				break;
			}
		}

	}

	public void resetGame() {  // RESET VARIABLES FOR A NEW GAME
		this.menuSelection = 1;
		this.menuLock = 2;
		this.mainMenuIndex = 3;
		// Score is cleared only here, after resetLevelState. Calling resetLevelState alone, as the
		// fire key does when the briefing ends, keeps the score.
		this.resetLevelState();
		this.soundPlayed = 0;
		this.score = 0;
	}

	public void resetLevelState() { // RESET VARIABLES TO PREP FOR ENTERING GAME
		// 7 sets the spawn spacing to 14 ticks in GameCanvas.update.
		this.stage = 7;
		this.tickCounter = 1;
		this.pauseChoice = 1;
		this.spawnLocked = 0;
		// Side and road frames advance every second tick.
		this.frameInterval = 2;
		this.spareRoadState = 0;
		this.roadFrame = 0;
		// Middle-lane car position; renderFrame offsets x by -36 or +37 for the side lanes.
		this.playerX = 47;
		this.playerY = 96;
		this.playerLane = 2;
		this.midIndex = 0;
		this.leftIndex = 0;
		this.rightIndex = 0;
		this.midFrame = 0;
		this.leftFrame = 0;
		this.rightFrame = 0;
		this.leftActive = 0;
		this.midActive = 0;
		this.rightActive = 0;
		this.gamePhase = 0;
		this.sparePhase = 0;
		// -1, together with spawnDelay 0, delays the first spawn roll to the 15th tick.
		this.spawnTimer = -1;
		this.leftBlocked = 0;
		this.midBlocked = 0;
		this.rightBlocked = 0;
		this.spareCarState = 0;
		this.sideFrame = 0;
		this.spareSpawnState = 0;
		this.spawnDelay = 0;
		this.spareMapState = 0;
		this.mapY = 0;
		this.spareMapOffset = 0;
		this.spareNpcState = 0;
		// The boss starts in the middle lane, where bulletX 63 and bossMidX 55 place its bullet
		// and sprite.
		this.bossLane = 2;
		this.shotY = 98;
		this.shotX = 80;
		this.bossMidX = 55;
		this.bossY = 44;
		this.bossHitState = 0;
		this.leftShotActive = 0;
		this.midShotActive = 0;
		this.rightShotActive = 0;
		// 40 hit points show five boss hearts on the HUD until it drops to 35.
		this.enemyHealth = 40;
		this.bulletState = 0;
		// 128 starts the briefing text at the bottom edge; update scrolls it up 2 pixels per tick.
		this.helpTextY = 128;
		this.gameCanvas.textY = 78;
		this.bulletX = 63;
		this.bulletY = 35;
		this.leftBossX = 35;
		// 4 lives show four hearts; renderFrame has heart rows for 1 to 5.
		this.lives = 4;
		this.rightBossX = 75;
		this.bulletFrames = 0;
		this.spawnDisabled = false;
		this.gameCanvas.frame = 0;
		this.gameCanvas.flyY = 0;
		this.playerHitFlash = 0;
		this.gameCanvas.finalBlast = false;
		this.gameCanvas.blastFrame = 0;
		this.menuSelection = 2;
		this.gameCanvas.spareFrame = 0;
		this.gameCanvas.spareTimer = 0;
		this.gameCanvas.spareStep = 0;
		this.gameCanvas.spareCount = 0;
		this.gameCanvas.spareLoop = 0;
		this.gameCanvas.spareIndex = 0;
		this.gameCanvas.spareShift = 0;
		this.gameCanvas.spareMode = 0;
		this.gameCanvas.spareState = 0;
	}

	/**
	 * Returns null when the resource can't be read, after printing the error. A missing image thus
	 * leaves its field null, and drawImage on a null image throws NullPointerException.
	 */
	protected Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private void loadGameImages(boolean create, int which) { //load images for the level or the game
		// which 1 loads the level images, and which 0 loads the images all levels share; create
		// false does nothing here.
		if (create && which == 1) {

			// The shared set is loaded first when missing, so asking for level images alone leaves
			// the shared images in place too.
			if (!this.sharedImagesLoaded) {
				this.loadGameImages(true, 0);
			}

			this.mapImage = this.loadImage("/lv1/ditu.png");
			this.missionImage = this.loadImage("/lv1/1.png");
			for (int idx = 0; idx < 3; ++idx) {
				this.animRightImages[idx] = this.loadImage("/lv1/donghua-" + idx + ".png");
				this.animLeftImages[idx] = this.loadImage("/lv1/d" + idx + ".png");
			}

			System.out.println("success" + which);
			this.levelImagesLoaded = true;
		} else if (create && which == 0) {

			this.bossMidImage = this.loadImage("/game/bossCar/mid.png");// BOSS IMAGES
			// System.gc between loads asks the VM to collect before the next image is decoded.
			System.gc();
			this.bossLeftImage = this.loadImage("/game/bossCar/left.png");
			this.bossRightImage = this.loadImage("/game/bossCar/Right.png");
			this.emptyHeartImage = this.loadImage("/game/xue.png");// HEALTH IMAGES
			this.heartImage = this.loadImage("/game/xue2.png");
			System.gc();
			this.hudImage  = this.loadImage("/game/xuecao.png");
			System.gc();
			this.hudRightImage   = this.loadImage("/game/xuecao2.png");
			System.gc();
			this.smallBulletImage = this.loadImage("/game/xiao-zidan.png");
			this.bulletImage = this.loadImage("/game/zidan.png");
			this.gameOverImage = this.loadImage("/game/90.png");
			this.helpImage = this.loadImage("/game/128.png");
			// One loop fills arrays of three lengths: idx below 2 fills the two-frame arrays, idx
			// below 3 the three-frame arrays, and every idx the five-frame arrays.
			for (int idx = 0; idx < 5; ++idx) {
				if(idx < 2) {
					this.roadImages[idx]       = this.loadImage("/game/daoxian-" + idx + ".png");
					this.bloodImages[idx]      = this.loadImage("/game/hiteffect/jinchu-zhongdan-" + idx + ".png");
					this.hitEffectImages[idx]  = this.loadImage("/game/hiteffect/yuanchu-zhongdan-" + idx + ".png");
				}
				if(idx < 3) {
					this.carBlastImages[idx]        = this.loadImage("/game/carBlast/yuanchu---che-baozha" + (idx + 1) + ".png");
					this.playerLeftHitImages[idx]   = this.loadImage("/game/hit/mycarLeftEffect" + idx + ".png");
					this.playerRightHitImages[idx]  = this.loadImage("/game/hit/mycarRightEffect" + idx + ".png");
					this.bossMidHitImages[idx]      = this.loadImage("/game/hit/bosscarMidEffect" + idx + ".png");
					this.bossRightHitImages[idx]    = this.loadImage("/game/hit/bosscarLeftEffect" + idx + ".png");
					this.bossLeftHitImages[idx]     = this.loadImage("/game/hit/bosscarRightEffect" + idx + ".png");
				}
				this.playerCarImages[idx]  	  = this.loadImage("/game/yourcar/" + idx + ".png");
				this.npcFrontImages[idx] 	      = this.loadImage("/game/NPC/npc1-zhengmian-" + idx + ".png");
				this.npcSideImages[idx] 	      = this.loadImage("/game/NPC/npc1-cemian-" + idx + ".png");
				this.npcLeftImages[idx] 	      = this.loadImage("/game/NPC/npc1-left-" + idx + ".png");
			}

			System.out.println("success" + which);
			this.sharedImagesLoaded = true;
		}

	}

	/**
	 * Handles four (create, which) pairs. (true, 1) loads the intro and menu images, (false, 1)
	 * drops the menu background and buttons, (true, 3) loads another button and background set,
	 * and (false, 2) drops the intro images; any other pair does nothing.
	 */
	private void loadIntroImages(boolean create, int which) {
		if (create && which == 1) {
			this.loadingImage = this.loadImage("/intro/loading.png");
			System.gc();
			this.introImage = this.loadImage("/intro/intro_40.png");
			this.buttonImage = this.loadImage("/intro/btn_40over.png");
			this.buttonSelectImage = this.loadImage("/intro/btn_40.png");
			System.gc();
			this.joystickImage = this.loadImage("/intro/joystick.png");
			System.gc();
			this.arrowUpImage = this.loadImage("/intro/arrowup.png");
			this.arrowDownImage = this.loadImage("/intro/arrowdown.png");
			this.menuBackground = this.loadImage("/intro/menubg40.png");
			System.gc();
			System.out.println("createIntroImg" + which);
		} else if (!create && which == 1) {
			this.menuBackground = null;
			this.buttonImage = null;
			this.buttonSelectImage = null;
			System.out.println("uncreate");
			System.gc();
		} else if (create && which == 3) {
			this.buttonImage = this.loadImage("/intro/btns2.png");
			this.buttonSelectImage = this.loadImage("/intro/btns3.png");
			this.menuBackground = this.loadImage("/intro/menubg.png");
		} else if (!create && which == 2) {
			this.loadingImage = null;
			this.spareIntroImage = null;
			this.introImage = null;
			this.introSplashImages[0] = null;
			this.introSplashImages[1] = null;
			this.introSplashImages[2] = null;
			System.gc();
			System.out.println("a==2uncreate");
		}

	}

	public void startApp() {
		// startApp runs again when the phone resumes the game after pauseApp. The game then goes
		// on where it was, on the timer already scheduled below.
		if (this.nameEntryForm != null) {
			return;
		}

		// Reads the saved record first, so the score table is filled and sorted before any screen
		// shows it.
		this.savedData = ScoreStore.load();
		this.nameEntryForm = new NameEntryForm(this);
		this.loadSavedScores(this.savedData);
		this.sortScores();
		this.menuSelection = 1;
		this.screenState = 0;
		// All layout uses a fixed 128 by 128 area, whatever size the canvases report.
		this.screenWidth  = this.screenHeight  = 128;
		this.startCounter = 1;
		// 5 is neither 0 nor 1, so MenuCanvas.keyPressed ignores select keys until the intro
		// screen sets it back to 0.
		this.selectPressed = 5;
		this.menuLock = 2;
		this.mainMenuIndex = 3;
		// resetLevelState writes gameCanvas fields, and the constructor has already created
		// gameCanvas.
		this.resetLevelState();

		// A failure while loading is printed and skipped, leaving the later images unloaded, and
		// the timer still starts.
		try {
			this.loadIntroImages(true, 1);
			this.loadGameImages(true, 0);
			this.loadGameImages(true, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The timer drives every screen at frameDelay ms per tick (66 ms, about 15 ticks a second).
		this.timer.schedule(this.gameTask, 0L, this.frameDelay);
		this.display.setCurrent(this.menuCanvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	// Saved format: name@score/name*score~name^score(name)score!name#score%name&score$profile
	void loadSavedScores(String data) {
		// The separators are found by character code: 64 '@', 47 '/', 42 '*', 126 '~', 94 '^', 40
		// '(', 41 ')', 33 '!', 35 '#', 37 '%', 38 '&' and 36 '$'. Each lookup takes the first
		// occurrence in the whole string, so a name holding one of these characters shifts the
		// fields after it.
		try {
			this.playerNames[0] = data.substring(0, data.indexOf(64));
			this.playerScores[0] = Integer.parseInt(data.substring(data.indexOf(64) + 1, data.indexOf(47)));
			this.playerNames[1] = data.substring(data.indexOf(47) + 1, data.indexOf(42));
			this.playerScores[1] = Integer.parseInt(data.substring(data.indexOf(42) + 1, data.indexOf(126)));
			this.playerNames[2] = data.substring(data.indexOf(126) + 1, data.indexOf(94));
			this.playerScores[2] = Integer.parseInt(data.substring(data.indexOf(94) + 1, data.indexOf(40)));
			this.playerNames[3] = data.substring(data.indexOf(40) + 1, data.indexOf(41));
			this.playerScores[3] = Integer.parseInt(data.substring(data.indexOf(41) + 1, data.indexOf(33)));
			this.playerNames[4] = data.substring(data.indexOf(33) + 1, data.indexOf(35));
			this.playerScores[4] = Integer.parseInt(data.substring(data.indexOf(35) + 1, data.indexOf(37)));
			this.playerNames[5] = data.substring(data.indexOf(37) + 1, data.indexOf(38));
			this.playerScores[5] = Integer.parseInt(data.substring(data.indexOf(38) + 1, data.indexOf(36)));
		} catch (Exception ex) {
			;
		}

	}

	/**
	 * Online top-ten list. The menu creates a new form and sets fetchCounter to 1 and screenState
	 * to 12. The timer then calls advance each tick, which shows a wait message, counts up, and on
	 * its tenth call runs the blocking fetch.
	 */
	static class HighScoreForm extends Form implements CommandListener {
		private String[][] scoreTable;
		private String rawData;
		private Command backCommand;
		private Alert errorAlert;
		int fetchCounter;
		/**
		 * fetchCounter value at which advance starts the download, nine ticks after the wait
		 * message is appended.
		 */
		public static final int FETCH_STATE = 10;
		/**
		 * Rows shown; the table gets one extra row for the empty entry after the final separator.
		 */
		public static final int ROW_COUNT = 10;
		public static final int SPARE_STATE = 2;
		private final ChicagoWars midlet;

		HighScoreForm(ChicagoWars midlet) {
			super("Scorecard");
			this.midlet = midlet;
			this.backCommand = new Command("Back", Command.BACK, 1);
			this.errorAlert = new Alert("Connection Error");
			this.errorAlert.setString("Couldn\'t retirve data from the server.");
			this.errorAlert.setType(AlertType.ERROR);
			this.errorAlert.setTimeout(3000);
			this.setCommandListener(this);
		}

		/**
		 * fetchCounter 0 means idle, and a successful parse sets it back to 0, which stops the
		 * counting. After a failed fetch it keeps climbing, but screenState is then 2, so advance
		 * is no longer called.
		 */
		public void advance() {
			if (this.fetchCounter == FETCH_STATE) {
				this.fetchScores();
			}

			if (this.fetchCounter == 1) {
				this.append("Please wait while retrieving online scores...");
			}

			if (this.fetchCounter > 0) {
				++this.fetchCounter;
			}

		}

		/**
		 * Runs on the timer thread, so no other tick runs until the request returns or fails. The
		 * body is gathered into rawData and handed to parseScores.
		 */
		public void fetchScores() {
			HttpConnection connection = null;
			try {
				this.scoreTable = new String[ROW_COUNT + 1][2];
				this.rawData = "";
				connection = (HttpConnection) Connector.open("http://www.examplegames.example/backend/globalhighscore.asp?game=CHICAGOWARS&series=SE1&top=10");
				DataInputStream stream = connection.openDataInputStream();
				connection.getType();
				int length = (int)connection.getLength();
				connection.getResponseCode();
				int read;
				// When the server gives a length, the buffer is read until it is full. With no
				// length, the stream is read byte by byte until it ends.
				if (length > 0) {
					byte[] bytes = new byte[length];
					stream.readFully(bytes);

					for(read = 0; read < bytes.length; ++read) {
						// Each byte becomes one char, so only single-byte text comes through as
						// sent.
						this.rawData = this.rawData + (char)bytes[read];
					}
				} else {
					while((read = stream.read()) != -1) {
						this.rawData = this.rawData + (char)read;
					}
				}

				stream.close();
				connection.close();
				this.parseScores();
			} catch (Exception ex) {
				this.midlet.screenState = 2;
				this.midlet.display.setCurrent(this.errorAlert, this.midlet.menuCanvas);

				while(this.size() > 0) {
					this.delete(this.size() - 1);
				}

				if (connection != null) {
					try {
						connection.close();
					} catch (Exception closeEx) {
					}
				}

				ex.printStackTrace();
			}

		}

		// Entries are "name~~score~~name~~score..."
		private void parseScores() {
			// Fills scoreTable cell by cell: ordinary characters append to the current cell, and
			// each "~~" moves to the score cell or to the next row's name. For "A~~5~~B~~7~~",
			// rows 0 and 1 get (A, 5) and (B, 7), and row 2 starts with an empty name.
			try {
				// Removes item 0, the wait message.
				this.delete(0);
				int row = 0;
				int col = 0;
				this.scoreTable[row][col] = "";

				for(int pos = 0; pos < this.rawData.length(); ++pos) {
					// A single '~' as the last character makes charAt(pos + 1) throw. The outer
					// catch then skips the list, and only the back command is added.
					if (this.rawData.charAt(pos) != '~' || this.rawData.charAt(pos + 1) != '~') {
						this.scoreTable[row][col] = this.scoreTable[row][col] + this.rawData.charAt(pos);
					} else {
						if (col == 1) {
							++row;
							col = 0;
						} else {
							++col;
						}

						this.scoreTable[row][col] = "";
						// Skips the second '~' of the pair.
						++pos;
					}
				}
				int line = 0;
				try {
					// Empties the form before listing; errors from this loop are ignored.
					while(this.size() > 0) {
						this.delete(this.size() - 1);
					}
				}
				catch(Exception ex) {
				}
				this.append("Top 10 scores\n");

				while(line < ROW_COUNT) {
					// Only rows with a name are listed, so the empty row after the last "~~" is
					// skipped. A null row throws into the outer catch.
					if (this.scoreTable[line][0].length() != 0 && this.scoreTable[line][0] != "null") {
						this.append("" + (line + 1) + ". " + this.scoreTable[line][0] + " - " + this.scoreTable[line][1] + "\n");
					}

					// Zero stops advance from counting or fetching again.
					this.fetchCounter = 0;
					++line;
				}
			}
			catch(Exception ex){

			}
			// Added whether or not parsing succeeded.
			this.addCommand(this.backCommand);
		}

		/**
		 * Back returns to the main menu, empties the form and removes the command.
		 */
		public void commandAction(Command command, Displayable displayable) {
			if (command == this.backCommand) {
				this.midlet.screenState = 2;
				this.midlet.display.setCurrent(this.midlet.menuCanvas);

				while(this.size() > 0) {
					this.delete(this.size() - 1);
				}

				this.removeCommand(this.backCommand);
			}

		}
	}

	/**
	 * Sends the score together with the profile fields. NameEntryForm builds this form, calls
	 * prepare and shows it with screenState 11, so the timer calls onTick each tick. OK or Try
	 * Again sets submitting to 1, and the ninth tick after that runs the blocking request.
	 */
	static class SubmitScoreForm extends Form implements CommandListener {
		private static final String HEX_DIGITS = "0123456789ABCDEF";
		private Command cancelCommand;
		private Command okCommand;
		private Command retryCommand;
		private TextField nameField;
		private String playerName;
		private int score;
		private int attempts;
		public int submitting;
		HttpConnection connection;
		private final ChicagoWars midlet;

		SubmitScoreForm(ChicagoWars midlet) {
			super("Submit Points");
			this.midlet = midlet;
			this.okCommand = new Command("OK", Command.SCREEN, 1);
			this.retryCommand = new Command("Try Again", Command.SCREEN, 1);
			this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
			this.addCommand(this.cancelCommand);
			this.setCommandListener(this);
		}

		/**
		 * submitting keeps counting past 10, so submitScore runs once per press; a retry sets it
		 * back to 1.
		 */
		public void onTick() {
			if (this.submitting > 0) {
				++this.submitting;
			}

			if (this.submitting == 10) {
				this.submitScore();
			}

		}

		// Percent-encodes a value for the query string
		private static String urlEncode(String value) {
			// UTF-8 bytes other than letters, digits and - _ . @ become %XX with upper-case hex. A
			// space becomes %20, and 'é' (bytes 0xC3 0xA9) becomes %C3%A9, since 0xC3 >> 4 is 12,
			// giving 'C', and 0xC3 & 0x0F is 3.
			byte[] bytes;
			try {
				bytes = value.getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				// Falls back to the platform's default encoding if UTF-8 is not supported.
				bytes = value.getBytes();
			}
			StringBuffer encoded = new StringBuffer();
			for (int pos = 0; pos < bytes.length; pos++) {
				int ch = bytes[pos] & 0xFF;
				if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
						|| ch == '-' || ch == '_' || ch == '.' || ch == '@') {
					encoded.append((char) ch);
				} else {
					encoded.append('%').append(HEX_DIGITS.charAt(ch >> 4)).append(HEX_DIGITS.charAt(ch & 0x0F));
				}
			}
			return encoded.toString();
		}

		public void submitScore() {
			try {
				// Spaces in the name become underscores before encoding. Email and country are
				// read from the shared text fields at send time, and the score comes from the
				// MIDlet rather than this form's copy.
				String url = "http://www.examplegames.example/backend/scoresubmission.asp?game=CHICAGOWARS&name=" + urlEncode(this.playerName.replace(' ', '_')) + "&score=" + this.midlet.score + "&series=SE1" + "&email=" + urlEncode(this.midlet.emailField.getString()) + "&country=" + urlEncode(this.midlet.countryField.getString());
				System.out.println(url);
				this.connection = (HttpConnection) Connector.open(url);
				// Asking for the response code forces the request to go out, and throws when the
				// server can't be reached. The response is never read.
				this.connection.getResponseCode();
				this.connection.close();

				// On success the form is emptied, its commands are removed and screenState is set
				// to 2, which stops onTick.
				while(this.size() > 0) {
					this.delete(this.size() - 1);
				}

				this.removeCommand(this.okCommand);
				this.removeCommand(this.retryCommand);
				this.midlet.screenState = 2;
				this.midlet.display.setCurrent(this.midlet.menuCanvas);
			} catch (Exception ex) {
				// On failure OK becomes Try Again, and the form shows only the failure line.
				// attempts goes back to 0 so the next press is taken, and submitting stays above
				// 10, so nothing is resent until then.
				this.removeCommand(this.okCommand);
				this.addCommand(this.retryCommand);

				while(this.size() >= 1) {
					this.delete(this.size() - 1);
				}

				this.attempts = 0;
				this.append("Connection Failed\n");
				if (this.connection != null) {
					try {
						this.connection.close();
					} catch (Exception closeEx) {
					}

					this.connection = null;
				}
			}

		}

		public void commandAction(Command command, Displayable displayable) {
			// Cancel drops any open connection, stores the level through saveScore and returns to
			// the main menu.
			if (command == this.cancelCommand) {
				if (this.connection != null) {
					try {
						this.connection.close();
					} catch (Exception ex) {
					}

					this.connection = null;
				}

				while(this.size() > 0) {
					this.delete(this.size() - 1);
				}

				this.removeCommand(this.okCommand);
				this.removeCommand(this.retryCommand);
				this.midlet.nameEntryForm.saveScore();
				this.midlet.screenState = 2;
				this.midlet.display.setCurrent(this.midlet.menuCanvas);
				this.attempts = 0;
			} else if (command == this.okCommand) {
				// Only the first press after prepare or after a failure starts a send; further
				// presses raise attempts past 1 and do nothing.
				++this.attempts;
				if (this.attempts == 1) {
					this.submitting = 1;
					this.append("Submiting your score please wait...");
				}
			} else if (command == this.retryCommand) {
				++this.attempts;
				if (this.attempts == 1) {
					this.submitting = 1;

					// Keeps the first item, the failure line, and appends the wait message under
					// it.
					while(this.size() > 1) {
						this.delete(this.size() - 1);
					}

					this.append("Submiting your score please wait...");
				}
			}

		}

		/**
		 * Resets the counters, shows the details about to be sent, and adds OK; Cancel was added
		 * by the constructor.
		 */
		public void prepare(int score, String name) {
			this.score = score;
			this.submitting = 0;
			this.attempts = 0;
			this.playerName = name;
			this.append("Name: " + name + "\nEmail: " + this.midlet.emailField.getString()
					+ "\nContrystr: " + this.midlet.countryField.getString()
					+ "\nScore: " + this.midlet.score + "\n");
			this.addCommand(this.okCommand);
		}

		public int getScore() {
			return this.score;
		}


	}

	/**
	 * Asks for name, email and country. The three text fields are stored on the MIDlet so
	 * SubmitScoreForm can read them. OK writes the score table and profile through ScoreStore,
	 * then opens submission or the main menu.
	 */
	static class NameEntryForm extends Form implements CommandListener {
		private Command cancelCommand;
		private Command okCommand;
		String[] fieldValues;
		private final ChicagoWars midlet;

		NameEntryForm(ChicagoWars midlet) {
			super("Submit Your Score");
			this.midlet = midlet;
			this.fieldValues = new String[]{ "", "", "" };
			this.okCommand = new Command("OK", Command.SCREEN, 1);
			this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
			// Length limits: 7 characters for the name, 20 for the email and 15 for the country.
			midlet.nameField = new TextField("Your name:", "", 7, TextField.ANY);
			midlet.emailField = new TextField("Email:", "", 20, TextField.EMAILADDR);
			midlet.countryField = new TextField("Country", "", 15, TextField.ANY);
			this.addCommand(this.okCommand);
			this.addCommand(this.cancelCommand);
			this.append(midlet.nameField);
			this.append(midlet.emailField);
			this.append(midlet.countryField);
			this.setCommandListener(this);
		}

		public void loadFields() {
			// The stored data is "scores$name::email::country::^^level". Everything after the
			// first '$' holds the profile fields, and the number after the last "^^" is the
			// highest unlocked level.
			if (this.midlet.savedData != null && this.midlet.savedData != "") {
				// With no '$', indexOf gives -1, so the whole record is taken as the profile part.
				this.midlet.savedRest = this.midlet.savedData.substring(this.midlet.savedData.indexOf("$") + 1, this.midlet.savedData.length());
				if (this.midlet.savedData.indexOf("^^") != -1) {
					this.midlet.unlockLevel = Integer.parseInt(this.midlet.savedData.substring(this.midlet.savedData.lastIndexOf("^^") + 2, this.midlet.savedData.length()));
				}

				int field = 0;

				// Only the first three fields are read, even when a field holds "::" itself.
				while(field < this.fieldValues.length && this.midlet.savedRest.indexOf("::") != -1) {
					this.fieldValues[field] = this.midlet.savedRest.substring(0, this.midlet.savedRest.indexOf("::"));
					this.midlet.savedRest = this.midlet.savedRest.substring(this.midlet.savedRest.indexOf("::") + 2);
					++field;
				}

				// fieldValues persists between calls, so a field missing from the record keeps the
				// value it had from an earlier load.
				this.midlet.nameField.setString(this.fieldValues[0]);
				this.midlet.emailField.setString(this.fieldValues[1]);
				this.midlet.countryField.setString(this.fieldValues[2]);
			}

		}

		/**
		 * Stores the level after "^^" without touching the score list. If the record already has
		 * "^^" past its start, the text after the last "^^" is replaced, so "...::^^1" with
		 * difficulty 2 becomes "...::^^2". Otherwise a profile with three empty fields is
		 * appended.
		 */
		protected void saveScore() {
			int levelIndex;
			if (this.midlet.savedData != null) {
				levelIndex = this.midlet.savedData.lastIndexOf("^^");
			} else {
				levelIndex = -1;
			}

			if (this.midlet.savedData != null && this.midlet.savedData != "" && levelIndex > 0) {
				// Keeps the stored text up to "^^" and puts the current level after it.
				String head = this.midlet.savedData.substring(0, levelIndex);
				this.midlet.savedData = head + "^^" + this.midlet.difficulty;
				ScoreStore.save(this.midlet.savedData);
			} else {
				// In this branch the level is capped at 3, then raised to unlockLevel, before it
				// is stored.
				if (this.midlet.difficulty == 4) {
					this.midlet.difficulty = 3;
				}

				if (this.midlet.unlockLevel > this.midlet.difficulty) {
					this.midlet.difficulty = this.midlet.unlockLevel;
				}

				// Three empty fields, each closed by "::", in the layout loadFields reads.
				this.midlet.tempSaveString = "::::::" + "^^" + this.midlet.difficulty;
				this.midlet.savedData += "$" + this.midlet.tempSaveString;
				ScoreStore.save(this.midlet.savedData);
			}

		}

		public void commandAction(Command command, Displayable displayable) {
			if (command == this.okCommand) {
				// An empty name leaves the form open and saves nothing.
				if (this.midlet.nameField.getString().length() != 0) {
					this.midlet.playerName = this.midlet.nameField.getString();
					// The latest score replaces the sixth slot, which after the last sort held the
					// lowest score, and the sort then moves it to its place.
					this.midlet.playerScores[5] = this.midlet.score;
					this.midlet.playerNames[5] = this.midlet.playerName;
					this.midlet.needsRefresh = 1;
					this.midlet.renderReady = 0;
					this.midlet.sortScores();
					// Rebuilds the record in the separator layout loadSavedScores reads, then
					// appends the profile after "$".
					this.midlet.savedData = this.midlet.playerNames[0] + "@" + this.midlet.playerScores[0]
							+ "/" + this.midlet.playerNames[1]	+ "*" + this.midlet.playerScores[1]
									+ "~" + this.midlet.playerNames[2]	+ "^" + this.midlet.playerScores[2]
											+ "(" + this.midlet.playerNames[3]	+ ")" + this.midlet.playerScores[3]
													+ "!" + this.midlet.playerNames[4] + "#" + this.midlet.playerScores[4]
															+ "%" + this.midlet.playerNames[5] + "&" + this.midlet.playerScores[5];
					this.midlet.tempSaveString = this.midlet.nameField.getString() + "::"
							+ this.midlet.emailField.getString() + "::" + this.midlet.countryField.getString()
									+ "::" + "^^" + this.midlet.difficulty;
					this.midlet.savedData += "$" + this.midlet.tempSaveString;
					ScoreStore.save(this.midlet.savedData);
					this.midlet.readyFrames = 0;
					this.midlet.needsRefresh = 1;
					// A prompt answered yes goes on to submission, which the timer drives through
					// screenState 11.
					if (this.midlet.submitRequested) {
						this.midlet.screenState  = 11;
						this.midlet.needsRefresh = 1;
						this.midlet.renderReady  = 0;
						this.midlet.submitForm   = new SubmitScoreForm(this.midlet);
						this.midlet.submitForm.prepare(this.midlet.score, this.midlet.playerName);
						this.midlet.display.setCurrent(this.midlet.submitForm);
					} else {
						this.midlet.screenState = 2;
						this.midlet.needsRefresh = 1;
						this.midlet.renderReady = 0;
						this.midlet.display.setCurrent(this.midlet.menuCanvas);
					}
				}
			} else if (command == this.cancelCommand) {
				// Cancel returns to the main menu without saving.
				this.midlet.screenState = 2;
				this.midlet.needsRefresh = 1;
				this.midlet.renderReady = 0;
				this.midlet.display.setCurrent(this.midlet.menuCanvas);
			}

		}
	}

	/**
	 * Game screen. update runs once per timer tick while screenState is 10: it moves traffic, the
	 * boss, its bullet and the player's shot, tests hits and advances the end animations. repaint
	 * then makes paint call renderFrame, which draws everything into buffer before one copy to the
	 * screen.
	 */
	public static class GameCanvas extends Canvas {
		/**
		 * Ticks since the player was hit; the blood flash ends at 20.
		 */
		protected int frame;
		/**
		 * Position of the player's car as it drives off after the boss is destroyed.
		 */
		int flyX;
		int flyY;
		int spareWidth;
		int spareHeight;
		/**
		 * End animation step: 1 to 3 pick an explosion image, and 4 shows the end card; update
		 * holds it at 4.
		 */
		int blastFrame;
		/**
		 * Sprite choice during the drive-off, set from flyY's height band; -1 draws nothing.
		 */
		int flyStage;
		int spareTimer;
		int spareStep;
		int spareLimit;
		int spareDelay;
		int spareIndex;
		int spareLoop;
		int spareCount;
		int spareFrame;
		int spareShift;
		/**
		 * Ticks spent on an end screen, capped at 30. Fire is accepted after 25, and the joystick
		 * hint shows after 28.
		 */
		int overTimer;
		int spareMode;
		int spareLevel;
		/**
		 * Top of the scrolling end text; each end phase moves it up one pixel per tick and wraps
		 * it.
		 */
		int textY;
		int spareState;
		/**
		 * Set when blastFrame would pass 4 during the victory animation.
		 */
		boolean finalBlast;
		boolean spareVisible;
		boolean spareEnabled;
		/**
		 * Offscreen image the size of the canvas; each frame is drawn here first, so the screen
		 * gets one finished copy.
		 */
		public Image buffer;
		Graphics bufferGraphics;
		private final ChicagoWars midlet;

		public GameCanvas(ChicagoWars midlet) {
			this.midlet = midlet;
			this.frame = 0;
			midlet.random = new Random();
			this.buffer = Image.createImage(this.getWidth(), this.getHeight());
			this.bufferGraphics = this.buffer.getGraphics();
		}

		/**
		 * Draws layers back to front: map, grey road band, road and side animations, the boss with
		 * hit and bullet overlays, the player car, traffic, HUD hearts and the briefing, then any
		 * end-phase or pause overlay. renderReady is set first so the main menu can tell a game
		 * was drawn.
		 */
		public void renderFrame() {
			this.midlet.renderReady = 1;
			try {
				if (!this.midlet.paused) {
					// Anchor 20 is TOP | LEFT. 24 below is TOP | RIGHT, so x = screenWidth puts an
					// image against the right edge.
					this.bufferGraphics.drawImage(this.midlet.mapImage, 0, this.midlet.mapY, 20);
					// 6710886 is 0x666666, a mid grey.
					this.bufferGraphics.setColor(6710886);  //background color
					this.bufferGraphics.fillRect(0, 24, this.midlet.screenWidth, 104);
					this.bufferGraphics.drawImage(this.midlet.roadImages[this.midlet.roadFrame], 0, 0, 20);
					this.bufferGraphics.drawImage(this.midlet.animRightImages[this.midlet.sideFrame], this.midlet.screenWidth, 21, 24);
					this.bufferGraphics.drawImage(this.midlet.animLeftImages[this.midlet.sideFrame], 0, 21, 20);
					// The boss is drawn only while playing or during the player's blast, in the
					// lane bossLane names.
					if (this.midlet.bossLane == 2 && this.midlet.gamePhase <= 1) {
						if (this.midlet.bossHitState == 0) {
							// Anchor 6 is VCENTER | LEFT, so bossY is the vertical centre of the
							// boss sprite.
							this.bufferGraphics.drawImage(this.midlet.bossMidImage, this.midlet.bossMidX, this.midlet.bossY, 6);
						}

						if (this.midlet.bossHitState == 1) {
							this.bufferGraphics.drawImage(this.midlet.bossMidImage, this.midlet.bossMidX, this.midlet.bossY, 6);
							this.bufferGraphics.drawImage(this.midlet.hitEffectImages[this.midlet.animFrame % 2], this.midlet.bossMidX, this.midlet.bossY, 6);
						}

						// The firing overlay and the bullet show for the first 13 steps of a boss
						// shot.
						if (this.midlet.bulletState == 1 && this.midlet.bulletFrames < 14) {
							this.bufferGraphics.drawImage(this.midlet.bossMidHitImages[this.midlet.animFrame % 3], this.midlet.bossMidX, this.midlet.bossY, 6);
							this.bufferGraphics.drawImage(this.midlet.bulletImage, this.midlet.bulletX, this.midlet.bulletY, 6);
						}
					} else if (this.midlet.bossLane ==  1 && this.midlet.gamePhase <= 1) {
						if (this.midlet.bossHitState == 0) {
							this.bufferGraphics.drawImage(this.midlet.bossLeftImage, this.midlet.leftBossX, this.midlet.bossY, 6);
						}

						if (this.midlet.bossHitState == 1) {
							this.bufferGraphics.drawImage(this.midlet.bossLeftImage, this.midlet.leftBossX, this.midlet.bossY, 6);
							this.bufferGraphics.drawImage(this.midlet.hitEffectImages[this.midlet.animFrame % 2], this.midlet.leftBossX, this.midlet.bossY, 6);
							// Clearing here makes the hit effect last one frame in the left lane;
							// the right lane does the same below.
							this.midlet.bossHitState = 0;
						}

						if (this.midlet.bulletState == 1 && this.midlet.bulletFrames < 14) {
							this.bufferGraphics.drawImage(this.midlet.bossLeftHitImages[this.midlet.animFrame % 3], this.midlet.leftBossX - 10, this.midlet.bossY, 6);
							this.bufferGraphics.drawImage(this.midlet.bulletImage, this.midlet.bulletX, this.midlet.bulletY, 6);
						}
					} else if (this.midlet.bossLane == 3 && this.midlet.gamePhase <= 1) {
						if (this.midlet.bossHitState == 0) {
							this.bufferGraphics.drawImage(this.midlet.bossRightImage, this.midlet.rightBossX, this.midlet.bossY, 6);
						}

						if (this.midlet.bossHitState == 1) {
							this.bufferGraphics.drawImage(this.midlet.bossRightImage, this.midlet.rightBossX, this.midlet.bossY, 6);
							this.bufferGraphics.drawImage(this.midlet.hitEffectImages[this.midlet.animFrame % 2], this.midlet.rightBossX, this.midlet.bossY, 6);
							this.midlet.bossHitState = 0;
						}

						if (this.midlet.bulletState == 1 && this.midlet.bulletFrames < 14) {
							this.bufferGraphics.drawImage(this.midlet.bossRightHitImages[this.midlet.animFrame % 3], this.midlet.rightBossX, this.midlet.bossY, 6);
							this.bufferGraphics.drawImage(this.midlet.bulletImage, this.midlet.bulletX, this.midlet.bulletY, 6);
						}
					}

					// The player car is drawn only while playing; after a crash the blast images
					// take its place.
					if (this.midlet.playerLane == 2 && this.midlet.gamePhase < 1) {
						this.bufferGraphics.drawImage(this.midlet.playerCarImages[1], this.midlet.playerX, this.midlet.playerY, 20);
						if (this.midlet.midShotActive == 1) {
							this.bufferGraphics.drawImage(this.midlet.playerLeftHitImages[this.midlet.animFrame % 3], this.midlet.playerX, this.midlet.playerY, 20);
							this.bufferGraphics.drawImage(this.midlet.smallBulletImage, this.midlet.shotX, this.midlet.shotY, 6);
						}

						if (this.midlet.playerHitFlash == 1 && this.frame != 0) {
							this.bufferGraphics.drawImage(this.midlet.bloodImages[this.midlet.animFrame % 2], this.midlet.playerX, this.midlet.playerY, 20);
						}

						// Clears the middle boss's hit state after its frame, since the middle
						// boss branch above does not.
						this.midlet.bossHitState = 0;
					} else if (this.midlet.playerLane == 1 && this.midlet.gamePhase < 1) {
						// Side lanes draw the car 36 pixels left of, or 37 pixels right of, the
						// middle position.
						this.bufferGraphics.drawImage(this.midlet.playerCarImages[0], this.midlet.playerX - 36, this.midlet.playerY, 20);
						if (this.midlet.leftShotActive >= 1) {
							this.bufferGraphics.drawImage(this.midlet.playerRightHitImages[this.midlet.animFrame % 3], this.midlet.playerX - 50, this.midlet.playerY, 20);
							this.bufferGraphics.drawImage(this.midlet.smallBulletImage, this.midlet.shotX, this.midlet.shotY, 20);
						}

						if (this.midlet.playerHitFlash == 1 && this.frame != 0) {
							this.bufferGraphics.drawImage(this.midlet.bloodImages[this.midlet.animFrame % 2], this.midlet.playerX - 33, this.midlet.playerY, 20);
						}
					} else if (this.midlet.playerLane == 3 && this.midlet.gamePhase < 1) {
						this.bufferGraphics.drawImage(this.midlet.playerCarImages[2], this.midlet.playerX + 37, this.midlet.playerY, 20);
						if (this.midlet.rightShotActive >= 1) {
							this.bufferGraphics.drawImage(this.midlet.playerLeftHitImages[this.midlet.animFrame % 3], this.midlet.playerX + 30, this.midlet.playerY, 20);
							this.bufferGraphics.drawImage(this.midlet.smallBulletImage, this.midlet.shotX, this.midlet.shotY, 6);
						}

						if (this.midlet.playerHitFlash == 1 && this.frame != 0) {
							this.bufferGraphics.drawImage(this.midlet.bloodImages[this.midlet.animFrame % 2], this.midlet.playerX + 32, this.midlet.playerY, 20);
						}
					}

					// Traffic is drawn only while its index is inside its table and the boss is
					// not in that lane; the middle lane stops one step short of its table's end.
					if (this.midlet.midIndex < this.midlet.midCarXs.length - 1 && this.midlet.midActive >= 1 && this.midlet.bossLane != 2) {
						this.bufferGraphics.drawImage(this.midlet.npcFrontImages[this.midlet.midFrame], this.midlet.midCarXs[this.midlet.midIndex], this.midlet.midCarYs[this.midlet.midIndex], 20);
					}

					if (this.midlet.leftIndex < this.midlet.leftCarXs.length && this.midlet.leftActive >= 1 && this.midlet.bossLane != 1) {
						this.bufferGraphics.drawImage(this.midlet.npcLeftImages[this.midlet.leftFrame], this.midlet.leftCarXs[this.midlet.leftIndex], this.midlet.leftCarYs[this.midlet.leftIndex], 20);
					}

					if (this.midlet.rightIndex < this.midlet.rightCarXs.length && this.midlet.rightActive >= 1 && this.midlet.bossLane != 3) {
						this.bufferGraphics.drawImage(this.midlet.npcSideImages[this.midlet.rightFrame], this.midlet.rightCarXs[this.midlet.rightIndex], this.midlet.rightCarYs[this.midlet.rightIndex], 20);
					}

					this.bufferGraphics.drawImage(this.midlet.hudImage, 0, 0, 20);
					this.bufferGraphics.drawImage(this.midlet.hudRightImage, this.midlet.screenWidth, 0, 24);
					// One heart per life at x 18, 27, 36, 45 and 54. A single life shows
					// emptyHeartImage, and 0 shows nothing.
					if (this.midlet.lives == 5) {
						this.bufferGraphics.drawImage(this.midlet.heartImage, 18, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, 25 + 2, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, 34 + 2, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, 43 + 2, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, 52 + 2, 2, 20);
					} else if (this.midlet.lives == 4) {
						this.bufferGraphics.drawImage(this.midlet.heartImage, 18, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, 25 + 2, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, 34 + 2, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, 43 + 2, 2, 20);
					} else if (this.midlet.lives == 3) {
						this.bufferGraphics.drawImage(this.midlet.heartImage, 18, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, 25 + 2, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, 34 + 2, 2, 20);
					} else if (this.midlet.lives == 2) {
						this.bufferGraphics.drawImage(this.midlet.heartImage, 18, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, 25 + 2, 2, 20);
					} else if (this.midlet.lives == 1) {
						this.bufferGraphics.drawImage(this.midlet.emptyHeartImage, 18, 2, 20);
					}

					// Boss hearts by health band: 36 to 40 shows five, 28 to 35 four, 20 to 27
					// three, 10 to 19 two, and 1 to 9 one emptyHeartImage. Four hits from 40 leave
					// 36 and five hearts; the fifth leaves 35 and four.
					if (this.midlet.enemyHealth > 35 && this.midlet.enemyHealth <= 40) {
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18 - 8, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18 - 16, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18 - 24, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18 - 32, 2, 20);
					} else if (this.midlet.enemyHealth > 27 && this.midlet.enemyHealth <= 35) {
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18 - 8, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18 - 16, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18 - 24, 2, 20);
					} else if (this.midlet.enemyHealth > 19 && this.midlet.enemyHealth <= 27) {
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18 - 8, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18 - 16, 2, 20);
					} else if (this.midlet.enemyHealth > 9 && this.midlet.enemyHealth <= 19) {
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18, 2, 20);
						this.bufferGraphics.drawImage(this.midlet.heartImage, this.midlet.screenWidth - 18 - 8, 2, 20);
					} else if (this.midlet.enemyHealth <= 9 && this.midlet.enemyHealth > 0) {
						this.bufferGraphics.drawImage(this.midlet.emptyHeartImage, this.midlet.screenWidth - 18, 2, 20);
					}

					// The briefing covers the lower half with black and scrolls the level's text
					// through it.
					if (this.midlet.showingHelp == 1) {
						this.bufferGraphics.drawImage(this.midlet.helpImage, 0, 0, 0);
						this.bufferGraphics.drawImage(this.midlet.missionImage, this.midlet.screenWidth, 0, 24);
						this.bufferGraphics.setColor(0);
						this.bufferGraphics.fillRect(0, 65, this.midlet.screenWidth, 64);
						this.bufferGraphics.setColor(16777215);
						// Clipping to the lower half keeps scrolled-up lines from drawing over the
						// upper half; the clip is reset right after.
						this.bufferGraphics.setClip(0, this.midlet.screenHeight / 2, this.midlet.screenWidth, this.midlet.screenHeight / 2);
						this.bufferGraphics.setFont(this.midlet.font);
						ChicagoWars.drawWrappedText(this.midlet.missionTexts[this.midlet.difficulty - 1], this.midlet.helpTextY, 23, this.bufferGraphics, this.midlet.font);
						this.bufferGraphics.setClip(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
					}
				}

				// Player destroyed: the explosion plays in the player's lane, then blastFrame 4
				// shows the game over card with the score and the scrolling defeat text.
				if (this.midlet.gamePhase == 1) {
					this.bufferGraphics.setColor(16777215);
					this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
					// blastFrame is at least 1 here, because update raises it from 0 in the same
					// call that sets gamePhase 1.
					if (this.midlet.playerLane == 2 && this.blastFrame < 4) {
						this.bufferGraphics.drawImage(this.midlet.carBlastImages[this.blastFrame - 1], this.midlet.playerX, this.midlet.playerY, 20);
					} else if (this.midlet.playerLane == 1 && this.blastFrame < 4) {
						this.bufferGraphics.drawImage(this.midlet.carBlastImages[this.blastFrame - 1], this.midlet.playerX - 33, this.midlet.playerY, 20);
					} else if (this.midlet.playerLane == 3 && this.blastFrame < 4) {
						this.bufferGraphics.drawImage(this.midlet.carBlastImages[this.blastFrame - 1], this.midlet.playerX + 30, this.midlet.playerY, 20);
					}

					if (this.blastFrame == 4) {
						this.bufferGraphics.drawImage(this.midlet.gameOverImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 14, 3);
						this.bufferGraphics.setColor(0);
						this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
						this.bufferGraphics.setColor(16777215);
						this.bufferGraphics.drawString("GAME OVER", this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 51, 17);
						this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
						this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						this.bufferGraphics.drawString("score:" + this.midlet.score, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 4, 17);
						this.bufferGraphics.setClip(0, this.midlet.screenHeight / 2 - 38, this.midlet.screenWidth, 38);
						ChicagoWars.drawWrappedText(this.midlet.defeatText, this.textY, 17, this.bufferGraphics, this.midlet.font);
						this.bufferGraphics.setClip(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
						this.bufferGraphics.setColor(0);
						this.bufferGraphics.fillRect(0, this.midlet.screenHeight - 15, this.midlet.screenWidth, 11);
						// The joystick hint appears once overTimer passes 28, shortly after fire
						// starts being accepted.
						if (this.overTimer > 28) {
							this.bufferGraphics.drawImage(this.midlet.joystickImage, this.midlet.screenWidth / 2, this.midlet.screenHeight - 14, 17);
						}
					}

					if (this.midlet.soundPlayed == 0 && this.midlet.soundOn == 0) {
						this.midlet.soundPlayed = 1;
					}

					// Keeps the boss bullet from flying or being drawn on the end screen.
					this.midlet.bulletState = 0;
				}
				else if (this.midlet.gamePhase == 2) {
					if (this.midlet.bossLane == 2 && !this.finalBlast && this.blastFrame < 4) {
						this.bufferGraphics.drawImage(this.midlet.carBlastImages[this.blastFrame - 1], this.midlet.bossMidX, this.midlet.bossY, 6);
					} else if (this.midlet.bossLane == 1 && !this.finalBlast && this.blastFrame < 4) {
						this.bufferGraphics.drawImage(this.midlet.carBlastImages[this.blastFrame - 1], this.midlet.leftBossX, this.midlet.bossY, 6);
					} else if (this.midlet.bossLane == 3 && !this.finalBlast && this.blastFrame < 4) {
						this.bufferGraphics.drawImage(this.midlet.carBlastImages[this.blastFrame - 1], this.midlet.rightBossX, this.midlet.bossY, 6);
					}

					// Stages 1 and 2 use car sprite 1, stages 3 and 4 use sprite 3, and stage 5
					// uses sprite 4.
					if (this.flyStage == 1) {
						this.bufferGraphics.drawImage(this.midlet.playerCarImages[1], this.flyX, this.flyY, 20);
					} else if (this.flyStage == 2) {
						this.bufferGraphics.drawImage(this.midlet.playerCarImages[1], this.flyX, this.flyY, 20);
					} else if (this.flyStage == 3) {
						this.bufferGraphics.drawImage(this.midlet.playerCarImages[3], this.flyX, this.flyY, 20);
					} else if (this.flyStage == 4) {
						this.bufferGraphics.drawImage(this.midlet.playerCarImages[3], this.flyX, this.flyY, 20);
					} else if (this.flyStage == 5) {
						this.bufferGraphics.drawImage(this.midlet.playerCarImages[4], this.flyX, this.flyY, 20);
					}

					if (this.blastFrame == 4) {
						this.bufferGraphics.drawImage(this.midlet.gameOverImage, this.midlet.screenWidth/2 , this.midlet.screenHeight/2  - 20, 3);
						this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
						this.bufferGraphics.setColor(16777215);
						this.bufferGraphics.drawString("score:" + this.midlet.score, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 12, 17);
						this.bufferGraphics.setClip(0, this.midlet.screenHeight / 2 - 40, this.midlet.screenWidth, 30);
						ChicagoWars.drawWrappedText(this.midlet.victoryText, this.textY, 18, this.bufferGraphics, this.midlet.font);
						this.bufferGraphics.setClip(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
						this.bufferGraphics.setColor(0);
						this.bufferGraphics.fillRect(0, this.midlet.screenHeight - 15, this.midlet.screenWidth, 11);
						if (this.overTimer > 28) {
							this.bufferGraphics.drawImage(this.midlet.joystickImage, this.midlet.screenWidth / 2, this.midlet.screenHeight - 14, 17);
						}
					}
				}
				else if (this.midlet.paused) {
					this.bufferGraphics.drawImage(this.midlet.buttonImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 + 20 - 9, 3);
					this.bufferGraphics.drawImage(this.midlet.buttonImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 20 + 9, 3);
					this.bufferGraphics.setColor(0);
					this.bufferGraphics.fillRect(0, this.midlet.screenHeight - 15, this.midlet.screenWidth, 11);
					this.bufferGraphics.drawImage(this.midlet.joystickImage, this.midlet.screenWidth / 2, this.midlet.screenHeight - 14, 17);
					if (this.midlet.pauseChoice == 1) {
						this.bufferGraphics.drawImage(this.midlet.buttonSelectImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 + 20 - 9, 3);
					} else if (this.midlet.pauseChoice == 2) {
						this.bufferGraphics.drawImage(this.midlet.buttonSelectImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 20 + 9, 3);
					}

					this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
					this.bufferGraphics.setColor(0);
					this.bufferGraphics.drawString("Continue", this.midlet.screenWidth / 2 + 1, this.midlet.screenHeight / 2 + 20 - 13, 17);
					this.bufferGraphics.setColor(16777215);
					this.bufferGraphics.drawString("Continue", this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 + 20 - 14, 17);
					this.bufferGraphics.setColor(0);
					this.bufferGraphics.drawString("Exit", this.midlet.screenWidth / 2 + 1, this.midlet.screenHeight / 2 - 20 + 7, 17);
					this.bufferGraphics.setColor(16777215);
					this.bufferGraphics.drawString("Exit", this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 20 + 6, 17);
				}

				// Counts drawn frames up to 5 for the self-pause test in update.
				this.midlet.readyFrames++;
				if (this.midlet.readyFrames >= 5) {
					this.midlet.readyFrames = 5;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.print(ex);
			}

		}

		/**
		 * Tests the shot against a box from bossMidX to bossMidX + 20 whose bottom is bossY + 15,
		 * and is called only for the middle lane. From shotY 98 at 9 pixels a tick, the shot
		 * reaches 53, past 59, on its fifth tick.
		 */
		public boolean isHit(int x, int y, Image image) {
			return x >= this.midlet.bossMidX && x <= 20 + this.midlet.bossMidX && y <= this.midlet.bossY + 15;
		}

		public boolean isNear(int first, int second) {
			return first <= second + 20;
		}

		/**
		 * The bullet hits when the boss shares the player's lane and its y lies within the 20
		 * pixels from playerY; x is not tested. From bulletY 35 at 5 pixels a step and playerY 96,
		 * the 13th step, at y 100, is the first hit.
		 */
		public boolean isPlayerHit(int x, int y) {
			return this.midlet.playerLane == this.midlet.bossLane
					&& y >= this.midlet.playerY
					&& y <= this.midlet.playerY + 20;
		}

		/**
		 * Same band test, for a given lane instead of the boss's lane.
		 */
		public boolean isInLane(int lane, int y) {
			return lane == this.midlet.playerLane
					&& y >= this.midlet.playerY
					&& y <= this.midlet.playerY + 20;
		}

		/**
		 * One game tick: advance animFrame, pause a hidden canvas, run the play logic while
		 * unpaused in phase 0, run the end animations for phases 1 and 2, then ask for a repaint.
		 */
		public void update() {
			this.midlet.animFrame++;
			if (this.midlet.animFrame > 10000) {
				this.midlet.animFrame = 0;
			}

			// A hidden canvas pauses itself once at least five frames have been drawn; the pause
			// menu then needs a key to resume.
			if (!this.isShown() && this.midlet.readyFrames == 5) {
				this.midlet.paused = true;
				this.repaint();
			} else if (!this.midlet.paused && this.midlet.gamePhase < 1) {
				if (this.midlet.spawnLocked == 0 && this.midlet.stage > 0 && this.midlet.gamePhase == 0) {
					// The lane switch needs a positive multiple of 6 from this roll, about one
					// roll in twelve, on a tick where spawnTimer is 0.
					int roll = this.midlet.random.nextInt();

					// the boss sometimes switches to a neighbouring free lane
					if (Math.abs(roll % 2) == 0 && roll % 3 == 0 && this.midlet.spawnTimer == 0 && roll > 0) {
						// The boss moves only into an adjacent lane whose traffic car is inactive;
						// from the middle it tries the left first.
						if (this.midlet.bossLane == 1 && this.midlet.midActive == 0) {
							++this.midlet.bossLane;
						} else if (this.midlet.bossLane == 2) {
							if (roll >= 0) {
								if (this.midlet.leftActive == 0) {
									--this.midlet.bossLane;
								} else if (this.midlet.rightActive == 0) {
									++this.midlet.bossLane;
								}
							}
						} else if (this.midlet.bossLane == 3 && this.midlet.midActive == 0) {
							--this.midlet.bossLane;
						}
					}
					this.midlet.tickCounter++;
					this.midlet.frameInterval = 2;
					// sideFrame cycles 0..2 and roadFrame 0..1 every frameInterval ticks; these
					// index the 3- and 2-element image arrays.
					if (this.midlet.tickCounter % this.midlet.frameInterval == 0) {
						this.midlet.sideFrame++;
						if (this.midlet.sideFrame == 3) {
							this.midlet.sideFrame = 0;
						}

						++this.midlet.roadFrame;
						if (this.midlet.roadFrame == 2) {
							this.midlet.roadFrame = 0;
						}
					}

					// Spawn spacing by stage: 14 ticks for stage 6 or more, 11 for stages 4 and 5,
					// and 8 for stages 1 to 3.
					if (this.midlet.stage >= 6) {
						this.midlet.spawnInterval = 14;
					} else if (this.midlet.stage >= 4 && this.midlet.stage < 6) {
						this.midlet.spawnInterval = 11;
					} else if (this.midlet.stage >= 1 && this.midlet.stage < 4) {
						this.midlet.spawnInterval = 8;
					}
				}


				// A spawn roll picks lane 1, 2 or 3. A free lane gets a car at step 0. A lane
				// whose car is still active sets spawnTimer to -1, which the increment below turns
				// back to 0, so the roll repeats next tick. A blocked lane, or spawnDisabled,
				// waits for the timer to wrap again.
				if (this.midlet.spawnTimer == 0) {
					this.midlet.spawnRoll = Math.abs(this.midlet.random.nextInt() % 3);
					this.midlet.spawnRoll++;
					if (this.midlet.spawnRoll == 1 && this.midlet.leftBlocked != 1 && !this.midlet.spawnDisabled) {
						if (this.midlet.leftActive == 0) {
							this.midlet.leftActive = 1;
							this.midlet.leftIndex = 0;
							this.midlet.leftFrame = 0;
						}
						else if (this.midlet.leftActive == 1) {
							this.midlet.spawnTimer = -1;
						}
					}
					else if (this.midlet.spawnRoll == 2 && this.midlet.midBlocked != 1 && !this.midlet.spawnDisabled) {
						if (this.midlet.midActive == 0) {
							this.midlet.midActive = 1;
							this.midlet.midIndex = 0;
							this.midlet.midFrame = 0;
						}
						else if (this.midlet.midActive == 1) {
							this.midlet.spawnTimer = -1;
						}
					}
					else if (this.midlet.spawnRoll == 3 && this.midlet.rightBlocked != 1 && !this.midlet.spawnDisabled) {
						if (this.midlet.rightActive == 0) {
							this.midlet.rightActive = 1;
							this.midlet.rightIndex = 0;
							this.midlet.rightFrame = 0;
						}
						else if (this.midlet.rightActive == 1) {
							this.midlet.spawnTimer = -1;
						}
					}
				}

				// Stage 0 locks spawning and lane changes.
				if (this.midlet.gamePhase == 0 && this.midlet.spawnLocked == 0 && this.midlet.stage == 0) {
					this.midlet.spawnLocked = 1;
				}

				if (this.midlet.spawnDelay < 13) {
					++this.midlet.spawnDelay;
				} else if (this.midlet.spawnDelay >= 13) {
					++this.midlet.spawnTimer;
				}

				// Wrapping to 0 here makes the next tick's spawn check fire, so with interval 14 a
				// spawn roll comes every 15 ticks.
				if (this.midlet.spawnTimer >= this.midlet.spawnInterval && this.midlet.gamePhase == 0 && this.midlet.spawnLocked == 0 && this.midlet.stage > 0) {
					this.midlet.spawnTimer = 0;
				}

				// While waiting, the boss bullet counts up and follows the boss lane's x; it
				// launches on the 41st waiting tick.
				if (this.midlet.bulletState == 0) {
					++this.midlet.bulletTimer;
					if (this.midlet.bulletTimer > 40) {
						this.midlet.bulletState = 1;
						this.midlet.bulletFrames = 0;
						this.midlet.bulletTimer = 0;
					}

					if (this.midlet.bossLane ==  1) {
						this.midlet.bulletX = 30;
					} else if (this.midlet.bossLane == 2) {
						this.midlet.bulletX = 63;
					} else if (this.midlet.bossLane == 3) {
						this.midlet.bulletX = 83;
					}
				}

				// In flight the bullet falls 5 pixels a tick and, from the right lane, also drifts
				// 2 pixels right. Flight also cuts short any blood flash from an earlier hit.
				if (this.midlet.bulletState == 1) {
					++this.midlet.bulletFrames;
					this.midlet.bulletY += 5;
					this.midlet.playerHitFlash = 0;
					this.frame = 0;
					if (this.midlet.bossLane == 3) {
						this.midlet.bulletX += 2;
					}
				}

				// A hit resets the bullet to the top and the wait timer to 0, so the next bullet
				// comes 41 ticks later.
				if (this.isPlayerHit(this.midlet.playerX, this.midlet.bulletY)) {
					this.midlet.bulletState = 0;
					this.midlet.bulletY = 35;
					if (this.midlet.bossLane == 1) {
						this.midlet.bulletX = 30;
					} else if (this.midlet.bossLane == 2) {
						this.midlet.bulletX = 78;
					} else if (this.midlet.bossLane == 3) {
						this.midlet.bulletX = 83;
					}

					--this.midlet.lives;
					this.midlet.playerHitFlash = 1;

					this.midlet.bulletTimer = 0;
					// Below one life the game moves to phase 1, and the end text starts at y 65.
					if (this.midlet.lives < 1) {
						this.midlet.gamePhase = 1;
						this.textY = 65;
						this.midlet.bulletState = 0;
					}
				}

				// The blood flash ends after 20 ticks.
				if (this.midlet.playerHitFlash == 1) {
					++this.frame;
					if (this.frame >= 20) {
						this.midlet.playerHitFlash = 0;
						this.frame = 0;
					}
				}

				// A bullet that passes y 250 without a hit resets with bulletTimer 10, so the next
				// one comes after 31 ticks instead of 41.
				if (this.midlet.bulletY > 250) {
					this.midlet.bulletY = 35;
					this.midlet.bulletState = 0;
					this.midlet.bulletTimer = 10;
					if (this.midlet.bossLane == 1) {
						this.midlet.bulletX = 30;
					} else if (this.midlet.bossLane == 2) {
						this.midlet.bulletX = 63;
					} else if (this.midlet.bossLane == 3) {
						this.midlet.bulletX = 83;
					}
				}

				// The middle car steps one table entry per tick while the boss is elsewhere.
				// midFrame picks a larger sprite index as the step grows: 1 from step 6, 2 from 9,
				// 3 from 14 and 4 from 20.
				if (this.midlet.midActive == 1 && this.midlet.bossLane != 2) {
					++this.midlet.midIndex;
					if (this.midlet.midIndex > 5 && this.midlet.midIndex < 9) {
						this.midlet.midFrame = 1;
					} else if (this.midlet.midIndex >= 9 && this.midlet.midIndex < 14) {
						this.midlet.midFrame = 2;
					} else if (this.midlet.midIndex >= 14 && this.midlet.midIndex < 20) {
						this.midlet.midFrame = 3;
					} else if (this.midlet.midIndex >= 20) {
						this.midlet.midFrame = 4;
					}

					// The car hits the player at steps 11 to 19 of 23 when the player is in its
					// lane, since 23 - 13 = 10 and 23 - 3 = 20 are exclusive bounds. The car then
					// stops with state 2, and spawnLocked freezes the lanes.
					if (this.midlet.midIndex > this.midlet.midCarXs.length - 13
							&& this.midlet.midIndex < this.midlet.midCarXs.length - 3
							&& this.midlet.playerLane ==  2) {
						this.textY = 65;
						this.midlet.gamePhase = 1;
						this.midlet.bulletState = 0;
						this.midlet.midActive = 2;
						this.midlet.spawnLocked = 1;
					}

					// midIndex never reaches 23 in practice. The drawing guard stops the car one
					// step short, and the collision check above fires first while the player is in
					// that lane.
					if (this.midlet.midIndex == this.midlet.midCarXs.length) {
						this.midlet.midIndex = 0;
						this.midlet.midFrame = 0;
						this.midlet.midActive = 0;
					}
				}

				// The middle shot rises 9 pixels a tick. With the boss in the middle it flies
				// until isHit reports a hit; otherwise it is dropped once it passes above y 80.
				if (this.midlet.midShotActive >= 1) {
					this.midlet.shotY -= 9;

					if (this.midlet.bossLane == 2) {
						if (this.isHit(this.midlet.shotX, this.midlet.shotY, this.midlet.bossMidImage)) {
							this.midlet.bossHitState = 1;
							--this.midlet.enemyHealth;
							this.midlet.score += 3;
							this.midlet.shotY = 98;
							this.midlet.midShotActive = 0;
						}
					} else if (this.midlet.shotY < 80) {
						this.midlet.shotY = 98;
						this.midlet.midShotActive = 0;
					}
				}


				// The left car steps like the middle one, with sprite thresholds at steps 6, 9, 15
				// and 19.
				if (this.midlet.leftActive == 1 && this.midlet.bossLane != 1) {
					++this.midlet.leftIndex;
					if (this.midlet.leftIndex > 5 && this.midlet.leftIndex < 9) {
						this.midlet.leftFrame = 1;
					} else if (this.midlet.leftIndex >= 9 && this.midlet.leftIndex < 15) {
						this.midlet.leftFrame = 2;
					} else if (this.midlet.leftIndex >= 15 && this.midlet.leftIndex < 19) {
						this.midlet.leftFrame = 3;
					} else if (this.midlet.leftIndex >= 19) {
						this.midlet.leftFrame = 4;
					}

					// Same 11-to-19 crash window as the middle lane, for a player in the left
					// lane.
					if (this.midlet.leftIndex > this.midlet.leftCarXs.length - 13
							&& this.midlet.leftIndex < this.midlet.leftCarXs.length - 3
							&& this.midlet.playerLane ==  1) {
						this.midlet.gamePhase = 1;
						this.textY = 65;
						this.midlet.leftActive = 2;
						this.midlet.bulletState = 0;
						this.midlet.spawnLocked = 1;
					}

					// After step 22, the last one drawn, the lane is freed for a new car.
					if (this.midlet.leftIndex == this.midlet.leftCarXs.length) {
						this.midlet.leftIndex = 0;
						this.midlet.leftFrame = 0;
						this.midlet.leftActive = 0;
					}
				}

				// The left shot moves 2 right and 7 up per tick and ends at y 30 or above; from 98
				// that is the 10th tick, at y 28. It counts as a hit only if the boss is in the
				// left lane at that moment.
				if (this.midlet.leftShotActive >= 1) {
					this.midlet.shotX += 2;
					this.midlet.shotY -= 7;
					if (this.midlet.shotY <= 30 && this.midlet.leftShotActive == 1) {
						this.midlet.shotY = 98;
						this.midlet.shotX = 26;
						this.midlet.leftShotActive = 0;
						if (this.midlet.bossLane ==  1) {
							this.midlet.bossHitState = 1;
							--this.midlet.enemyHealth;
							this.midlet.score += 3;
						}
					}
				}

				// The right car steps like the left one and crashes into a right-lane player at
				// steps 11 to 19.
				if (this.midlet.rightActive == 1 && this.midlet.bossLane != 3) {
					++this.midlet.rightIndex;
					if (this.midlet.rightIndex > 5 && this.midlet.rightIndex < 9) {
						this.midlet.rightFrame = 1;
					} else if (this.midlet.rightIndex >= 9 && this.midlet.rightIndex < 15) {
						this.midlet.rightFrame = 2;
					} else if (this.midlet.rightIndex >= 15 && this.midlet.rightIndex < 19) {
						this.midlet.rightFrame = 3;
					} else if (this.midlet.rightIndex >= 19) {
						this.midlet.rightFrame = 4;
					}

					if (this.midlet.rightIndex > this.midlet.rightCarXs.length - 13
							&& this.midlet.rightIndex < this.midlet.rightCarXs.length - 3
							&& this.midlet.playerLane == 3) {
						this.midlet.gamePhase = 1;
						this.textY = 65;
						this.midlet.rightActive = 2;
						this.midlet.spawnLocked = 1;
						this.midlet.bulletState = 0;
					}
				}

				// Unlike the other lanes, this reset sits outside the movement block, so it also
				// runs while the boss is in the right lane.
				if (this.midlet.rightIndex == this.midlet.rightCarXs.length) {
					this.midlet.rightIndex = 0;
					this.midlet.rightFrame = 0;
					this.midlet.rightActive = 0;
				}

				// The right shot moves 3 left and 7 up per tick and ends below y 38; from 98 that
				// is the 9th tick, at y 35. It scores only if the boss is in the right lane then.
				if (this.midlet.rightShotActive == 1) {
					this.midlet.shotX -= 3;
					this.midlet.shotY -= 7;

					if (this.midlet.shotY < 38 && this.midlet.rightShotActive == 1) {
						this.midlet.shotY = 98;
						this.midlet.shotX = 135;
						this.midlet.rightShotActive = 0;

						if (this.midlet.bossLane == 3) {
							this.midlet.bossHitState = 1;
							--this.midlet.enemyHealth;
							this.midlet.score += 3;
						}
					}
				}

				// Puts the shared shot row back to 98 whenever it is above y 30.
				if (this.midlet.shotY < 30) {
					this.midlet.shotY = 98;
				}

				// Boss destroyed: clears the traffic and the bullet, moves to phase 2 and adds the
				// end bonus. Setting health to -1 keeps this block from running again.
				if (this.midlet.enemyHealth ==  0) {
					this.midlet.gamePhase = 2;
					this.textY = 59;
					this.midlet.enemyHealth = -1;
					this.midlet.bulletState = 0;
					this.midlet.leftActive = 0;
					this.midlet.midActive = 0;
					this.midlet.rightActive = 0;
					// A full five lives adds 100 per level, and each remaining life adds 5. With 4
					// lives left the bonus is 20, which with 40 hits at 3 points makes 140 for the
					// fight.
					if (this.midlet.lives == 5) {
						this.midlet.score += 100 * this.midlet.difficulty;
					}

					this.midlet.score += 5 * this.midlet.lives;
				}

				// During the briefing the play logic still runs, but the phase is held at 0 and
				// the player is kept off every lane; the fire key then resets the level before
				// play starts.
				if (this.midlet.showingHelp == 1) {
					this.midlet.gamePhase = 0;
					this.midlet.playerLane = -1;
					this.midlet.helpTextY -= 2;
					// On level 1 the text loops back to the bottom after passing y -36; other
					// levels let it scroll on.
					if (this.midlet.difficulty == 1 && this.midlet.helpTextY  < -36) {
						this.midlet.helpTextY = 128;
					}
				}
			}

			// Player-destroyed animation: the defeat text scrolls up and wraps from -19 to 60, and
			// the explosion steps on every fifth animFrame until it holds at 4.
			if (this.midlet.gamePhase == 1) {
				--this.textY;
				if (this.textY <= -19) {
					this.textY = 60;
				}

				if (this.overTimer < 30) {
					++this.overTimer;
				}

				if (this.midlet.animFrame % 5 == 0) {
					++this.blastFrame;
					if (this.blastFrame == 5) {
						this.blastFrame = 4;
					}
				}

				// Lifts blastFrame off 0, since renderFrame reads carBlastImages[blastFrame - 1].
				if (this.blastFrame == 0) {
					++this.blastFrame;
				}
			}

			// Victory animation: the victory text wraps from -30 to 59, and the boss explosion
			// steps on every second animFrame, with finalBlast marking its end.
			if (this.midlet.gamePhase == 2) {
				--this.textY;
				if (this.textY <= -30) {
					this.textY = 59;
				}

				if (this.overTimer < 30) {
					++this.overTimer;
				}

				if (this.midlet.animFrame % 2 == 0) {
					++this.blastFrame;
					if (this.blastFrame == 5) {
						this.blastFrame = 4;
						this.finalBlast = true;
					}
				}

				if (this.blastFrame == 0) {
					++this.blastFrame;
				}

				// On the first victory tick flyY is 0 from resetLevelState, so the car starts at
				// the player's lane position. -10 marks a finished drive and keeps this from
				// starting it again.
				if (this.flyY <= 0 && this.flyY != -10) {
					if (this.midlet.playerLane == 2) {
						this.flyX = this.midlet.playerX;
					} else if (this.midlet.playerLane == 1) {
						this.flyX = this.midlet.playerX - 33;
					} else if (this.midlet.playerLane == 3) {
						this.flyX = this.midlet.playerX + 33;
					}
					this.flyY = this.midlet.playerY;
				}

				// The car rises 8 pixels a tick and is marked finished below y 30. From playerY 96
				// it passes 88 and 80 (stage 2), 72 and 64 (stage 3), 56, 48 and 40 (stage 4) and
				// 32 (stage 5); then 24 becomes -10, and stage -1 hides it.
				if (this.flyY > 10) {
					this.flyY -= 8;
				}

				if (this.flyY < 30) {
					this.flyY = -10;
				}

				// Height bands for the 128-pixel screen: 90 and up is stage 1, 80 to 89 stage 2,
				// 60 to 79 stage 3, 40 to 59 stage 4 and 20 to 39 stage 5. Cars from the side
				// lanes also shift toward the centre.
				if (this.flyY >= this.midlet.screenHeight - 38) {
					this.flyStage = 1;
					if (this.midlet.playerLane == 1) {
						this.flyX += 4;
					} else if (this.midlet.playerLane == 3) {
						this.flyX -= 3;
					}
				} else if (this.flyY < this.midlet.screenHeight - 38 && this.flyY >= this.midlet.screenHeight - 48) {
					this.flyStage = 2;
					if (this.midlet.playerLane == 1) {
						this.flyX += 5;
					} else if (this.midlet.playerLane == 3) {
						this.flyX -= 2;
					}
				} else if (this.flyY < this.midlet.screenHeight - 48 && this.flyY >= this.midlet.screenHeight - 68) {
					if (this.midlet.playerLane == 2) {
						++this.flyX;
					} else if (this.midlet.playerLane == 1) {
						this.flyX += 4;
					} else if (this.midlet.playerLane ==  3) {
						this.flyX -= 2;
					}

					this.flyStage = 3;
				} else if (this.flyY < this.midlet.screenHeight - 68 && this.flyY >= this.midlet.screenHeight - 88) {
					this.flyStage = 4;
					if (this.midlet.playerLane == 2) {
						++this.flyX;
					} else if (this.midlet.playerLane == 1) {
						this.flyX += 3;
					} else if (this.midlet.playerLane == 3 ) {
						this.flyX--;
					}
				} else if (this.flyY < this.midlet.screenHeight - 88 && this.flyY >= this.midlet.screenHeight - 108) {
					this.flyStage = 5;
					if (this.midlet.playerLane == 2) {
						++this.flyX;
					} else if (this.midlet.playerLane == 1) {
						this.flyX += 3;
					} else if (this.midlet.playerLane == 3) {
						--this.flyX;
					}
				} else if (this.flyY < 0) {
					this.flyStage = -1;
				}
			}

			// Repaints on every tick, paused or not, so the pause menu stays drawn.
			this.repaint();
		}

		/**
		 * Draws the whole frame into buffer, then copies it to the screen at anchor 0, which MIDP
		 * treats as TOP | LEFT.
		 */
		protected void paint(Graphics g) {
			this.renderFrame();
			g.drawImage(this.buffer, 0, 0, 0);
			System.gc();
		}

		/**
		 * Game keys act at once rather than through flags: lane changes, shots, pause navigation
		 * and leaving the end screens.
		 */
		public void keyPressed(int keyCode) {
			System.out.println(keyCode);
			// The raw '4' and '6' keys count as LEFT and RIGHT, and the '5' key reaches its own
			// case, on handsets that map them to no game action.
			switch(keyCode == KEY_NUM4 ? LEFT : keyCode == KEY_NUM6 ? RIGHT : keyCode == KEY_NUM5 ? KEY_NUM5 : this.getGameAction(keyCode)) {
			// In the pause menu, up and down step pauseChoice and wrap between 1 and 2.
			case UP:
				if (this.midlet.paused) {
					--this.midlet.pauseChoice;
					if (this.midlet.pauseChoice == 0) {
						this.midlet.pauseChoice  = 2;
					}

					this.repaint();
				}
				break;
			// Lane changes work only while playing and unlocked, and stay within lanes 1 to 3.
			case LEFT:
				if (!this.midlet.paused) {
					if (this.midlet.spawnLocked == 0 && this.midlet.gamePhase == 0 && this.midlet.playerLane > 1) {
						this.midlet.playerLane--;
					}
				}
				break;
			case RIGHT:
				if (!this.midlet.paused) {
					if (this.midlet.spawnLocked == 0 && this.midlet.gamePhase == 0 && this.midlet.playerLane < 3) {
						this.midlet.playerLane++;
					}
				}
				break;
			case DOWN:
				if (this.midlet.paused) {
					this.midlet.pauseChoice++;
					if (this.midlet.pauseChoice == 3) {
						this.midlet.pauseChoice = 1;
					}

					this.repaint();
				}
				break;
			case FIRE:
			case KEY_NUM5:
				// During the briefing, fire starts the level: resetLevelState undoes the
				// briefing's lane -1 and restarts the spawn and bullet timers.
				if (this.midlet.showingHelp == 1) {
					this.midlet.resetLevelState();
					this.midlet.showingHelp = 0;
				} else if (this.midlet.playerLane == 2
						&& this.midlet.bossLane == 2
						&& this.midlet.midShotActive == 0) {
					// A shot starts only in the player's lane, only with the boss in that lane,
					// and only when no shot of that lane is in flight; shotX is the lane's
					// starting column.
					this.midlet.midShotActive = 1;
					this.midlet.shotX = 62;
					// If the shared shot row was left above y 30, the shot restarts at 98.
					if (this.midlet.shotY < 30) {
						this.midlet.shotY = 98;
						this.midlet.shotX = 62;
					}
				} else if (this.midlet.playerLane == 1
						&& this.midlet.bossLane == 1
						&& this.midlet.leftShotActive == 0) {
					this.midlet.leftShotActive = 1;
					this.midlet.shotX = 26;
					if (this.midlet.shotY < 30) {
						this.midlet.shotY = 98;
						this.midlet.shotX = 26;
					}
				} else if (this.midlet.playerLane == 3
						&& this.midlet.bossLane == 3
						&& this.midlet.rightShotActive == 0) {
					this.midlet.rightShotActive = 1;
					this.midlet.shotX = 100;
					if (this.midlet.shotY < 30) {
						this.midlet.shotY = 98;
						this.midlet.shotX = 100;
					}
				}

				if (!this.midlet.paused) {
					// After either end phase, fire leaves for the submit prompt once overTimer
					// passes 25; showingHelp 1 makes the next game open with the briefing.
					if (this.midlet.gamePhase == 1 && this.overTimer > 25) {
						this.midlet.renderReady = 0;
						this.midlet.showingHelp = 1;
						this.overTimer = 0;
						this.midlet.needsRefresh = 1;
						this.midlet.showSubmitPrompt();
					} else if (this.midlet.gamePhase == 2 && this.overTimer > 25) {
						this.textY = 59;
						this.midlet.showingHelp = 1;
						this.overTimer = 0;
						this.midlet.renderReady = 0;
						this.midlet.needsRefresh = 1;
						this.midlet.showSubmitPrompt();
					}
				} else {
					// In the pause menu, fire applies the choice: Continue resumes and Exit ends
					// the MIDlet.
					if (this.midlet.pauseChoice == 1) {
						this.midlet.paused = false;
					} else if (this.midlet.pauseChoice == 2) {
						this.midlet.destroyApp(false);
						this.midlet.notifyDestroyed();
					}
				}
				break;
			default:
				// Key code -6 or * opens the submit prompt after the game has ended, or the
				// in-game menu during play.
				if ((keyCode == KEY_STAR || keyCode == -6) && !this.midlet.paused) {
					if (this.midlet.gamePhase >= 1) {
						this.midlet.needsRefresh = 1;
						this.midlet.showSubmitPrompt();
					} else {
						this.midlet.screenState = 15;
						this.midlet.readyFrames = 0;
						this.midlet.menuSelection = 1;
						this.midlet.menuLock = 2;
						this.midlet.selectPressed = 0;
						this.midlet.display.setCurrent(this.midlet.menuCanvas);
					}
				}

				// # or key code -7 pauses, except during the briefing.
				if ((keyCode == KEY_POUND || keyCode == -7) && !this.midlet.paused
						&& this.midlet.showingHelp != 1) {
					this.midlet.paused = true;
					this.repaint();
				}
			}
		}
	}

	/**
	 * Timer callback that sends each tick to the object owning the current screenState. Screen 10
	 * goes to the game, 12 to the online list and 11 to the submission; every other state, the
	 * prompt and the in-game menu included, goes to the menu canvas.
	 */
	static class GameTimerTask extends TimerTask {
		private final ChicagoWars midlet;

		GameTimerTask(ChicagoWars midlet) {
			this.midlet = midlet;
		}

		public void run() {
			if (this.midlet.screenState == 10) {
				this.midlet.gameCanvas.update();
			} else if (this.midlet.screenState == 12) {
				this.midlet.scoreForm.advance();
			} else if (this.midlet.screenState == 11) {
				this.midlet.submitForm.onTick();
			} else {
				this.midlet.menuCanvas.update();
			}
		}
	}

	/**
	 * Draws every non-game screen from screenState and turns the key flags into screen changes:
	 * keyPressed sets flags, update consumes them on the next tick and repaints, and paint calls
	 * renderMenu.
	 */
	public static class MenuCanvas extends Canvas {
		/**
		 * Set when drawPagedText reports the end of the text; it stops further scrolling down.
		 */
		boolean finished;
		/**
		 * Page shown on the paged text screens.
		 */
		int scrollIndex;
		public Image buffer;
		private final ChicagoWars midlet;

		public MenuCanvas(ChicagoWars midlet) {
			this.midlet = midlet;
			this.scrollIndex = 0;
			this.buffer = Image.createImage(this.getWidth(), this.getHeight());
		}

		public void paint(Graphics g) {
			this.renderMenu();
			g.drawImage(this.buffer, 0, 0, 0);
			System.gc();
		}

		/**
		 * Draws text centred on the screen, first in black one pixel right and down, then in
		 * white, for a shadow.
		 */
		public void drawShadowText(String text, int y, Graphics g) {
			g.setColor(0);
			g.drawString(text, this.midlet.screenWidth / 2 + 1, y + 2, 17);
			g.setColor(16777215);
			g.drawString(text, this.midlet.screenWidth / 2, y + 1, 17);
		}

		/**
		 * Draws into buffer and may also change screens: the loading and intro states advance
		 * themselves, state 7 exits the app and state 10 switches the display to the game.
		 */
		public void renderMenu() {
			Graphics g = this.buffer.getGraphics();
			this.midlet.loadingFrame++;

			switch (this.midlet.screenState) {
			// The black bar grows 5 pixels per frame over the 105-pixel red one; at loadingFrame
			// 21 it is full, and the intro follows.
			case 0:
				g.drawImage(this.midlet.loadingImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2, 3);
				g.setColor(255, 0, 0);
				g.fillRect(12, 100, 105, 8);
				g.setColor(0, 0, 0);
				g.fillRect(12, 100, this.midlet.loadingFrame * 5, 8);
				if (this.midlet.loadingFrame > 20) {
					this.midlet.screenState = 1;
					this.midlet.loadingFrame = 0;
					this.midlet.transitionTimer = 0;
				}
				break;
			// The joystick hint blinks: introFrame cycles 2 to 9, and the hint is hidden at 5.
			// transitionTimer 5 and selectPressed 0 let the next select press open the main menu.
			case 1:
				g.drawImage(this.midlet.introImage, 0, 0, 20);
				g.setColor(0);
				g.fillRect(2, this.midlet.screenHeight - 13, this.midlet.screenWidth - 4, 10);
				if (this.midlet.introFrame % 5 != 0) {
					g.drawImage(this.midlet.joystickImage, this.midlet.screenWidth / 2, this.midlet.screenHeight - 13, 17);
				}

				++this.midlet.introFrame;
				if (this.midlet.introFrame >= 10) {
					this.midlet.introFrame = 2;
				}

				this.midlet.transitionTimer = 5;
				this.midlet.selectPressed = 0;
				break;
			// Main menu of seven buttons from y 15, each placed the button image's height plus 1
			// below the last.
			case 2: {
				this.midlet.menuScroll = 0;
				this.midlet.menuStart = -90;
				this.midlet.menuEnd = 266;
				g.drawImage(this.midlet.menuBackground, 0, 0, 20);
				int left = (this.getWidth() - this.midlet.buttonImage.getWidth()) / 2;
				int top  = 15;
				int rowY = top;
				int itemHeight = this.midlet.buttonImage.getHeight();

				for(int row = 0; row < 7; ++row) {
					g.drawImage(this.midlet.buttonImage, left, rowY, 20);
					rowY += itemHeight + 1;
				}

				g.setColor(0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				if (this.midlet.menuSelection == 1) {
					g.drawImage(this.midlet.buttonSelectImage, left, top, 20);
				} else if (this.midlet.menuSelection == 2) {
					// Highlights for choices 2 to 7 sit at (h + 1) * n for a button h pixels high.
					// They match the rows at 15 + (n - 1)(h + 1) when h is 14, for example 45 for
					// choice 3.
					g.drawImage(this.midlet.buttonSelectImage, left, (itemHeight + 1) * this.midlet.menuSelection, 20);
				} else if (this.midlet.menuSelection == 3) {
					g.drawImage(this.midlet.buttonSelectImage, left, (itemHeight + 1) * this.midlet.menuSelection, 20);
				} else if (this.midlet.menuSelection == 4) {
					g.drawImage(this.midlet.buttonSelectImage, left, (itemHeight + 1) * this.midlet.menuSelection, 20);
				} else if (this.midlet.menuSelection == 5) {
					g.drawImage(this.midlet.buttonSelectImage, left, (itemHeight + 1) * this.midlet.menuSelection, 20);
				} else if (this.midlet.menuSelection == 6) {
					g.drawImage(this.midlet.buttonSelectImage, left, (itemHeight + 1) * this.midlet.menuSelection, 20);
				} else if (this.midlet.menuSelection == 7) {
					g.drawImage(this.midlet.buttonSelectImage, left, (itemHeight + 1) * this.midlet.menuSelection, 20);
				}

				// The first button says Play Again after a game and Start Game otherwise, and it
				// has no label while renderReady is 1.
				if (this.midlet.renderReady != 1 && this.midlet.needsRefresh == 1) {
					this.drawShadowText(this.midlet.menuLabels[0], top, g);
				} else if (this.midlet.renderReady != 1 && this.midlet.needsRefresh != 1) {
					this.drawShadowText(this.midlet.menuLabels[1], top, g);
				}

				int labelY = top + (itemHeight + 1);
				this.drawShadowText(this.midlet.menuLabels[2], labelY, g);
				labelY += itemHeight + 1;
				this.drawShadowText(this.midlet.menuLabels[5], labelY, g);
				labelY += itemHeight + 1;
				if (this.midlet.soundOn == 0) {
					this.drawShadowText(this.midlet.menuLabels[3], labelY, g);
				} else {
					this.drawShadowText(this.midlet.menuLabels[4], labelY, g);
				}

				labelY += itemHeight + 1;
				this.drawShadowText(this.midlet.menuLabels[6], labelY, g);
				labelY += itemHeight + 1;
				this.drawShadowText(this.midlet.menuLabels[7], labelY, g);
				labelY += itemHeight + 1;
				this.drawShadowText(this.midlet.menuLabels[12], labelY, g);
				break;
			}
			case 3: {
				g.drawImage(this.midlet.menuBackground, 0, 0, 20);
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.setColor(0);
				g.drawString(this.midlet.menuLabels[2], 65, 16, 17);
				g.setColor(16720384);
				g.drawString(this.midlet.menuLabels[2], this.midlet.screenWidth / 2, 15, 17);
				g.setColor(16777215);
				Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				g.setFont(textFont);
				// Instructions with a 20-character wrap and a page from y 30 to 120. The arrows
				// show whether the page can scroll up, down or both, with the joystick hint on the
				// last page.
				this.finished = this.midlet.drawPagedText(this.midlet.introText, g, 20, 30, this.scrollIndex, textFont, 120);
				if (this.scrollIndex == 0) {
					g.drawImage(this.midlet.arrowDownImage, this.midlet.screenWidth - 2, this.midlet.screenHeight - 20, 24);
				} else if (this.finished) {
					g.drawImage(this.midlet.joystickImage, this.midlet.screenWidth / 2, this.midlet.screenHeight - 12, 17);
					g.drawImage(this.midlet.arrowUpImage, this.midlet.screenWidth - 2, this.midlet.screenHeight - 12, 24);
				} else {
					g.drawImage(this.midlet.arrowDownImage, this.midlet.screenWidth - 2, this.midlet.screenHeight - 12, 24);
					g.drawImage(this.midlet.arrowUpImage, this.midlet.screenWidth - 2, this.midlet.screenHeight - 20, 24);
				}
				break;
			}
			// Local top-score table: the headers, then one ruled row per score for the first five
			// of the six slots.
			case 4: {
				g.drawImage(this.midlet.menuBackground, 0, 0, 20);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.setColor(0);
				g.drawString(this.midlet.menuLabels[5], this.midlet.screenWidth / 2 + 1, 16, 17);
				g.setColor(16720384);
				g.drawString(this.midlet.menuLabels[5], this.midlet.screenWidth / 2, 15, 17);
				g.setColor(16777215);
				g.drawRoundRect(10, 15 + this.midlet.font.getHeight() + 5, this.midlet.screenWidth - 20, this.midlet.screenHeight - 36, 30, 25);
				int rowY = 37 + this.midlet.font.getHeight() + 1;
				g.drawString(this.midlet.menuLabels[8], 18, 37, 20);
				g.drawString(this.midlet.menuLabels[9], 47, 37, 20);
				g.drawString(this.midlet.menuLabels[10], 82, 37, 20);

				for(int row = 0; row < this.midlet.playerScores.length - 1; ++row) {
					g.drawLine(10, rowY, this.midlet.screenWidth - 10, rowY);
					// The first row is drawn in 0xFFBB44, and white is restored after each row.
					if (row == 0) {
						g.setColor(16759620);
					}

					g.drawString(this.midlet.menuLabels[11] + (row + 1), 20, rowY + 2, 20);
					g.drawString(this.midlet.menuLabels[11] + this.midlet.playerNames[row], 50, rowY + 2, 20);
					g.drawString(this.midlet.menuLabels[11] + this.midlet.playerScores[row], 90, rowY + 2, 20);
					rowY += this.midlet.font.getHeight() + 1;
					g.setColor(16777215);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				}
				break;
			}
			// Notice shown before the online list: * continues to the list and # goes back.
			case 5:
				g.drawImage(this.midlet.menuBackground, 0, 0, 20);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.setColor(0);
				g.drawString(this.midlet.menuLabels[6], this.midlet.screenWidth / 2 + 1, 18, 17);
				g.setColor(16720384);
				g.drawString(this.midlet.menuLabels[6], this.midlet.screenWidth / 2, 17, 17);
				g.setFont(this.midlet.font);
				g.setColor(16777215);
				this.midlet.drawPagedText(this.midlet.infoTexts[0], g, 20, 35, 0, this.midlet.font, 120);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.drawString(this.midlet.menuLabels[13] + "(#)", this.getWidth() - 2, this.getHeight() - 12, 24);
				g.drawString(this.midlet.menuLabels[14] + "(*)", 2, this.getHeight() - 12, 20);
				break;
			// Paged info text, with a down arrow on the first page, and an up arrow and the
			// joystick hint at the end.
			case 6:
				g.drawImage(this.midlet.menuBackground, 0, 0, 20);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.setColor(0);
				g.drawString(this.midlet.menuLabels[7], 65, 18, 17);
				g.setColor(16720384);
				g.drawString(this.midlet.menuLabels[7], this.midlet.screenWidth / 2, 17, 17);
				g.setColor(16777215);
				g.setFont(this.midlet.font);
				this.finished = this.midlet.drawPagedText(this.midlet.infoTexts[1], g, 20, 35, this.scrollIndex, this.midlet.font, 110);
				if (this.scrollIndex == 0) {
					g.drawImage(this.midlet.arrowDownImage, this.midlet.screenWidth - 10, this.midlet.screenHeight - 20, 0);
				} else if (this.finished) {
					g.drawImage(this.midlet.arrowUpImage, this.midlet.screenWidth - 10, this.midlet.screenHeight - 12, 0);
					g.drawImage(this.midlet.joystickImage, this.midlet.screenWidth / 2, this.midlet.screenHeight - 12, 17);
				}
				break;
			// Reaching state 7 ends the MIDlet as soon as it is drawn.
			case 7:
				this.midlet.destroyApp(false);
				this.midlet.notifyDestroyed();
				break;
			// Level select with three buttons 16 pixels apart from y 30. Locked levels are drawn
			// in black only, without the white top layer.
			case 8: {
				g.drawImage(this.midlet.menuBackground, 0, 0, 20);
				int left = (this.getWidth() - this.midlet.buttonImage.getWidth()) / 2;
				int top = 30;
				int rowY = top;

				for(int row = 0; row < 3; ++row) {
					g.drawImage(this.midlet.buttonImage, left, rowY, 20);
					rowY += 16;
				}

				if (this.midlet.menuSelection == 1 && this.midlet.menuLock == 2) {
					g.drawImage(this.midlet.buttonSelectImage, left, top, 20);
				} else if (this.midlet.menuSelection == 2 && this.midlet.menuLock == 2) {
					g.drawImage(this.midlet.buttonSelectImage, left, top + 16, 20);
				} else if (this.midlet.menuSelection == 3 && this.midlet.menuLock == 2) {
					g.drawImage(this.midlet.buttonSelectImage, left, top + 32, 20);
				}

				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.setColor(0);
				g.drawString(this.midlet.menuLabels[15], this.midlet.screenWidth / 2 + 1, top + 5, 17);
				g.setColor(16777215);
				g.drawString(this.midlet.menuLabels[15], this.midlet.screenWidth / 2, top + 5 - 1, 17);
				if (this.midlet.unlockLevel >= 2) {
					g.setColor(0);
					g.drawString(this.midlet.menuLabels[16], this.midlet.screenWidth / 2 + 1, top + 16 + 5, 17);
					g.setColor(16777215);
					g.drawString(this.midlet.menuLabels[16], this.midlet.screenWidth / 2, top + 16 + 5 - 1, 17);
				} else {
					g.setColor(0);
					g.drawString(this.midlet.menuLabels[17], this.midlet.screenWidth / 2 + 1, top + 16 + 5, 17);
				}

				if (this.midlet.unlockLevel == 3) {
					g.setColor(0);
					g.drawString(this.midlet.menuLabels[18], this.midlet.screenWidth / 2 + 1, top + 16 + 16 + 5, 17);
					g.setColor(16777215);
					g.drawString(this.midlet.menuLabels[18], this.midlet.screenWidth / 2, top + 16 + 16 + 5 - 1, 17);
				} else {
					g.setColor(0);
					g.drawString(this.midlet.menuLabels[18], this.midlet.screenWidth / 2 + 1, top + 16 + 16 + 5, 17);
				}

				g.setColor(16777215);
				g.drawString(this.midlet.menuLabels[13], this.midlet.screenWidth, this.midlet.screenHeight - 13, 24);
				break;
			}
			// Only a switch: a pending refresh resets the whole game, then readyFrames and pause
			// are cleared and the game canvas is shown. From the next tick the timer drives it,
			// since screenState is 10.
			case 10:
				if (this.midlet.needsRefresh == 1) {
					this.midlet.needsRefresh = 0;
					this.midlet.resetGame();
					this.midlet.resetLevelState();
				}

				this.midlet.readyFrames = 0;
				this.midlet.paused = false;
				this.midlet.display.setCurrent(this.midlet.gameCanvas);
				break;
			// Submit prompt drawn on black; setting needsRefresh and renderReady here makes the
			// next game and the main menu start fresh.
			case 13:
				g.setColor(0);
				this.midlet.needsRefresh = 1;
				this.midlet.renderReady = 0;
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				g.setColor(16777215);
				g.setFont(this.midlet.font);
				ChicagoWars.drawWrappedText(this.midlet.infoTexts[2], 0, 19, g, this.midlet.font);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.drawString("Yes(*)", 5, this.getHeight() - 10, 20);
				g.drawString("No(#)", this.getWidth() - 25, this.getHeight() - 10, 20);
				break;
			// In-game menu: Continue, New Game, Main Menu and Exit on four buttons 16 pixels
			// apart.
			case 15: {
				g.drawImage(this.midlet.menuBackground, 0, 0, 20);
				int left = (this.getWidth() - this.midlet.buttonImage.getWidth()) / 2;
				int top  = 30;
				int rowY = top;

				for(int row = 0; row < 4; ++row) {
					g.drawImage(this.midlet.buttonImage, left, rowY, 20);
					rowY += 16;
				}

				g.setColor(0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				if (this.midlet.menuSelection == 1 && this.midlet.menuLock == 2) {
					g.drawImage(this.midlet.buttonSelectImage, left, top, 20);
				} else if (this.midlet.menuSelection == 2 && this.midlet.menuLock == 2) {
					g.drawImage(this.midlet.buttonSelectImage, left, top + 16, 20);
				} else if (this.midlet.menuSelection == 3 && this.midlet.menuLock == 2) {
					g.drawImage(this.midlet.buttonSelectImage, left, top + 32, 20);
				} else if (this.midlet.menuSelection == 4 && this.midlet.menuLock == 2) {
					g.drawImage(this.midlet.buttonSelectImage, left, top + 48, 20);
				}

				g.setColor(0);
				g.drawString("Continue", this.midlet.screenWidth / 2 + 1, top + 5, 17);
				g.setColor(16777215);
				g.drawString("Continue", this.midlet.screenWidth / 2, top + 5 - 1, 17);
				g.setColor(0);
				g.drawString("New Game", this.midlet.screenWidth / 2 + 1, top + 20 + 1, 17);
				g.setColor(16777215);
				g.drawString("New Game", this.midlet.screenWidth / 2, top + 20, 17);
				g.setColor(0);
				g.drawString("Main Menu", this.midlet.screenWidth / 2 + 1, top + 32 + 5, 17);
				g.setColor(16777215);
				g.drawString("Main Menu", this.midlet.screenWidth / 2, top + 36, 17);
				g.setColor(0);
				g.drawString("Exit", this.midlet.screenWidth / 2 + 1, top + 48 + 5, 17);
				g.setColor(16777215);
				g.drawString("Exit", this.midlet.screenWidth / 2, top + 48 + 5 - 1, 17);
				break;
			}
			default:
				break;
			}
		}

		/**
		 * Consumes one up or down flag and at most one select per tick. The branches are checked
		 * in order, so only the first match acts.
		 */
		public void update() {
			if (this.midlet.upPressed == 1 && this.midlet.screenState == 2 && this.midlet.menuSelection > 1) {
				--this.midlet.menuSelection;
				this.midlet.upPressed = 0;
			} else if (this.midlet.upPressed == 1 && this.midlet.screenState == 2 && this.midlet.menuSelection == 1) {
				this.midlet.menuSelection = 7;
				this.midlet.upPressed = 0;
			} else if (this.midlet.upPressed == 1 && this.midlet.screenState == 15 && this.midlet.menuSelection > 1) {
				--this.midlet.menuSelection;
				this.midlet.upPressed = 0;
			} else if (this.midlet.upPressed == 1 && this.midlet.screenState == 15 && this.midlet.menuSelection == 1) {
				this.midlet.menuSelection = 4;
				this.midlet.upPressed = 0;
			} else if (this.midlet.upPressed == 1 && this.midlet.screenState == 8 && this.midlet.menuSelection > 1) {
				--this.midlet.menuSelection;
				this.midlet.upPressed = 0;
			} else if (this.midlet.upPressed == 1 && this.midlet.screenState == 8 && this.midlet.menuSelection == 1) {
				this.midlet.menuSelection = 3;
				this.midlet.upPressed = 0;
				if (this.midlet.unlockLevel == 1) {
					this.midlet.menuSelection = 1;
				} else if (this.midlet.unlockLevel == 2) {
					this.midlet.menuSelection = 2;
				}
			} else if (this.midlet.upPressed == 1 && this.midlet.screenState == 3) {
				// Paged screens scroll up while above page 0 and clear finished, so down works
				// again.
				if (this.scrollIndex > 0) {
					--this.scrollIndex;
					this.finished = false;
				}

				this.midlet.upPressed = 0;
			} else if (this.midlet.screenState == 6 && this.midlet.upPressed == 1) {
				if (this.scrollIndex > 0) {
					--this.scrollIndex;
					this.finished = false;
				}

				this.midlet.upPressed = 0;
			}

			if (this.midlet.downPressed == 1 && this.midlet.screenState == 2 && this.midlet.menuSelection < 7) {
				++this.midlet.menuSelection;
				this.midlet.downPressed = 0;
			} else if (this.midlet.downPressed == 1 && this.midlet.screenState == 2 && this.midlet.menuSelection == 7) {
				this.midlet.menuSelection = 1;
				this.midlet.downPressed = 0;
			} else if (this.midlet.downPressed == 1 && this.midlet.screenState == 15 && this.midlet.menuSelection < 4) {
				++this.midlet.menuSelection;
				this.midlet.downPressed = 0;
			} else if (this.midlet.downPressed == 1 && this.midlet.screenState == 15 && this.midlet.menuSelection == 4) {
				this.midlet.menuSelection = 1;
				this.midlet.downPressed = 0;
			} else if (this.midlet.downPressed == 1 && this.midlet.screenState == 8 && this.midlet.menuSelection < 3) {
				++this.midlet.menuSelection;
				this.midlet.downPressed = 0;
				// Down on level select stays within the unlocked levels: with one unlocked it
				// stays at 1, and with two it wraps from 3 back to 1.
				if (this.midlet.unlockLevel == 1) {
					this.midlet.menuSelection = 1;
				} else if (this.midlet.unlockLevel == 2 && this.midlet.menuSelection == 3) {
					this.midlet.menuSelection = 1;
				}
			} else if (this.midlet.downPressed == 1 && this.midlet.screenState == 8 && this.midlet.menuSelection == 3) {
				this.midlet.menuSelection = 1;
				this.midlet.downPressed = 0;
			} else if (this.midlet.downPressed == 1 && this.midlet.screenState == 3) {
				if (!this.finished) {
					++this.scrollIndex;
				}

				this.midlet.downPressed = 0;
			} else if (this.midlet.downPressed == 1 && this.midlet.screenState == 6) {
				if (!this.finished) {
					++this.scrollIndex;
				}

				this.midlet.downPressed = 0;
			}

			// The intro's select goes to the main menu, whatever else is pending.
			if (this.midlet.selectPressed == 1 && this.midlet.transitionTimer == 5) {
				this.midlet.screenState = 2;
				this.midlet.transitionTimer = 0;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 2 && this.midlet.menuSelection == 1) {
				this.midlet.screenState = 10;
				this.midlet.savedData = ScoreStore.load();
				this.midlet.nameEntryForm.loadFields();
				this.midlet.showingHelp = 1;
				this.midlet.difficulty = 1;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 15 && this.midlet.menuSelection == 1) {
				this.midlet.screenState = 10;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 15 && this.midlet.menuSelection == 2) {
				this.midlet.showingHelp = 1;
				this.midlet.resetGame();
				this.midlet.selectPressed = 0;
				this.midlet.screenState = 10;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 15 && this.midlet.menuSelection == 4) {
				this.midlet.screenState = 7;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 15 && this.midlet.menuSelection == 3) {
				this.midlet.menuSelection = 1;
				this.midlet.needsRefresh = 1;
				this.midlet.renderReady = 0;
				this.midlet.selectPressed = 0;
				this.midlet.screenState = 2;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 2 && this.midlet.menuSelection == 2) {
				this.midlet.screenState = 3;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 3 && this.midlet.menuSelection == 2) {
				// Select on a sub-screen returns to the main menu because menuSelection still
				// holds the choice that opened it; here the page is reset as well.
				this.midlet.screenState = 2;
				this.finished = false;
				this.scrollIndex = 0;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 2
					&& this.midlet.menuSelection == 3) {
				this.midlet.screenState = 4;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 4
					&& this.midlet.menuSelection == 3) {
				this.midlet.screenState  = 2;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState ==  2
					&& this.midlet.menuSelection == 4 && this.midlet.soundOn == 0) {
				this.midlet.soundOn = 1;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 2
					&& this.midlet.menuSelection == 4 && this.midlet.soundOn == 1) {
				this.midlet.soundOn = 0;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 2
					&& this.midlet.menuSelection == 6) {
				this.midlet.screenState = 6;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 6
					&& this.midlet.menuSelection == 6) {
				this.midlet.screenState = 2;
				this.finished = false;
				this.scrollIndex = 0;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 2
					&& this.midlet.menuSelection == 5) {
				this.midlet.screenState = 5;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 5
					&& this.midlet.menuSelection == 5) {
				this.midlet.screenState = 2;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 2
					&& this.midlet.menuSelection == 7) {
				this.midlet.screenState = 7;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 7
					&& this.midlet.menuSelection == 7) {
				this.midlet.screenState = 2;
				this.midlet.selectPressed = 0;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 8
					&&this.midlet.menuSelection == 1) {
				this.midlet.selectPressed = 0;
				this.midlet.difficulty = 1;
				this.midlet.screenState  = 10;
			} else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 8
					&& this.midlet.menuSelection == 2) {
				this.midlet.selectPressed = 0;
				this.midlet.screenState  = 10;
			}
			else if (this.midlet.selectPressed == 1 && this.midlet.screenState == 8
					&& this.midlet.menuSelection == 3) {
				this.midlet.selectPressed = 0;
				this.midlet.screenState  = 10;
			}

			this.repaint();
		}

		/**
		 * Turns keys into flags for update. Select is -5 or 5, down is -2 or 8 and up is -1 or 2,
		 * while -3 and -4 are ignored.
		 */
		public void keyPressed(int keyCode) {
			switch(keyCode) {
			case -5:
			case KEY_NUM5:
				// The flag is raised only while it is 0, so a press still waiting from an earlier
				// tick is not doubled.
				if (this.midlet.selectPressed == 0) {
					if (this.midlet.screenState != 13) {
						this.midlet.selectPressed = 1;
					}

					// The states past the main menu, except 15 and 13.
					if (this.midlet.screenState > 2 && this.midlet.screenState != 15
							&& this.midlet.screenState != 13) {
						this.midlet.menuLock = 2;
					} else if (this.midlet.screenState == 13) {
						this.midlet.renderReady  = 0;
						this.midlet.needsRefresh = 1;
						this.midlet.nameEntryForm.loadFields();
						this.midlet.display.setCurrent(this.midlet.nameEntryForm);
						this.midlet.submitRequested = true;
					}
				}
				break;
			case -4:
			case -3:
				break;
			case -2:
			case KEY_NUM8:
				// Up and down need menuLock 2.
				if (this.midlet.downPressed == 0 && this.midlet.menuLock == 2) {
					this.midlet.downPressed = 1;
				}
				break;
			case -1:
			case KEY_NUM2:
				if (this.midlet.upPressed == 0 && this.midlet.menuLock == 2) {
					this.midlet.upPressed = 1;
				}
				break;
			default:
				System.out.println(keyCode);
				// * or -6 also selects. On the scorecard notice it instead opens a new online list
				// form and starts its fetch count.
				if (keyCode == KEY_STAR || keyCode == -6) {
					if (this.midlet.selectPressed == 0 && this.midlet.screenState != 13) {
						this.midlet.selectPressed = 1;
					}

					if (this.midlet.screenState == 5) {
						// The press opens the list only; it is not kept as a select for the menu
						// that comes back after it.
						this.midlet.selectPressed = 0;
						this.midlet.scoreForm = new HighScoreForm(this.midlet);
						this.midlet.screenState = 12;
						this.midlet.scoreForm.fetchCounter = 1;
						this.midlet.display.setCurrent(this.midlet.scoreForm);
					}

					// On the submit prompt, * also means yes, and it stores the level first.
					if (this.midlet.screenState == 13) {
						this.midlet.renderReady  = 0;
						this.midlet.needsRefresh = 1;
						this.midlet.nameEntryForm.saveScore();
						this.midlet.nameEntryForm.loadFields();
						this.midlet.submitRequested = true;
						this.midlet.display.setCurrent(this.midlet.nameEntryForm);
					}
				} else if (keyCode == KEY_POUND || keyCode == -7) {
					if (this.midlet.screenState == 6) {
						this.midlet.screenState = 2;
					} else if (this.midlet.screenState == 5) {
						this.midlet.screenState = 2;
					} else if (this.midlet.screenState == 13) {
						this.midlet.submitRequested = false;
						this.midlet.playerScores[5] = this.midlet.score;
						this.midlet.renderReady     = 0;
						this.midlet.needsRefresh    = 1;
						this.midlet.nameEntryForm.saveScore();
						this.midlet.nameEntryForm.loadFields();
						this.midlet.screenState  = 2;
						this.midlet.display.setCurrent(this.midlet.nameEntryForm);
					} else if (this.midlet.screenState == 8) {
						this.midlet.screenState  = 2;
					}
				}
			}

		}
	}
}
