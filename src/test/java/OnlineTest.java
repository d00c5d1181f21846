/*
 * Runs LogicSquares against a game server process launched from stubs/J2MEMultiplayerServlet.java
 * on a free local port. Before each test the server starts in its own JVM, and the test polls
 * until the port accepts a connection. After each test the process is destroyed, so scores, chat
 * names and messages never carry over between tests. The request helper acts as another player's
 * phone, letting tests seed server data or read back what the MIDlet sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the game does with its server, against the stand-in started as the README says, on a free
 * local port.
 */
public class OnlineTest {
  private Process server;
  private String url;
  private LogicSquares app;

  @Before
  public void startServer() throws Exception {
    int port = freePort();
    // The server's output and errors go to a log file under target.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/J2MEMultiplayerServlet.java", "" + port)
        .redirectOutput(new File("target/stand-in.log")).redirectErrorStream(true).start();
    url = "http://localhost:" + port + "/servlet/J2MEMultiplayerServlet";
    // Polls every 100 ms for up to 30 s. Past the deadline, the last connection failure is
    // rethrown.
    for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
      try (Socket socket = new Socket("localhost", port)) {
        break;
      } catch (Exception e) {
        if (System.currentTimeMillis() > end) throw e;
      }
    }
  }

  @After
  public void stopServer() {
    server.destroy();
  }

  private static int freePort() throws Exception {
    // Port 0 lets the system pick a free port. The socket is closed on return, so the server can
    // bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Sends a request as another player's phone would. */
  private String[] request(String command, String... fields) {
    try {
      // The reply lines come back as an array. An IOException becomes an AssertionError, so it
      // fails the test.
      return (String[]) HttpUtil.fetchLinesWithRetry(url, command, fields, 1).toArray(new String[0]);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Goes from the splash to the chat form and submits the name.
   */
  private void login(String name) {
    Phone.toMenu();
    Phone.select("Chat");
    Phone.form("Chat");
    Phone.type(name);
    Phone.command("OK");
  }

  @Test
  public void submittedScoreIsSentAndListed() throws Exception {
    app = Phone.start(url);
    Phone.toMenu();
    Phone.select("New game");
    Phone.await(() -> Phone.current() == app.game);
    Phone.solve();
    Phone.command("Quit");
    Phone.form("Quit");
    Phone.command("Yes");
    Phone.form("Submit score");
    Phone.type("ann");
    Phone.command("OK");
    Phone.await(() -> Phone.current() == app.menu);
    // The menu may return before the score reaches the server, so this polls until the list holds
    // one line.
    Phone.await(() -> request("c=s", "1.0.0", "", "Logic Squares").length == 1);
    assertEquals("ann 1", request("c=s", "1.0.0", "", "Logic Squares")[0]);
  }

  @Test
  public void highScoresListsServerScoresOrNoScoresText() throws Exception {
    app = Phone.start(url);
    Phone.toMenu();
    Phone.select("High scores");
    assertEquals("No scores yet.", Phone.form("High scores"));
    Phone.command("OK");
    Phone.await(() -> Phone.current() == app.menu);
    // Fields are version, name, title, "1" and score. The server sorts scores highest first, so
    // cy's 7 must be listed before bob's 3.
    request("c=ss", "1.0.0", "bob", "Logic Squares", "1", "3");
    request("c=ss", "1.0.0", "cy", "Logic Squares", "1", "7");
    Phone.select("High scores");
    assertEquals("1) cy 7\n2) bob 3\n", Phone.form("High scores"));
  }

  @Test
  public void highScoresWithoutServerShowsErrorThenMenu() throws Exception {
    // Nothing listens on a newly freed port, so the connection fails.
    app = Phone.start("http://localhost:" + freePort() + "/servlet/J2MEMultiplayerServlet");
    Phone.toMenu();
    Phone.select("High scores");
    Phone.await(() -> Phone.current() instanceof Alert);
    assertTrue(((Alert) Phone.current()).getString().startsWith("Unable to connect to the server: "));
    Phone.command("OK");
    Phone.await(() -> Phone.current() == app.menu);
  }

  @Test
  public void chatLoginWithTakenNameGetsOtherName() throws Exception {
    // Another phone takes bob first, so the server's loop answers bob2.
    request("c=l", "1.0.0", "bob", "Logic Squares");
    app = Phone.start(url);
    login("bob");
    assertEquals("The name bob is in use, so you are bob2.", Phone.form("Error"));
    Phone.command("OK");
    Phone.await(() -> Phone.current() == app.chat.chatForm);
  }

  @Test
  public void chatSendsRefreshesKeepsNewestAndLogsOut() throws Exception {
    // Limits the MIDlet's chat buffer to two messages.
    app = Phone.start(url, "Chat-Buffer-Max-Size: 2");
    login("bob");
    Phone.await(() -> Phone.current() == app.chat.chatForm);
    Phone.type("hi all");
    Phone.command("Send");
    Phone.await(() -> Phone.form("Chat").endsWith("bob: hi all\n"));
    Phone.type("  ");
    Phone.command("Send");
    request("c=c", "1.0.0", "ann", "Logic Squares", "0", "hello");
    request("c=c", "1.0.0", "cy", "Logic Squares", "0", "hey");
    Phone.command("Refresh");
    // With a buffer of two, only the newest two messages remain, newest first.
    Phone.await(() -> Phone.form("Chat").equals("cy: hey\nann: hello\n"));
    // Reading from id 0 gives "OK" plus hi all, hello and hey, which is 4 lines. A sent blank
    // message would make 5.
    assertEquals("a blank message is not sent", 4, request("c=c", "1.0.0", "dan", "Logic Squares", "0").length);
    Phone.command("Back");
    Phone.await(() -> Phone.current() == app.menu);
    // Back must log bob out, or the server would answer bob2. The test polls because the logout
    // may arrive after the menu shows.
    Phone.await(() -> request("c=l", "1.0.0", "bob", "Logic Squares")[0].equals("bob"));
  }
}
