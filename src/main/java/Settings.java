/*
 * The static fields here are filled by load() from the single record of the store "settings" and
 * written back whole by save(). The record holds an int count of (action, key) short pairs, then
 * rotation, imageMode, the fontSize byte, the linkScan boolean, and finally the named table as a
 * count followed by UTF key/value pairs. load() must read the fields in exactly the order save()
 * writes them. Both methods swallow storage errors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * User settings, kept in RMS store "settings" as one record: the key bindings of
 * KeyMappingCanvas.entries (action, key pairs), rotation, imageMode, fontSize, linkScan and the
 * named values.
 */
public final class Settings {
   /** Theme colours; every slot defaults to black. */
   public static int[] colors = new int[400];
   public static int rotation = 0;
   public static int imageMode = 1;
   public static byte fontSize = 0;
   public static boolean linkScan = true;
   private static Hashtable values = new Hashtable();

   static {
      colors[250] = 0x000000; // file row text
      colors[323] = 0xFFFFFF; // window list background
      colors[324] = 0x808080; // window list frame
   }

   public static boolean isLinkScanEnabled() {
      return linkScan;
   }

   public static String getValue(String name) {
      return (String) values.get(name);
   }

   /** A null value removes the name. */
   public static void setValue(String name, String value) {
      if (value == null) {
         values.remove(name);
      } else {
         values.put(name, value);
      }
   }

   /**
    * Each entry is an Object[] whose [1] is a short[] {action, key}. On any error nothing is
    * stored, and the previous record stays.
    */
   public static void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         Object[] entries = KeyMappingCanvas.entries;
         int n = entries == null ? 0 : entries.length;
         out.writeInt(n);
         for (int i = 0; i < n; i++) {
            short[] pair = (short[]) ((Object[]) entries[i])[1];
            out.writeShort(pair[0]);
            out.writeShort(pair[1]);
         }
         out.writeInt(rotation);
         out.writeInt(imageMode);
         out.writeByte(fontSize);
         out.writeBoolean(linkScan);
         writeTable(out, values);
         store("settings", bytes.toByteArray());
      } catch (Exception e) {
      }
   }

   /**
    * Each key and value must be a String. writeUTF throws for text over 65535 encoded bytes, and
    * save() then stores nothing.
    */
   static void writeTable(DataOutputStream out, Hashtable table) throws IOException {
      out.writeInt(table.size());
      for (Enumeration e = table.keys(); e.hasMoreElements();) {
         String key = (String) e.nextElement();
         out.writeUTF(key);
         out.writeUTF((String) table.get(key));
      }
   }

   static Hashtable readTable(DataInputStream in) throws IOException {
      Hashtable table = new Hashtable();
      for (int n = in.readInt(); n > 0; n--) {
         table.put(in.readUTF(), in.readUTF());
      }
      return table;
   }

   /** Writes data as the one record of the named RMS store. */
   static void store(String name, byte[] data) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
      } finally {
         close(store);
      }
   }

   /** Loads the default key table, then the saved record over it; an empty store changes nothing else. */
   public static void load() {
      // Saved keys are matched to entries by action, not by position. An action missing from the
      // default table is dropped, and every entry with that action is updated. A record cut short
      // keeps the fields read before the break, and the others keep their earlier values.
      RecordStore store = null;
      KeyMappingCanvas.loadEntries();
      try {
         store = RecordStore.openRecordStore("settings", true);
         if (store.getNumRecords() == 0) {
            return;
         }
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         Object[] entries = KeyMappingCanvas.entries;
         for (int n = in.readInt(); n > 0; n--) {
            short action = in.readShort();
            short key = in.readShort();
            for (int i = 0; i < entries.length; i++) {
               short[] pair = (short[]) ((Object[]) entries[i])[1];
               if (pair[0] == action) {
                  pair[1] = key;
               }
            }
         }
         rotation = in.readInt();
         imageMode = in.readInt();
         fontSize = in.readByte();
         linkScan = in.readBoolean();
         values = readTable(in);
      } catch (Exception e) {
      } finally {
         close(store);
      }
   }

   /**
    * Errors on closing are ignored.
    */
   static void close(RecordStore store) {
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }
}
