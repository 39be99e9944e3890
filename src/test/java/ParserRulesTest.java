/*
 * Feeds HTML through HtmlTokenizer and HtmlDocumentParser into an Entity, lays it out, and checks
 * the result in one of three ways. The checks use the HTML that toHtml writes back, the colour and
 * style bytes of text records, or painted pixels. Other checks cover UrlUtil.resolve against a
 * fixed base, how meta refresh is read, and the next-page menu action on pages served by Harness.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The rules pages rest on: HtmlTokenizer, HtmlDocumentParser, CssParser, UrlUtil. */
public class ParserRulesTest {
   /**
    * Kept from the last parse so tests can read its renderer and refreshUrls afterwards.
    */
   static HtmlDocumentParser parser;

   /** html through HtmlTokenizer and HtmlDocumentParser into a laid-out page. */
   static Entity parse(String html) throws Exception {
      Harness.start();
      Entity e = Entity.create();
      e.documentUrl = "http://h/d/p.html";
      HtmlTokenizer t = new HtmlTokenizer();
      t.setInput(new ByteArrayInputStream(html.getBytes("UTF-8")), "UTF-8");
      // The parser reads tokens from t; layout must follow processTokens before records have
      // positions.
      parser = new HtmlDocumentParser(Harness.app(), null, e);
      parser.parser = t;
      parser.processTokens();
      e.layout();
      return e;
   }

   static String body(String html) throws Exception {
      String h = parse(html).toHtml();
      // Throws if toHtml has no body element, since indexOf then gives -1.
      return h.substring(h.indexOf("<body>") + 6, h.indexOf("</body>"));
   }

   @Test
   public void voidElementsAndEntities() throws Exception {
      // Known and numeric entities are decoded, while &bogus; and a bare & come back escaped. The
      // hidden input leaves no trace, so " x" and "e" join as " xe".
      assertEquals("a<br/>b<img src=\"http://h/d/x.png\" alt=\"pic\"/>c<hr/>d &amp; &lt;&gt;&quot;\u00a9AB\u20ac\u2019caf\u00e9\u00c4\u00df\u00ff &amp;bogus; &amp; xe",
            body("a<br>b<img src=x.png alt=pic>c<hr>d &amp; &lt;&gt;&quot;&copy;&#65;&#x42;&euro;&rsquo;caf&eacute;&Auml;&szlig;&yuml; &bogus; & x<input type=hidden>e"));
      // The title's surrounding whitespace is trimmed, and &nbsp; becomes U+00A0 inside a div.
      assertEquals("<div>\u00a0x</div>", body("<html><head><title>\n My &amp; Page\n</title></head><body>&nbsp;x</body></html>"));
      assertEquals("My & Page", parser.renderer.getTitle());
   }

   @Test
   public void unbalancedTagsAreClosedAndRawTextHidden() throws Exception {
      Entity e = parse("<b>bold <i>it</b> after</i> end");
      // Bit 0 of byte 15 is set inside <b> only: </b> ends bold before " after", and the stray
      // </i> is ignored.
      assertEquals(1, PagesTest.item(e, "it")[15] & 1);
      assertEquals(0, PagesTest.item(e, " after end")[15] & 1);
      // A new <p> closes the open one, </p> inside the div closes both div and p so "four" falls
      // outside, and the stray </div> and </span> are dropped; p is written as div.
      assertEquals("<div>one</div><div>two<div>three</div></div>four<div>x</div>", body("<p>one<p>two<div>three</p>four</div></span><p>x"));
      // Script, style and comment contents are never shown, even with "<" or "--" inside; the
      // comment ends only at "-->".
      assertEquals("visok", body("<script>if (a < b && c) document.write('<p>x</p>');</script>vis<!-- <p>no</p> -- b -->"
            + "<style>p { color: red }</style>ok"));
   }

   @Test
   public void selectorsApplyByClassIdDescentAndInlineStyle() throws Exception {
      // The cascade is tested case by case. p.c beats .c, #i beats p.c, and "div p" beats p. An
      // inline !important beats all, and rules inside @media print are ignored.
      Entity e = parse("<style>p{color:red} .c{color:green} #i{color:blue} p.c{color:#123456} div p{color:#654321} /* x */"
            + " @media print{p{color:#000001}} h1, h2{color:#abcdef}</style><p>r<p class=c>pc<p id=i class=c>pi</p>"
            + "<span class='z c'>sc</span><div><p>dp</div><p class=c style='color:#0000ff !important'>in<h2>h</h2>");
      int[] want = { 0xFF0000, 0x123456, 0xFF, 0x8000, 0x654321, 0xFF, 0xABCDEF };
      String[] text = { "r", "pc", "pi", "sc", "dp", "in", "h" };
      for (int i = 0; i < 7; i++)
         assertEquals(text[i], want[i], PagesTest.color(PagesTest.item(e, text[i])));
   }

