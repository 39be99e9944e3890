/** The screen that pages paint on. */
public interface RenderHost {
   void markDirty();

   void requestRepaint();
}
