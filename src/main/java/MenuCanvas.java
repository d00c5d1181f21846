import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Menu display used for Canvas based implementation.
 */


public final class MenuCanvas extends Canvas {

  /** Background image for the menu */
  private Image                       background;
  /** The main application title image for the menu */
  private Image                       titleImage;
  /** Background color for the menu */
  private int                         bgColor = 0;
  /** Selected menu option bar color */
  private int                         barColor = 0;
  /** Font color for the selected menu option */
  private int                         textColor = 0xFFFFFF;
  /** Vector of menu options */
  private Vector                      items = new Vector();
  /** Menu fonts */
  private Font                        font;
  /** Height of menu option bar */
  private int                         barHeight;
  /** Index of select menu option */
  private int                         selectedIndex = 0;

  private CommandListener listener;


  /**
   * Create the menu form.
   */
  public MenuCanvas() {
    font = Font.getDefaultFont();
    // Bar height is the font height plus 3 pixels of padding above and below; text is drawn 3
    // pixels below the bar top.
    barHeight = font.getHeight()+6;
  }


  /**
   * Sets the background for the menu.
   */
  public final void setBackground(Image image) {
    this.background = image;
  }


  /**
   * Sets the title image for the menu.
   */
  public final void setTitleImage(Image image) {
    this.titleImage = image;
  }


  /**
   * Redraw the menu display.
   */
  protected final void paint(Graphics g) {
    if (background!=null) {
      // The background image is tiled to cover the whole canvas.
      for (int x=0; x<this.getWidth(); x+=background.getWidth()) {
        for (int y=0; y<this.getHeight(); y+=background.getHeight()) {
          g.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
        }
      }
    } else {
      // Make sure there is a background
      g.setColor(bgColor);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
    }
    // Draw the title image
    if (titleImage!=null) {
      // The title is centered when it is shorter than the canvas; otherwise its bottom edge sits
      // at the middle of the bar.
      boolean vert = (this.getHeight() > titleImage.getHeight());
      g.drawImage(titleImage, this.getWidth()/2,
          vert ? this.getHeight()/2 : this.getHeight() - barHeight/2,
          Graphics.HCENTER | (vert ? Graphics.VCENTER : Graphics.BOTTOM));
    }
    // Draw the menu bar at the bottom
    if (items.size()>0) {
      g.setColor(barColor);
      g.fillRect(0, this.getHeight()-barHeight, this.getWidth(), barHeight);
      g.setColor(textColor);
      // Only the selected item is drawn; arrows appear when there is more than one item.
      g.drawString((String)items.elementAt(selectedIndex), this.getWidth()/2, this.getHeight()-barHeight+3, Graphics.HCENTER | Graphics.TOP);
      if (items.size()>1) {
	      g.drawString("<", 2, this.getHeight()-barHeight+3, Graphics.LEFT | Graphics.TOP);
	      g.drawString(">", this.getWidth() - 2, this.getHeight()-barHeight+3, Graphics.RIGHT | Graphics.TOP);
      }
    }
  }


  /**
   * Respond to menu selection and cursor movement events.
   */
  protected final void keyPressed(int keyCode) {
    // Select the menu item
    if (getGameAction(keyCode)==FIRE || keyCode==KEY_NUM5 || "OK".equals(getKeyName(keyCode))) {
      // Selection is reported as List.SELECT_COMMAND, which commandAction() treats like a list
      // selection.
      listener.commandAction(List.SELECT_COMMAND, this);
    // Cursor left
    } else if (getGameAction(keyCode)==LEFT || keyCode==KEY_NUM4) {
      selectedIndex--;
      // Moving left from the first item wraps to the last, and right from the last wraps to the
      // first.
      if (selectedIndex<0) selectedIndex = items.size()-1;
      repaint();
    // Cursor right
    } else if (getGameAction(keyCode)==RIGHT || keyCode==KEY_NUM6) {
      selectedIndex++;
      if (selectedIndex>=items.size()) selectedIndex = 0;
      repaint();
    }
  }


  /**
   * Add an option to the menu.
   */
  public final void addItem(String item) {
    items.addElement(item);
    repaint();
  }


  /**
   * Replace the option at the provided index.
   */
  public final void setItem(int index, String item) {
    // The index must already exist; this replaces an item and never adds one.
    items.setElementAt(item, index);
    repaint();
  }


  /**
   * Returns the index of the selected item.
   */
  public final int getSelectedIndex() {
    return selectedIndex;
  }


  /**
   * Returns the menu choice in the provided index.
   */
  public final String getItem(int index) {
    return (String)items.elementAt(index);
  }


  /**
   * Returns the number of items in the menu.
   */
  public final int getItemCount() {
    return items.size();
  }


  public final void setCommandListener(CommandListener l) {
    super.setCommandListener(l);
    // keyPressed() forwards selection to the listener kept here.
    this.listener = l;
  }
}
