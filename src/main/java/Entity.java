import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The page: built by calls (containers, text runs, links, images, form fields, custom items), laid
 * out into lines (Tile) of item records, then painted, focused and scrolled.
 * Item record: [0] type, shorts x@1 y@3 w@5 h@7, int index@9 (text: offset in the text pool, image:
 * image id, field: field index, custom item: index in items, break: gap), short link@13 (link index
 * + 1, 0 none), font style@15, decoration@16 (3 strike; images: 1 drawn as image), short length@17
 * (text, alt text), int colour@19 (images: alt text offset; custom items: shorts w, h asked), int
 * background@23.
 * Style slots (setStyle): 0 decoration, 1 font style, 2 colour, 3 background, 4 background image,
 * 5 repeat, 6 x / 27 y of the background image, 7 block background, 8 align (1 left, 2 right,
 * 4 centre), 9 margin, 10 border widths, 11 padding (packBox), 13 border colours (packColors),
 * 14 width (px, or -percent), 15 height, 25 line spacing, 26 box style. Containers take them,
 * inline items take 0-3; each begin or item clears them.
 */
public final class Entity {
   /** Index in currentPage.tiles of the table most recently begun. */
   static int tableMarker;
   /**
    * title is null until set. setTitle needs a non-null argument.
    */
   public String documentUrl, context, title, name;
   public Vector items = new Vector(), photos;
   public Tile nodes, lastLine, focusedBlock, form, currentPage;
   public int focusedIndex = -1, scrollX, scrollY, targetScrollY, contentWidth, contentHeight, viewWidth, viewHeight;
   public Font font;
   public byte fontSize;
   public Resources resources = new Resources();
   /** The link that the parser found to lead to the next page, or null. */
   public byte[] nextLink;
   /**
    * mode 1: a page the program built. options: enableOption(n) sets bit n; bit 3 (or styleFlags
    * 8) makes focus wrap at the ends, bit 9 keeps the focus on a visible item while scrolling, bit
    * 10 (or styleFlags 2) gives the list look: a filled focus bar, and focus moves out of the view
    * with the view following. margin: left/right page margin; offset: space above and below the
    * content; itemSpacing: gap after each line.
    */
   public int mode, options, styleFlags, margin, offset, itemSpacing, dirty;
   /** Screen y where the page is shown (set by its owner). */
   public short offsetY;
   /**
    * Placing fetched images (see isReady, tryPlace): stateFlags 1 = disposed; before layout the
    * image placer passes fallbackState and fallbackWidth (no relayout), after it 0 and layoutWidth
    * (the width to lay out at) with the scroll fractions rawX, rawY.
    */
   public byte stateFlags;
   public short fallbackState = -1;
   public int layoutWidth, fallbackWidth;
   public float rawX, rawY;

   /**
    * Stands for "no focused field", so the getters return defaults without null checks. Writes to
    * it are guarded.
    */
   private static final Field NONE = new Field();
   private Stack open = new Stack();
   private Tile cur, line, lines;
   private int[] pend, span;
   private StringBuffer text;
   private char[] chars = new char[0];
   private boolean space, laidOut;
   private int link, pendingFocus, cy, lx, left, right, align, spacing;
   private Vector links, fields, forms, formInfo;
   private Hashtable anchors, scaled = new Hashtable();
   private Field select;
   /** The custom item row being built. */
   private Tile row;

   public static Entity create() {
      Entity e = new Entity();
      e.fontSize = (byte) FontUtil.defaultStyle();
      e.font = FontUtil.getFont(e.fontSize);
      e.resetLayout();
      e.begin();
      return e;
   }

   private static int sh(byte[] r, int off) {
      return Tile.getFirst(r, off);
   }

   /** Puts shorts x, y, w, h from off on. */
   private static void rect(byte[] d, int off, int x, int y, int w, int h) {
      Tile.putShort(d, off, x);
      Tile.putShort(d, off + 2, y);
      Tile.putShort(d, off + 4, w);
      Tile.putShort(d, off + 6, h);
   }

   // ---- building

   /** Starts the page content afresh (name, mode, options and style flags are kept). */
   public void begin() {
      // The pending slots must be cleared before container(0), which takes them for the page root.
      pend = blank();
      span = null;
      currentPage = cur = container(0);
      currentPage.tiles = new Vector();
      open.removeAllElements();
      text = new StringBuffer();
      space = true;
      link = pendingFocus = 0;
      links = new Vector();
      fields = new Vector();
      forms = new Vector();
      formInfo = new Vector();
      anchors = new Hashtable();
      // Form 0 is created here and gathers the fields outside any form. It must exist before any
      // field is added.
      addForm("", 0, 0, null, null);
      items.removeAllElements();
      nodes = new Tile(this);
      lastLine = focusedBlock = null;
      focusedIndex = -1;
      scrollX = scrollY = targetScrollY = contentWidth = contentHeight = 0;
      laidOut = false;
      select = null;
      title = null;
   }

   /** Closes what is open and lays the page out. */
   public void end() {
      cur = currentPage;
      open.removeAllElements();
      layout();
   }

   public void reset() {
      begin();
      mode = options = styleFlags = 0;
      resetLayout();
   }

   public void resetLayout() {
      margin = offset = 2;
      itemSpacing = 0;
   }

   public void dispose() {
      begin();
      scaled.clear();
      stateFlags |= 1;
   }

   public void setMode(int m) { mode = m; }

   public void setName(String n) { name = n; }

   public String getTitle() { return title; }

   public void setTitle(String t) { title = t.trim(); }

   public void enableOption(int n) { options |= 1 << n; }

   public void setStyle(int flags) { styleFlags = flags; }

   public void addFlag(int f) { styleFlags |= f; }

   public void setStyle(int slot, int value) {
      // Slots outside 0..27 are ignored. A set slot waits for the next container or item, which
      // takes and clears it.
      if (slot >= 0 && slot < 28)
         pend[slot] = value;
   }

   /** Drops the pending style slots. */
   public void beginAttributes() { pend = blank(); }

   public static int packBox(int t, int r, int b, int l) {
      // Each side is clamped to 0..255 and takes one byte, top in the highest.
      return u8(t) << 24 | u8(r) << 16 | u8(b) << 8 | u8(l);
   }

   /** Four colours as 3-3-2 bit RGB bytes (-1: grey). */
   public static int packColors(int a, int b, int c, int d) {
      return rgb8(a) << 24 | rgb8(b) << 16 | rgb8(c) << 8 | rgb8(d);
   }

   private static int u8(int v) {
      return v < 0 ? 0 : v > 255 ? 255 : v;
   }

   private static int rgb8(int c) {
      if (c < 0)
         c = 0x808080;
      // Keeps the top 3 bits of red, 3 of green and 2 of blue. 0xFF8000 packs to 0xF0, which rgb24
      // turns back into 0xFF9100.
      return c >> 16 & 0xE0 | c >> 11 & 0x1C | c >> 6 & 3;
   }

