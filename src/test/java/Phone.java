import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: starts LogicSquares in MicroEmulator's Headless host inside the test JVM, with the
 * attributes of a run, and drives it through its own handlers as a player would.
 */
final class Phone {
  static LogicSquares app;

  /**
   * Starts the MIDlet in a fresh memory RMS with the attributes of stubs/LogicSquares.jad and the
   * jar manifest, Server-URL pointed at serverUrl, and further "Name: value" attributes; waits
   * for the splash.
   */
  static LogicSquares start(String serverUrl, String... attributes) throws Exception {
    List<String> lines = new ArrayList<>(Arrays.asList(attributes));
    lines.addAll(Files.readAllLines(Paths.get("stubs/LogicSquares.jad")));
    lines.addAll(Files.readAllLines(Paths.get("target/classes/META-INF/MANIFEST.MF")));
    Set<String> names = new HashSet<>();
    StringBuilder jad = new StringBuilder();
    for (String line : lines) {
      if (line.startsWith("Server-URL:")) line = "Server-URL: " + serverUrl;
      if (names.add(line.substring(0, line.indexOf(':')))) jad.append(line).append('\n');
    }
    File file = File.createTempFile("LogicSquares", ".jad");
    file.deleteOnExit();
    Files.write(file.toPath(), jad.toString().getBytes("UTF-8"));
    Headless.main(new String[] {"--quiet", "--appclassloader", "system", "LogicSquares", "--propertiesjad", file.getPath()});
    return started();
  }

  /** Starts the MIDlet again in the same emulator, so its record stores stay. */
  static LogicSquares restart() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return started();
  }

  private static LogicSquares started() {
    app = (LogicSquares) MIDletBridge.getCurrentMIDlet();
    await(() -> current() instanceof SplashCanvas);
    return app;
  }

  /** Presses a key on the splash, then dismisses the trial alert over the menu; returns it. */
  static Alert toMenu() {
    ((SplashCanvas) current()).keyPressed('5');
    await(() -> current() instanceof Alert);
    Alert alert = (Alert) current();
    command("OK");
    await(() -> current() == app.menu);
    return alert;
  }

  static Displayable current() {
    return Display.getDisplay(app).getCurrent();
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
  }

  /** Fires the command with this label on the current screen, as its soft key does. */
  static void command(String label) {
    for (Object ui : display().getCurrentUI().getCommandsUI()) {
      Command command = ((CommandUI) ui).getCommand();
      if (command.getLabel().equals(label)) {
        display().commandAction(command, current());
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + current());
  }

  /** Moves the menu right until the item that starts with text is selected, then presses 5. */
  static void select(String text) {
    MenuCanvas menu = app.menu;
    for (int i = 0; i < menu.getItemCount() && !menu.getItem(menu.getSelectedIndex()).startsWith(text); i++) {
      menu.keyPressed('6');
    }
    menu.keyPressed('5');
  }

  /** Waits for a form with this title and returns the text of its string items. */
  static String form(String title) {
    await(() -> current() instanceof Form && title.equals(current().getTitle()));
    Form form = (Form) current();
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < form.size(); i++) {
      if (form.get(i) instanceof StringItem) text.append(((StringItem) form.get(i)).getText());
    }
    return text.toString();
  }

  /** Types text into the first text field of the current form. */
  static void type(String text) {
    Form form = (Form) current();
    for (int i = 0; i < form.size(); i++) {
      if (form.get(i) instanceof TextField) {
        ((TextField) form.get(i)).setString(text);
        return;
      }
    }
  }

  /** The colour of each square of the game board as drawn. */
  static int[][] colors() {
    GameBoard game = app.game;
    Image screen = Image.createImage(game.getWidth(), game.getHeight());
    game.paint(screen.getGraphics());
    int[][] colors = new int[game.boardSize][game.boardSize];
    int[] pixel = new int[1];
    for (int row = 0; row < game.boardSize; row++) {
      for (int col = 0; col < game.boardSize; col++) {
        screen.getRGB(pixel, 0, 1, x(col) + 1, y(row) + 1, 1, 1);
        colors[row][col] = pixel[0];
      }
    }
    return colors;
  }

  /** Where a square starts; the board leaves 3 pixels between squares. */
  static int x(int col) {
    GameBoard game = app.game;
    return game.gridLeft + col * (game.tile1.getWidth() + 3);
  }

  static int y(int row) {
    GameBoard game = app.game;
    return game.gridTop + row * (game.tile1.getHeight() + 3);
  }

  /**
   * Solves the board with the fewest pointer presses, so that no earlier press solves it: tries
   * the sets of presses by size on the two colours shown, each press toggling a square and its
   * four neighbours.
   */
  static void solve() {
    GameBoard game = app.game;
    int[][] colors = colors();
    int n = game.boardSize;
    for (int size = 1; size <= n * n; size++) {
      for (int presses = 1; presses < 1 << n * n; presses++) {
        if (Integer.bitCount(presses) != size) continue;
        boolean[][] flipped = new boolean[n][n];
        for (int i = 0; i < n * n; i++) {
          if ((presses >> i & 1) == 0) continue;
          int row = i / n, col = i % n;
          for (int[] d : new int[][] {{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            if (row + d[0] >= 0 && row + d[0] < n && col + d[1] >= 0 && col + d[1] < n) {
              flipped[row + d[0]][col + d[1]] ^= true;
            }
          }
        }
        boolean same = true;
        for (int i = 0; i < n * n; i++) {
          same &= (colors[i / n][i % n] == colors[0][0]) == (flipped[i / n][i % n] == flipped[0][0]);
        }
        if (same) {
          for (int i = 0; i < n * n; i++) {
            if ((presses >> i & 1) == 1) game.pointerPressed(x(i % n) + 1, y(i / n) + 1);
          }
          return;
        }
      }
    }
    throw new AssertionError("no solution");
  }

  /** Waits up to 10 s for the condition. */
  static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + current() + " " + current().getTitle());
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
