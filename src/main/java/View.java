/**
 * A screen with its own page and soft keys (FileBrowser): its PageView `screen` sends it the
 * keys, commands and menu choices.
 */
public abstract class View {
   GameState app;
   /** This view's own page; its parent is the page the view was opened from. */
   PageView screen;
   String location;
   ExtendedCommand leftCommand, rightCommand;
   /** The options popup; the screen shows it as its popup. */
   Menu menu;

   public View(GameState app, PageView owner) {
      this.app = app;
      // Every view gets its own page in mode 1. It is linked back to the opening page and forward
      // to this view, so keys reach it.
      screen = new PageView(app, (byte) 1);
      screen.parent = owner;
      screen.view = this;
   }

   public abstract void show(Entity page);

   public abstract void keyPressed(int key, int[] extra);

   public abstract void commandAction(ExtendedCommand c);

   public abstract void menuAction(byte action);

   public abstract void exit();

   /**
    * left and right are the commands for the two soft keys.
    */
   public abstract void setCommands(ExtendedCommand left, ExtendedCommand right);
}