   private static int rgb24(int v) {
      return (v >> 5 & 7) * 255 / 7 << 16 | (v >> 2 & 7) * 255 / 7 << 8 | (v & 3) * 85;
   }

   /** Side i (0 top, 1 right, 2 bottom, 3 left) of a packed value; unset (-1) is 0. */
   private static int side(int v, int i) {
      // Side 0 is the highest byte. An unset value (-1) reads as 0 on every side.
      return v == -1 ? 0 : v >>> 24 - 8 * i & 0xFF;
   }

   private static int[] blank() {
      int[] s = new int[28];
      for (int i = 0; i < 28; i++)
         s[i] = -1;
      return s;
   }

   private int[] take() {
      int[] s = pend;
      pend = blank();
      return s;
   }

   /** Pending slots for an inline item, completed by the open span's; style overrides slot 1. */
   private int[] inline(int style) {
      int[] s = take();
      // Only slots 0-3 come from the open span, and only where the item left them unset.
      for (int i = 0; span != null && i < 4; i++)
         if (s[i] == -1)
            s[i] = span[i];
      if (style != -1)
         s[1] = style;
      return s;
   }

   private Tile container(int kind) {
      Tile t = new Tile(this);
      t.data = new byte[10];
      t.data[9] = (byte) kind;
      int[] s = t.style = take();
      // The block background falls back to the plain background slot.
      if (s[7] == -1)
         s[7] = s[3];
      return t;
   }

   /** kind 0 block, 1 table, 2 row, 3 cell, 4 object; each is closed by endBlock. */
   private void beginContainer(int kind) {
      Tile t = container(kind);
      cur.add(t);
      // Containers are listed in the order they are begun, so paint() draws an outer background
      // before the inner ones.
      currentPage.tiles.addElement(t);
      if (kind == 1)
         tableMarker = currentPage.tiles.size() - 1;
      open.push(cur);
      cur = t;
      space = true;
   }

   public void beginBlock() { beginContainer(0); }

   public void beginTable(int unused) { beginContainer(1); }

   public void beginRow() { beginContainer(2); }

   public void beginCell() { beginContainer(3); }

   public void beginObject() { beginContainer(4); }

   public void endBlock() {
      if (!open.empty())
         cur = (Tile) open.pop();
      space = true;
   }

   /** Text appended until endSpan takes the text slots pending now. */
   public void beginSpan() { span = take(); }

   public void endSpan() { span = null; }

   private byte[] rec(int type, int index, int[] s) {
      byte[] r = new byte[27];
      r[0] = (byte) type;
      Tile.putInt(r, 9, index);
      Tile.putShort(r, 13, link);
      // With no font style slot the page's fontSize is used. Colour slots stay -1 for "none".
      r[15] = (byte) (s[1] == -1 ? fontSize : s[1]);
      r[16] = (byte) s[0];
      Tile.putInt(r, 19, s[2]);
      Tile.putInt(r, 23, s[3]);
      return r;
   }

   private byte[] add(byte[] r) {
      cur.add(r);
      // Text runs manage space themselves. After a break or a rule the next text drops its leading
      // white space. After any other item a space is kept.
      if (r[0] != 1)
         space = r[0] == 0 || r[0] == 3;
      return r;
   }

   /** A text run; white space collapses to single spaces. */
   public void appendText(char[] c) {
      int[] s = inline(-1);
      int start = text.length();
      for (int i = 0; i < c.length; i++) {
         char ch = c[i];
         // Chars up to ' ' collapse into one space, and none is kept after a block start or a
         // break. A run that adds nothing creates no record.
         if (ch <= ' ') {
            if (space)
               continue;
            ch = ' ';
         }
         space = ch == ' ';
         text.append(ch);
      }
      if (text.length() > start)
         Tile.putShort(add(rec(1, start, s)), 17, text.length() - start);
   }

   public void lineBreak() { add(rec(0, 0, blank())); }

   /** A line break and a gap of half a line. */
   public void newParagraph() { add(rec(0, FontUtil.fontHeight(fontSize) / 2, blank())); }

   public void addHorizontalRule() { add(rec(3, 0, take())); }

   public void beginLink(String url, String confirm) {
      links.addElement(new String[] { url, confirm });
      // Records store the link as index + 1, so 0 means "no link".
      link = links.size();
   }

   public void endLink() { link = 0; }

   /** The link being built, else the focused item's link: 4 bytes, the link index. */
   public byte[] getLinkData() {
      byte[] r = getFocusedItem(), d = new byte[4];
      // The link being built wins over the focused one. The 4 bytes carry the 0-based index. The
      // result is null when there is no link.
      int l = link == 0 && r != null ? sh(r, 13) : link;
      Tile.putInt(d, 0, l - 1);
      return l == 0 ? null : d;
   }

   public String getLinkUrl(byte[] d) { return d == null ? null : ((String[]) links.elementAt(Tile.indexOf(d, 0, 0)))[0]; }

   public String getLinkConfirm(byte[] d) { return d == null ? null : ((String[]) links.elementAt(Tile.indexOf(d, 0, 0)))[1]; }

   public void addAnchor(String name) {
      if (name != null) {
         int[] a = { -1 };
         anchors.put(name, a);
         // The int[] stands in the container so flow() can write the y it reaches.
         cur.add(a);
      }
   }

   /** The y of an anchor after layout, -1 when none. */
   public int anchorY(String name) {
      int[] a = (int[]) anchors.get(name);
      return a == null ? -1 : a[0];
   }

   /** Puts s in the text pool at offset @19 (length @17) of r. */
   private byte[] pool(byte[] r, String s, int off) {
      if (s != null) {
         // The text offset goes to off (19 for images, whose colour field it reuses) and the
         // length to 17.
         Tile.putInt(r, off, text.length());
         Tile.putShort(r, 17, s.length());
         text.append(s);
      }
      return add(r);
   }

   /** An image with alt text; returns its image id. */
   public int addImage(byte[] key, byte[] alt, byte[] unused) {
      int id = resources.registerImage(key, null);
      pool(rec(2, id, inline(-1)), str(alt), 19);
      return id;
   }

   /** An embedded object, shown as a link to its URL. */
   public void addEmbed(byte[] url) {
      String u = str(url);
      beginLink(u, null);
      pool(rec(11, 0, inline(-1)), u, 9);
      endLink();
   }

   /** Called by PageView.addItem: a custom item whose data goes to items. */
   void addCustom(int type, int w, int h, Object data) {
      items.addElement(data);
      byte[] r = add(rec(type, items.size() - 1, inline(-1)));
      rect(r, 1, 0, 0, w, h);
      // The asked size is kept at 19 because layout overwrites the rect at 1. item() reads it back
      // as shorts at 19 and 21.
      Tile.putInt(r, 19, w << 16 | h);
      // The row stands as a line of its own until the page is laid out; it ends the row before,
      // which becomes lastLine.
      lastLine = row;
      (row = new Tile(this)).add(r);
   }

   public boolean isTextOnly() { return Settings.imageMode == 0; }

   private static String str(byte[] b) { return b == null ? null : FontUtil.toText(b); }

