import java.util.Vector;

/**
 * A laid-out line (items: item records, data: x, y, w, h of the line), or, while a page is built, a
 * container: the page root, a block, table, row or cell (items: its children, data: [0] mark, x, y,
 * w, h after layout, [9] kind), or a form (items: its fields).
 */
public final class Tile {
   public int count;
   public Object[] items = new Object[4];
   public byte[] data;
   /** On the page root: every container begun in the page, in order. */
   public Vector tiles;
   public Entity owner;
   /** A container's style slots. */
   int[] style;

   Tile(Entity owner) {
      this.owner = owner;
   }

   void add(Object o) {
      // The capacity doubles when full, starting from 4: 4, 8, 16 and so on.
      if (count == items.length) {
         Object[] n = new Object[count * 2];
         System.arraycopy(items, 0, n, 0, count);
         items = n;
      }
      items[count++] = o;
   }

   /** The (unsigned) short at off. */
   public static int getFirst(byte[] d, int off) {
      // Big-endian and unsigned: bytes 0x12 0x34 give 0x1234, and 0xFF 0xFF gives 65535, not -1.
      return (d[off] & 0xFF) << 8 | d[off + 1] & 0xFF;
   }

   public static int getSecond(byte[] d, int off) {
      return getFirst(d, off + 2);
   }

   public static int indexOf(byte[] d, int off, int base) {
      // Reads the big-endian int that putInt writes and adds base; with base 0 it is the stored
      // value.
      return (getFirst(d, off) << 16 | getFirst(d, off + 2)) + base;
   }

   public static void setState(Vector tiles, int index, int off, int value) {
      // An index outside tiles, a tile without data or an offset past its end is ignored.
      if (tiles != null && index >= 0 && index < tiles.size()) {
         byte[] d = ((Tile) tiles.elementAt(index)).data;
         if (d != null && off < d.length)
            d[off] = (byte) value;
      }
   }

   public static void putShort(byte[] d, int off, int v) {
      d[off] = (byte) (v >> 8);
      d[off + 1] = (byte) v;
   }

   public static void putInt(byte[] d, int off, int v) {
      putShort(d, off, v >> 16);
      putShort(d, off + 2, v);
   }

   /** On Entity.nodes: focuses item index of line; mode 2 also scrolls it into view. */
   public void setFocus(Tile line, int index, int mode) {
      // Any mode other than 2 moves the focus without scrolling.
      owner.setFocus(line, index, mode == 2);
   }

   /** The value of a field item, "" when none. */
   public String getValue(byte[] item) {
      return owner.valueOf(item);
   }

   /** On a form: {names, values} of its successful controls in document order. */
   public String[][] getValues() {
      return owner.values(this, null, false);
   }
}
