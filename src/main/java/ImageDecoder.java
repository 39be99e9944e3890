/*
 * Reads unsigned bytes, little-endian shorts, RGB colour tables and length-prefixed data blocks
 * from data, with pos as the shared cursor. The other fields hold colour, frame and decode-table
 * state.
 */
import javax.microedition.lcdui.Image;

final class ImageDecoder {
    byte[] data;
    int pos;
    int length;
    boolean hasLocalColorTable;
    int codeSize;
    int[] colorTable;
    int[] localColorTable;
    int[] pixels;
    boolean transparent;
    boolean interlaced;
    int delay;
    int transparentIndex;
    int left;
    int top;
    int disposal;
    Image frame;
    byte[] blockBuffer = new byte[256];
    private int blockSize = 0;
    boolean endOfData = false;
    int code;
    short[] prefix;
    byte[] suffix;
    byte[] stack;
    byte[] pixelBuffer;

    final int readByte() {
        return this.data[(this.pos++)] & 0xFF;
    }

    /**
     * Mode 0 copies the block into blockBuffer, mode 1 skips it, and any other mode only reads the
     * length byte. A returned 0 ends skipBlocks.
     */
    final int readBlock(int mode) {
        this.blockSize = readByte();
        if (mode == 0) {
            System.arraycopy(this.data, this.pos, this.blockBuffer, 0, this.blockSize);
            this.pos += this.blockSize;
        } else if (mode == 1)
            skip(this.blockSize);
        return this.blockSize;
    }

    final int[] readColorTable(int size) {
        int[] colors = new int[size];
        int idx = 0;

        while (idx < size) {
            int r = readByte();
            int g = readByte();
            int b = readByte();

            // Alpha is forced opaque: bytes 0x12 0x34 0x56 give 0xFF123456.
            colors[(idx++)] = (0xFF000000 | r << 16 | g << 8 | b);
        }
        return colors;
    }

    final int readShort() {
        // Low byte first, because Java evaluates the left operand first: bytes 0x34 0x12 give
        // 0x1234.
        return readByte() | readByte() << 8;
    }

    final void skipBlocks() {
        do {
            readBlock(1);
        } while (this.blockSize > 0);
    }

    /**
     * A skip that would reach or pass length leaves pos unchanged.
     */
    final void skip(int n) {
        if (this.pos + n < this.length)
            this.pos += n;
    }
}
