/*
 * Drives LogicSquares with Server-URL aimed at localhost port 1, each test starting from a fresh
 * MIDlet and memory record store through Phone.start, which waits for the splash. Tests act only
 * through the MIDlet's own key, pointer and command handlers. They check the public fields of the
 * MIDlet and its GameBoard, the square colours sampled from the drawn board, and the text of forms
 * and alerts. Tests that call Phone.restart keep the record stores, so they can check what the
 * MIDlet reads back at its next start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** What the game does without its server, each from the MIDlet's start. */
public class OfflineTest {
  /**
   * Reassigned after Phone.restart, so later asserts read the new MIDlet and not the ended one.
   */
  private LogicSquares app;
  /**
   * Must be re-read from app after a restart, because the new MIDlet has its own board.
   */
  private GameBoard game;

  @Before
  public void start() throws Exception {
    app = Phone.start("http://localhost:1/servlet/J2MEMultiplayerServlet");
    game = app.game;
  }

  /**
   * Matches the menu item by prefix, then waits until the board is the current screen.
   */
  private void newGame() {
    Phone.toMenu();
    Phone.select("New game");
    Phone.await(() -> Phone.current() == game);
  }

  @Test
  public void startShowsSplashThenMenuUnderTrialAlert() {
    ((SplashCanvas) Phone.current()).keyPressed('5');
    // The fresh record store makes this a first run, so the full 30 days are left.
    Phone.await(() -> Phone.current() instanceof Alert);
    assertEquals("30 days left in your trial.", ((Alert) Phone.current()).getString());
    assertEquals(8, app.menu.getItemCount());
    assertEquals("New game", app.menu.getItem(0));
    // No OK is fired here, unlike Phone.toMenu, so the menu only becomes current once the alert
    // leaves by itself.
    Phone.await(() -> Phone.current() == app.menu);
  }