   // ---- forms

   static final class Field {
      /** img: an image button's image id. */
      int type, form, kind, maxLen, cols, rows, camera, maxSize = -1, w, h, img;
      boolean password, disabled, checked, initChecked, multiple;
      String name, value, initial, accept;
      Vector labels = new Vector(), values = new Vector();
      boolean[] sel = new boolean[0], initSel = sel;
   }

   /** Returns the form index (0: the fields outside any form). */
   public int addForm(String action, int method, int encType, String charset, String confirm) {
      forms.addElement(form = new Tile(this));
      formInfo.addElement(new Object[] { action, new Integer(method), new Integer(encType), charset, confirm });
      return forms.size() - 1;
   }

   /** A field of form formIndex; type 0 (hidden) has no item. */
   private Field field(int type, int formIndex, String name, String value, boolean disabled, int style, int w, int h) {
      Field f = new Field();
      int[] s = inline(style);
      f.type = type;
      // An out-of-range form index puts the field among form 0's.
      f.form = formIndex >= 0 && formIndex < forms.size() ? formIndex : 0;
      f.name = name;
      f.value = f.initial = value;
      f.disabled = disabled;
      f.w = w;
      f.h = h;
      fields.addElement(f);
      ((Tile) forms.elementAt(f.form)).add(f);
      // Hidden fields join their form and are submitted, but have no record, so they are never
      // laid out or focused.
      if (type != 0)
         add(rec(type, fields.size() - 1, s));
      return f;
   }

   /** kind 1 single line, 3 textarea, 4 a wide field of rows lines; mode 3 password. */
   public void addTextField(int form, String name, String id, String value, byte style, int kind, int maxLen, int cols,
         int rows, int mode, boolean disabled) {
      Field f = field(4, form, name, value == null ? "" : value, disabled, style, 0, 0);
      f.kind = kind;
      f.maxLen = maxLen;
      f.cols = cols;
      f.rows = rows;
      f.password = mode == 3;
   }

   public void addHidden(byte[] name, byte[] id, byte[] value, int form) {
      field(0, form, str(name), str(value), false, -1, 0, 0);
   }

   public void addCheckbox(int form, byte[] name, byte[] id, byte[] value, int w, int h, boolean checked,
         boolean disabled, boolean a, boolean b) {
      field(5, form, str(name), str(value), disabled, -1, w, h).checked = checked;
   }

   public void addRadio(int form, byte[] name, byte[] id, byte[] value, int w, int h, boolean checked,
         boolean disabled, boolean a, boolean b) {
      field(6, form, str(name), str(value), disabled, -1, w, h).checked = checked;
   }

   public void beginSelect(int form, String name, byte style, boolean multiple) {
      select = field(7, form, name, null, false, style, 0, 0);
      select.multiple = multiple;
   }

   public void addOption(int form, byte[] label, byte[] value, byte[] unused, boolean selected) {
      Field f = select;
      if (f == null)
         return;
      String l = str(label);
      f.labels.addElement(l == null ? "" : l);
      f.values.addElement(str(value));
      int n = f.sel.length;
      boolean[] s = new boolean[n + 1];
      // In a single select a selected option starts from an all-false array, so the last selected
      // option wins.
      if (f.multiple || !selected)
         System.arraycopy(f.sel, 0, s, 0, n);
      s[n] = selected;
      f.sel = s;
   }

   public void endSelect(int form) {
      Field f = select;
      // A single select with no option selected selects the first.
      if (f != null && !f.multiple && f.sel.length > 0 && indexOf(f.sel) < 0)
         f.sel[0] = true;
      select = null;
   }

   private static int indexOf(boolean[] a) {
      for (int i = 0; i < a.length; i++)
         if (a[i])
            return i;
      return -1;
   }

   private static boolean[] copy(boolean[] a) {
      boolean[] c = new boolean[a.length];
      System.arraycopy(a, 0, c, 0, a.length);
      return c;
   }

   /** type 1 submit, 2 reset, 3 button. */
   public void addButton(int form, int w, int h, String name, String id, String value, int type, boolean disabled) {
      field(8, form, name, value, disabled, -1, w, h).kind = type;
   }

   /** Returns the image id. */
   public int addImageButton(int form, byte[] name, byte[] id, byte[] key, byte[] alt, int w, int h, boolean disabled) {
      int img = resources.registerImage(key, null);
      field(9, form, str(name), str(alt), disabled, -1, w, h).img = img;
      return img;
   }

   public void addFileField(int form, String name, String id, String value, String accept, int maxSize, byte style,
         int cameraMode, boolean disabled) {
      Field f = field(10, form, name, value, disabled, style, 0, 0);
      f.accept = accept;
      f.maxSize = maxSize;
      f.camera = cameraMode;
   }

   private Field fieldOf(byte[] r) {
      // Types 4 to 10 are form fields. Any other record gives null.
      return r != null && r[0] >= 4 && r[0] <= 10 ? (Field) fields.elementAt(Tile.indexOf(r, 9, 0)) : null;
   }

   /** The focused field, or NONE. */
   private Field focused() {
      Field f = fieldOf(getFocusedItem());
      return f == null ? NONE : f;
   }

   private static String value(Field f) {
      int i = indexOf(f.sel);
      return f.type == 7 ? (i < 0 ? "" : (String) f.labels.elementAt(i)) : f.value == null ? "" : f.value;
   }

   String valueOf(byte[] r) {
      Field f = fieldOf(r);
      return value(f == null ? NONE : f);
   }

   /** {names, values} of the successful controls of form ft, with the pressed button; typed: its one-line text fields but passwords. */
   String[][] values(Tile ft, Field pressed, boolean typed) {
      Vector n = new Vector(), v = new Vector();
      for (int i = 0; i < ft.count; i++) {
         Field f = (Field) ft.items[i];
         int t = f.type;
         // Disabled and unnamed controls are never sent. The typed list keeps text fields (type 4)
         // that are neither passwords nor kind 3.
         if (f.disabled || FontUtil.isEmpty(f.name) || typed && (t != 4 || f.password || f.kind == 3))
            continue;
         // Each selected option gives one pair. An empty option value falls back to the label.
         for (int k = 0; k < f.sel.length; k++)
            if (f.sel[k]) {
               String o = (String) f.values.elementAt(k);
               n.addElement(f.name);
               v.addElement(FontUtil.isEmpty(o) ? f.labels.elementAt(k) : o);
            }
         // Checkboxes and radios are sent only when checked, and then "on" when they have no
         // value. Hidden, text and file fields are always sent, and buttons only when pressed.
         if (t == 5 || t == 6 ? f.checked : t < 7 || t == 10 || f == pressed) {
            n.addElement(f.name);
            v.addElement(f.value != null ? f.value : t == 5 || t == 6 ? "on" : "");
         }
      }
      String[][] r = { new String[n.size()], new String[n.size()] };
      n.copyInto(r[0]);
      v.copyInto(r[1]);
      return r;
   }

