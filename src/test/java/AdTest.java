import static org.junit.Assert.*;

import org.junit.Test;

/** A UCAD comment with the JAD naming the ad stand-in: its text shows in the page at that place. */
public class AdTest {
   @Test
   public void fetchesTheAdStandInIntoThePage() throws Exception {
      // The JAD entry points the ad source at the harness server.
      Harness.start("Ad-Source: http://portal.example/ad");
      Harness.page("/ad", "<html><head><title>Ads</title></head><body>before <!-- UCAD[v=1;ad=7] -->after</body></html>");
      Harness.open("/ad", "Ads");
      String html = Harness.doc().toHtml();
      assertTrue(html, html.matches(".*before.*Ad: stand-in.*after.*"));
   }
}
