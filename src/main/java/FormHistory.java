/*
 * Keeps text typed into form fields, keyed by field name, as one serialized Hashtable in the RMS
 * store "formhistory". remember merges new values into a fresh load and writes the whole table
 * back through Settings; clear deletes the store, so the next load starts empty.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/** Text typed into form fields, by field name, kept in RMS store "formhistory" (one record). */
public final class FormHistory {
   public static String lookup(Hashtable saved, String name) {
      return saved == null || name == null ? null : (String) saved.get(name);
   }

   public static Hashtable load() {
      Hashtable table = new Hashtable();
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("formhistory", true);
         if (store.getNumRecords() > 0) {
            // Record 1 is read whenever the store has any record; any failure leaves the empty
            // table.
            table = Settings.readTable(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
         }
      } catch (Exception e) {
      } finally {
         Settings.close(store);
      }
      return table;
   }

   /** Adds the non-empty values to the stored ones and saves them. */
   public static void remember(String[] names, String[] values) {
      Hashtable table = load();
      for (int i = 0; i < names.length; i++) {
         // Null names and null or empty values are skipped, so an earlier value stored for that
         // name is kept.
         if (names[i] != null && values[i] != null && values[i].length() > 0) {
            table.put(names[i], values[i]);
         }
      }
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         Settings.writeTable(new DataOutputStream(bytes), table);
         Settings.store("formhistory", bytes.toByteArray());
      } catch (Exception e) {
      }
   }

   public static void clear() {
      try {
         RecordStore.deleteRecordStore("formhistory");
      } catch (Exception e) {
      }
   }
}