  @Test
  public void newGamePressesSquareAndNeighboursAndScoresSolvedBoard() {
    newGame();
    // The default difficulty deals a 3x3 board.
    assertEquals(3, game.boardSize);
    int[][] before;
    do { // until the press leaves the board unsolved, so that no new board is dealt
      before = Phone.colors();
      game.keyPressed('6');
      game.keyPressed('8');
      game.keyPressed('5');
    } while (game.moves == 0);
    int[][] after = Phone.colors();
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 3; col++) {
        // The expected pattern is that of a centre press: cells in row 1 or column 1 (the centre
        // and its four neighbours) change, and the four corners stay.
        assertEquals(row == 1 || col == 1, before[row][col] != after[row][col]);
      }
    }
    assertEquals(1, game.moves);
    // Phone.solve uses pointer presses. Solving earns one point and deals a new board, so the move
    // count drops back to 0.
    Phone.solve();
    assertEquals(1, game.score);
    assertEquals("a new board is dealt", 0, game.moves);
  }

  @Test
  public void cursorStopsAtBoardEdges() {
    newGame();
    // Five moves each way overshoot a 3x3 board, so the cursor must clamp at 0 and at boardSize-1
    // = 2.
    for (int i = 0; i < 5; i++) {
      game.keyPressed('2');
      game.keyPressed('4');
    }
    assertEquals(0, game.cursorRow);
    assertEquals(0, game.cursorCol);
    for (int i = 0; i < 5; i++) {
      game.keyPressed('8');
      game.keyPressed('6');
    }
    assertEquals(2, game.cursorRow);
    assertEquals(2, game.cursorCol);
  }

  @Test
  public void resetRestoresStartingColours() {
    newGame();
    int[][] start;
    do { // until the press leaves the board unsolved, so that no new board is dealt
      start = Phone.colors();
      Phone.command("Play");
    } while (game.moves == 0);
    // The press must have changed the top-left square, so Reset has something to undo.
    assertNotEquals(start[0][0], Phone.colors()[0][0]);
    Phone.command("Reset");
    assertArrayEquals(start, Phone.colors());
  }

  @Test
  public void cheatListsPressesAndSolvedBoardEarnsNoPoint() {
    newGame();
    Phone.command("Cheat");
    // The body is the heading, then one or more "(row,col)" lines with 1-based coordinates from 1
    // to 3, each ending in a newline.
    assertTrue(Phone.form("Cheat").matches("Press these squares:\n(\\([1-3],[1-3]\\)\n)+"));
    Phone.command("OK");
    Phone.await(() -> Phone.current() == game);
    Phone.solve();
    assertEquals(0, game.moves);
    // Once Cheat has been used, solving still deals a new board but adds no point.
    assertEquals(0, game.score);
  }

  @Test
  public void quitConfirmsThenGoesToMenuOrSubmitForm() {
    newGame();
    Phone.command("Quit");
    assertEquals("Do you really want to quit this game?", Phone.form("Quit"));
    Phone.command("No");
    Phone.await(() -> Phone.current() == game);
    Phone.command("Quit");
    Phone.form("Quit");
    Phone.command("Yes");
    Phone.await(() -> Phone.current() == app.menu);

    // The board now earns a point before Quit, and that turns the same Quit then Yes into the
    // score form instead of the menu.
    Phone.select("New game");
    Phone.await(() -> Phone.current() == game);
    Phone.solve();
    Phone.command("Quit");
    Phone.form("Quit");
    Phone.command("Yes");
    Phone.form("Submit score");
    Phone.command("Cancel");
    Phone.await(() -> Phone.current() == app.menu);
  }

  @Test
  public void chatLoginRefusesNameUnderTwoCharacters() {
    Phone.toMenu();
    Phone.select("Chat");
    Phone.form("Chat");
    // " a " has three characters raw, so this refusal shows the length is checked after trimming.
    Phone.type(" a ");
    Phone.command("OK");
    assertEquals("The name must be 2 to 12 characters long.", Phone.form("Error"));
    Phone.command("OK");
    Phone.form("Chat");
  }

  @Test
  public void difficultyCyclesAndIsKeptForNextGameAndStart() {
    Phone.toMenu();
    Phone.select("Difficulty");
    // One press moves the level from Easy to Medium, and the next game deals a 4x4 board.
    assertEquals("Difficulty: Medium", app.menu.getItem(3));
    Phone.select("New game");
    assertEquals(4, game.boardSize);
    // The record stores survive, so the new MIDlet must read back Medium and size its board before
    // any game starts.
    app = Phone.restart();
    game = app.game;
    Phone.toMenu();
    assertEquals("Difficulty: Medium", app.menu.getItem(3));
    assertEquals(4, game.boardSize);
    Phone.select("Difficulty");
    // Two more presses wrap past the third level back to Easy.
    Phone.select("Difficulty");
    assertEquals("Difficulty: Easy", app.menu.getItem(3));
  }

  @Test
  public void soundTogglesAndIsKeptAcrossStarts() {
    Phone.toMenu();
    Phone.select("Sound");
    assertEquals("Sound: Off", app.menu.getItem(4));
    app = Phone.restart();
    Phone.toMenu();
    assertEquals("Sound: Off", app.menu.getItem(4));
    Phone.select("Sound");
    assertEquals("Sound: On", app.menu.getItem(4));
  }

  @Test
  public void helpShowsTextWithLineBreaks() {
    Phone.toMenu();
    Phone.select("Help");
    String text = Phone.form("Help");
    assertTrue(text.startsWith("Make every square the same colour.\nPressing"));
    assertFalse(text.contains("\\n"));
    Phone.command("OK");
    Phone.await(() -> Phone.current() == app.menu);
  }

  @Test
  public void aboutShowsTitleAndVersion() {
    Phone.toMenu();
    Phone.select("About");
    String text = Phone.form("About");
    assertTrue(text.startsWith("Logic Squares\n"));
    assertTrue(text.endsWith("\nversion 1.0.0"));
    Phone.command("OK");
    Phone.await(() -> Phone.current() == app.menu);
  }

  @Test
  public void exitConfirmsThenEndsMidlet() {
    Phone.toMenu();
    Phone.select("Exit");
    assertEquals("Do you really want to exit?", Phone.form("Exit"));
    Phone.command("No");
    Phone.await(() -> Phone.current() == app.menu);
    Phone.select("Exit");
    Phone.form("Exit");
    Phone.command("Yes");
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }

  @Test
  public void expiredTrialBlocksPlayScoresChatAndSound() throws Exception {
    Phone.toMenu();
    // The store already exists from the first start, so it is opened without creating it. Record 1
    // is overwritten with an 8-byte first-run time 31 days back: 31*24*60*60*1000 = 2,678,400,000
    // ms, which overflows int, hence 31L.
    RecordStore trial = RecordStore.openRecordStore("trial", false);
    ByteArrayOutputStream firstRun = new ByteArrayOutputStream();
    new DataOutputStream(firstRun).writeLong(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
    trial.setRecord(1, firstRun.toByteArray(), 0, 8);
    trial.closeRecordStore();
    app = Phone.restart();
    game = app.game;
    // Thirty-one days into a 30-day trial shows 0 and not a negative count.
    assertEquals("0 days left in your trial.", Phone.toMenu().getString());

    for (String item : new String[] {"New game", "High scores", "Chat", "Sound"}) Phone.select(item);
    // A fixed pause instead of Phone.await, since it checks that no screen opens, and await can
    // only wait for something to happen.
    Thread.sleep(500);
    assertEquals(app.menu, Phone.current());
    assertEquals(0, game.gameCount);
    assertEquals("Sound: On", app.menu.getItem(4));
    // Difficulty and Help stay usable after expiry.
    Phone.select("Difficulty");
    assertEquals("Difficulty: Medium", app.menu.getItem(3));
    Phone.select("Help");
    Phone.form("Help");
  }

  @Test
  public void resumeShowsScreenCurrentAtPause() throws Exception {
    newGame();
    // The screen is swapped to the menu while paused, so startApp must bring back the board that
    // was current at pause.
    MIDletBridge.getMIDletAccess(app).pauseApp();
    Display.getDisplay(app).setCurrent(app.menu);
    Phone.await(() -> Phone.current() == app.menu);
    MIDletBridge.getMIDletAccess(app).startApp();
    Phone.await(() -> Phone.current() == game);
  }
}
