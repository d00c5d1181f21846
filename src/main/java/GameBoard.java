/*
 * Plays a colour puzzle on a canvas: selecting a square advances its colour and the colours of its
 * up-to-four orthogonal neighbours, cycling through 1..colorCount. A board counts as solved when
 * all squares share one colour. startGame lays out the grid and calls randomizeBoard, which
 * scrambles a uniform board with random presses and records them in cheatText. Key and pointer
 * input move the cursor and call onSelect, which counts the move, applies it and checks for a win.
 * A win scores a point unless the cheat was shown, shows an overlay, then deals a new board. Each
 * Square stores the position it was last painted at, and pointer hit tests use it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard extends Canvas {
    LogicSquares owner;
    private Random random;
    boolean hasPttKey = false;
    boolean sound = false;
    boolean cheated = false;
    /**
     * Set to 1 once the images load; drawBoard subtracts it from the height to place the win
     * overlay, so a height of 200 centres it at 99.
     */
    byte imageOffset;
    byte cursorRow = 0;
    byte cursorCol = 0;
    Image background;
    Image overlayImage;
    Image scoreIcon;
    Image movesIcon;
    Image digitsImage;
    Image tile1;
    Image tile2;
    Image tile3;
    /**
     * The live board. startSquares keeps the scrambled starting colours as separate objects, so
     * moves never change them.
     */
    private Square[][] squares;
    private Square[][] startSquares;
    /**
     * The taller of the two header icons plus 4 pixels. The grid is never placed above this line.
     */
    int headerHeight;
    int gridLeft;
    int gridTop;
    int score;
    int moves;
    int gameCount;
    private int gapX = 3;
    private int gapY = 3;
    /**
     * Colours are numbered 1..colorCount. Square draws a tile only for 1, 2 or 3.
     */
    byte boardSize = 3;
    byte colorCount = 2;
    /**
     * Lists the presses used to scramble the current board, most recent first, under a localised
     * label.
     */
    private StringBuffer cheatText;

    public GameBoard(LogicSquares owner) {
        this.owner = owner;
        try {
            // getKeyName throws IllegalArgumentException for a code the device does not know, so
            // the check is wrapped and hasPttKey then stays false.
            this.hasPttKey = "PTT".equals(super.getKeyName(-50));
        } catch (Throwable e) {
        }
        try {
            this.background = Image.createImage("/bg.png");
        } catch (Throwable e) {
        }
    }

    private void loadImages() {
        try {
            this.scoreIcon = Image.createImage("/score.png");
        } catch (Throwable e) {
        }
        try {
            this.movesIcon = Image.createImage("/moves.png");
        } catch (Throwable e) {
        }
        try {
            this.digitsImage = Image.createImage("/digits.png");
        } catch (Throwable e) {
        }
        // The full-size tiles are used only when the canvas is at least 160 wide and 141 high;
        // smaller screens get the _sm set.
        if (super.getWidth() > 159 && super.getHeight() > 140) {
            try {
                this.tile1 = Image.createImage("/square1.png");
            } catch (Throwable e) {
            }
            try {
                this.tile2 = Image.createImage("/square2.png");
            } catch (Throwable e) {
            }
            try {
                this.tile3 = Image.createImage("/square3.png");
            } catch (Throwable e) {
            }
        } else {
            try {
                this.tile1 = Image.createImage("/square1_sm.png");
            } catch (Throwable e) {
            }
            try {
                this.tile2 = Image.createImage("/square2_sm.png");
            } catch (Throwable e) {
            }
            try {
                this.tile3 = Image.createImage("/square3_sm.png");
            } catch (Throwable e) {
            }
        }
        this.imageOffset = 1;
        // Needs both header icons, so a failed load of either one fails here.
        this.headerHeight = Math.max(this.scoreIcon.getHeight(), this.movesIcon.getHeight()) + 4;
    }

    public final void startGame() {
        if (this.tile1 == null) {
            this.loadImages();
        }
        // Centres the grid including the gaps between tiles. Example: 3 tiles 40 wide with 3-pixel
        // gaps span 126, so on a 176-wide canvas left is 88 - 63 = 25.
        this.gridLeft = super.getWidth() / 2 - (this.boardSize * this.tile1.getWidth() + (this.boardSize - 1) * this.gapX) / 2;
        this.gridTop = super.getHeight() / 2 - (this.boardSize * this.tile1.getHeight() + (this.boardSize - 1) * this.gapY) / 2;
        if (this.gridTop < this.headerHeight) {
            this.gridTop = this.headerHeight;
        }
        // Score and game count reset only when a game starts; randomizeBoard deals later boards
        // and keeps the score.
        this.score = 0;
        this.gameCount = 0;
        this.squares = new Square[this.boardSize][this.boardSize];
        this.startSquares = new Square[this.boardSize][this.boardSize];
        this.randomizeBoard();
    }

    private void randomizeBoard() {
        ++this.gameCount;
        this.overlayImage = null;
        this.moves = 0;
        this.cheated = false;
        if (this.cheatText == null) {
            this.cheatText = new StringBuffer();
        }
        if (this.random == null) {
            this.random = new Random();
        }
        // Picks the uniform starting colour in 1..colorCount; with colorCount 2 the remainder 0 or
        // 1 gives colour 1 or 2.
        byte color = (byte)(Math.abs(this.random.nextInt()) % this.colorCount + 1);
        // Scramble a uniform board with random moves until it is no longer solved
        do {
            // Presses from a discarded attempt are not listed.
            this.cheatText.setLength(0);
            for (byte row = 0; row < this.boardSize; ++row) {
                for (byte col = 0; col < this.boardSize; ++col) {
                    // Both arrays get fresh Square objects on every attempt, so nothing from a
                    // rejected scramble carries over.
                    this.squares[row][col] = new Square(this, color);
                    this.startSquares[row][col] = new Square(this, color);
                }
            }
            for (byte row = 0; row < this.boardSize; ++row) {
                for (byte col = 0; col < this.boardSize; ++col) {
                    // Each square is pressed with about a one-in-three chance. Presses are
                    // inserted at the front, so the list shows the last press first.
                    if (Math.abs(this.random.nextInt()) % 3 == 0) {
                        this.cheatText.insert(0, "(" + (row + 1) + "," + (col + 1) + ")\n");
                        this.cycleNeighbors(row, col);
                    }
                }
            }
        } while (this.isSolved());
        // startSquares holds the scrambled starting position, which resetBoard copies back.
        for (byte row = 0; row < this.boardSize; ++row) {
            for (byte col = 0; col < this.boardSize; ++col) {
                this.startSquares[row][col].color = this.squares[row][col].color;
            }
        }
        this.cheatText.insert(0, LogicSquares.strings.get("cheat.label") + "\n");
        this.cursorRow = 0;
        this.cursorCol = 0;
        // serviceRepaints makes the repaint finish before this method returns.
        super.repaint();
        super.serviceRepaints();
    }

    /**
     * Restores the starting colours only; moves, cursor and the cheated flag are left as they are.
     */
    public final void resetBoard() {
        for (byte row = 0; row < this.boardSize; ++row) {
            for (byte col = 0; col < this.boardSize; ++col) {
                this.squares[row][col].color = this.startSquares[row][col].color;
            }
        }
        super.repaint();
        super.serviceRepaints();
    }

    public final void paint(final Graphics graphics) {
        if (this.background != null) {
            for (int x = 0; x < super.getWidth(); x += this.background.getWidth()) {
                for (int y = 0; y < super.getHeight(); y += this.background.getHeight()) {
                    // The image is repeated across the whole canvas.
                    graphics.drawImage(this.background, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // Solid green when the background image is missing.
            graphics.setColor(0, 255, 0);
            graphics.fillRect(0, 0, super.getWidth(), super.getHeight());
        }
        this.drawBoard(graphics);
    }

    private void drawBoard(final Graphics graphics) {
        // Centres the header row: score icon, 5-pixel gap, two 6-pixel digit slots, 8-pixel gap,
        // moves icon, 5-pixel gap, three digit slots.
        final int left = super.getWidth() / 2 - (this.scoreIcon.getWidth() + 5 + 6 + 6 + 8 + this.movesIcon.getWidth() + 5 + 6 + 6 + 6) / 2;
        graphics.drawImage(this.scoreIcon, left, 2, Graphics.TOP | Graphics.LEFT);
        final String scoreText = Integer.toString(this.score);
        // Each digit is clipped out of a strip of 6-pixel-wide glyphs
        for (int i = 0; i < scoreText.length(); ++i) {
            final int digit = scoreText.charAt(i) - '0';
            graphics.setClip(left + this.scoreIcon.getWidth() + 5 + i * 6, 2, 6, 7);
            // The strip is shifted left by digit*6 so only that glyph lands in the 6x7 clip; digit
            // 3 in a slot at x=50 draws the strip at x=32.
            graphics.drawImage(this.digitsImage, left + this.scoreIcon.getWidth() + 5 + i * 6 - digit * 6, 2, Graphics.TOP | Graphics.LEFT);
        }
        // Clears the clip so the next drawing is not confined to the last digit slot.
        graphics.setClip(0, 0, super.getWidth(), super.getHeight());
        graphics.drawImage(this.movesIcon, left + this.scoreIcon.getWidth() + 5 + 6 + 6 + 8, 2, Graphics.TOP | Graphics.LEFT);
        final String movesText = Integer.toString(this.moves);
        for (int j = 0; j < movesText.length(); ++j) {
            final int digit = movesText.charAt(j) - '0';
            graphics.setClip(left + this.scoreIcon.getWidth() + 5 + 6 + 6 + 8 + this.movesIcon.getWidth() + 5 + j * 6, 2, 6, 7);
            graphics.drawImage(this.digitsImage, left + this.scoreIcon.getWidth() + 5 + 6 + 6 + 8 + this.movesIcon.getWidth() + 5 + j * 6 - digit * 6, 2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, super.getWidth(), super.getHeight());
        for (byte row = 0; row < this.boardSize; ++row) {
            for (byte col = 0; col < this.boardSize; ++col) {
                final Square square = this.squares[row][col];
                final int offsetX = col * this.gapX;
                final int offsetY = row * this.gapY;
                graphics.setColor(0);
                // Drawing also records the square's left and top, which contains() uses for
                // pointer hits.
                square.draw(graphics, this.gridLeft + this.tile1.getWidth() * col + offsetX, this.gridTop + this.tile1.getHeight() * row + offsetY);
                if (row == this.cursorRow && col == this.cursorCol) {
                    // Two nested rounded rectangles, one pixel apart, make a 2-pixel yellow frame
                    // around the cursor square.
                    graphics.setColor(0xFFFF00);
                    graphics.drawRoundRect(this.gridLeft + this.tile1.getWidth() * col + offsetX, this.gridTop + this.tile1.getHeight() * row + offsetY, this.tile1.getWidth(), this.tile1.getHeight(), 4, 4);
                    graphics.drawRoundRect(this.gridLeft + this.tile1.getWidth() * col + offsetX - 1, this.gridTop + this.tile1.getHeight() * row + offsetY - 1, this.tile1.getWidth() + 2, this.tile1.getHeight() + 2, 4, 4);
                }
            }
        }
        if (this.overlayImage != null) {
            graphics.drawImage(this.overlayImage, super.getWidth() / 2, (super.getHeight() - this.imageOffset) / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Sleeps the calling thread for 2.5 seconds between showing and clearing the overlay. When
     * called from an input handler, that handler waits the whole time.
     */
    private void showOverlay(final Image overlayImage) {
        this.overlayImage = overlayImage;
        super.repaint();
        super.serviceRepaints();
        try {
            Thread.sleep(2500L);
        } catch (Throwable e) {
        }
        this.overlayImage = null;
        super.repaint();
        super.serviceRepaints();
    }

    protected final void pointerPressed(final int x, final int y) {
        // Hit tests use positions from the last paint. The break ends only the column loop; the
        // row loop keeps scanning.
        for (byte row = 0; row < this.boardSize; ++row) {
            for (byte col = 0; col < this.boardSize; ++col) {
                final Square square = this.squares[row][col];
                if (square != null && square.contains(x, y)) {
                    this.cursorRow = row;
                    this.cursorCol = col;
                    this.onSelect();
                    super.repaint();
                    super.serviceRepaints();
                    break;
                }
            }
        }
    }

    protected final void keyPressed(final int keyCode) {
        // Each direction accepts either the game action or the number keys 4, 6, 8, 2 and 5. The
        // cursor is clamped to the board.
        if (super.getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4) {
            if (this.cursorCol > 0) {
                --this.cursorCol;
            }
        } else if (super.getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6) {
            if (this.cursorCol < this.boardSize - 1) {
                ++this.cursorCol;
            }
        } else if (super.getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) {
            if (this.cursorRow < this.boardSize - 1) {
                ++this.cursorRow;
            }
        } else if (super.getGameAction(keyCode) == UP || keyCode == KEY_NUM2) {
            if (this.cursorRow > 0) {
                --this.cursorRow;
            }
        } else if (super.getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5 || "OK".equals(super.getKeyName(keyCode))) {
            this.onSelect();
        }
        // Repaints after every key, even one that moved nothing.
        super.repaint();
        super.serviceRepaints();
    }

    private boolean isSolved() {
        // Compares every square with the top-left one.
        final byte color = this.squares[0][0].color;
        for (byte row = 0; row < this.boardSize; ++row) {
            for (byte col = 0; col < this.boardSize; ++col) {
                if (this.squares[row][col].color != color) {
                    return false;
                }
            }
        }
        return true;
    }

    public final void onSelect() {
        // The move is counted before the win check, so a winning press is included in moves.
        ++this.moves;
        this.cycleNeighbors(this.cursorRow, this.cursorCol);
        super.repaint();
        super.serviceRepaints();
        if (this.isSolved()) {
            // A board whose cheat list was shown wins no point, but it is still replaced by a new
            // one.
            if (!this.cheated) {
                ++this.score;
            }
            try {
                // If the win image fails to load, no overlay is shown and a new board is still
                // dealt.
                this.showOverlay(Image.createImage("/win.png"));
            } catch (Throwable e) {
            }
            this.randomizeBoard();
        }
    }

    /**
     * Adds one to the colour of the square and each in-bounds neighbour, wrapping past colorCount
     * back to 1. With colorCount 2, 1 becomes 2 and 2 becomes 1. Corners change 3 squares, edges 4
     * and inner squares 5.
     */
    private void cycleNeighbors(final int row, final int col) {
        byte color = this.squares[row][col].color;
        if (++color > this.colorCount) {
            color = 1;
        }
        this.squares[row][col].color = color;
        if (row > 0) {
            byte above = this.squares[row - 1][col].color;
            if (++above > this.colorCount) {
                above = 1;
            }
            this.squares[row - 1][col].color = above;
        }
        if (row < this.boardSize - 1) {
            byte below = this.squares[row + 1][col].color;
            if (++below > this.colorCount) {
                below = 1;
            }
            this.squares[row + 1][col].color = below;
        }
        if (col > 0) {
            byte leftColor = this.squares[row][col - 1].color;
            if (++leftColor > this.colorCount) {
                leftColor = 1;
            }
            this.squares[row][col - 1].color = leftColor;
        }
        if (col < this.boardSize - 1) {
            byte rightColor = this.squares[row][col + 1].color;
            if (++rightColor > this.colorCount) {
                rightColor = 1;
            }
            this.squares[row][col + 1].color = rightColor;
        }
    }

    public final void showCheat() {
        // The flag stays set until randomizeBoard deals the next board.
        this.cheated = true;
        this.owner.showMessage(LogicSquares.strings.get("menu.cheat"), this.cheatText.toString(), null, null);
    }
}
