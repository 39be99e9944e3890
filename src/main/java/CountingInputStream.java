/*
 * Wraps an InputStream and serves bytes in one of three modes. In limited mode, set by the
 * two-argument constructor, at most a given number of bytes can be read. In unbuffered mode, bytes
 * pass straight through and each byte returned is added to counter[0]. In buffered mode, 512-byte
 * chunks are pulled into an internal array. In limited mode, remaining holds the bytes left under
 * the limit; in buffered mode, the same field holds the unread bytes in the buffer. counter is a
 * caller-supplied one-element array, and close can fold its value into GameState.totalBytesRead.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {
   public int remaining = 0;
   private int bufPos = 0;
   private byte[] buffer = null;
   private InputStream source = null;
   private byte limited = 0;
   private static int BUFFER_SIZE = 512;
   public int[] counter = null;
   // Bit 1: read through the internal buffer; bit 2: add the count to the global total on close
   public byte flags = 1;

   /**
    * No buffer is allocated here, so this instance must stay in limited mode; limited is checked
    * before the flags in both read methods.
    */
   public CountingInputStream(InputStream source, int limit) {
      this.remaining = limit;
      this.source = source;
      this.limited = 1;
   }

   public CountingInputStream(InputStream source) {
      this.buffer = new byte[BUFFER_SIZE];
      this.source = source;
   }

   public final int read() throws IOException {
      if (this.limited == 1) {
         if (this.remaining <= 0) {
            throw new EOFException();
         } else {
            --this.remaining;
            return this.source.read();
         }
      } else if (!FontUtil.hasFlag(this.flags, 1)) {
         int b = this.source.read();
         if (b >= 0 && this.counter != null) {
            ++this.counter[0];
         }

         return b;
      } else {
         // An empty buffer is refilled from its start; at end of stream remaining is left at -1,
         // so the next call tries the source again.
         if (this.remaining <= 0) {
            this.bufPos = 0;
            this.remaining = this.source.read(this.buffer, 0, BUFFER_SIZE);
            if (this.remaining > 0 && this.counter != null) {
               this.counter[0] += this.remaining;
            }

            if (this.remaining < 0) {
               return -1;
            }
         }

         --this.remaining;
         // Masking with 255 keeps byte values 128 to 255 positive, so they cannot be mistaken for
         // the -1 end marker.
         return this.buffer[this.bufPos++] & 255;
      }
   }

   public final int read(byte[] target, int offset, int length) throws IOException {
      int read;
      if (this.limited == 1) {
         // Like read(), reading past the limit throws EOFException; a read is capped at the limit.
         if (this.remaining <= 0) {
            throw new EOFException();
         }

         // The request is cut to the bytes left, so with 10 left and a length of 64 at most 10 are
         // read; a -1 from the source leaves remaining unchanged.
         if ((read = this.source.read(target, offset, Math.min(length, this.remaining))) > 0) {
            this.remaining -= read;
         }

         return read;
      } else if (!FontUtil.hasFlag(this.flags, 1)) {
         if ((read = this.source.read(target, offset, length)) > 0 && this.counter != null) {
            this.counter[0] += read;
         }

         return read;
      } else {
         int total = 0;
         if (this.remaining > 0) {
            int buffered = Math.min(this.remaining, length);
            // Buffered bytes are handed out first; with 300 buffered and a length of 400, 300 are
            // copied and the remaining 100 are read from the source directly, bypassing the
            // buffer.
            System.arraycopy(this.buffer, this.bufPos, target, offset, buffered);
            this.remaining -= buffered;
            this.bufPos += buffered;
            offset += buffered;
            length -= buffered;
            total = buffered;
         }

         // Keeps reading until the whole length is filled, so this can block longer than a single
         // source read would.
         for(int left = length; left > 0; left -= read) {
            if ((read = this.source.read(target, offset, left)) < 0) {
               // End of stream gives -1 only when nothing at all was delivered; otherwise the
               // partial count is returned.
               return total == 0 ? -1 : total;
            }

            if (this.counter != null) {
               this.counter[0] += read;
            }

            total += read;
            offset += read;
         }

         return total;
      }
   }

   public final boolean markSupported() {
      return false;
   }

   public final void close() throws IOException {
      super.close();
      if (FontUtil.hasFlag(this.flags, 2) && this.counter != null && this.counter[0] > 0) {
         GameState.totalBytesRead += this.counter[0];
         // Clearing flag 2 stops a second close from adding the same count to the total again.
         this.flags = (byte)FontUtil.clearFlag(this.flags, 2);
      }

      if (this.source != null) {
         this.source.close();
      }

      // The buffer and source are released, so the stream cannot be read again after close.
      this.buffer = null;
      this.source = null;
   }
}