   @Test
   public void coloursAndLengthsAsParsedAndPainted() throws Exception {
      Entity e = parse("<font color=Navy size=6>f</font><p style='font:bold 20px serif;text-decoration:line-through;"
            + "color:rgb(100%,0%,50%)'>s</p><div style='margin:4px 6pt;border:2px solid red;background:#eee'>box</div>");
      byte[] f = PagesTest.item(e, "f"), s = PagesTest.item(e, "s");
      // Navy gives 0x80, and rgb(100%,0%,50%) gives 0xFF007F: 50% of 255 is 127.5, kept as 127.
      assertArrayEquals(new int[] { 0x80, 16, 0xFF007F, 17, 3 }, new int[] { PagesTest.color(f), f[15], PagesTest.color(s), s[15], s[16] });
      Image im = Image.createImage(240, 99);
      e.paint(new GraphicsWrapper(im.getGraphics()), 0, 0, 240, 99);
      byte[] d = ((Tile) e.currentPage.tiles.elementAt(1)).data;
      int[] px = new int[16];
      // Reads a 4x4 block at the div tile's top-left corner: pixel 0 lies on the 2px red border
      // and pixel 15, at (3,3), lies inside on the #eee background.
      im.getRGB(px, 0, 4, Tile.getFirst(d, 1), Tile.getFirst(d, 3), 4, 4);
      assertArrayEquals(new int[] { 10, 0xFF0000, 0xEEEEEE }, new int[] { Tile.getFirst(d, 1), px[0] & 0xFFFFFF, px[15] & 0xFFFFFF });
   }

   @Test
   public void urlsResolveAgainstThePage() {
      String[] c = { "../../z", "http://h/z", "/a/./b/../c", "http://h/a/c", "?k", "http://h/d/p?k", "#g", "http://h/d/p?q#g",
            "//o/z", "http://o/z", " mailto:a ", "mailto:a", "./", "http://h/d/" };
      for (int i = 0; i < c.length; i += 2)
         assertEquals(c[i], c[i + 1], UrlUtil.resolve("http://h/d/p?q#f", c[i]));
      assertEquals("http://portal.example/", UrlUtil.normalize("portal.example"));
   }

   @Test
   public void metaRefreshGivesDelayAndAddress() throws Exception {
      parse("<meta http-equiv=Refresh content=\" 5, URL = 'g' \"><meta http-equiv=refresh content=\"3;http://o/\">");
      // Each entry is the http-equiv as written, "|", the delay, ";" and the resolved address; ","
      // and a quoted, spaced "URL =" are accepted.
      assertEquals("[Refresh|5;http://h/d/g, refresh|3;http://o/]", parser.refreshUrls.toString());
   }

   @Test
   public void nextPageIsTheBestScoredLinkOfTheShownPage() throws Exception {
      Harness.start();
      GameState app = Harness.app();
      // "Next page 2" must win over "a next story" and "more news".
      Harness.page("/n", "<title>N</title><a href=c>Contact</a><a href=m>more news</a><a href=p2>Next page 2</a><a href=r>a next story</a>");
      Harness.page("/p2", "<title>P2</title><a href=x>x</a><a href=y>Next</a>");
      Harness.open("/n", "N");
      app.menuAction((byte) 11);
      Harness.waitFor("P2", () -> app.display.getCurrent() == app && Harness.title().equals("P2"));
      app.performAction(42); // the page brought back keeps its own next link
      app.menuAction((byte) 11);
      Harness.waitFor("P2 again", () -> app.display.getCurrent() == app && Harness.title().equals("P2"));
      Harness.open("/none", "");
      int n = Harness.requests.size();
      app.menuAction((byte) 11);
      Thread.sleep(300);
      // With no next link, no request is sent and message 159 is shown.
      assertEquals(n, Harness.requests.size());
      assertEquals(StringTable.getString(159), app.message);
   }
}
