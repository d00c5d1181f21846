/*
 * A full-screen canvas paints a tiled background image, or a solid colour when there is none, with
 * the foreground image centred. Each showNotify with a positive delay starts a timer thread.
 * dismiss may be reached from that timer, a key or a pointer, and takes effect once, because it
 * sets delayMs to -1 before switching screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen that shows next and starts the trial, either after delayMs or on any key
 * or pointer press.
 */
public final class SplashCanvas extends Canvas implements Runnable {
    private Displayable next;
    private Image background;
    private Image foreground;
    /**
     * -1 marks the splash as dismissed. A delay of zero or less starts no timer, and a
     * non-positive delay other than -1 can still be dismissed by input.
     */
    private int delayMs = -1;
    private int backgroundColor;
    private LogicSquares owner;

    public SplashCanvas(final Displayable next, final Image background, final Image foreground, final int delayMs, final int backgroundColor, final LogicSquares owner) {
        this.next = next;
        this.background = background;
        this.foreground = foreground;
        this.delayMs = delayMs;
        this.owner = owner;
        this.backgroundColor = backgroundColor;
    }

    protected final void paint(final Graphics graphics) {
        if (this.background != null) {
            for (int x = 0; x < super.getWidth(); x += this.background.getWidth()) {
                for (int y = 0; y < super.getHeight(); y += this.background.getHeight()) {
                    graphics.drawImage(this.background, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, 0, super.getWidth(), super.getHeight());
        }
        // Drawn at the centre of the canvas whichever background branch ran.
        graphics.drawImage(this.foreground, super.getWidth() / 2, super.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    protected final void showNotify() {
        if (this.delayMs > 0) {
            new Thread(this).start();
        }
    }

    private void dismiss() {
        if (this.delayMs == -1) {
            return;
        }
        // Cleared before the wait so that input or the timer arriving during the wait returns at
        // once.
        this.delayMs = -1;
        // Wait for the application to finish starting up
        while (!this.owner.initialized) {
            try {
                Thread.sleep(250L);
            } catch (Throwable e) {
            }
        }
        Display.getDisplay(this.owner).setCurrent(this.next);
        this.owner.startTrial();
    }

    protected final void keyPressed(final int keyCode) {
        this.dismiss();
    }

    protected final void pointerPressed(final int x, final int y) {
        this.dismiss();
    }

    public final void run() {
        if (this.delayMs > 0) {
            try {
                Thread.sleep(this.delayMs);
            } catch (Throwable e) {
            }
            // Checked again after sleeping, because input may have dismissed the splash during the
            // wait.
            if (this.delayMs > 0) {
                this.dismiss();
            }
        }
    }
}
