/*
 * Encodes an Image as PNG (any format but 2) or 24-bit BMP (format 2) and writes it to the first
 * unused screenshot<N> name in a folder, then reports the path or a failure through GameState when
 * notify is set. export reads the pixels with getRGB, picks the encoder, then probes numbered
 * names through FileEntry until one does not exist. encodePng wraps the pixel rows in a zlib
 * stream of stored deflate blocks and frames each chunk with a CRC-32. The CRC table is static,
 * built on the first chunk call and shared by every exporter afterwards.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes a screenshot into a folder as screenshot<N>.png (format 1; any format but 2) or .bmp
 * (format 2), N being the first free number. run() exports on this thread; export() may also be
 * called directly.
 */
public final class ThreadedExporter extends Thread {
   /**
    * Filled lazily by chunk with the 256 byte-wise CRC-32 values; concurrent first builds would
    * produce identical contents.
    */
   private static int[] crcTable;
   private final String folder;
   private final Image image;
   private final int format;
   private final boolean notify;

   /** The canvas is not needed: the message repaints the screen. */
   public ThreadedExporter(GameCanvas canvas, String folder, Image image, int format, boolean notify) {
      this.folder = folder;
      this.image = image;
      this.format = format;
      this.notify = notify;
   }

   public void run() {
      export();
   }

