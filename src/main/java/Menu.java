import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A popup list of (label, id, arg) items, or a dialog of text lines with OK (and Cancel) on the
 * soft keys. A choice dismisses it and calls the owner's menuAction(id).
 */
public final class Menu {
   /** 1 shown, 0 hidden. */
   byte state;
   private GameState app;
   private int maxRows;
   private Object owner;
   private PageView on;
   Vector items = new Vector();
   private int sel, first;
   private boolean dialog, cancel;
   private String[] lines;
   private byte action;
   /** The box and row height of the last paint, for the pointer. */
   private int bx, by, bw, bh, rowH = 1;

   /** textId names the menu for its maker; the box shows no title. */
   public Menu(int maxRows, int textId, GameState app) {
      this.maxRows = maxRows;
      this.app = app;
   }

   /** arg may be a char[] shortcut label, drawn right-aligned. */
   public void addItem(String label, byte id, Object arg) {
      items.addElement(new Object[] { label, new Integer(id), arg });
   }

   /** A View, a PageView or the GameState; null: the View of the page it is shown on, else the GameState. */
   public void setOwner(Object owner) {
      this.owner = owner;
   }

   /** Shows the list over the page `on`, or over the main screen when on is null. */
   public void show(PageView on) {
      this.on = on;
      state = 1;
      sel = first = 0;
      dialog = false;
   }

   public void showDialog(PageView on, String[] lines, byte action, boolean withCancel) {
      show(on);
      if (on != null)
         on.dialog = this;
      dialog = true;
      this.lines = lines;
      this.action = action;
      cancel = withCancel;
   }

   public void dismiss() {
      state = 0;
   }

   public String[] softKeyLabels() {
      // The right soft key is labelled for lists and for dialogs with Cancel only.
      return new String[] { StringTable.getString(25), !dialog || cancel ? StringTable.getString(8) : null };
   }

   public boolean handleKey(int key) {
      if (state != 1)
         return false;
      int n = items.size();
      if ((key == 1 || key == 6) && !dialog && n > 0)
         sel = (sel + (key == 1 ? n - 1 : 1)) % n;
      else if (key == 8 || key == -6)
         pick();
      else if (key == -7)
         dismiss();
      return true;
   }

   /** Screen coordinates; type 0 press, 1 drag, 2 release. */
   public boolean handlePointer(int x, int y, int type) {
      if (state != 1)
         return false;
      // Uses the box of the last paint; rowH starts at 1, so this never divides by zero before the
      // first paint.
      int row = first + (y - by - 2) / rowH;
      if (!FontUtil.inRect(x, y, bx, by, bw, bh)) {
         // Outside the box, only a release dismisses, but the event is still consumed.
         if (type == 2)
            dismiss();
      } else if (!dialog && row < items.size()) {
         sel = row;
         if (type == 2)
            pick();
      }
      return true;
   }

   private void pick() {
      // Dismissed before the action runs, so an action that shows this menu again keeps it shown.
      dismiss();
      int id = dialog ? action : sel < items.size() ? ((Integer) ((Object[]) items.elementAt(sel))[1]).intValue() : 0;
      if (id == 0)
         return;
      // An explicit owner wins, then the View of the page it is shown on, else the GameState.
      Object o = owner != null ? owner : on != null && on.view != null ? (Object) on.view : app;
      // A dialog's OK lets the page's confirm() pass while the action runs.
      boolean ok = dialog && on != null;
      if (ok)
         on.confirmed = true;
      if (o instanceof View)
         ((View) o).menuAction((byte) id);
      else if (o instanceof PageView)
         ((PageView) o).menuAction((byte) id);
      else
         app.menuAction((byte) id);
      if (ok)
         on.confirmed = false;
   }

   /** Paints the box at the bottom-left of the screen area (x, y, w, h). */
   public void paint(GraphicsWrapper gw, int x, int y, int w, int h) {
      Font f = FontUtil.getFont(GameState.defaultFont);
      int n = items.size(), pad = 4;
      char[][] text = null;
      if (dialog) {
         Vector v = new Vector();
         for (int i = 0; i < lines.length; i++) {
            // Wrapped 12 pixels narrower than the screen area. Text starts 8 pixels in (pad
            // becomes 8), leaving 4 pixels on the right.
            char[][] c = FontUtil.wrapText(lines[i], w - 2 * pad - 4, f, 0);
            for (int j = 0; j < c.length; j++)
               v.addElement(c[j]);
         }
         // From here n counts wrapped lines, not items.
         text = new char[n = v.size()][];
         v.copyInto(text);
         rowH = f.getHeight() + 1;
         bw = w;
         pad += 4;
      } else {
         rowH = f.getHeight() + 4;
         bw = 0;
         for (int i = 0; i < n; i++) {
            Object[] it = (Object[]) items.elementAt(i);
            int lw = f.stringWidth((String) it[0]);
            if (it[2] instanceof char[])
               lw += f.charsWidth((char[]) it[2], 0, ((char[]) it[2]).length) + 12;
            bw = Math.max(bw, lw);
         }
         // For example, a widest row of 60 gives 60 + 8 + 4 = 72, capped at w.
         bw = Math.min(w, bw + 2 * pad + 4);
      }
      // Rows that fit inside h less the 4-pixel border. maxRows caps lists only, so a long dialog
      // is cut off.
      int rows = Math.min(n, (h - 4) / rowH);
      if (!dialog)
         rows = Math.min(rows, maxRows);
      // Scrolls so the selected row is visible.
      if (sel < first)
         first = sel;
      else if (sel >= first + rows)
         first = sel - rows + 1;
      // At least one row high even when empty; a dialog adds 4 pixels above and below its text.
      bh = Math.max(rows, 1) * rowH + 4 + (dialog ? 8 : 0);
      bx = x;
      by = y + h - bh;
      // Saved so the caller's clip, colour and font come back after the box is painted.
      gw.save();
      gw.clipRect(bx, by, bw, bh);
      gw.setFont(f);
      gw.setColor(0xFFFFFF);
      gw.fillRect(bx, by, bw, bh);
      gw.setColor(0);
      gw.drawRect(bx, by, bw - 1, bh - 1);
      int ty = by + 2 + (dialog ? 4 : 0);
      for (int i = first; i < first + rows; i++, ty += rowH) {
         if (dialog) {
            gw.drawChars(text[i], 0, text[i].length, bx + pad, ty);
            continue;
         }
         Object[] it = (Object[]) items.elementAt(i);
         gw.setColor(i == sel ? 0x3366CC : 0xFFFFFF);
         gw.fillRect(bx + 2, ty, bw - 4, rowH);
         gw.setColor(i == sel ? 0xFFFFFF : 0);
         // 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
         gw.drawString((String) it[0], bx + pad, ty + 2, 20);
         if (it[2] instanceof char[]) {
            char[] c = (char[]) it[2];
            gw.drawChars(c, 0, c.length, bx + bw - pad - f.charsWidth(c, 0, c.length), ty + 2);
         }
      }
      gw.restore();
   }
}
