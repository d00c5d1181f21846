/*
 * Runs a chat room screen: a form with a text field and a separator image at its top, followed by
 * message items fetched from a server over HTTP. Sending and refreshing each run on a background
 * thread, so the network calls never block the command callback. Both requests post the room id,
 * the user name, the owner's title and lastId. The refresh inserts each new message just below the
 * two fixed items and remembers an id for the next request. When the message count passes
 * maxMessages, the oldest messages are dropped from the bottom of the form.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChatScreen implements Runnable, CommandListener {
    Form chatForm;
    private TextField messageField;
    private Command backCommand;
    private Command sendCommand;
    private Command refreshCommand;
    private String chatUrl;
    private int maxMessages;
    /**
     * Sent with every request and replaced after each refresh that returns at least one message
     * line; "0" is used until then.
     */
    private String lastId = "0";
    private String userName;
    private String roomId;
    private Thread refreshThread;
    private LogicSquares owner;
    /**
     * Counts message items on the form, which are every item after positions 0 and 1 (the text
     * field and the separator).
     */
    private int messageCount;

    public ChatScreen(final LogicSquares owner, final String chatUrl, final int maxLength, final int maxMessages, final String roomId) {
        this.owner = owner;
        this.chatUrl = chatUrl;
        this.maxMessages = maxMessages;
        this.roomId = roomId;
        // Lower priority numbers are preferred.
        this.backCommand = new Command(LogicSquares.strings.get("menu.back"), Command.BACK, 2);
        this.sendCommand = new Command(LogicSquares.strings.get("menu.sendChat"), Command.SCREEN, 1);
        this.refreshCommand = new Command(LogicSquares.strings.get("menu.refreshChat"), Command.SCREEN, 2);
        this.messageField = new TextField(null, null, maxLength, TextField.ANY);
        this.chatForm = new Form(LogicSquares.strings.get("menu.chat"));
        this.chatForm.append(this.messageField);
        try {
            // If the separator image fails to load, the error is swallowed and the form is still
            // built.
            this.chatForm.append(new ImageItem("", Image.createImage("/chat_separator.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
        } catch (Throwable e) {
        }
        this.chatForm.setCommandListener(this);
        this.chatForm.addCommand(this.backCommand);
        this.chatForm.addCommand(this.sendCommand);
        this.chatForm.addCommand(this.refreshCommand);
    }

    public final void setUserName(final String userName) {
        this.userName = userName;
    }

    public final void show() {
        // Refresh starts right after the form is shown, so each visit fetches messages at once.
        Display.getDisplay(this.owner).setCurrent(this.chatForm);
        // Messages left on the form from an earlier visit still count toward maxMessages.
        this.messageCount = this.chatForm.size() - 2;
        this.startRefresh();
    }

    private void goBack() {
        // The menu is shown before logOut runs, so the user leaves the chat screen even if logging
        // out takes time.
        Display.getDisplay(this.owner).setCurrent(this.owner.menu);
        this.owner.logOut();
    }

    private void sendMessage() {
        // Blank or whitespace-only input sends nothing. The trimmed text is what goes to the
        // server.
        if (this.messageField.getString().trim().length() > 0) {
            new Thread(new Runnable() {
                public final void run() {
                    try {
                        // The reply is ignored and the field is cleared only on success, so failed
                        // text stays for another try. The refresh that follows shows the new
                        // message.
                        HttpUtil.fetchLinesWithRetry(chatUrl, "c=c", new String[]{roomId, userName, owner.title, lastId, messageField.getString().trim()}, 3);
                        messageField.setString("");
                        startRefresh();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        owner.showMessage(LogicSquares.strings.get("error.title"), LogicSquares.strings.get("error.unableToConnect") + " " + t.getMessage(), null, null);
                    }
                }
            }).start();
        }
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.backCommand) {
            this.goBack();
            return;
        }
        if (command == this.sendCommand) {
            this.sendMessage();
            return;
        }
        if (command == this.refreshCommand) {
            this.startRefresh();
        }
    }

    public final void startRefresh() {
        // Only one refresh runs at a time. A request made while a refresh thread is still alive is
        // dropped, not queued.
        if (this.refreshThread == null || !this.refreshThread.isAlive()) {
            (this.refreshThread = new Thread(this)).start();
        }
    }

    public final void run() {
        try {
            // Same request as a send but without the message text. Up to three attempts are made
            // before the error reaches the catch below.
            final Vector lines = HttpUtil.fetchLinesWithRetry(this.chatUrl, "c=c", new String[]{this.roomId, this.userName, this.owner.title, this.lastId}, 3);
            // Each line is "<id> <message>"; the newest message's id is remembered for the next request
            for (int lineIndex = lines.size() - 1; lineIndex > 0; --lineIndex) {
                final String line = lines.elementAt(lineIndex).toString();
                System.out.println("line " + lineIndex + " == " + line);
                // Splits at the first space.
                final int index = line.indexOf(' ');
                // Element 1 is processed last and ends up at the top of the list, so its id
                // becomes the next lastId.
                if (lineIndex == 1) {
                    this.lastId = line.substring(0, index);
                }
                // Inserting at position 2 while walking backwards keeps server order on screen:
                // for elements 1, 2 and 3 it inserts 3, then 2 above it, then 1 above that.
                // Element 0 is never shown.
                this.chatForm.insert(2, new StringItem(null, line.substring(index + 1) + "\n"));
                ++this.messageCount;
            }
            // Deletes from the bottom, where the oldest messages sit, until the count is within
            // maxMessages.
            while (this.messageCount > this.maxMessages) {
                this.chatForm.delete(this.chatForm.size() - 1);
                --this.messageCount;
            }
        } catch (Throwable t) {
            // The chat form is made current again before the error message is shown.
            Display.getDisplay(this.owner).setCurrent(this.chatForm);
            this.owner.showMessage(LogicSquares.strings.get("error.title"), LogicSquares.strings.get("error.unableToConnect") + " " + t.getMessage(), null, null);
        }
    }
}
