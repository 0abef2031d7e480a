/*
 * Exercises the online scorecard and score submission against the ScoreServer program run as a
 * separate process. Every HTTP request in this JVM, the game's and the test's own get calls alike,
 * goes through a proxy on a local port, so requests for SERVER reach that process, or nothing when
 * a test leaves it stopped. Tests seed and read scores with get, open the scorecard from menu row
 * 5, and submit after losing a game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OnlineTest extends GameHarness {
	/**
	 * The host in this base is reached through the proxy set before each test.
	 */
	static final String SERVER = "http://www.examplegames.example/backend/";
	int port;
	Process server;

	@Before
	public void pointTheProxyAtThisMachine() throws Exception {
		// Binding port 0 takes a free port from the system, and the socket closes at once so the
		// server process can listen on it.
		try (ServerSocket free = new ServerSocket(0)) {
			this.port = free.getLocalPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + this.port);
	}

	// Starts the stand-in as the README does: java stubs/ScoreServer.java PORT
	void startServer() throws Exception {
		// Runs the server's source file with this JVM's own java launcher; stderr is merged so the
		// first line read is the server's output.
		this.server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + this.port)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(this.server.getInputStream()));
		// Reading the announcement blocks until the server is listening, so no request races its
		// start.
		assertTrue(out.readLine().startsWith("ScoreServer listening"));
	}

	@After
	public void stopServer() {
		// Tests that never start the server leave this null.
		if (this.server != null) {
			this.server.destroy();
		}
	}

	static String get(String path) throws Exception {
		// The \A delimiter makes next() return the whole body; an empty body, which the server
		// sends with no content, gives "".
		try (InputStream in = new URL(SERVER + path).openStream(); Scanner all = new Scanner(in).useDelimiter("\\A")) {
			return all.hasNext() ? all.next() : "";
		}
	}

	private void openScorecard() throws InterruptedException {
		this.select(5);
		assertEquals(5, this.midlet.screenState);
		// '*' on the state 5 screen opens the scorecard form.
		this.midlet.menuCanvas.keyPressed('*');
		waitFor("scorecard", () -> this.midlet.display.getCurrent() == this.midlet.scoreForm);
	}

	// Loses a game with the given score, answers Yes ('*') and fills in the name form
	private void submitAfterGame(int score, String name) throws Exception {
		this.startGame();
		this.midlet.score = score;
		this.loseGame();
		// '*' answers Yes; the filled name form's OK leads to the submit form, which lists the
		// fields and, after its own OK, a wait message.
		this.midlet.menuCanvas.keyPressed('*');
		waitFor("name form", () -> this.midlet.display.getCurrent() == this.midlet.nameEntryForm);
		this.midlet.nameField.setString(name);
		this.midlet.emailField.setString("al@x.example");
		this.midlet.countryField.setString("USA");
		command(this.midlet.nameEntryForm, "okCommand");
		waitFor("submit form", () -> this.midlet.display.getCurrent() == this.midlet.submitForm);
		assertEquals("Submit Points", this.midlet.submitForm.getTitle());
		assertEquals("Name: " + name + "\nEmail: al@x.example\nContrystr: USA\nScore: " + score + "\n", text(this.midlet.submitForm));
		command(this.midlet.submitForm, "okCommand");
		assertTrue(text(this.midlet.submitForm).endsWith("Submiting your score please wait..."));
	}

	@Test
	public void globalScorecardListsTheSubmittedEntriesBestFirst() throws Exception {
		this.startServer();
		get("scoresubmission.asp?game=CHICAGOWARS&name=Lo&score=20&series=SE1&email=&country=");
		get("scoresubmission.asp?game=CHICAGOWARS&name=Hi&score=50&series=SE1&email=&country=");
		this.toMenu(false);
		this.select(5);
		this.menuKey('#');
		assertEquals(2, this.midlet.screenState);
		this.openScorecard();
		waitFor("please wait", () -> text(this.midlet.scoreForm).equals("Please wait while retrieving online scores..."));
		waitFor("scores", () -> text(this.midlet.scoreForm).startsWith("Top 10 scores"));
		assertEquals("Top 10 scores\n1. Hi - 50\n2. Lo - 20\n", text(this.midlet.scoreForm));
		command(this.midlet.scoreForm, "backCommand");
		assertEquals(2, this.midlet.screenState);
		waitFor("menu", () -> this.midlet.display.getCurrent() == this.midlet.menuCanvas);
	}

	@Test
	public void unreachableServerShowsTheConnectionErrorThenTheMenu() throws Exception {
		this.toMenu(false);
		this.openScorecard();
		// With nothing listening on the proxy port the fetch fails into a Connection Error alert,
		// which then gives way to the menu.
		waitFor("alert", () -> this.midlet.display.getCurrent() instanceof Alert);
		assertEquals("Connection Error", this.midlet.display.getCurrent().getTitle());
		waitFor("menu", () -> this.midlet.display.getCurrent() == this.midlet.menuCanvas);
		assertEquals(2, this.midlet.screenState);
	}

	@Test
	public void submittedScoreReachesTheServerAndTheScorecard() throws Exception {
		this.startServer();
		this.toMenu(false);
		this.submitAfterGame(57, "Al Capo");
		waitFor("menu", () -> this.midlet.screenState == 2 && this.midlet.display.getCurrent() == this.midlet.menuCanvas);
		// The space in the submitted name reaches the server as an underscore.
		assertEquals("Al_Capo~~57~~", get("globalhighscore.asp?game=CHICAGOWARS&series=SE1&top=10"));
		this.openScorecard();
		waitFor("scores", () -> text(this.midlet.scoreForm).startsWith("Top 10 scores"));
		assertEquals("Top 10 scores\n1. Al_Capo - 57\n", text(this.midlet.scoreForm));
	}

	@Test
	public void failedSubmitIsSentByTryAgainOnceTheServerIsUp() throws Exception {
		this.toMenu(false);
		// The server is down for this submit, so it fails; Try Again, once the server is started,
		// sends the same score.
		this.submitAfterGame(44, "Di");
		waitFor("failure", () -> text(this.midlet.submitForm).endsWith("Connection Failed\n"));
		this.startServer();
		command(this.midlet.submitForm, "retryCommand");
		waitFor("menu", () -> this.midlet.screenState == 2);
		assertEquals("Di~~44~~", get("globalhighscore.asp?game=CHICAGOWARS&series=SE1&top=10"));
	}

	@Test
	public void cancelAfterAFailedSubmitKeepsTheScoreOnThePhone() throws Exception {
		this.toMenu(false);
		this.submitAfterGame(99, "Di");
		waitFor("failure", () -> text(this.midlet.submitForm).endsWith("Connection Failed\n"));
		// Cancel after the failure still stores the score and the profile on the phone.
		command(this.midlet.submitForm, "cancelCommand");
		assertEquals(2, this.midlet.screenState);
		waitFor("menu", () -> this.midlet.display.getCurrent() == this.midlet.menuCanvas);
		assertTrue(ScoreStore.load().startsWith("Di@99/"));
		assertTrue(ScoreStore.load().endsWith("$Di::al@x.example::USA::^^1"));
	}
}