   /** {action, method, encType, charset, confirm, names, values, typed names, typed values} of the focused control's form. */
   public Object[] submitData() {
      Field f = focused();
      // With no field focused the form last added or focused is used.
      Tile ft = f != NONE ? (Tile) forms.elementAt(f.form) : form;
      Object[] info = (Object[]) formInfo.elementAt(forms.indexOf(ft));
      // Only a focused image button or submit button (kind 1) counts as pressed. Reset and plain
      // buttons add no pair.
      String[][] nv = values(ft, f.type == 9 || f.type == 8 && f.kind == 1 ? f : null, false), tv = values(ft, null, true);
      return new Object[] { info[0], info[1], info[2], info[3], info[4], nv[0], nv[1], tv[0], tv[1] };
   }

   public String getValue() { return value(focused()); }

   public void setValue(char[] v) {
      Field f = focused();
      String s = new String(v);
      if (f != NONE)
         f.value = f.maxLen > 0 && s.length() > f.maxLen ? s.substring(0, f.maxLen) : s;
   }

   public void setText(String s) { setValue(s.toCharArray()); }

   public boolean isPassword() { return focused().password; }

   public int maxLength() {
      Field f = focused();
      // 2048 when there is no limit, and never below the current value's length.
      return Math.max(f.maxLen > 0 ? f.maxLen : 2048, value(f).length());
   }

   public String[] optionLabels() {
      Vector l = focused().labels;
      String[] a = new String[l.size()];
      l.copyInto(a);
      return a;
   }

   public boolean[] optionStates() { return copy(focused().sel); }

   public boolean isMultiple() { return focused().multiple; }

   public void setOptionStates(boolean[] s) {
      Field f = focused();
      if (s.length == f.sel.length)
         f.sel = copy(s);
   }

   /** Checks or unchecks a checkbox; checks a radio and unchecks the others of its group. */
   public void toggle() {
      Field f = focused();
      Tile ft = (Tile) forms.elementAt(f.form);
      // A radio first unchecks every same-named radio of its form, itself included, then is
      // checked below.
      for (int i = 0; f.type == 6 && i < ft.count; i++) {
         Field g = (Field) ft.items[i];
         if (g.type == 6 && g.name != null && g.name.equals(f.name))
            g.checked = false;
      }
      // A checkbox flips. With nothing focused NONE is left unchecked.
      f.checked = f != NONE && (f.type == 6 || !f.checked);
   }

   public void resetForm() {
      Field f = focused();
      Tile ft = f != NONE ? (Tile) forms.elementAt(f.form) : form;
      for (int i = 0; i < ft.count; i++) {
         Field g = (Field) ft.items[i];
         // Restores the state captured at the first layout.
         g.value = g.initial;
         g.checked = g.initChecked;
         g.sel = copy(g.initSel);
      }
   }

   public String getAccept() { return focused().accept; }

   public int getMaxSize() { return focused().maxSize; }

   public int cameraMode() { return focused().camera; }

   // ---- layout

   public void layoutList() { layout(); }

   public void setViewWidth(int w) {
      if (w != viewWidth) {
         viewWidth = w;
         if (laidOut)
            layout();
      }
   }

   /** Flows the page into lines at viewWidth; keeps the focus on the same item or link. */
   public synchronized void layout() {
      // Until a width is set, the screen width less the scroll bar is used.
      if (viewWidth <= 0)
         viewWidth = GameState.screenWidth - GameState.scrollBarWidth;
      // Initial values are captured only once, so a later relayout does not make edits the reset
      // state.
      if (!laidOut)
         for (int i = 0; i < fields.size(); i++) {
            Field f = (Field) fields.elementAt(i);
            f.initChecked = f.checked;
            f.initSel = copy(f.sel);
         }
      byte[] f = getFocusedItem();
      // Focus is found again by record or by link number. Text is re-cut into new fragment records
      // on every layout, so only the link number can find a focused text link.
      int n = text.length(), l = f == null ? 0 : sh(f, 13);
      char[] c = new char[n];
      text.getChars(0, n, c, 0);
      // paint() and flowText read this snapshot. Text appended later is not shown until the next
      // layout.
      chars = c;
      lines = new Tile(this);
      line = new Tile(this);
      cy = offset;
      align = 1;
      spacing = contentWidth = 0;
      flow(currentPage, margin, viewWidth - margin, false);
      contentHeight = cy + offset;
      nodes = lines;
      laidOut = true;
      focusedBlock = null;
      focusedIndex = -1;
      for (int i = 0; f != null && i < nodes.count && focusedBlock == null; i++) {
         Tile t = (Tile) nodes.items[i];
         for (int k = 0; k < t.count && focusedBlock == null; k++)
            if (t.items[k] == f || l != 0 && sh((byte[]) t.items[k], 13) == l)
               setFocus(t, k, false);
      }
      if (pendingFocus != 0)
         focus(pendingFocus > 0, 0);
      pendingFocus = 0;
      // Clamps the scroll position to the new content size.
      scrollBy(0, 0);
   }

   /** Lays out container c between x l and r; grid: c is part of a marked table. */
   private void flow(Tile c, int l, int r, boolean grid) {
      // Every container starts on a fresh line.
      newLine(0);
      int[] s = c.style;
      int kind = c.data[9], sa = align, ss = spacing, sl = left, sr = right, m = s[9], b = s[10], p = s[11];
      if (grid)
         c.data[0] = 2;
      cy += side(m, 0);
      l += side(m, 3);
      r -= side(m, 1);
      // Cells skip this because row() has already given them their width.
      if (kind != 3 && cellWidth(c, r - l) > 0)
         r = l + cellWidth(c, r - l);
      int y0 = cy;
      cy += side(b, 0) + side(p, 0);
      left = lx = l + side(b, 3) + side(p, 3);
      right = r - side(b, 1) - side(p, 1);
      if (s[8] > 0)
         align = s[8];
      if (s[25] > 0)
         spacing = s[25];
      // A table whose data[0] is 1 passes grid to its rows and cells. Those get data[0] = 2, which
      // makes paint() frame them. Blocks never pass it on.
      grid = kind == 1 ? c.data[0] == 1 : kind == 2 && grid;
      if (kind == 2)
         row(c, grid);
      else
         for (int i = 0; i < c.count; i++) {
            Object o = c.items[i];
            if (o instanceof Tile)
               flow((Tile) o, left, right, grid);
            else if (o instanceof int[])
               ((int[]) o)[0] = cy;
            else
               item((byte[]) o);
         }
      newLine(0);
      cy += side(p, 2) + side(b, 2);
      // A height style is a minimum, never a cap.
      if (s[15] > 0 && cy < y0 + s[15])
         cy = y0 + s[15];
      byte[] d = c.data;
      // The stored box includes border and padding but not margin.
      rect(d, 1, l, y0, r - l, cy - y0);
      cy += side(m, 2);
      align = sa;
      spacing = ss;
      left = lx = sl;
      right = sr;
   }

