/*
 * Collects bytes in a growable array, like ByteArrayOutputStream but with its own growth rule. An
 * instance made with a sink writes the whole array to the sink whenever at least 10240 bytes have
 * piled up. flushToSink writes what is left. getBuffer returns the internal array itself, so only
 * the first size() bytes are valid.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class StreamingByteBuffer extends ByteArrayOutputStream {
   private OutputStream sink = null;
   private byte mode = 0;

   /**
    * The argument is not read; the implicit super() call gives the default 32-byte capacity.
    */
   public StreamingByteBuffer(byte unused) {
   }

   public StreamingByteBuffer() {
      super(128);
   }

   public StreamingByteBuffer(OutputStream sink) {
      this.sink = sink;
      this.mode = 1;
   }

   public final byte[] getBuffer() {
      return this.buf;
   }

   public final void write(int value) {
      int newCount;
      this.ensureCapacity(newCount = this.count + 1);
      this.buf[this.count] = (byte)value;
      this.count = newCount;
      // IOExceptions from the sink are swallowed. Because count is then not reset, the bytes stay
      // buffered and are offered again on the next write.
      if (this.mode == 1 && this.sink != null) {
         try {
            this.flushIfFull();
         } catch (IOException e) {
         }
      }

   }

   public final void write(byte[] data, int offset, int length) {
      // The last test catches int overflow, where offset + length wraps below zero.
      if (offset >= 0 && offset <= data.length && length >= 0 && offset + length <= data.length && offset + length >= 0) {
         if (length != 0) {
            int newCount;
            this.ensureCapacity(newCount = this.count + length);
            System.arraycopy(data, offset, this.buf, this.count, length);
            this.count = newCount;
            if (this.mode == 1 && this.sink != null) {
               try {
                  this.flushIfFull();
               } catch (IOException e) {
               }
            }

         }
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   private void ensureCapacity(int required) {
      if (required > this.buf.length) {
         byte[] grown;
         try {
            // Capacity at least doubles: 128 bytes needing 200 grows to 256. If that allocation
            // fails, only the required size plus 1024 is tried.
            grown = new byte[Math.max(this.buf.length << 1, required)];
         } catch (OutOfMemoryError e) {
            grown = new byte[required + 1024];
         }

         System.arraycopy(this.buf, 0, grown, 0, this.count);
         this.buf = grown;
      }

   }

   private void flushIfFull() throws IOException {
      if (this.count >= 10240) {
         this.sink.write(this.buf, 0, this.count);
         this.count = 0;
      }

   }

   /**
    * Needs a non-null sink, so it is only for instances built with the sink constructor.
    */
   public final void flushToSink() throws IOException {
      if (this.count > 0) {
         this.sink.write(this.buf, 0, this.count);
         this.count = 0;
      }

   }
}
