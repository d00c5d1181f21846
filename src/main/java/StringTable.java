import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Language strings, read from a UTF-8 resource named after the table with one key=value a line.
 */


public final class StringTable {

  /** The strings by key */
  private Hashtable strings = new Hashtable();


  /**
   * Loads the table. variant, set on devices whose key -14 is Send or Enter, picks the
   * resource name_send where it exists, else the plain one. A read failure keeps the lines read
   * so far.
   */
  public static StringTable load(String name, boolean variant) {
    StringTable table = new StringTable();
    InputStream in = null;
    if (variant) in = StringTable.class.getResourceAsStream("/"+name+"_send");
    if (in==null) in = StringTable.class.getResourceAsStream("/"+name);
    LineReader reader = null;
    try {
      reader = new LineReader(new InputStreamReader(in, "UTF-8"));
      String line;
      while ((line = reader.readLine())!=null) {
        int separator = line.indexOf('=');
        if (separator>0) {
          table.strings.put(line.substring(0, separator), line.substring(separator+1));
        }
      }
    } catch (IOException e) {
    } finally {
      try {
        reader.close();
      } catch (Throwable t) { }
    }
    return table;
  }


  /**
   * Returns the string for the key, or null when the table lacks it.
   */
  public final String get(String key) {
    return (String)strings.get(key);
  }
}
