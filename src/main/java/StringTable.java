/*
 * Loads a table of strings from a stream and serves them by index. The stream holds a count, a
 * format byte, then all the text as one string, then one signed short per entry giving its length.
 * The lengths are summed into end offsets, and getString cuts an entry out with substring the
 * first time it is asked for, then caches it. load must succeed before getString is called.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringTable {
   private static int[] offsets;
   private static String data;
   private static String[] cache;

   public static boolean load(InputStream stream) {
      if (stream != null) {
         DataInputStream input = new DataInputStream(stream);

         try {
            int count;
            if ((count = input.readInt()) <= 0) {
               return false;
            }

            // A zero byte means the text is stored with readUTF, which limits it to 65535 encoded
            // bytes; otherwise an int length is followed by that many chars.
            if (input.readByte() == 0) {
               data = input.readUTF();
            } else {
               int length;
               char[] chars = new char[length = input.readInt()];

               for(int i = 0; i < length; ++i) {
                  chars[i] = input.readChar();
               }

               data = new String(chars);
            }

            // Offsets are stored as deltas between consecutive strings
            offsets = new int[count + 1];
            int offset = 0;

            for(int i = 0; i < count; ++i) {
               // With lengths 3 and 5, offsets become 0, 3, 8, so entry 1 is data from 3 to 8.
               offset = offset + input.readShort();
               offsets[i + 1] = offset;
            }

            cache = new String[count];
         } catch (IOException e) {
            return false;
         } finally {
            try {
               // Both streams are closed whether loading succeeded or failed.
               input.close();
               stream.close();
            } catch (IOException e) {
            }

         }

         return true;
      } else {
         return false;
      }
   }

   public static String getString(int index) {
      // index must be from 0 to count - 1.
      if (cache[index] == null) {
         cache[index] = data.substring(offsets[index], offsets[index + 1]);
      }

      return cache[index];
   }
}
