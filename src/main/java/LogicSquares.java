import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * This is the MIDlet.
 */


 public class LogicSquares extends MIDlet
                          implements CommandListener {

  /** Points to the language strings for this application session */
  static StringTable strings;
  /**
   * Default server endpoint; initialize() replaces it when the Server-URL application property is
   * set.
   */
  String serverUrl = "http://www.games.example/servlet/J2MEMultiplayerServlet";
  String title, version, userName;
  /** Points to the Canvas forming the menu */
  MenuCanvas menu;
  /** Points to the Canvas forming the game board */
  GameBoard game;
  /** Points to the ChatScreen instance for this application session */
  ChatScreen chat;
  /** Menu command objects */
  private Command exitCommand, selectCommand, mainSelectCommand, quitCommand,
                  okCommand, backCommand, submitCommand, cancelCommand,
                  dismissCommand, yesExitCommand, noExitCommand, yesQuitCommand,
                  noQuitCommand, playCommand, resetCommand, cheatCommand;
  /** Flag indicating if the application instance has been started at least once. */
  private boolean started = false;
  /** Flag indicating if we are in expired trial mode. */
  private boolean trialExpired = false;
  /**
   * resumeDisplay is captured in pauseApp() and restored once by startApp(); returnDisplay is
   * where the dismiss command goes back to from showMessage().
   */
  private Displayable resumeDisplay, returnDisplay;
  boolean initialized = false;
  /**
   * Cap for the name text fields and the upper bound checked by submitScore() and joinChat(); the
   * lower bound there is 2 characters.
   */
  static int maxNameLength = 12;
  private TextField nameField;
  /**
   * Set while a score submission runs, so a second submission started meanwhile returns at once.
   */
  private boolean busy = false;


  public LogicSquares() {
    // Create game board canvas
    game = new GameBoard(this);
  }


  /**
   * Runs on a background thread started from startApp() while the splash shows. The order of menu
   * items added here is relied on by setDifficulty() and setSound(), which replace items by
   * position.
   */
  private void initialize() {
  	boolean send = false;
  	try {
  		// The key name only selects which variant of the string table loads; any Throwable from
  		// the lookup leaves send false.
  		send = "Send".equals(game.getKeyName(-14))
  		    || "Enter".equals(game.getKeyName(-14))
  		    ;
  	} catch (Throwable t) {
  	}
    // Load the language strings
    strings = StringTable.load("LogicSquaresStrings", send);
    
    // Load application properties
    title = strings.get("title");
    // Sent as the first parameter of every server request.
    version = getAppProperty("MIDlet-Version");
    if (getAppProperty("Server-URL")!=null)
      serverUrl = getAppProperty("Server-URL");

    // Create menu commands
    if (strings.get("menu.select")!=null) {      
      // Optional commands are created only when their string exists; every later addCommand of
      // these checks for null.
      selectCommand = new Command(strings.get("menu.select"), Command.SCREEN, 3);
    }
    if (strings.get("menu.main.select")!=null)
      mainSelectCommand = new Command(strings.get("menu.main.select"), Command.SCREEN, 3);
    exitCommand = new Command(strings.get("menu.exit"), Command.EXIT, 99);
    quitCommand = new Command(strings.get("menu.quit"), Command.BACK, 4);
    dismissCommand = new Command(strings.get("cmd.dismissForm"), Command.OK, 1);
    // The yes/no pairs for exit and quit are separate objects so commandAction() can tell by
    // identity which confirmation they came from.
    yesExitCommand = new Command(strings.get("cmd.yes"), Command.OK, 1);
    noExitCommand = new Command(strings.get("cmd.no"), Command.CANCEL, 2);
    yesQuitCommand = new Command(strings.get("cmd.yes"), Command.OK, 1);
    noQuitCommand = new Command(strings.get("cmd.no"), Command.CANCEL, 2);
    if (strings.get("menu.play")!=null) {
      playCommand = new Command(strings.get("menu.play"), Command.SCREEN, 10);
    }
    resetCommand = new Command(strings.get("menu.reset"), Command.SCREEN, 20);
    cheatCommand = new Command(strings.get("menu.cheat"), Command.SCREEN, 30);

    // Load game settings from record stores
    RecordStore store = null;
    // Record 1 of "sound" holds one byte, 1 when game.sound is true. The first run writes the
    // current value so setSound() later has a record 1 to replace. Read or open failures keep the
    // default.
    try {
	    store = RecordStore.openRecordStore("sound", true);
	    if (store.getNumRecords()==0) {
	      byte[] data = new byte[] {(byte)(game.sound ? 1 : 0)};
	      store.addRecord(data, 0, data.length);
	    } else {
	      game.sound = store.getRecord(1)[0]==1;
	    }
	  } catch (Throwable t) {
	    
	  } finally {
	    try {
	      store.closeRecordStore();
	    } catch (Throwable t) { }
    }
    try {
	    // Record 1 of "difficulty" holds game.boardSize as one byte; the menu and
	    // cycleDifficulty() handle 3 to 5.
	    store = RecordStore.openRecordStore("difficulty", true);
	    if (store.getNumRecords()==0) {
	      byte[] data = new byte[] {game.boardSize};
	      store.addRecord(data, 0, data.length);
	    } else {
	      game.boardSize = store.getRecord(1)[0];
	    }
	  } catch (Throwable t) {
	    
	  } finally {
	    try {
	      store.closeRecordStore();
	    } catch (Throwable t) { }
    }
    
    // Add new game canvas commands
    game.setCommandListener(this);
    game.addCommand(quitCommand);
    if (playCommand!=null) game.addCommand(playCommand);
    game.addCommand(resetCommand);
    game.addCommand(cheatCommand);

    // Setup menu canvas commands
    menu.setCommandListener(this);
    if (mainSelectCommand!=null) menu.addCommand(mainSelectCommand);
      
    // Populate menu
    menu.addItem(strings.get("menu.newGame"));
    if (strings.get("menu.scores")!=null) menu.addItem(strings.get("menu.scores"));
    if (strings.get("menu.chat")!=null) menu.addItem(strings.get("menu.chat"));
    // The difficulty item sits at index 1, plus one each for the scores and chat items when
    // present. setDifficulty() recomputes the same index, so the insertion order here must match
    // it.
    if (game.boardSize==3)
      menu.addItem(strings.get("menu.difficulty")+": "+strings.get("menu.difficulty1"));
    else if (game.boardSize==4)
      menu.addItem(strings.get("menu.difficulty")+": "+strings.get("menu.difficulty2"));
    else if (game.boardSize==5)
      menu.addItem(strings.get("menu.difficulty")+": "+strings.get("menu.difficulty3"));
    // The sound item must stay fourth from the end, before help, about and exit, because
    // setSound() replaces getItemCount()-4. Without both sound strings there is no item and
    // game.sound is forced false.
    if (strings.get("menu.soundOff")!=null && strings.get("menu.soundOn")!=null) {
      menu.addItem(game.sound ? strings.get("menu.soundOff") : strings.get("menu.soundOn"));
    } else {
      game.sound = false;
    }
    menu.addItem(strings.get("menu.help"));
    menu.addItem(strings.get("menu.about"));
    menu.addItem(strings.get("menu.exit"));
    // Set only after all commands and menu items exist.
    initialized = true;
  }


  /**
   * Initialize the application and show the splash screen.
   */
  public final void startApp() {
    // Reset the game display when the MIDlet is resumed
    if (!started) {
      // Everything is built only on the first start; later calls follow pauseApp() and just
      // restore the display.
      started = true;
      menu = new MenuCanvas();
      // Set title image
      Image bg = null;        
      Image titleImage = null;
      Image splash = null;
      // A missing image leaves null; the menu then fills with its plain color instead.
      try { titleImage = Image.createImage("/splash_title.png"); }
      catch (Exception e) {
      }
      menu.setTitleImage(titleImage);
      // Set background
      try { bg = Image.createImage("/splash_bg.png");
      } catch (Throwable t) { }
      menu.setBackground(bg);
      if (game.background==null)
        game.background = bg;
      // Image used during the splash screen
      try { splash = Image.createImage("/splash1.png");
      } catch (Exception e) { }
      // Background color for the main splash screen
      int col = Integer.parseInt(
      			getAppProperty("Splash-Main-BG-Color")!=null ? getAppProperty("Splash-Main-BG-Color") : "0"
      			, 16);
      // Background color for the second splash screen
      int col1 = Integer.parseInt(
                  getAppProperty("Splash1-BG-Color")!=null ? getAppProperty("Splash1-BG-Color") : "0"
                  , 16);
      // Colors are hex strings, e.g. "FF0000" gives 0xFF0000; an absent property gives 0.
      SplashCanvas sp;
      // If there is no second splash, show the title splash for 3 seconds
      if (splash==null) {
        sp = new SplashCanvas(menu, bg, titleImage, 3000, col, this);
      // Otherwise, show the second splash for 1 second, then the title splash for 2 seconds,
      // then the menu
      } else {
        SplashCanvas sp2 = new SplashCanvas(menu, bg, titleImage, 2000, col, this);
        sp = new SplashCanvas(sp2, null, splash, 1000, col1, this);
      }
      // The splash shows at once while initialize() fills the menu on its own thread.
      Display.getDisplay(this).setCurrent(sp);

      // Start menu initialization in a separate thread
      (new Thread() { public final void run() { initialize(); }}).start();

    } else {
      // Cleared after use so a later resume with no saved display shows the menu.
      if (resumeDisplay!=null) {
        Display.getDisplay(this).setCurrent(resumeDisplay);
      } else {
        Display.getDisplay(this).setCurrent(menu);
      }
      resumeDisplay = null;
    }
  }


  /**
   * Save settings and the current display.
   */
  public final void pauseApp() {
    // Save the current display
    resumeDisplay = Display.getDisplay(this).getCurrent();
  }


  /**
   * Destroy must cleanup everything not handled by the garbage collector.
   * In this case there is nothing to cleanup.
   */
  public final void destroyApp(boolean unconditional) {
  }


  /**
   * Receive commands from the menu and from dialogs.
   */
  public final void commandAction(Command c, Displayable s) {
    // From main display menu
    if (s==menu && (c==List.SELECT_COMMAND
                    || c==selectCommand || c==mainSelectCommand)) {
      String cmd = menu.getItem(menu.getSelectedIndex());
      // Items are matched by their text. An expired trial blocks new game, scores, chat and sound,
      // while difficulty, help, about and exit still work.
      if (cmd.equals(strings.get("menu.newGame")) && !trialExpired) {
        game.startGame();
        Display.getDisplay(this).setCurrent(game);
      } else if (cmd.equals(strings.get("menu.scores")) && !trialExpired) {
        showScores();
      } else if (cmd.equals(strings.get("menu.chat")) && !trialExpired) {
        Form chatForm = new Form(strings.get("login.title"));
        try {
          chatForm.append(new ImageItem("", Image.createImage("/chat.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
        } catch (Throwable t) {  }
        // This field is shared by the chat login and score submit forms; okCommand or
        // submitCommand decides which handler reads it.
        nameField = new TextField(strings.get("login.label"), null, maxNameLength, TextField.ANY);
        chatForm.append(nameField);
        if (strings.get("chat.disclaimer")!=null) {
          chatForm.append(new StringItem(null, strings.get("chat.disclaimer")));
        }
        chatForm.setCommandListener(this);
        // Created once on first use and reused on every later form.
        if (okCommand==null) okCommand = new Command(strings.get("menu.ok"), Command.OK, 1);
        chatForm.addCommand(okCommand);
        if (backCommand==null) backCommand = new Command(strings.get("menu.back"), Command.BACK,  4);
        chatForm.addCommand(backCommand);
        Display.getDisplay(this).setCurrent(chatForm);
      } else if (cmd.startsWith(strings.get("menu.difficulty"))) {
        // The difficulty item carries a ": level" suffix, so it is matched by prefix above.
        cycleDifficulty();
      } else if (cmd.equals(strings.get("menu.soundOff")) && !trialExpired) {
        setSound(false);
      } else if (cmd.equals(strings.get("menu.soundOn")) && !trialExpired) {
        setSound(true);
      } else if (cmd.equals(strings.get("menu.help"))) {
        showHelp();
      } else if (cmd.equals(strings.get("menu.about"))) {
        showAbout();
      } else if (cmd.equals(strings.get("menu.exit"))) {
        if (strings.get("confirmexit.label")!=null) {
          showExitConfirm();
        } else {
          exitApp();
        }
      }

    // From chat login screen
    } else if (c==okCommand) {
      joinChat();

    // From chat login or score submit screen
    } else if (c==backCommand || c==cancelCommand) {
      Display.getDisplay(this).setCurrent(menu);

    } else if (c==submitCommand) {
      // Save score on server then return to the menu
      submitScore();

    } else if (c==dismissCommand) {
      // Goes back to the display recorded by the last showMessage() call.
      Display.getDisplay(this).setCurrent(returnDisplay);

    } else if (c==exitCommand) {
      if (strings.get("confirmexit.label")!=null) {
        showExitConfirm();
      } else {
        exitApp();
      }

    } else if (c==quitCommand) {
      // Quitting a game asks first only when a confirmation text exists, then offers score
      // submission.
      if (strings.get("confirmquit.label")!=null) {
        showQuitConfirm();
      } else {
        showSubmitForm();
      }

    } else if (c==yesExitCommand) {
      exitApp();

    } else if (c==noExitCommand) {
      Display.getDisplay(this).setCurrent(menu);

    } else if (c==yesQuitCommand) {
      showSubmitForm();

    } else if (c==noQuitCommand) {
      Display.getDisplay(this).setCurrent(game);

    } else if (c==playCommand) {
      game.onSelect();

    } else if (c==resetCommand) {
      game.resetBoard();

    } else if (c==cheatCommand) {
      game.showCheat();
    }
  }


  private void showExitConfirm() {
    Form form = new Form(strings.get("menu.exit"));
    form.append(strings.get("confirmexit.label"));
    form.setCommandListener(this);
    form.addCommand(yesExitCommand);
    form.addCommand(noExitCommand);
    Display.getDisplay(this).setCurrent(form);
  }


  private void exitApp() {
    // Destroy the application
    notifyDestroyed();
  }


  private void showQuitConfirm() {
    Form form = new Form(strings.get("menu.quit"));
    form.append(strings.get("confirmquit.label"));
    form.setCommandListener(this);
    form.addCommand(yesQuitCommand);
    form.addCommand(noQuitCommand);
    Display.getDisplay(this).setCurrent(form);
  }


  private void showSubmitForm() {
    // Submission is offered only when scores are enabled and the score is positive; otherwise play
    // returns straight to the menu.
    if (strings.get("menu.scores")!=null && game.score>0) {
	    Form submitForm = new Form(strings.get("submitscore.title"));
	    this.nameField = new TextField(strings.get("submitscore.label"), null, maxNameLength, TextField.ANY);
	    submitForm.append(nameField);
	    submitForm.setCommandListener(this);
	    if (submitCommand==null) submitCommand = new Command(strings.get("menu.ok"), Command.OK, 1);
	    submitForm.addCommand(submitCommand);
	    if (cancelCommand==null) cancelCommand = new Command(strings.get("menu.cancel"), Command.CANCEL,  4);
	    submitForm.addCommand(cancelCommand);
	    Display.getDisplay(this).setCurrent(submitForm);
    } else {
      Display.getDisplay(this).setCurrent(menu);
    }
  }


  /**
   * Request the score list from the server and display it in a form.
   */
  private void showScores() {
    (new Thread(new Runnable() {
	      public final void run() {
		      try {
		        // Score list request: version, an empty name and the title.
		        Vector scores = HttpUtil.fetchLinesWithRetry(
		                          serverUrl,
		                          "c=s", new String[] {
		                            version,
		                            "",
		                            title
		                          }, 3);
		        StringBuffer buf = new StringBuffer();
		        if (game.hasPttKey) buf.append('\n');
		        for (int x=0; x<scores.size(); x++) {
		          // Lines are numbered from 1, e.g. "1) " followed by the first line.
		          buf.append(x+1).append(") ").append(scores.elementAt(x).toString()).append('\n');
		        }
		        // Only a fully empty buffer gets the no-scores text; the leading newline above
		        // counts as content.
		        if (buf.length()==0) {
              buf.append(strings.get("scores.noScores"));
            }
            Image image = null;
            try {
              image = Image.createImage("/icon_scores.png");
            } catch (Throwable t) { }
		        showMessage(strings.get("menu.scores"), buf.toString(), image, menu);

		      } catch (Throwable t) {
            Alert alert =
            new Alert(strings.get("error.title"), strings.get("error.unableToConnect")+": "+t, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(LogicSquares.this).setCurrent(alert, menu);
        }
      }
    })).start();
  }


  /**
   * Cycles 3, 4, 5 and back, e.g. boardSize 5 gives 6, which wraps to 3.
   */
  private void cycleDifficulty() {
    byte level = (byte)(game.boardSize + 1);
    if (level>5) level = 3;
    setDifficulty(level);
  }


  private void setDifficulty(byte level) {
  	this.game.boardSize = level;
    // With scores and chat present the difficulty item is at index 3 (new game 0, scores 1, chat
    // 2); each missing optional item moves it down by one.
    int index = 3;
    if (strings.get("menu.scores")==null) index--;
    if (strings.get("menu.chat")==null) index--;
    if (game.boardSize==3) {
      menu.setItem(index,
                   strings.get("menu.difficulty")+": "+
                   strings.get("menu.difficulty1"));
    } else if (game.boardSize==4) {
      menu.setItem(index,
                   strings.get("menu.difficulty")+": "+
                   strings.get("menu.difficulty2"));
    } else if (game.boardSize==5) {
      menu.setItem(index,
                   strings.get("menu.difficulty")+": "+
                   strings.get("menu.difficulty3"));
    }
    RecordStore store = null;
    try {
      // Open store and save settings
      store=RecordStore.openRecordStore("difficulty", true);
      byte[] data = new byte[] {game.boardSize};
      // Replaces record 1, which initialize() created on the first run; failures are ignored.
      store.setRecord(1, data, 0, data.length);
    } catch (Throwable t) {
      
    } finally {
      try {
        store.closeRecordStore();
      } catch (Throwable t) { }
    }
  }


  private void setSound(boolean set) {
    game.sound = set;
    // With the full menu of 8 items this is index 4: sound, then help, about and exit.
    menu.setItem(menu.getItemCount() - 4, set ? strings.get("menu.soundOff") : strings.get("menu.soundOn"));
    RecordStore store = null;
    try {
      // Open store and save settings
      store=RecordStore.openRecordStore("sound", true);
      byte[] data = new byte[] {set ? (byte)1 : (byte)0};
      store.setRecord(1, data, 0, data.length);
    } catch (Throwable t) {
      
    } finally {
      try {
        store.closeRecordStore();
      } catch (Throwable t) { }
    }
  }


  /**
   * Shows help text to the player.
   */
  private void showHelp() {
  	Image image = null;
    try { image = Image.createImage("/icon_help.png"); } catch (Throwable t) { }
    // The help string holds literal backslash-n sequences, turned into real line breaks here.
    showMessage(strings.get("menu.help"),
    				HttpUtil.replaceAll(strings.get("help.text"), "\\n", "\n"),
    				image,
    				menu);
  }


  /**
   * Shows application credits.
   */
  private void showAbout() {
  	Image image = null;
    try { image = Image.createImage("/icon_about.png"); } catch (Throwable t) { }
    StringBuffer sb = new StringBuffer(100);
    sb.append(strings.get("title"));
    sb.append("\nCopyright Example Games, Inc. 2006");
    sb.append("\nwww.games.example");
    sb.append("\ninfo@games.example");
    sb.append("\nversion ").append(getAppProperty("MIDlet-Version"));
    showMessage(strings.get("menu.about"),
    				sb.toString(),
    				image,
    				menu);
  }


  /**
   * Submit the player score to the server.
   */
  private void submitScore() {
    // Validate form fields
    userName = (nameField.getString()!=null ? nameField.getString().trim() : "");
    // The trimmed name must be 2 to 12 characters; the error form returns to the current display.
    if (userName.length()<2 || userName.length()>maxNameLength) {
      showMessage(strings.get("error.title"), strings.get("error.loginValidation"), null, null);
    } else {
    	// Connect to server on separate thread
	    (new Thread(new Runnable() {
	      public final void run() {
	        // The menu appears at once and the request runs in the background; busy is cleared
	        // after success or failure.
	        synchronized (LogicSquares.this) {
	          if (busy) return;
	          busy = true;
	        }
          Display.getDisplay(LogicSquares.this).setCurrent(menu);
	        try {
	          // Send the request
	          HttpUtil.fetchLinesWithRetry(
	              serverUrl,
	              "c=ss", new String[] {
	                version,
	                userName,
	                title,
	                "1",
	                Integer.toString(game.score)
	              }, 3);

          } catch (Throwable t) {
            Alert alert =
            new Alert(strings.get("error.title"), strings.get("error.unableToConnect")+": "+t, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(LogicSquares.this).setCurrent(alert, menu);
          }
          busy = false;
	      }
	    })).start();
	  }
  }


  /**
   * Join the chat session on the server.
   */
  private void joinChat() {
    // Validate form fields
    userName = (nameField.getString()!=null ? nameField.getString().trim() : "");
    if (userName.length()<2 || userName.length()>maxNameLength) {
      showMessage(strings.get("error.title"), strings.get("error.loginValidation"), null, null);
    } else {
      // The progress message stays up while the login thread runs.
      HttpUtil.showMessage(strings.get("login.title"), strings.get("login.progress"), Display.getDisplay(this));

      // The chat screen is built once and reused on later logins. Missing or non-numeric
      // properties keep the defaults 55 and 10.
      if (chat==null) {
        int chatMessageMaxSize = 55;
        try {
          chatMessageMaxSize = Integer.parseInt(getAppProperty("Chat-Message-Max-Size"));
        } catch (Exception e) { }
        int chatBufferMaxSize = 10;
        try {
          chatBufferMaxSize = Integer.parseInt(getAppProperty("Chat-Buffer-Max-Size"));
        } catch (Exception e) { }
        chat = new ChatScreen(this, serverUrl, chatMessageMaxSize, chatBufferMaxSize, version);
      }

      (new Thread(new Runnable() {
        public final void run() {
          try {
            // Send the request to log the user on
            Vector lines = HttpUtil.fetchLinesWithRetry(
                              serverUrl,
                              "c=l",
                              new String[] {
                                version,
                                userName,
                                title
                              }, 3);

            // Get the new username from the servlet, in case it was duplicate, which we fix here.
            String newUserName = lines.elementAt(0).toString();
            // The server answers with the name it assigned as the first line, which may differ
            // from the one entered.
            chat.setUserName(newUserName);
            // Show the chat screen
            chat.show();
            // {0} becomes the entered name and {1} the assigned one; the message returns to the
            // chat form.
            if (!userName.equals(newUserName)) {
              String message = strings.get("error.uniqueName");
              message = HttpUtil.replaceAll(message, "{0}", userName);
              message = HttpUtil.replaceAll(message, "{1}", newUserName);
              userName = newUserName;
              showMessage(strings.get("error.title"), message, null, chat.chatForm);
            }

          } catch (Throwable t) {
          	Alert alert =
            new Alert(strings.get("error.title"), strings.get("error.unableToConnect")+": "+t, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(LogicSquares.this).setCurrent(alert, menu);
          }
        }
      })).start();
    }
  }


  /**
   * Log out of chat session.
   */
  public final void logOut() {
    // Display the menu canvas
  	Display.getDisplay(this).setCurrent(menu);

    (new Thread(new Runnable() {
      public final void run() {
        try {
          HttpUtil.fetchLinesWithRetry(
            serverUrl,
            "c=lo",
            new String[] {
              version,
              userName,
              title
            }, 3);

        } catch (Throwable t) {
        }
      }
    })).start();
  }


  /**
   * Shows a scrollable form with the provided text message.
   * @param title   Title for the form.
   * @param text    Text to show in the form.
   * @return        An instance of the Form object containing the result.
   */
  public final Form showMessage(String title, String text, Image image, Displayable returnPoint) {
    // Show the information gathered from the user
    Form form = new Form(title);
    // Image and text are both optional. A null returnPoint means dismissing goes back to whatever
    // was current before this form.
    if (image!=null) form.append(new ImageItem("", image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
    if (text!=null) form.append(text);
    form.setCommandListener(this);
    form.addCommand(dismissCommand);
    returnDisplay = (returnPoint==null ? Display.getDisplay(this).getCurrent() : returnPoint);
    Display.getDisplay(this).setCurrent(form);
    return form;
  }


  /**
   * Starts the trial period, if not set already.
   * When the expired period is reached, the application will run, but gameplay
   * will be disabled.
   */
  public final void startTrial() {
    // A missing or non-numeric Trial-Expiration-Days property means no trial check runs at all.
    try {
      // Get the expiration time from the properties
      checkTrial(Integer.parseInt(getAppProperty("Trial-Expiration-Days")));
    } catch (Throwable t) {
    }
  }


  /**
   * Initialize the trial period record store data.
   */
  private void checkTrial(int expirationDays) {
    // The trial record holds one long, the millisecond time of the first run. It is written once
    // and never updated here, so days count from the first run.
    RecordStore trialStore = null;
    try {
      long now = System.currentTimeMillis();
      long lastRun = now;
      // Open the record store
      trialStore = RecordStore.openRecordStore("trial", true);
      // If the record doesn't exist yet, this must be the first playing of the game
      if (trialStore.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                                                      trialStore.getRecord(1)));
        lastRun = in.readLong();
        in.close();
      } else {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream doS = new DataOutputStream(bos);
        doS.writeLong(lastRun);
        doS.close();

        byte[] data = bos.toByteArray();
        trialStore.addRecord(data, 0, data.length);
      }
      // Integer division truncates, so 23 hours count as 0 days. Example: 30 days allowed and 10
      // elapsed leave 20; 31 elapsed gives -1, clamped to 0.
      long daysLeft = expirationDays - (now-lastRun)/1000/60/60/24;
      if (daysLeft<0) daysLeft = 0;
      // After the clamp this holds only when daysLeft is 0.
      if (daysLeft<1) trialExpired = true;

      Alert alert = new Alert(strings.get("trial.title"),
                              HttpUtil.replaceAll(strings.get("trial.text"), "{0}", Long.toString(daysLeft)),
                              null,
                              AlertType.INFO);
      // The alert shows for 4.5 seconds, then the menu. It is queued behind the splash's switch
      // to the menu, so it returns to the menu without that switch hiding it.
      alert.setTimeout(4500);
      Display.getDisplay(this).setCurrent(alert);

    } catch (Throwable t) {
    
    } finally {
      try {
        trialStore.closeRecordStore();
      } catch (Throwable t) { }
    }
  }
}
