/**
 * Holds a text with an index starting at -1 and a count at 0.
 */
public final class TextEntry {
   public String text;
   public int index = -1;
   public int count = 0;

   public TextEntry(String text) {
      this.text = text;
   }
}
