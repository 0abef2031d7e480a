import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ChicagoWars in MicroEmulator's headless mode and drives it through its own key and
 * command handlers, waiting on its timer with bounded polls.
 */
public abstract class GameHarness {
	protected ChicagoWars midlet;

	// keepStore false starts on an empty record store (under the test user.home set in the pom)
	protected void start(boolean keepStore) throws Exception {
		if (!keepStore) {
			// Removes the file-backed record stores that --rms file selects, so ScoreStore.load
			// gives null.
			deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
		}
		// --appclassloader system loads the MIDlet on the tests' class loader, so the cast below
		// and the direct field reads work.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "file", "ChicagoWars" });
		this.midlet = (ChicagoWars) MIDletBridge.getCurrentMIDlet();
	}

	protected void toMenu(boolean keepStore) throws Exception {
		this.start(keepStore);
		this.introToMenu();
	}

	// Waits for the intro, then select gives the main menu
	protected void introToMenu() throws InterruptedException {
		waitFor("intro", () -> this.midlet.screenState == 1 && this.midlet.transitionTimer == 5);
		// The intro's own frame clears a select that lands between a tick and its paint
		for (int tries = 0; tries < 20 && this.midlet.screenState != 2; ++tries) {
			this.menuKey(-5);
			Thread.sleep(100);
		}
		assertEquals(2, this.midlet.screenState);
	}

	protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Each wait polls every 10 ms and fails the test after 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	// Presses a key on the menu canvas and waits for the timer to take the latched press
	protected void menuKey(int key) throws InterruptedException {
		this.midlet.menuCanvas.keyPressed(key);
		// Without this wait, a second press could land before the timer has read the first.
		waitFor("key " + key + " taken", () -> this.midlet.upPressed == 0
				&& this.midlet.downPressed == 0 && this.midlet.selectPressed != 1);
	}

	// Moves the main menu's highlight down to row and selects it
	protected void select(int row) throws InterruptedException {
		// Only moves down, so it reaches rows above by wrapping from the last row to row 1. A row
		// the menu lacks never ends this loop.
		while (this.midlet.menuSelection != row) {
			this.menuKey(-2);
		}
		this.menuKey(-5);
	}

	protected void gameKey(int key) {
		this.midlet.gameCanvas.keyPressed(key);
	}

	// From the menu's first row to play: the mission text, then fire puts the car on the road
	protected void startGame() throws InterruptedException {
		this.select(1);
		waitFor("game canvas", () -> this.midlet.display.getCurrent() == this.midlet.gameCanvas);
		// '5' is fire, which closes the mission text.
		this.gameKey('5');
		// Keeps the spawner and the boss's lane changes off, so the test sets the cars itself
		this.midlet.spawnTimer = -100000;
	}

	// Plays on until the boss's shot takes the last life, then fire opens the submit prompt
	protected void loseGame() throws InterruptedException {
		this.midlet.lives = 1;
		this.midlet.bulletTimer = 40;
		waitFor("game over", () -> this.midlet.gamePhase == 1);
		this.toPrompt();
	}

	// Once the result screen takes keys, fire opens the submit prompt
	protected void toPrompt() throws InterruptedException {
		// Fire is sent only after both counters pass these values. The prompt is screenState 13
		// shown on the menu canvas.
		waitFor("result shown", () -> this.midlet.gameCanvas.blastFrame == 4
				&& this.midlet.gameCanvas.overTimer > 25);
		this.gameKey('5');
		waitFor("submit prompt", () -> this.midlet.screenState == 13
				&& this.midlet.display.getCurrent() == this.midlet.menuCanvas);
	}

	/**
	 * Fires the form's Command through the form's own listener, as a soft key would. The field
	 * must be declared in the form's class itself, since getDeclaredField skips inherited fields.
	 */
	protected static void command(Displayable form, String field) throws Exception {
		Field f = form.getClass().getDeclaredField(field);
		f.setAccessible(true);
		((CommandListener) form).commandAction((Command) f.get(form), form);
	}

	/**
	 * Joins only the StringItem texts, with no separator between them.
	 */
	protected static String text(Form form) {
		StringBuffer all = new StringBuffer();
		for (int idx = 0; idx < form.size(); ++idx) {
			if (form.get(idx) instanceof StringItem) {
				all.append(((StringItem) form.get(idx)).getText());
			}
		}
		return all.toString();
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory. A missing path does
	 * nothing.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