   /** Cells side by side: a width style is kept, the other cells share the rest equally. */
   private void row(Tile c, boolean grid) {
      int avail = right - left, n = 0, fixed = 0, x = left, y0 = cy, bottom = cy;
      for (int i = 0; i < c.count; i++)
         if (c.items[i] instanceof Tile) {
            int w = cellWidth((Tile) c.items[i], avail);
            fixed += w;
            n += w == 0 ? 1 : 0;
         }
      // Each unsized cell gets at least 8 px even when sized cells fill the row. With 200 px, one
      // 50 px cell and two unsized, each of those gets 75.
      int share = n > 0 ? Math.max(avail - fixed, n * 8) / n : 0;
      for (int i = 0; i < c.count; i++)
         if (c.items[i] instanceof Tile) {
            Tile t = (Tile) c.items[i];
            int w = cellWidth(t, avail);
            w = w == 0 ? share : w;
            cy = y0;
            flow(t, x, x + w, grid);
            bottom = Math.max(bottom, cy);
            x += w;
         }
      for (int i = 0; i < c.count; i++)
         if (c.items[i] instanceof Tile) {
            byte[] d = ((Tile) c.items[i]).data;
            // Every cell is stretched to the tallest so backgrounds and frames line up.
            Tile.putShort(d, 7, bottom - sh(d, 3));
         }
      cy = bottom;
   }

   private static int cellWidth(Tile t, int avail) {
      int w = t.style[14];
      // Only -2..-99 are percentages (-30 is 30% of avail). -1 (unset) and -100 give 0, leaving
      // the cell to share the rest.
      return w > 0 ? Math.min(w, avail) : w < -1 && w > -100 ? avail * -w / 100 : 0;
   }

   private void item(byte[] r) {
      int t = r[0], st = r[15], idx = Tile.indexOf(r, 9, 0), fh = FontUtil.fontHeight(st), w, h = fh + 6;
      int avail = Math.max(right - left, 8);
      if (t == 0) {
         // A break on an empty line adds a full font height, so repeated breaks leave blank lines.
         // A paragraph's gap is then added.
         newLine(line.count == 0 && idx == 0 ? fh : 0);
         cy += idx;
         return;
      }
      if (t == 1 || t == 11) {
         flowText(r);
         return;
      }
      if (t == 3) {
         newLine(0);
         place(r, right - left, 6);
         newLine(0);
         return;
      }
      if (t == 2) {
         Image im = resources.imageAt(idx);
         int al = sh(r, 17);
         // Reset every layout because the image may have arrived since the last one.
         r[16] = 0;
         if (im != null && !isTextOnly()) {
            w = im.getWidth();
            h = im.getHeight();
            if (w > avail) {
               // Scales down keeping the ratio: 300x100 into 150 becomes 150x50.
               h = Math.max(1, h * avail / w);
               w = avail;
            }
            r[16] = 1;
         } else if (al > 0) {
            w = FontUtil.charsWidth(st, chars, Tile.indexOf(r, 19, 0), al) + 4;
            h = fh + 2;
         } else if (isTextOnly())
            return;
         else
            w = h = 12;
      } else if (t >= 49) {
         w = sh(r, 19);
         h = sh(r, 21);
      } else {
         Field f = (Field) fields.elementAt(idx);
         Image im = t == 9 && !isTextOnly() ? resources.imageAt(f.img) : null;
         w = f.w;
         if (t == 4) {
            // A single-line field is cols (default 12) widths of "n" wide, plus 6 for the frame.
            w = f.kind == 1 ? (f.cols > 0 ? f.cols : 12) * FontUtil.stringWidth(st, "n") + 6 : avail;
            h = (f.kind == 1 ? 1 : Math.max(f.rows, 1)) * fh + 6;
         } else if (t == 7) {
            for (int i = 0; i < f.labels.size(); i++)
               w = Math.max(w, FontUtil.stringWidth(st, (String) f.labels.elementAt(i)));
            w += 20;
         } else if (t == 10)
            w = avail * 3 / 4;
         else if (t != 9 || f.w > 0 && f.h > 0)
            h = f.h;
         else if (im != null) {
            w = im.getWidth();
            h = im.getHeight();
         } else
            w = FontUtil.stringWidth(st, value(f)) + 10;
      }
      place(r, Math.min(w, avail), h);
   }

   /** Splits a text run into fragments at spaces (CJK characters break anywhere). */
   private void flowText(byte[] r) {
      int st = r[15], s = Tile.indexOf(r, 9, 0), i = s, end = s + sh(r, 17);
      char[] c = chars;
      while (i < end) {
         // A space at the start of a line is dropped.
         if (i == s && line.count == 0 && c[i] == ' ') {
            s = ++i;
            continue;
         }
         int j = i + 1;
         // Below U+2E80 chars group into words. From U+2E80 up each char is its own unit, so CJK
         // text may break anywhere.
         if (c[i] < 0x2E80)
            while (j < end && c[j] != ' ' && c[j] < 0x2E80)
               j++;
         int e = j;
         // The trailing space goes into the fragment but not into the fit test, so it may hang
         // past the right edge.
         if (j < end && c[j] == ' ')
            j++;
         if (lx + FontUtil.charsWidth(st, c, s, e - s) <= right)
            i = j;
         else if (i > s) {
            // Emits what fits. The next pass finds the word still too wide and starts a new line.
            emit(r, s, i - s, st);
            s = i;
         } else if (line.count > 0)
            newLine(0);
         else {
            // a word longer than the line is cut where it overflows
            int k = i + 1;
            // At least one char is taken, so progress is made even when one char is wider than the
            // line.
            while (k < e && left + FontUtil.charsWidth(st, c, s, k + 1 - s) <= right)
               k++;
            emit(r, s, k - s, st);
            s = i = k;
         }
      }
      if (i > s)
         emit(r, s, i - s, st);
   }

   private void emit(byte[] r, int off, int n, int st) {
      byte[] c = new byte[27];
      // Each fragment is its own copy with its own position and text range.
      System.arraycopy(r, 0, c, 0, 27);
      Tile.putInt(c, 9, off);
      Tile.putShort(c, 17, n);
      place(c, FontUtil.charsWidth(st, chars, off, n), FontUtil.fontHeight(st));
   }

   private void place(byte[] r, int w, int h) {
      // Wraps only when the line holds something, so an over-wide item takes a line of its own.
      if (lx + w > right && line.count > 0)
         newLine(0);
      rect(r, 1, lx, 0, w, h);
      line.add(r);
      lx += w;
   }

