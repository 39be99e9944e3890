import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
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
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int n = in.readInt(); n > 0; n--) {
               table.put(in.readUTF(), in.readUTF());
            }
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
         if (names[i] != null && values[i] != null && values[i].length() > 0) {
            table.put(names[i], values[i]);
         }
      }
      RecordStore store = null;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(table.size());
         for (Enumeration e = table.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) table.get(key));
         }
         byte[] data = bytes.toByteArray();
         store = RecordStore.openRecordStore("formhistory", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
      } finally {
         Settings.close(store);
      }
   }

   public static void clear() {
      try {
         RecordStore.deleteRecordStore("formhistory");
      } catch (Exception e) {
      }
   }
}
