import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Build step: turns the string texts (one a line, line number = id) into the table that
 * StringTable.load reads: int count, flag 1, int char count, the chars, then count short lengths.
 */
public class MakeStrings {
   public static void main(String[] args) throws Exception {
      List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
      StringBuilder text = new StringBuilder();
      for (String line : lines) {
         // Lines are joined with no separator, so the lengths written below are the only
         // boundaries between strings. Each literal backslash-n becomes one newline char here.
         text.append(line.replace("\\n", "\n"));
      }
      Files.createDirectories(Paths.get(args[1]).getParent());
      try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
         out.writeInt(lines.size());
         out.writeByte(1);
         out.writeInt(text.length());
         out.writeChars(text.toString());
         for (String line : lines) {
            // Must apply the same replacement as above. A length that counts the two-char "\n"
            // would shift every later string by one char.
            out.writeShort(line.replace("\\n", "\n").length());
         }
      }
   }
}