   /** Ends the current line: aligns it, puts its items on a common bottom; an empty one adds minH. */
   private void newLine(int minH) {
      Tile l = line;
      if (l.count == 0) {
         cy += minH;
         return;
      }
      // Right align shifts the line by the free space, centre by half of it. The shift is never
      // negative.
      int h = minH, dx = Math.max(0, align == 2 ? right - lx : align == 4 ? (right - lx) / 2 : 0);
      for (int i = 0; i < l.count; i++)
         h = Math.max(h, sh((byte[]) l.items[i], 7));
      for (int i = 0; i < l.count; i++) {
         byte[] r = (byte[]) l.items[i];
         Tile.putShort(r, 1, sh(r, 1) + dx);
         // Items sit on a common bottom: the tallest sets the line height and smaller ones move
         // down.
         Tile.putShort(r, 3, cy + h - sh(r, 7));
      }
      byte[] d = l.data = new byte[9];
      rect(d, 1, left, cy, right - left, h);
      lines.add(l);
      lastLine = l;
      // contentWidth includes the right page margin.
      contentWidth = Math.max(contentWidth, lx + dx + margin);
      cy += h + spacing + itemSpacing;
      line = new Tile(this);
      lx = left;
   }

   // ---- painting

   /** Paints what meets the document rectangle (x, y, w, h). */
   public void paint(GraphicsWrapper gw, int x, int y, int w, int h) {
      Tile n = nodes;
      char[] c = chars;
      int bottom = y + h;
      Vector v = currentPage.tiles;
      for (int i = 0; i < v.size(); i++) {
         Tile t = (Tile) v.elementAt(i);
         byte[] d = t.data;
         int[] s = t.style;
         int bx = sh(d, 1), by = sh(d, 3), bw = sh(d, 5), bh = sh(d, 7), b = s[10];
         // A width of 0 means the container has not been laid out yet. Boxes outside the area are
         // skipped.
         if (bw == 0 || by > bottom || by + bh < y)
            continue;
         if (s[7] != -1) {
            gw.setColor(s[7]);
            gw.fillRect(bx, by, bw, bh);
         }
         Image im = s[4] < 0 || isTextOnly() ? null : resources.imageAt(s[4]);
         if (im != null) {
            gw.save();
            gw.clipRect(bx, by, bw, bh);
            // Only positions of 0 and up move the image, so percentages start at the edge. Any
            // repeat value tiles in both directions, otherwise the image is drawn once. Anchor 20
            // is TOP | LEFT.
            for (int py = by + Math.max(s[27], 0); py < by + bh; py += s[5] > 0 ? im.getHeight() : bh)
               for (int px = bx + Math.max(s[6], 0); px < bx + bw; px += s[5] > 0 ? im.getWidth() : bw)
                  gw.drawImage(im, px, py, 20);
            gw.restore();
         }
         // Borders are drawn inside the box: even k is top or bottom, odd k is right or left.
         // Colours pass through the 3-3-2 packing.
         for (int k = 0; b != -1 && k < 4; k++) {
            int bs = side(b, k);
            gw.setColor(rgb24(side(s[13], k)));
            if (k % 2 == 0)
               gw.fillRect(bx, k == 0 ? by : by + bh - bs, bw, bs);
            else
               gw.fillRect(k == 3 ? bx : bx + bw - bs, by, bs, bh);
         }
         if (d[0] != 0) {
            gw.setColor(0x999999);
            gw.drawRect(bx, by, bw - 1, bh - 1);
         }
      }
      byte[] f = getFocusedItem();
      int fl = f == null ? 0 : sh(f, 13);
      for (int i = 0; i < n.count; i++) {
         Tile l = (Tile) n.items[i];
         int ly = sh(l.data, 3);
         for (int k = 0; ly <= bottom && ly + sh(l.data, 7) >= y && k < l.count; k++) {
            byte[] r = (byte[]) l.items[k];
            int rx = sh(r, 1), ry = sh(r, 3), rw = sh(r, 5), rh = sh(r, 7);
            // Every fragment of the focused link is highlighted.
            boolean on = r == f || fl != 0 && sh(r, 13) == fl;
            if (on && bar()) {
               gw.setColor(0xB8CCF4);
               gw.fillRect(rx, ry, rw, rh);
            }
            paintItem(gw, r, c, rx, ry, rw, rh);
            if (on) {
               gw.setColor(0x3060D8);
               gw.drawRect(rx - 1, ry - 1, rw + 1, rh + 1);
            }
         }
      }
   }

   private void paintItem(GraphicsWrapper gw, byte[] r, char[] c, int x, int y, int w, int h) {
      int t = r[0], idx = Tile.indexOf(r, 9, 0), fg = Tile.indexOf(r, 19, 0), bg = Tile.indexOf(r, 23, 0), n = sh(r, 17);
      boolean ln = sh(r, 13) != 0;
      gw.setFont(FontUtil.getFont(r[15]));
      if (t == 1 || t == 11) {
         if (bg != -1) {
            gw.setColor(bg);
            gw.fillRect(x, y, w, h);
         }
         // Without a colour, a link is 0x0000EE and other text black. A link is underlined 1 px at
         // the bottom.
         gw.setColor(fg != -1 ? fg : ln ? 0x0000EE : 0);
         if (idx + n <= c.length)
            gw.drawChars(c, idx, n, x, y);
         if (ln)
            gw.fillRect(x, y + h - 1, w, 1);
         if (r[16] == 3)
            gw.fillRect(x, y + h / 2, w, 1);
      } else if (t == 2 && r[16] == 1) {
         Image im = fit(idx, w, h);
         if (im != null)
            gw.drawImage(im, x, y, 20);
      } else if (t == 2) {
         gw.setColor(0x999999);
         gw.drawRect(x, y, w - 1, h - 1);
         gw.setColor(ln ? 0x0000EE : 0);
         if (n > 0 && fg + n <= c.length)
            gw.drawChars(c, fg, n, x + 2, y + 1);
      } else if (t == 3) {
         gw.setColor(0x999999);
         gw.fillRect(x, y + 2, w, 2);
      } else if (t >= 49)
         PageView.paintCustom(gw, this, r, items.elementAt(idx));
      else
         paintField(gw, (Field) fields.elementAt(idx), t, x, y, w, h, fg, bg);
   }

