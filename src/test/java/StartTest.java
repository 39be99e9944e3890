import static org.junit.Assert.*;

import org.junit.Test;

/** The start: logo screen, portal screen, main screen with its bars, the main menu, Exit. */
public class StartTest {
   @Test
   public void startsOnThePortalAndTheMenuListsTheActions() throws Exception {
      Harness.start();
      GameState app = Harness.app();
      assertTrue(WebClient.instance.loadingFinished);
      assertEquals("Portal", Harness.title());
      assertTrue(GameState.topBar[1] > 0 && GameState.bottomBar[0] < app.getHeight());
      app.keyPressed(-6);
      app.keyReleased(-6);
      assertEquals(1, app.mainMenu.state);
      assertEquals(17, app.mainMenu.items.size());
   }
}
