import java.io.IOException;
import java.io.Reader;

/**
 * Reads text line by line from a Reader, as CLDC has no BufferedReader.
 */


public final class LineReader {

  /** The reader the characters come from */
  private Reader reader;


  public LineReader(Reader reader) {
    this.reader = reader;
  }


  /**
   * Returns the next line without its \n or \r\n, or null at the end of the stream.
   */
  public final String readLine() throws IOException {
    StringBuffer line = new StringBuffer();
    int c;
    while ((c = reader.read())!=-1 && c!='\n') {
      line.append((char)c);
    }
    if (c==-1 && line.length()==0) return null;
    if (line.length()>0 && line.charAt(line.length()-1)=='\r') {
      line.setLength(line.length()-1);
    }
    return line.toString();
  }


  public final void close() throws IOException {
    reader.close();
  }
}