   private void paintField(GraphicsWrapper gw, Field f, int t, int x, int y, int w, int h, int fg, int bg) {
      String v = value(f);
      int ink = f.disabled ? 0x808080 : fg != -1 ? fg : 0, tw = w - (t == 7 ? 16 : t == 10 ? 24 : 6);
      Image im = t == 9 && !isTextOnly() ? fit(f.img, w, h) : null;
      if (im != null)
         gw.drawImage(im, x, y, 20);
      else if (t == 8 || t == 9) {
         // a raised box with the label
         gw.setColor(0x707070);
         gw.fillRect(x, y, w, h);
         gw.setColor(0xFFFFFF);
         gw.fillRect(x, y, w - 1, h - 1);
         gw.setColor(bg != -1 ? bg : 0xDDDDDD);
         gw.fillRect(x + 1, y + 1, w - 2, h - 2);
         gw.setColor(ink);
         gw.drawAlignedString(v, x, y, w, h, 2, 2);
      } else if (t == 5) {
         box(gw, x, y, w, h);
         gw.setColor(ink);
         if (f.checked)
            gw.fillRect(x + 4, y + 4, w - 8, h - 8);
      } else if (t == 6) {
         gw.setColor(0xFFFFFF);
         gw.graphics.fillArc(x, y, w - 1, h - 1, 0, 360);
         gw.setColor(0x707070);
         gw.graphics.drawArc(x, y, w - 1, h - 1, 0, 360);
         gw.setColor(ink);
         if (f.checked)
            gw.graphics.fillArc(x + 4, y + 4, w - 8, h - 8, 0, 360);
      } else {
         box(gw, x, y, w, h);
         if (t != 4) {
            // the select's arrow or the file field's "..." button
            gw.setColor(0xDDDDDD);
            gw.fillRect(x + tw + 3, y + 1, w - tw - 4, h - 2);
            gw.setColor(0);
            if (t == 10)
               gw.drawAlignedString("...", x + tw + 3, y, w - tw - 4, h, 2, 2);
            else
               gw.graphics.fillTriangle(x + w - 12, y + h / 2 - 2, x + w - 4, y + h / 2 - 2, x + w - 8, y + h / 2 + 2);
         }
         if (f.password) {
            StringBuffer b = new StringBuffer();
            for (int i = v.length(); i > 0; i--)
               b.append('*');
            v = b.toString();
         }
         gw.save();
         gw.clipRect(x + 2, y + 2, tw, h - 4);
         gw.setColor(ink);
         if (t == 4 && f.kind != 1)
            gw.drawWrapped(v.toCharArray(), x + 3, y + 3, tw, h - 6);
         else
            gw.drawAlignedString(v, x + 3, y, tw, h, 1, 2);
         gw.restore();
      }
   }

   private static void box(GraphicsWrapper gw, int x, int y, int w, int h) {
      gw.setColor(0xFFFFFF);
      gw.fillRect(x, y, w, h);
      gw.setColor(0x707070);
      gw.drawRect(x, y, w - 1, h - 1);
   }

   /** The image of id at w x h, scaled (and cached) when its size differs. */
   private Image fit(int id, int w, int h) {
      Image im = resources.imageAt(id), s;
      Integer key = new Integer(id);
      // Drawn as is when the size matches or no image is there.
      if (im == null || im.getWidth() == w && im.getHeight() == h)
         return im;
      // One scaled copy is cached per id and replaced when asked for at another size.
      if ((s = (Image) scaled.get(key)) == null || s.getWidth() != w || s.getHeight() != h) {
         int sw = im.getWidth(), sh = im.getHeight();
         int[] src = new int[sw * sh], dst = new int[w * h];
         im.getRGB(src, 0, sw, 0, 0, sw, sh);
         for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
               dst[j * w + i] = src[j * sh / h * sw + i * sw / w];
         scaled.put(key, s = Image.createRGBImage(dst, w, h, true));
      }
      return s;
   }

   // ---- focus and scrolling

   private boolean bar() { return (styleFlags & 2) != 0 || (options & 1024) != 0; }

   public byte[] getFocusedItem() {
      Tile l = focusedBlock;
      int i = focusedIndex;
      return l != null && i >= 0 && i < l.count ? (byte[]) l.items[i] : null;
   }

   private boolean focusable(byte[] r) {
      Field f = fieldOf(r);
      // Enabled fields, custom items and linked items take focus.
      return f != null ? !f.disabled : r[0] >= 49 || sh(r, 13) != 0;
   }

   private static boolean inView(byte[] r, int top, int h) {
      return sh(r, 3) + sh(r, 7) > top && sh(r, 3) < top + h;
   }

   /** The height of the view: viewHeight when set, else the page area between the bars. */
   int viewHeight() { return viewHeight > 0 ? viewHeight : GameState.bottomBar[0] - GameState.topBar[1]; }

   void setFocus(Tile l, int i, boolean scroll) {
      focusedBlock = l;
      focusedIndex = i;
      byte[] r = getFocusedItem();
      Field f = fieldOf(r);
      if (f != null)
         form = (Tile) forms.elementAt(f.form);
      // b is the scroll that brings the item's bottom into view.
      int y = r == null ? 0 : sh(r, 3), vh = viewHeight(), b = r == null ? 0 : y + sh(r, 7) - vh;
      // Scrolls just enough to show the item, but never past its top. With y 500, height 40 and
      // view 300 from 0, the view moves to 240.
      if (scroll && r != null && (y < targetScrollY || b > targetScrollY))
         scrollBy(0, Math.min(y, Math.max(b, targetScrollY)) - targetScrollY);
   }

   /**
    * Focuses the next (dir 1) or previous (-1) focusable item, a link counting once. On a list page
    * any item will do and the view follows; otherwise only items inside the view are taken.
    */
   public boolean moveFocus(int dir, int viewTop, int viewHeight) { return move(dir, viewTop, viewHeight, !bar()); }

   private boolean move(int dir, int top, int height, boolean inside) {
      Tile n = nodes;
      byte[] cur = getFocusedItem();
      // Starts again from an end when nothing is focused, or when (inside) the focus has left the
      // view.
      boolean restart = cur == null || inside && !inView(cur, top, height);
      // l is the current link, so further fragments of it are skipped.
      int li = -1, ii = focusedIndex, l = restart ? 0 : sh(cur, 13);
      for (int i = 0; !restart && i < n.count; i++)
         if (n.items[i] == focusedBlock)
            li = i;
      for (int pass = 0; pass < 2; pass++) {
         if (li < 0) {
            li = dir > 0 ? 0 : n.count - 1;
            // The index starts one past the end so the first step lands on the first or last item.
            // An empty page skips the loop.
            ii = dir > 0 ? -1 : li < 0 ? 0 : ((Tile) n.items[li]).count;
         }
         while (li >= 0 && li < n.count) {
            Tile t = (Tile) n.items[li];
            ii += dir;
            if (ii < 0 || ii >= t.count) {
               li += dir;
               if (li >= 0 && li < n.count)
                  ii = dir > 0 ? -1 : ((Tile) n.items[li]).count;
            } else if (focusable((byte[]) t.items[ii]) && (l == 0 || sh((byte[]) t.items[ii], 13) != l)
                  && (!inside || inView((byte[]) t.items[ii], top, height))) {
               setFocus(t, ii, !inside);
               return true;
            }
         }
         // Only bit 3 lets the search wrap for a second pass from the other end.
         if (((styleFlags | options) & 8) == 0)
            break;
         li = -1;
      }
      return false;
   }

   /** Focuses the focusable item at document point (x, y). */
   public boolean focusAt(int x, int y) {
      Tile n = nodes;
      for (int i = 0; i < n.count; i++) {
         Tile l = (Tile) n.items[i];
         for (int k = 0; y >= sh(l.data, 3) && y < sh(l.data, 3) + sh(l.data, 7) && k < l.count; k++) {
            byte[] r = (byte[]) l.items[k];
            if (x >= sh(r, 1) && x < sh(r, 1) + sh(r, 5) && y >= sh(r, 3) && y < sh(r, 3) + sh(r, 7) && focusable(r)) {
               setFocus(l, k, false);
               return true;
            }
         }
      }
      return false;
   }

