/*
 * Loads a key-to-text table once, from the static initializer, the first time the class is used.
 * getString looks up a key regardless of case and returns the key itself when no entry exists.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class LocaleText
{
  private static Hashtable strings;
  
  // Reads "key=value" lines from /locale.txt; lines starting with '#' are skipped
  public LocaleText() {
    try {
      strings = new Hashtable();
      InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/locale.txt"), "UTF-8");
      StringBuffer buffer = new StringBuffer();
      char[] chars = new char[1];
      boolean done = false;
      while (!done) {
       
        String section;
        int read;
        // Reads one character at a time and parses a line only when its '\n' arrives, so a last
        // line without a newline is never stored.
        if ((read = reader.read(chars)) != -1)
        {
          if (chars[0] == '\n')
          {

            // A line needs more than two characters and an '='. It is split at the first '=', with
            // the key trimmed and lower-cased, so "Title = Hi" maps "title" to "Hi". A repeated
            // key keeps its last value.
            if (!(section = buffer.toString().trim()).startsWith("#") && section.length() > 2 && section.indexOf('=') != -1)
            {

              String key = section.substring(0, section.indexOf('=')).trim().toLowerCase();
              String value = section.substring(section.indexOf('=') + 1).trim();
              
              strings.put(key, value);
            }
            buffer.setLength(0);
            continue;
          }
          buffer.append(chars[0]);
          
          continue;
        }
        done = true;
      }
      try
      {
        reader.close();
        return;
      } catch (IOException e) {}
    }
    catch (Exception e) {}
  }
  
  public static String getString(String key) { String value;
    if ((value = (String)strings.get(key.toLowerCase())) != null) {
      return value;
    }
    return key;
  }
  
  static {
    new LocaleText();
  }
}