   /** Never throws: it runs inside paint. */
   public void export() {
      // May be null, so both reporting branches check it before use.
      GameState app = GameState.getInstance();
      FileEntry file = null;
      try {
         int w = image.getWidth();
         int h = image.getHeight();
         int[] rgb = new int[w * h];
         image.getRGB(rgb, 0, w, 0, 0, w, h);
         // Any format value other than 2 falls through to PNG.
         byte[] data = format == 2 ? encodeBmp(rgb, w, h) : encodePng(rgb, w, h);
         String dir = folder.startsWith("file:///") ? folder.substring(8) : folder;
         if (!dir.endsWith("/")) {
            dir += "/";
         }
         String path;
         int n = 0;
         // n starts at 1, so with screenshot1.png and screenshot2.png present the file written is
         // screenshot3.png. Each taken name's connection is closed before the next probe, and the
         // loop exits holding the open connection for the free name.
         while (true) {
            path = dir + "screenshot" + (++n) + (format == 2 ? ".bmp" : ".png");
            file = FileEntry.open(path, 3);
            if (!file.exists()) {
               break;
            }
            file.closeConnection();
         }
         file.create();
         OutputStream out = file.openOutput();
         out.write(data);
         out.close();
         if (notify && app != null) {
            app.showMessage(StringTable.getString(370) + ": " + path);
         }
      } catch (Throwable e) {
         if (notify && app != null) {
            app.showFailure();
         }
      } finally {
         try {
            // file is still null when the failure happened before the first probe.
            if (file != null && !file.isClosed()) {
               file.closeConnection();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Big-endian puts the lowest byte at off+3: 0x01020304 gives 01 02 03 04, little-endian gives
    * 04 03 02 01.
    */
   private static void putInt(byte[] b, int off, int v, boolean bigEndian) {
      for (int i = 0; i < 4; i++) {
         b[off + (bigEndian ? 3 - i : i)] = (byte) (v >> (i * 8));
      }
   }

   /** 24-bit BMP, rows bottom-up, each padded to 4 bytes. */
   static byte[] encodeBmp(int[] rgb, int w, int h) {
      // Rounds the row length up to a multiple of 4: w=5 gives 15 bytes, stored as 16.
      int row = (w * 3 + 3) & ~3;
      // 54 is the 14-byte file header plus the 40-byte info header; the padding bytes stay zero.
      byte[] b = new byte[54 + row * h];
      b[0] = 'B';
      b[1] = 'M';
      putInt(b, 2, b.length, false);
      putInt(b, 10, 54, false);
      putInt(b, 14, 40, false);
      putInt(b, 18, w, false);
      putInt(b, 22, h, false);
      b[26] = 1;
      b[28] = 24;
      putInt(b, 34, row * h, false);
      for (int y = 0; y < h; y++) {
         // A positive height in the header means rows are stored bottom-up, so pixel row 0 goes
         // last.
         int p = 54 + (h - 1 - y) * row;
         for (int x = 0; x < w; x++) {
            int c = rgb[y * w + x];
            // BMP stores blue, green, red; the alpha byte is dropped.
            b[p++] = (byte) c;
            b[p++] = (byte) (c >> 8);
            b[p++] = (byte) (c >> 16);
         }
      }
      return b;
   }

   /** 8-bit RGB PNG; the zlib stream holds stored (uncompressed) deflate blocks. */
   static byte[] encodePng(int[] rgb, int w, int h) throws IOException {
      // Each row carries one leading filter byte: a 2x2 image needs 2 * (6 + 1) = 14 bytes.
      byte[] raw = new byte[(w * 3 + 1) * h];
      int p = 0;
      for (int i = 0; i < rgb.length; i++) {
         if (i % w == 0) {
            raw[p++] = 0; // filter: none
         }
         raw[p++] = (byte) (rgb[i] >> 16);
         raw[p++] = (byte) (rgb[i] >> 8);
         raw[p++] = (byte) rgb[i];
      }
      // Sizes the buffer for the data, 5 header bytes per stored block, plus the zlib header and
      // the Adler-32.
      ByteArrayOutputStream z = new ByteArrayOutputStream(raw.length + raw.length / 65535 * 5 + 11);
      // 0x78 0x01 is a valid zlib header, since 0x7801 = 30721 = 31 * 991.
      z.write(0x78);
      z.write(1);
      for (int off = 0; off < raw.length; off += 65535) {
         int n = Math.min(65535, raw.length - off);
         // Only the last block sets the final bit; LEN follows little-endian, then NLEN as its
         // one's complement.
         z.write(off + n == raw.length ? 1 : 0);
         z.write(n);
         z.write(n >> 8);
         z.write(~n);
         z.write(~n >> 8);
         z.write(raw, off, n);
      }
      // Adler-32 over the uncompressed rows, stored big-endian as s in the high half and a in the
      // low half.
      int a = 1, s = 0;
      for (int i = 0; i < raw.length; i++) {
         a = (a + (raw[i] & 0xFF)) % 65521;
         s = (s + a) % 65521;
      }
      byte[] adler = new byte[4];
      putInt(adler, 0, (s << 16) | a, true);
      z.write(adler);
      byte[] header = new byte[13];
      putInt(header, 0, w, true);
      putInt(header, 4, h, true);
      header[8] = 8;
      // Bit depth 8 with colour type 2 (truecolour); the zeroed bytes select deflate, no filtering
      // method beyond the per-row byte, and no interlace.
      header[9] = 2;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
      chunk(out, "IHDR", header);
      chunk(out, "IDAT", z.toByteArray());
      chunk(out, "IEND", new byte[0]);
      return out.toByteArray();
   }

   /**
    * A chunk is length, 4-byte type, data, then a CRC taken over type and data but not the length.
    */
   private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
      byte[] b = new byte[data.length + 12];
      putInt(b, 0, data.length, true);
      for (int i = 0; i < 4; i++) {
         b[4 + i] = (byte) type.charAt(i);
      }
      System.arraycopy(data, 0, b, 8, data.length);
      if (crcTable == null) {
         int[] t = new int[256];
         for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
               // Reflected CRC-32 polynomial; each table entry is its byte shifted through 8
               // times.
               c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            t[n] = c;
         }
         crcTable = t;
      }
      int crc = -1;
      for (int i = 4; i < data.length + 8; i++) {
         // b[i] is sign-extended, but the & 0xFF keeps only the low byte of the XOR, so negative
         // bytes index correctly.
         crc = crcTable[(crc ^ b[i]) & 0xFF] ^ (crc >>> 8);
      }
      // CRC-32 starts from all ones and is inverted at the end.
      putInt(b, data.length + 8, ~crc, true);
      out.write(b);
   }
}