   /** Focuses the first (or last) focusable item, once the page is laid out. */
   public void focus(boolean first, int unused) {
      focusedBlock = null;
      if (laidOut)
         move(first ? 1 : -1, 0, 0, false);
      else
         pendingFocus = first ? 1 : -1;
   }

   /** Whether the item lies (partly) inside the view. */
   public boolean isVisible(Tile line, int index) {
      return line != null && index >= 0 && index < line.count && inView((byte[]) line.items[index], scrollY, viewHeight());
   }

   /**
    * 0 none, 1 link, 2 text field, 3 checkbox, 4 radio, 5 select, 6 submit, 7 reset, 8 image button,
    * 9 file field, 10 custom item, 11 plain button.
    */
   public int focusKind() {
      byte[] r = getFocusedItem();
      Field f = fieldOf(r);
      int t = r == null ? 0 : r[0];
      // Types 4-7 map to 2-5, 9 and 10 to 8 and 9. Buttons map by kind: 1 submit 6, 2 reset 7,
      // others 11.
      return r == null ? 0 : t >= 49 ? 10 : f == null ? 1 : t == 8 ? (f.kind == 1 ? 6 : f.kind == 2 ? 7 : 11) : t < 8 ? t - 2 : t - 1;
   }

   public int[] focusBounds() {
      byte[] r = getFocusedItem();
      return r == null ? null : new int[] { sh(r, 1), sh(r, 3), sh(r, 5), sh(r, 7) };
   }

   public void scrollBy(int dx, int dy) {
      // Clamped to 0..content less view. Content smaller than the view pins it to 0.
      scrollX = Math.max(0, Math.min(scrollX + dx, contentWidth - viewWidth));
      scrollY = targetScrollY = Math.max(0, Math.min(targetScrollY + dy, contentHeight - viewHeight()));
      byte[] r = getFocusedItem();
      // Bit 9 moves the focus to an item in view once scrolling leaves it behind.
      if ((options & 512) != 0 && dy != 0 && r != null && !inView(r, scrollY, viewHeight())) {
         focusedBlock = null;
         move(dy > 0 ? 1 : -1, scrollY, viewHeight(), true);
      }
   }

   // ---- placing fetched images (TaskQueueThread)

   /** Laid out; when so, notes the scroll position as fractions (rawX, rawY) and the view width. */
   public boolean isReady() {
      if (laidOut) {
         rawX = contentWidth > 0 ? (float) scrollX / contentWidth : 0;
         rawY = contentHeight > 0 ? (float) targetScrollY / contentHeight : 0;
         layoutWidth = viewWidth;
      }
      return laidOut;
   }

   public int scaleX(float f) { return (int) (f * contentWidth); }

   public int scaleY(float f) { return (int) (f * contentHeight); }

   /**
    * Stores the fetched image of imageId (the cached result for its URL, or the one set by
    * setImage). When state is 0 the page is laid out again at that width and the scroll
    * position (x, y) is kept at the same fraction of the content. True when placed.
    */
   public boolean tryPlace(Tile t, int imageId, short state, int width, int x, int y, int unused) {
      Object o = GameState.resultOf(resources.urlOf(imageId));
      Image im = o instanceof Image ? (Image) o : resources.imageAt(imageId);
      // A disposed page, or an image not yet fetched, places nothing.
      if ((stateFlags & 1) != 0 || im == null)
         return false;
      resources.setImage(imageId, im);
      if (state == 0) {
         float fx = contentWidth > 0 ? (float) x / contentWidth : 0, fy = contentHeight > 0 ? (float) y / contentHeight : 0;
         viewWidth = width > 0 ? width : viewWidth;
         layout();
         // Reset first because scrollBy adds to the current position. A fraction of 0.5 on a 2000
         // px page scrolls to 1000.
         scrollX = scrollY = targetScrollY = 0;
         scrollBy(scaleX(fx), scaleY(fy));
      }
      return true;
   }

   /** Records that the page needs repainting. */
   public void markDirtyLevel(int level) { dirty = level; }

   // ---- saving

   /** The page as simple HTML: title, text, line breaks, links and images. */
   public String toHtml() {
      StringBuffer b = new StringBuffer("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><title>");
      esc(b, title);
      b.append("</title></head><body>");
      html(b, currentPage, text.toString());
      return b.append("</body></html>").toString();
   }

   private void html(StringBuffer b, Tile c, String p) {
      int open = 0;
      for (int i = 0; i < c.count; i++) {
         Object o = c.items[i];
         if (o instanceof Tile) {
            b.append("<div>");
            html(b, (Tile) o, p);
            b.append("</div>");
         }
         if (!(o instanceof byte[]))
            continue;
         byte[] r = (byte[]) o;
         // Images hold their alt text offset at 19, other records their text offset at 9.
         int t = r[0], l = sh(r, 13), at = Tile.indexOf(r, t == 2 ? 19 : 9, 0), n = sh(r, 17);
         String u = l == 0 ? null : ((String[]) links.elementAt(l - 1))[0];
         // A link whose URL is "img" is written without an anchor.
         l = "img".equals(u) ? 0 : l;
         // Consecutive items of one link share one <a> element.
         if (l != open) {
            b.append(open != 0 ? "</a>" : "");
            if (l != 0) {
               b.append("<a href=\"");
               esc(b, u);
               b.append("\">");
            }
            open = l;
         }
         if (t == 0)
            b.append("<br/>");
         else if (t == 3)
            b.append("<hr/>");
         else if (t == 2) {
            b.append("<img src=\"");
            esc(b, resources.urlOf(Tile.indexOf(r, 9, 0)));
            b.append("\" alt=\"");
         }
         if (n > 0 && t != 0)
            esc(b, p.substring(at, at + n));
         if (t == 2)
            b.append("\"/>");
      }
      b.append(open != 0 ? "</a>" : "");
   }

   private static void esc(StringBuffer b, String s) {
      for (int i = 0; s != null && i < s.length(); i++) {
         char ch = s.charAt(i);
         b.append(ch == '&' ? "&amp;" : ch == '<' ? "&lt;" : ch == '>' ? "&gt;" : ch == '"' ? "&quot;" : String.valueOf(ch));
      }
   }

   /** Images of the page by id: the key (URL) each was registered under, and the image once fetched. */
   public static final class Resources {
      /** Saved form values (FormHistory). */
      public Hashtable savedValues = new Hashtable();
      private Vector keys = new Vector(), images = new Vector();

      public synchronized int registerImage(byte[] key, Object image) {
         // A null key is stored as "" so keys and images keep the same ids.
         keys.addElement(key == null ? "" : FontUtil.toText(key));
         images.addElement(image);
         return keys.size() - 1;
      }

      public Image imageAt(int id) {
         Object o = id >= 0 && id < images.size() ? images.elementAt(id) : null;
         return o instanceof Image ? (Image) o : null;
      }

      public void setImage(int id, Image img) {
         if (id >= 0 && id < images.size())
            images.setElementAt(img, id);
      }

      public String urlOf(int id) { return id >= 0 && id < keys.size() ? (String) keys.elementAt(id) : null; }
   }
}
