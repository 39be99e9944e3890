import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** A JSR-75 FileConnection for a path like "c/dir/file.txt" (a leading '/' is ignored). */
public final class FileEntry {
   private FileConnection connection;

   /** A null path gives an entry without a connection, good only for listRoots(). */
   public static FileEntry open(String path, int mode) throws IOException {
      FileEntry entry = new FileEntry();
      if (path != null) {
         if (path.startsWith("/")) {
            path = path.substring(1);
         }
         entry.connection = (FileConnection) Connector.open("file:///" + path, mode);
      }
      return entry;
   }

   /**
    * Copies the names in the order the enumeration yields them; an empty enumeration gives a
    * zero-length array.
    */
   private static String[] toArray(Enumeration e) {
      Vector names = new Vector();
      while (e.hasMoreElements()) {
         names.addElement(e.nextElement());
      }
      String[] result = new String[names.size()];
      names.copyInto(result);
      return result;
   }

   /** Names in the folder, hidden ones included; folders end in '/'. */
   public String[] list() throws IOException {
      return toArray(connection.list("*", true));
   }

   public String[] listRoots() {
      return toArray(FileSystemRegistry.listRoots());
   }

   public boolean exists() {
      return connection.exists();
   }

   public boolean isDirectory() {
      return connection.isDirectory();
   }

   public void create() throws IOException {
      connection.create();
   }

   public void mkdir() throws IOException {
      connection.mkdir();
   }

   public void delete() throws IOException {
      connection.delete();
   }

   /** As JSR-75 asks, a name that exists in the folder is refused (MicroEmulator would replace that file). */
   public void rename(String name) throws IOException {
      // getPath() is the folder holding this entry, ending in '/', so this probes the sibling the
      // rename would create. The probe is closed before the rename.
      FileEntry other = open(connection.getPath() + name, Connector.READ);
      boolean taken = other.exists();
      other.closeConnection();
      if (taken)
         throw new IOException(name + " exists");
      connection.rename(name);
   }

   public long size() throws IOException {
      return connection.fileSize();
   }

   public long directorySize() throws IOException {
      return connection.directorySize(true);
   }

   public long lastModified() {
      return connection.lastModified();
   }

   public boolean canRead() {
      return connection.canRead();
   }

   public boolean canWrite() {
      return connection.canWrite();
   }

   public boolean isHidden() {
      return connection.isHidden();
   }

   public InputStream openInput() throws IOException {
      return connection.openInputStream();
   }

   public OutputStream openOutput() throws IOException {
      return connection.openOutputStream();
   }

   public boolean isClosed() {
      // An entry opened with a null path counts as closed; every other member but listRoots needs
      // a connection.
      return connection == null || !connection.isOpen();
   }

   public void closeConnection() throws IOException {
      connection.close();
   }

   /** The extension of the last path segment with its dot (".png"), or "." when it has none. */
   public static String extension(String path) {
      int dot = path.lastIndexOf('.');
      // Only a dot after the last '/' counts: "a.b/c" gives ".", "x.png" gives ".png", "x." gives
      // ".".
      return dot > path.lastIndexOf('/') ? path.substring(dot) : ".";
   }
}
