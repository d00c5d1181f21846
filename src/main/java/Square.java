/*
 * Holds one board square's colour number and the position it was last drawn at; the position is
 * used to map pointer presses to squares.
 */
import javax.microedition.lcdui.Graphics;

public final class Square {
    private GameBoard board;
    /**
     * Only 1, 2 and 3 have tiles; any other value draws nothing.
     */
    byte color = 1;
    int left;
    int top;

    public Square(final GameBoard board, final byte color) {
        this.board = board;
        this.color = color;
    }

    public final void draw(final Graphics graphics, final int left, final int top) {
        // The position is stored on every draw, so contains() reflects the latest paint.
        this.left = left;
        this.top = top;
        if (this.color == 1) {
            graphics.drawImage(this.board.tile1, left, top, Graphics.TOP | Graphics.LEFT);
        } else if (this.color == 2) {
            graphics.drawImage(this.board.tile2, left, top, Graphics.TOP | Graphics.LEFT);
        } else if (this.color == 3) {
            graphics.drawImage(this.board.tile3, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean contains(final int x, final int y) {
        // Uses tile1's size for every colour; left and top edges are inside the square, right and
        // bottom edges outside.
        return x >= this.left && x - this.left < this.board.tile1.getWidth() && y >= this.top && y - this.top < this.board.tile1.getHeight();
    }

    public final String toString() {
        return "[Square color=" + this.color + "]";
    }
}
