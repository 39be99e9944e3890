import static org.junit.Assert.*;

import org.junit.Test;

/** The start: logo screen, portal screen, main screen with its bars, the main menu, Exit. */
public class StartTest {
   @Test
   public void startsOnThePortalAndTheMenuListsTheActionsAndExitLeaves() throws Exception {
      Harness.start();
      GameState app = Harness.app();
      assertTrue(WebClient.instance.loadingFinished);
      assertNull(WebClient.instance.progressScreen);
      assertEquals("Portal", Harness.title());
      // Both bars take space inside the screen height.
      assertTrue(GameState.topBar[1] > 0 && GameState.bottomBar[0] < app.getHeight());
      Harness.press(-6);
      assertEquals(1, app.mainMenu.state);
      // 17 items, so Exit is at index 16 and is reached by 16 downs. The first item's shortcut is
      // "0".
      assertEquals(17, app.mainMenu.items.size());
      Object[] first = (Object[]) app.mainMenu.items.elementAt(0);
      assertEquals("Home page", first[0]);
      assertEquals("0", new String((char[]) first[2]));
      // the last item, Exit, ends the MIDlet: MicroEmulator shows its launcher again
      for (int i = 0; i < 16; i++) Harness.press(-2);
      assertEquals("Exit", ((Object[]) app.mainMenu.items.elementAt(16))[0]);
      Harness.press(-5);
      // Ends once MicroEmulator no longer reports this MIDlet as current.
      Harness.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != WebClient.instance);
   }
}
