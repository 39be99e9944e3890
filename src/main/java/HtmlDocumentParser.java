/*
 * Builds a rendered page by walking an HTML token stream from the pull parser and turning tags,
 * text and comments into calls on the page Entity. Block and inline tags save the current font,
 * colour and alignment fields, fill the shared attrSlots array from matching CSS rules, open a
 * renderer block, recurse through processTokens for their content, then restore the fields and pop
 * their selector frames. Flags such as inScript, inStyle, inOption and inTextarea decide where
 * flushed text goes. Images, background images, stylesheets and some comments become requests
 * queued on the RequestWorker. The parser field must be assigned before processTokens runs, and
 * release leaves the object unusable for another parse. A static helper writes a multipart form
 * body.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public final class HtmlDocumentParser {

    /**
     * Taken from the select tag's multiple attribute and passed to beginSelect; it is not reset
     * when the select closes.
     */
    private boolean selectMultiple;

    public RequestWorker handler;

    public HtmlTokenizer parser;

    /**
     * Shared CSS rule table, created on the first parseCssText call with capacity 60 and filled by
     * every later call. It stays null until some style text or stylesheet is parsed, and every
     * rule lookup receives it as it is.
     */
    private Hashtable cssRules;

    /**
     * Form id returned by addForm; every form control passes it to the renderer. Closing a form
     * sets it back to 0, so controls outside a form carry 0.
     */
    private int formIndex;

    private int textAlign;

    private int fontWeight;

    /**
     * Stays null until a refresh meta tag is seen; each entry has the form "http-equiv|delay;url",
     * built in handleMeta.
     */
    public Vector refreshUrls;

    public ValueSink formSink;

    /**
     * tagStack, idStack and classStack move in step: pushFrames adds one frame to each, holding a
     * selector array or null, and popFrames removes one from each, so every index refers to the
     * same open element on all three.
     */
    private Stack tagStack;

    private Stack idStack;

    private Stack classStack;

    private Vector options;

    private boolean pendingSubmit;

    private String optionValue;

    private String optionText;

    public Entity renderer;

    private int listIndex;

    private boolean eof;

    private int lineSpacing;

    private boolean resetOptions;

    private boolean optionSelected;

    private String textareaText;

    /**
     * Counts the bracketed special comments handleSpecialText has accepted for processing. It is
     * compared with AdConfig.maxAds before incrementing.
     */
    private byte ucadCount;

    private int bgColor = -1;

    private int fontSize;

    private boolean inList;

    private boolean inScript;

    /**
     * Non-null only between beginLink in the anchor case and the end of handleInlineTag for that
     * anchor. While it is set, emitText also copies text into textBuffer so the link text can be
     * scored.
     */
    private byte[] linkData;

    private boolean inOption;

    private boolean inStyle;

    private boolean inTextarea;

    private boolean inPlainText;

    private String textareaName;

    private int textDecoration;

    private int fontColor;

    private int linkColor;

    private GameState host;

    private boolean ordered;

    /**
     * Set by the tag case that marks a list item and cleared by the first text emitted inside a
     * list, so only that text gets the number or bullet.
     */
    private boolean pendingItem;

    /**
     * Package-level page address, read by handleImage only when a base href is set; it must be
     * assigned by the caller before such an image is parsed.
     */
    String baseUrl;

    private String baseHref;

    private StringBuffer scratchBuffer;

    /**
     * Holds the CSS values resolved for the tag being handled, one slot per property index (0 to
     * 35). applyTagRules clears it and refills it for each tag, so values read from it belong to
     * the most recent applyTagRules call.
     */
    private Object[] attrSlots;

    /**
     * Lowest next-link score seen so far. It starts at 999 so the first qualifying link wins, and
     * because the check uses <= a later link with an equal score replaces an earlier one.
     */
    private int minScore;

    /**
     * Collects the text of the current link for the next-link scoring in handleInlineTag.
     */
    private StringBuffer textBuffer;

    /**
     * parser is left null here, so the caller must assign it before calling processTokens.
     * Colours, alignment, spacing and decoration use -1 for "not set", and fontSize starts at the
     * size of the default font style.
     */
    public HtmlDocumentParser(GameState parent, RequestWorker worker, Entity page) {
        minScore = 999;
        linkData = null;
        eof = false;
        resetOptions = true;
        selectMultiple = false;
        options = null;
        inOption = false;
        optionText = null;
        optionValue = null;
        optionSelected = false;
        textBuffer = new StringBuffer();
        formIndex = 0;
        inTextarea = false;
        textareaText = null;
        textareaName = null;
        inPlainText = false;
        inStyle = false;
        inScript = false;
        inList = false;
        ordered = false;
        listIndex = 1;
        pendingItem = false;
        pendingSubmit = false;
        baseHref = "";
        refreshUrls = null;
        formSink = null;
        cssRules = null;
        textAlign = -1;
        bgColor = -1;
        lineSpacing = -1;
        fontColor = -1;
        fontSize = FontUtil.getFont(FontUtil.defaultStyle()).getSize();
        fontWeight = 0;
        tagStack = new Stack();
        idStack = new Stack();
        classStack = new Stack();
        textDecoration = -1;
        linkColor = -1;
        ucadCount = 0;
        scratchBuffer = new StringBuffer();
        // 36 slots, enough for the highest property index used in this class (35, the box style).
        attrSlots = new Object[36];
        parser = null;
        host = parent;
        handler = worker;
        renderer = page;
    }

    /**
     * For an empty element there is no content, so the parser just steps past it. Otherwise it
     * steps into the content and recursively calls processTokens, which returns when it meets the
     * element's END_TAG and leaves the parser on it. Recursion depth therefore follows the nesting
     * depth of the document.
     */
    private void advanceToken() {
        if(parser.isEmptyElementTag())
        {
            parser.next();
        } else
        {
            parser.next();
            processTokens();
        }
    }

    /**
     * Main token loop, run once per nesting level. It returns when it reaches the END_TAG that
     * closes the current level, at END_DOCUMENT, or when the worker stops. Text is gathered into
     * pendingText and flushed with emitText before any start or end tag, so styles in effect at
     * that point apply to the text.
     */
    final void processTokens() {
        boolean done = false;
        // All nesting levels share scratchBuffer. Clearing it here loses nothing, because the
        // calling level flushed its pending text before handling the start tag that led into this
        // call.
        StringBuffer pendingText = scratchBuffer;
        pendingText.setLength(0);
        do
        {
            try
            {
                // When the worker is no longer active this level returns without setting eof. Each
                // enclosing level then closes its own tag and returns at its next check.
                if(handler != null && !handler.isActive())
                    return;
                int eventType;
                switch(eventType = parser.getEventType()) {
                case XmlPullParser.END_DOCUMENT:
                    done = true;
                    eof = true;
                    break;

                case XmlPullParser.START_TAG:
                {
                    if(pendingText != null && pendingText.length() > 0)
                    {
                        emitText(pendingText.toString());
                        pendingText.setLength(0);
                    }
                    // Tag names are lowercased, so dispatch and the CSS lookups built from tagName
                    // ignore the case used in the markup.
                    String tagName = parser.getName().toLowerCase();
                    boolean handled = false;
                    // Inside a script only the tag that ends script mode is dispatched. Any other
                    // tag goes through the generic path below, where closeTag also returns early
                    // while inScript is set.
                    if(!inScript || "script".equals(tagName))
                    {
                        // dispatch on the hash of the tag name
                        switch(FontUtil.hash(tagName)) {
                        // Cases that set handled to true go through handleBlockTag or
                        // handleInlineTag, which call advanceToken themselves. Cases that leave it
                        // false only record state, and the generic path below walks their content.
                        case -1364013995:
                            handleBlockTag(tagName);
                            handled = true;
                            break;

                        case -1178781136:
                        case 105:
                        case 3240:
                            handleInlineTag(tagName);
                            handled = true;
                            break;

                        // Starts option mode. The value defaults to "" and any selected attribute
                        // counts as selected whatever its value. The option text arrives through
                        // emitText, and closeTag adds the option to the renderer.
                        case -1010136971:
                        {
                            String value = "";
                            inOption = true;
                            boolean selected = false;
                            int attributeCount = parser.getAttributeCount();
                            for(int index = 0; index < attributeCount; index++)
                            {
                                String attrName = parser.getAttributeName(index);
                                String attrValue = parser.getAttributeValue(index);
                                if("value".equals(attrName))
                                    value = attrValue;
                                else
                                if("selected".equals(attrName))
                                    selected = true;
                            }

                            // Stored in fields because the option is added only when its closing
                            // tag is processed in closeTag.
                            optionValue = value;
                            optionSelected = selected;
                            break;
                        }

                        // Only records the textarea name and mode here; the field itself is
                        // created in closeTag once its text has been captured.
                        case -1003243718:
                            startTextarea();
                            break;

                        // While inScript is set, emitText drops text and only the tag that clears
                        // the flag is dispatched.
                        case -907685685:
                            inScript = true;
                            break;

                        // Opens a select control. resetOptions lets closeTag end this select
                        // exactly once. A multiple attribute with no value counts as multiple;
                        // with a value, only "true" or "multiple" (any case) do, so
                        // multiple="false" gives a single select.
                        case -906021636:
                        {
                            int attributeCount = parser.getAttributeCount();
                            resetOptions = true;
                            String name = "";
                            boolean multiple = false;
                            String[] classNames = null;
                            for(int index = 0; index < attributeCount; index++)
                            {
                                String attrName = parser.getAttributeName(index);
                                if("name".equals(attrName))
                                {
                                    name = parser.getAttributeValue(index);
                                } else
                                if("multiple".equals(attrName))
                                {
                                    String attrValue;
                                    if((attrValue = parser.getAttributeValue(index)) != null)
                                    {
                                        String lowerValue = attrValue.toLowerCase();
                                        multiple = "true".equals(lowerValue) || "multiple".equals(lowerValue);
                                    } else
                                    {
                                        multiple = true;
                                    }
                                } else
                                {
                                    String attrValue;
                                    if("class".equals(attrName) && FontUtil.isNotEmpty(attrValue = parser.getAttributeValue(index)))
                                        if(attrValue.indexOf(' ') == -1)
                                            classNames = (new String[] {
                                                attrValue
                                            });
                                        else
                                            classNames = FontUtil.split(attrValue, " ");
                                }
                            }

                            // name starts as "" and is replaced only by a name attribute, so
                            // selectName is "" when the tag has none.
                            String selectName = "";
                            if(name != null)
                                selectName = name;
                            selectMultiple = multiple;
                            // CSS for the select changes fontSize and fontWeight only while the
                            // control is built; the saved values are restored right after
                            // beginSelect so following text is not affected.
                            int saveSize = fontSize;
                            int saveWeight = fontWeight;
                            applyTagRules("select", classNames, null, null);
                            applyFontAttrs();
                            // Style slot 1 is set to the same font style that beginSelect receives
                            // as its style argument.
                            renderer.setStyle(1, FontUtil.fontStyle(fontWeight, fontSize));
                            byte style = FontUtil.fontStyle(fontWeight, fontSize);
                            renderer.beginSelect(formIndex, selectName, style, selectMultiple);
                            fontSize = saveSize;
                            fontWeight = saveWeight;
                            break;
                        }

                        case -891980137:
                            handleInlineTag("strong");
                            handled = true;
                            break;

                        // Handles anchors. href is resolved against the document URL and context.
                        // Both id and name are registered as anchor targets. beginLink runs only
                        // for a non-empty href, so linkData stays null for name-only anchors.
                        // handleInlineTag then renders the content and ends the link.
                        case 97:
                        {
                            String href = "";
                            String name = null;
                            String id = null;
                            int attributeCount = parser.getAttributeCount();
                            String confirm = null;
                            for(int index = 0; index < attributeCount; index++)
                            {
                                String attrName = parser.getAttributeName(index);
                                if("href".equals(attrName))
                                    href = UrlUtil.resolveIn(renderer.documentUrl, renderer.context, parser.getAttributeValue(index));
                                else
                                if("name".equals(attrName))
                                    name = parser.getAttributeValue(index);
                                else
                                if("id".equals(attrName))
                                    id = parser.getAttributeValue(index);
                                else
                                if("confirm".equals(attrName))
                                    confirm = parser.getAttributeValue(index);
                            }

                            renderer.addAnchor(id);
                            renderer.addAnchor(name);
                            if(FontUtil.isNotEmpty(href))
                            {
                                renderer.beginLink(href, confirm);
                                linkData = renderer.getLinkData();
                            }
                            handleInlineTag("a");
                            handled = true;
                            break;
                        }

                        case 98:
                            handleInlineTag("b");
                            handled = true;
                            break;

                        case 112:
                            handleBlockTag("p");
                            handled = true;
                            break;

                        case 117:
                            handleInlineTag(tagName);
                            handled = true;
                            break;

                        // A line break with no content of its own; the generic path then steps
                        // past it.
                        case 3152:
                            renderer.lineBreak();
                            break;

                        case 3273:
                        case 3274:
                        case 3275:
                        case 3276:
                        case 3277:
                        case 3278:
                            handleBlockTag(tagName);
                            handled = true;
                            break;

                        // Applies id and class rules for this tag through applyIdClass, which also
                        // inserts a horizontal rule.
                        case 3338:
                            applyIdClass();
                            break;

                        // Only marks a pending item: emitText prefixes the next text with a number
                        // or bullet, and closeTag advances the counter and breaks the line.
                        case 3453:
                            pendingItem = true;
                            break;

                        // Starts an ordered list and restarts numbering at 1 for each new list.
                        case 3549:
                            inList = true;
                            ordered = true;
                            listIndex = 1;
                            renderer.lineBreak();
                            break;

                        // Falls into the block cases; handleBlockTag checks pendingSubmit after
                        // the content of this element has been processed.
                        case 110115790:
                            pendingSubmit = true;
                            // falls through

                        case 3696:
                        case 3700:
                        case 3710:
                            handleBlockTag(tagName);
                            handled = true;
                            break;

                        // Starts an unordered list. listIndex is not touched, because bullets do
                        // not use it.
                        case 3735:
                            inList = true;
                            ordered = false;
                            renderer.lineBreak();
                            break;

                        case 97536:
                            handleInlineTag("big");
                            handled = true;
                            break;

                        case 99339:
                            handleInlineTag("del");
                            handled = true;
                            break;

                        case 99473:
                            handleBlockTag("div");
                            handled = true;
                            break;

                        // Images need no end-tag work; the generic path steps past them.
                        case 104387:
                            handleImage();
                            break;

                        // Passes a type/value pair to formSink through addFormValue.
                        case 115608:
                            addFormValue();
                            break;

                        // Records a base href that handleImage uses when resolving image sources.
                        case 3016401:
                            readBaseTag();
                            break;

                        case 3029410:
                            handleBlockTag("body");
                            handled = true;
                            break;

                        case 3148879:
                            handleInlineTag("font");
                            handled = true;
                            break;

                        // Opens a form. method "get" in any case gives 0, any other method gives
                        // 1, and an absent method keeps 0. enctype maps to 0 for url-encoded, 1
                        // for multipart and -1 for any other value, so enctype="text/plain" gives
                        // -1, while an absent enctype stays 0.
                        case 3148996:
                        {
                            String action = "";
                            String charset = "";
                            int method = 0;
                            int encType = 0;
                            int attributeCount = parser.getAttributeCount();
                            String confirm = null;
                            for(int index = 0; index < attributeCount; index++)
                            {
                                String attrName = parser.getAttributeName(index);
                                if("action".equals(attrName))
                                {
                                    action = UrlUtil.resolveIn(renderer.documentUrl, renderer.context, parser.getAttributeValue(index));
                                } else
                                if("method".equals(attrName))
                                {
                                    method = "get".equalsIgnoreCase(parser.getAttributeValue(index)) ? 0 : 1;
                                } else
                                if("charset".equals(attrName))
                                {
                                    charset = parser.getAttributeValue(index);
                                } else
                                if("enctype".equals(attrName))
                                {
                                    String attrValue = parser.getAttributeValue(index);
                                    encType = "application/x-www-form-urlencoded".equals(attrValue) ? 0
                                            : "multipart/form-data".equals(attrValue) ? 1 : -1;
                                } else
                                if("confirm".equals(attrName))
                                {
                                    confirm = parser.getAttributeValue(index);
                                }
                            }

                            // A block is opened before the form is registered; closeTag ends that
                            // block and resets formIndex when the form closes.
                            renderer.beginBlock();
                            formIndex = renderer.addForm(action, method, encType, charset, confirm);
                            break;
                        }

                        case 3321850:
                            handleLink();
                            break;

                        case 3347973:
                            handleMeta();
                            break;

                        case 3536714:
                            handleInlineTag("span");
                            handled = true;
                            break;

                        case 96620249:
                            handleEmbed();
                            break;

                        case 100358090:
                            handleInput();
                            break;

                        case 109548807:
                            handleInlineTag("small");
                            handled = true;
                            break;

                        case 109780401:
                            inStyle = true;
                            break;

                        case 110371416:
                            inPlainText = true;
                            break;

                        default:
                            break;
                        }
                    }
                    // Tags that were not fully handled above have their content walked here and
                    // then get their closing work done by closeTag.
                    if(!handled)
                    {
                        advanceToken();
                        closeTag(tagName);
                    }
                    // After an element the parser sits on its END_TAG. Forcing that event type and
                    // calling next moves past it so the loop reads the next sibling. The step is
                    // skipped once the document has ended.
                    if(!eof)
                    {
                        parser.setEventType(XmlPullParser.END_TAG);
                        parser.next();
                    }
                    break;
                }

                // Ends this nesting level. Control returns to advanceToken and from there to the
                // handler of the matching start tag.
                case XmlPullParser.END_TAG:
                    if(pendingText != null && pendingText.length() > 0)
                    {
                        emitText(pendingText.toString());
                        pendingText.setLength(0);
                    }
                    done = true;
                    break;

                // An event code outside the standard XmlPullParser constants; it is skipped.
                case 998:
                    parser.next();
                    break;

                // Text and named entity references are gathered into pendingText so neighbouring
                // pieces reach emitText as one string. Comments flush first and then go to
                // handleSpecialText. Any other event with text is skipped.
                default:
                {
                    String text;
                    if((text = parser.getText()) != null && text.length() > 0)
                    {
                        if(eventType == XmlPullParser.TEXT || eventType == XmlPullParser.ENTITY_REF && parser.getName() != null)
                        {
                            if(pendingText == null)
                                pendingText = new StringBuffer();
                            pendingText.append(text);
                        } else
                        if(eventType == XmlPullParser.COMMENT)
                        {
                            // the text before the comment goes first (an ad shows at the comment's place)
                            emitText(pendingText.toString());
                            // Cleared right away so the flushed text is not emitted again at the
                            // next tag.
                            pendingText.setLength(0);
                            handleSpecialText(text);
                        }
                    }
                    parser.next();
                    break;
                }
                }
            }
            catch(OutOfMemoryError error)
            {
                // Out-of-memory during a token is reported to the host when one is set, and the
                // loop carries on with its done and eof checks.
                if(host != null)
                    host.onOutOfMemory();
            }
        } while(!done && !eof);
    }

    /**
     * Sends flushed text to one destination, checked in order: style text goes to the CSS parser,
     * plain-text mode sets the page title, script text is dropped, option and textarea text is
     * stored for closeTag, and anything else is styled and appended to the page.
     */
    private void emitText(String text) {
        if(FontUtil.isEmpty(text))
            return;
        if(inStyle)
        {
            parseCssText(text);
            return;
        }
        if(inPlainText)
        {
            renderer.setTitle(text);
            return;
        }
        if(inScript)
            return;
        // Assigned rather than appended, so each flush replaces the stored value; closeTag uses
        // whatever was stored last.
        if(inOption)
        {
            optionText = text;
            return;
        }
        if(inTextarea)
        {
            textareaText = text;
            return;
        }
        // Only the first text of a list item gets a marker. Ordered items get the number and a dot
        // with no space, so listIndex 3 and "Apple" give "3.Apple"; unordered items get a filled
        // circle before the text.
        if(inList && pendingItem)
        {
            if(ordered)
                text = (new StringBuffer()).append(listIndex).append(".").append(text).toString();
            else
                text = (new StringBuffer()).append("\u25CF").append(text).toString();
            pendingItem = false;
        }
        // Copies visible link text for next-link scoring; this runs after the list marker was
        // added, so the marker is included.
        if(linkData != null)
            textBuffer.append(text);
        // The font style byte is recomputed for every text run from the current weight and size
        // fields, which block and inline handlers set and restore around their content.
        byte style = FontUtil.fontStyle(fontWeight, fontSize);
        renderer.setStyle(1, style);
        // Any decoration value other than -1 sets the same fixed value 3 in style 0, whatever
        // decoration was parsed.
        if(textDecoration != -1)
            renderer.setStyle(0, 3);
        // -1 means unset, so text with no colour keeps whatever colour the renderer already
        // applies.
        if(fontColor != -1)
            renderer.setStyle(2, fontColor);
        if(linkColor != -1)
            renderer.setStyle(3, linkColor);
        renderer.appendText(text.toCharArray());
    }

    /**
     * Does the closing work for an element after its content has been processed. While in script
     * mode only the tag that ends script mode is acted on.
     */
    private void closeTag(String tag) {
        if(inScript && !"script".equals(tag))
            return;
        switch(FontUtil.hash(tag)) {
        // Adds the option to both the local options vector and the renderer, then clears the
        // option state so the next option starts empty.
        case -1010136971:
        {
            if(options == null)
                options = new Vector();
            // Each entry holds the text, the value as bytes and the selected flag, in that order.
            Object option[] = {
                optionText, FontUtil.toBytes(optionValue), new Boolean(optionSelected)
            };
            options.addElement(option);
            renderer.addOption(formIndex, FontUtil.toBytes(optionText), FontUtil.toBytes(optionValue), null, optionSelected);
            inOption = false;
            optionValue = null;
            optionText = null;
            break;
        }

        // Creates the textarea field now that its text is known. The name and text may still be
        // null if the tag had no name or no content.
        case -1003243718:
        {
            byte style = FontUtil.fontStyle(fontWeight, fontSize);
            renderer.addTextField(formIndex, textareaName, null, textareaText, style, 3, 1024, -1, 2, 1, false);
            inTextarea = false;
            textareaText = null;
            textareaName = null;
            break;
        }

        case -907685685:
            inScript = false;
            break;

        // resetOptions makes endSelect run at most once for each opened select and drops the
        // collected options.
        case -906021636:
            if(resetOptions)
            {
                resetOptions = false;
                options = null;
                renderer.endSelect(formIndex);
            }
            break;

        // closing these tags needs no extra work
        case 97:
        case 112:
        case 3273:
        case 3274:
        case 3275:
        case 3276:
        case 3277:
        case 3278:
        case 3148879:
            break;

        // The counter goes up when an item closes, so the next item in an ordered list gets the
        // next number; every item ends with a line break.
        case 3453:
            if(ordered)
                listIndex++;
            renderer.lineBreak();
            break;

        // Both list kinds end list mode the same way. Nested lists share one flag, so closing an
        // inner list turns off item markers for the rest of the outer list.
        case 3549:
            inList = false;
            break;

        case 3735:
            inList = false;
            break;

        // Ends the form's block and returns later controls to form 0.
        case 3148996:
            formIndex = 0;
            renderer.endBlock();
            break;

        // Leaving style mode means later text is rendered again instead of being parsed as CSS.
        case 109780401:
            inStyle = false;
            break;

        case 110371416:
            inPlainText = false;
            break;

        default:
            break;
        }
    }

    /**
     * Reads type and value attributes; if one appears twice, the last one wins. A pair is stored
     * only when type is present, and value may be null. formSink must be set before such a tag
     * appears.
     */
    private void addFormValue() {
        String type = null;
        String value = null;
        int attributeCount = parser.getAttributeCount();
        for(int index = 0; index < attributeCount; index++)
        {
            String name = parser.getAttributeName(index);
            String attrValue = parser.getAttributeValue(index);
            if("type".equals(name))
                type = attrValue;
            if("value".equals(name))
                value = attrValue;
        }

        if(type != null)
            formSink.put(type, value);
    }

    /**
     * Only records the name; the field is built in closeTag once emitText has stored the
     * textarea's text.
     */
    private final void startTextarea() {
        String name = null;
        int attributeCount = parser.getAttributeCount();
        for(int index = 0; index < attributeCount; index++)
        {
            String attrName = parser.getAttributeName(index);
            String attrValue = parser.getAttributeValue(index);
            if("name".equals(attrName))
                name = attrValue;
        }

        inTextarea = true;
        textareaName = name;
    }

    /**
     * Handles meta tags. A refresh entry is added to refreshUrls. A content-type charset can
     * restart the parser input with a different encoding, but only when the parser has no encoding
     * yet and the charset contains "gb".
     */
    private void handleMeta() {
        String httpEquiv = null;
        String content = null;
        int attributeCount = parser.getAttributeCount();
        for(int index = 0; index < attributeCount; index++)
        {
            String attrName = parser.getAttributeName(index);
            String attrValue = parser.getAttributeValue(index);
            if("http-equiv".equals(attrName))
                httpEquiv = attrValue;
            else
            if("content".equals(attrName))
                content = attrValue;
        }

        // http-equiv is compared in lower case, but the entry stores the attribute exactly as
        // written.
        if(FontUtil.isNotEmpty(httpEquiv) && "refresh".equals(httpEquiv.toLowerCase()))
        {
            if(refreshUrls == null)
                refreshUrls = new Vector();
            // Any exception while parsing the content is swallowed, so that refresh tag adds no
            // entry; refreshUrls has already been created.
            try
            {
                String delay = null;
                String url = null;
                String separator = "|";
                if(FontUtil.isNotEmpty(content))
                {
                    // Skips leading spaces, then scans the delay up to a comma, semicolon or
                    // space. For "5; url=next.html" the scan stops at index 1, so delay is "5".
                    int pos = 0;
                    int length = content.length();
                    for(; pos != length && content.charAt(pos) == ' '; pos++);
                    for(; pos != length && content.charAt(pos) != ',' && content.charAt(pos) != ';' && content.charAt(pos) != ' '; pos++);
                    // Content with no separator is only a delay, so content "0" gives delay "0"
                    // and no URL; the entry then falls back to the current URL.
                    if(pos == length)
                    {
                        delay = content.trim();
                    } else
                    {
                        delay = content.substring(0, pos).trim();
                        // Skips the separator and any spaces. For "5; url=next.html" pos ends at
                        // 3, where "url" begins.
                        for(pos++; pos != length && content.charAt(pos) == ' '; pos++);
                        int urlStart = pos;
                        // Only all-lowercase or all-uppercase "url" is recognised. After it,
                        // spaces, '=' and more spaces are skipped, so "url = x" gives urlStart at
                        // "x".
                        boolean urlEquals = content.startsWith("url", pos) || content.startsWith("URL", pos);
                        if(urlEquals)
                        {
                            for(urlStart += 3; urlStart != length && content.charAt(urlStart) == ' '; urlStart++);
                            if(urlStart != length && content.charAt(urlStart) == '=')
                            {
                                for(urlStart++; urlStart != length && content.charAt(urlStart) == ' '; urlStart++);
                            } else
                            // a bare "url" at the end names no address: the page refreshes itself
                            if(urlStart != length)
                            {
                                // When "url" is followed by something other than '=' or the end,
                                // the whole remainder is taken as the address; for
                                // "5;urlpage.html" the target is "urlpage.html".
                                urlStart = pos;
                            }
                        }
                        int urlEnd = length;
                        // A quoted target is cut at the last matching quote. For "3;url='a.html'"
                        // urlStart moves past the first quote and urlEnd scans back to the closing
                        // one, giving "a.html".
                        if(urlStart < length && (content.charAt(urlStart) == '"' || content.charAt(urlStart) == '\''))
                        {
                            char token = content.charAt(urlStart);
                            for(urlStart++; urlEnd > urlStart && content.charAt(--urlEnd) != token;);
                        }
                        // With no closing quote the backward scan reaches urlStart, so the target
                        // runs to the end: "3;url='x" gives "x".
                        if(urlEnd == urlStart)
                            urlEnd = length;
                        if(urlStart < length)
                        {
                            String target = content.substring(urlStart, urlEnd).trim();
                            url = UrlUtil.resolve(renderer.documentUrl, target);
                        }
                    }
                }
                // Builds "http-equiv|delay;url". An empty delay becomes "0" and an empty URL
                // becomes the worker's current URL, so content "5" gives "refresh|5;" followed by
                // the current URL.
                String entry = FontUtil.concat(httpEquiv, separator, FontUtil.concat(FontUtil.isEmpty(delay) ? "0" : delay, ";", FontUtil.isEmpty(url) ? handler.currentUrl : url));
                refreshUrls.addElement(entry);
            }
            catch(Exception ignored) { }
        } else
        if(FontUtil.isNotEmpty(httpEquiv) && "content-type".equals(httpEquiv.toLowerCase()) && content != null && FontUtil.isEmpty(parser.encoding))
        {
            // Index 1 of the parsed content type holds the charset; without one, nothing changes.
            String contentType[] = FontUtil.parseContentType(content);
            String charset = contentType[1];
            if(FontUtil.isEmpty(charset))
                return;
            if(FontUtil.indexOf(charset, "gb", 0) != -1)
            {
                try
                {
                    // The input is restarted with the named charset. If that charset is not
                    // supported, "gb2312" is tried, and if that fails too the input stays as it
                    // was.
                    parser.setInput(parser.input, charset);
                }
                catch(UnsupportedEncodingException ignored)
                {
                    try
                    {
                        parser.setInput(parser.input, "gb2312");
                    }
                    catch(UnsupportedEncodingException ignoredAgain) { }
                }
            }
        }
    }

    /**
     * The last href attribute wins; a null or empty value clears baseHref to "".
     */
    private void readBaseTag() {
        int attributeCount = parser.getAttributeCount();
        for(int index = 0; index < attributeCount; index++)
        {
            String attrName = parser.getAttributeName(index);
            String attrValue = parser.getAttributeValue(index);
            if("href".equals(attrName))
                baseHref = attrValue == null || attrValue.length() == 0 ? "" : attrValue;
        }

    }

    /**
     * Applies rules keyed by the tag's id (with a "#" added) and by its class value to cssRules,
     * then adds a horizontal rule to the page whether or not either attribute was present.
     */
    private void applyIdClass() {
        String idValue = null;
        String classValue = null;
        int attributeCount = parser.getAttributeCount();
        for(int index = 0; index < attributeCount; index++)
        {
            String attrName = parser.getAttributeName(index);
            String attrValue = parser.getAttributeValue(index);
            if("id".equals(attrName))
                idValue = attrValue;
            else
            if("class".equals(attrName))
                classValue = attrValue;
        }

        if(idValue != null)
            CssParser.applyIdRules((new StringBuffer()).append("#").append(idValue).toString(), cssRules);
        if(classValue != null)
            CssParser.applyClassRules(classValue, cssRules);
        renderer.addHorizontalRule();
    }

    /**
     * Adds an image to the page and queues its download. A tag with no attributes is ignored, and
     * so is one whose src ends up empty.
     */
    private void handleImage() {
        int attributeCount = parser.getAttributeCount();
        if(attributeCount <= 0)
            return;
        String src = "";
        String match = "";
        String altValue = "";
        boolean noSelect = false;
        String idValue = null;
        for(int index = 0; index < attributeCount; index++)
        {
            String attrName = parser.getAttributeName(index);
            // With a base href set, the src is joined to a base built from it, and src and match
            // end up as the same string. Without one, src is resolved against the document URL and
            // match is its cache key.
            if("src".equals(attrName))
                if(baseHref != null && baseHref.length() > 0)
                {
                    String base = baseUrl;
                    if(!baseHref.startsWith("http://") && !baseHref.startsWith("https://"))
                    {
                        int slash;
                        if((slash = base.lastIndexOf('/')) > 0)
                            base = (new StringBuffer()).append(base.substring(0, slash + 1)).append(baseHref).append(base.substring(slash + 1, base.length())).toString();
                    } else
                    {
                        base = baseHref;
                    }
                    match = src = UrlUtil.join(base, parser.getAttributeValue(index));
                } else
                {
                    src = UrlUtil.resolve(renderer.documentUrl, parser.getAttributeValue(index));
                    match = UrlUtil.cacheKey(renderer.context, src);
                }
            else
            if("width".equals(attrName))
                FontUtil.parseInt(parser.getAttributeValue(index));
            else
            if("height".equals(attrName))
                FontUtil.parseInt(parser.getAttributeValue(index));
            else
            if("alt".equals(attrName))
                altValue = parser.getAttributeValue(index);
            else
            if("noselect".equals(attrName))
                noSelect = "true".equals(parser.getAttributeValue(index));
            else
            if("id".equals(attrName))
                idValue = parser.getAttributeValue(index);
        }

        // src is still "" when the tag had no src attribute, so such images add nothing.
        if(src == null || src.length() == 0)
            return;
        renderer.addAnchor(idValue);
        // In image mode 0 the shared alt text holder is cleared and refilled with this image's
        // alt, or left empty when the image has none.
        if(Settings.imageMode == 0)
        {
            FontUtil.clearText(GameState.altText);
            FontUtil.resetText(GameState.altText);
            if(FontUtil.isNotEmpty(altValue))
                FontUtil.setText(GameState.altText, altValue);
        }
        int imageId;
        // An image marked noselect, or one already inside a link, is added as it is. Any other
        // image is wrapped in its own link with the fixed target "img" so it can be selected on
        // its own.
        if(noSelect)
        {
            imageId = renderer.addImage(FontUtil.toBytes(match), FontUtil.toBytes(altValue), null);
        } else
        if(linkData != null)
        {
            imageId = renderer.addImage(FontUtil.toBytes(match), FontUtil.toBytes(altValue), null);
        } else
        {
            renderer.beginLink("img", null);
            imageId = renderer.addImage(FontUtil.toBytes(match), FontUtil.toBytes(altValue), null);
            renderer.endLink();
        }
        // No download is queued for text-only pages, for sources starting with "ext:" in any case,
        // or when there is no worker. The request carries kind 1 and the image id so the result
        // can be matched to this image.
        if(!renderer.isTextOnly() && !src.toLowerCase().startsWith("ext:") && handler != null)
            handler.enqueue(new Object[] {
                new int[] {
                    1, imageId
                }, src
            }, this, true);
    }

    /**
     * Closes the parser and drops every buffer, stack and table. After this processTokens cannot
     * run again, because the parser and the stacks are null.
     */
    public final void release() {
        if(parser != null)
            parser.close();
        baseHref = null;
        host = null;
        textareaName = null;
        textareaText = null;
        parser = null;
        formSink = null;
        options = null;
        optionValue = null;
        optionText = null;
        refreshUrls = null;
        baseUrl = null;
        if(scratchBuffer != null)
            scratchBuffer.setLength(0);
        scratchBuffer = null;
        if(textBuffer != null)
            textBuffer.setLength(0);
        textBuffer = null;
        if(cssRules != null)
        {
            cssRules.clear();
            cssRules = null;
        }
        if(idStack != null)
        {
            idStack.removeAllElements();
            idStack = null;
        }
        if(classStack != null)
        {
            classStack.removeAllElements();
            classStack = null;
        }
        if(tagStack != null)
        {
            tagStack.removeAllElements();
            tagStack = null;
        }
        // attrSlots is emptied but kept; it is never set to null.
        if(attrSlots != null)
            clearAttrSlots();
        linkData = null;
    }

    /**
     * Only a link with a non-empty href whose rel is "stylesheet" (any case) is used. A fixed
     * internal href loads stylesheet text from settings; any other href is fetched only when type
     * is text/css or media is screen, and parsing waits for that fetch.
     */
    private void handleLink() {
        String href = null;
        String relValue = null;
        String typeValue = null;
        String mediaValue = null;
        int attributeCount = parser.getAttributeCount();
        for(int index = 0; index < attributeCount; index++)
        {
            String attrName = parser.getAttributeName(index);
            if("href".equals(attrName))
                href = UrlUtil.resolve(renderer.documentUrl, parser.getAttributeValue(index));
            else
            if("rel".equals(attrName))
                relValue = parser.getAttributeValue(index);
            else
            if("type".equals(attrName))
                typeValue = parser.getAttributeValue(index);
            else
            if("media".equals(attrName))
                mediaValue = parser.getAttributeValue(index);
        }

        if(!FontUtil.isNotEmpty(href) || !FontUtil.equalsIgnoreCase("stylesheet", relValue))
            return;
        try
        {
            // This href is never fetched. The stored skin_css setting is decoded and parsed
            // straight into cssRules, and nothing happens if the setting is empty.
            if("ext:uc_skin_css".equals(href))
            {
                String skinCss;
                if(FontUtil.isNotEmpty(skinCss = Settings.getValue("skin_css")))
                    parseCssText(FontUtil.toText(FontUtil.decode(skinCss.toCharArray())));
                return;
            }
            boolean isStylesheet = FontUtil.equalsIgnoreCase("text/css", typeValue) || FontUtil.equalsIgnoreCase("screen", mediaValue);
            // wait until the stylesheet request has been handled; the request is made under the
            // lock, so a notify from the handler cannot come before the wait
            if(isStylesheet)
                synchronized(this)
                {
                    // The wait happens only when enqueue returns true, which keeps the thread from
                    // waiting on a request that was never queued. Any exception, including an
                    // interrupted wait, is swallowed and parsing goes on.
                    if(handler.enqueue(new Object[] {
                        new int[] {
                            2
                        }, href
                    }, this, true))
                        wait();
                }
        }
        catch(Exception ignored) { }
    }

    /**
     * Builds one form control from an input tag. Attribute values are gathered, CSS for input is
     * applied, a control is added according to type, and then the font size, weight, colour and
     * decoration fields are restored.
     */
    private void handleInput() {
        String name = "";
        String value = null;
        String type = "text";
        // -1 leaves the width to the renderer when no size attribute is given; the attribute name
        // is matched case-insensitively, unlike the others here.
        int size = -1;
        String idValue = "";
        // 8192 is the default maximum length. limit records whether maxlength was given, and only
        // file fields read it; they pass -1 when it is 0.
        int maxLength = 8192;
        int limit = 0;
        boolean checked = false;
        boolean isDisabled = false;
        boolean cameraModel = false;
        String filetype = null;
        String srcValue = "";
        int width = 0;
        int height = 0;
        String altValue = "";
        String[] classNames = null;
        int attributeCount = parser.getAttributeCount();
        for(int index = 0; index < attributeCount; index++)
        {
            String attrName = parser.getAttributeName(index);
            if("name".equals(attrName))
                name = parser.getAttributeValue(index);
            else
            if("value".equals(attrName))
                value = parser.getAttributeValue(index);
            else
            if("type".equals(attrName))
                type = parser.getAttributeValue(index);
            else
            if("size".equals(attrName.toLowerCase()))
                size = FontUtil.parseInt(parser.getAttributeValue(index));
            else
            if("maxlength".equals(attrName))
            {
                maxLength = FontUtil.parseInt(parser.getAttributeValue(index));
                limit = 1;
            } else
            if("disabled".equals(attrName))
            {
                // Only disabled="true" disables the control; a bare or differently valued
                // attribute does not. Any checked attribute, whatever its value, counts as
                // checked.
                if(parser.getAttributeValue(index).equals("true"))
                    isDisabled = true;
            } else
            if("checked".equals(attrName))
            {
                checked = true;
            } else
            {
                if("id".equals(attrName))
                    idValue = parser.getAttributeValue(index);
                else
                if("src".equals(attrName))
                    srcValue = parser.getAttributeValue(index);
                else
                if("width".equals(attrName))
                    width = FontUtil.parseInt(parser.getAttributeValue(index));
                else
                if("height".equals(attrName))
                    height = FontUtil.parseInt(parser.getAttributeValue(index));
                else
                if("alt".equals(attrName))
                    altValue = parser.getAttributeValue(index);
                else
                if("extend".equals(attrName))
                {
                    String extendValue;
                    // The extend attribute is true only for the exact value "cameraModel"; file
                    // fields use it to pick the camera mode.
                    if(FontUtil.isNotEmpty(extendValue = parser.getAttributeValue(index)))
                        cameraModel = extendValue.equals("cameraModel");
                } else
                if("class".equals(attrName))
                {
                    String classValue;
                    if(FontUtil.isNotEmpty(classValue = parser.getAttributeValue(index)))
                        if(classValue.indexOf(32) == -1)
                            classNames = (new String[] {
                                classValue
                            });
                        else
                            classNames = FontUtil.split(classValue, " ");
                } else
                if("file_type".equals(attrName))
                    filetype = parser.getAttributeValue(index);
            }
        }

        String localized;
        // A non-empty value saved in form history for this field name replaces the value from the
        // markup.
        if(FontUtil.isNotEmpty(localized = FormHistory.lookup(renderer.resources.savedValues, name)))
            value = localized;
        byte nameBytes[] = FontUtil.toBytes(name);
        // idValue starts as "", so the name bytes are used in place of the id only when an id
        // attribute gives a null value.
        byte idBytes[] = idValue == null ? nameBytes : FontUtil.toBytes(idValue);
        byte valueBytes[] = FontUtil.toBytes(value);
        // Saved here because applyTagRules and applyFontAttrs overwrite these fields for the
        // control; they are restored at the end.
        int saveSize = fontSize;
        int saveWeight = fontWeight;
        int saveColor = fontColor;
        int saveDecoration = textDecoration;
        applyTagRules("input", classNames, null, idValue);
        applyFontAttrs();
        byte inputStyle = FontUtil.fontStyle(fontWeight, fontSize);
        renderer.setStyle(1, inputStyle);
        // Text and password fall to the last branch. Every other type is handled here, and a type
        // not listed adds nothing.
        if(!"text".equals(type) && !"password".equals(type))
        {
            // Checkboxes and radio buttons are added at a fixed 18 by 18 size.
            if("checkbox".equals(type) || "radio".equals(type))
            {
                if("checkbox".equals(type))
                    renderer.addCheckbox(formIndex, nameBytes, idBytes, valueBytes, 18, 18, checked, isDisabled, false, false);
                else
                    renderer.addRadio(formIndex, nameBytes, idBytes, valueBytes, 18, 18, checked, isDisabled, false, false);
            } else
            if("reset".equals(type) || "submit".equals(type) || "button".equals(type))
            {
                // Button type is 1 for submit and button and 2 for reset.
                int btnType = 1;
                if("reset".equals(type))
                    btnType = 2;
                int cssWidth = 0;
                int cssHeight = 0;
                int btnWidth = 0;
                // When a colour is set in slot 1 it goes into style 3, the same slot
                // applyAttributes sets; a text colour goes into style 2.
                if(attrSlots[1] != null)
                {
                    int background;
                    if((background = readColor(1)) != -1)
                        renderer.setStyle(3, background);
                }
                if(fontColor != -1)
                    renderer.setStyle(2, fontColor);
                if(attrSlots[32] != null)
                {
                    int attrWidth;
                    if((attrWidth = readIntAttr(32)) > 0)
                        cssWidth = attrWidth;
                }
                if(attrSlots[33] != null)
                {
                    int attrHeight;
                    if((attrHeight = readIntAttr(33)) > 0)
                        cssHeight = attrHeight;
                }
                byte style = FontUtil.fontStyle(fontWeight, fontSize);
                // The button's natural width comes from its label, or from the default label
                // string (41 for type 1, 42 for reset) when the value is empty.
                if(FontUtil.isEmpty(value))
                {
                    if(btnType == 1)
                        btnWidth = FontUtil.stringWidth(style, StringTable.getString(41));
                    else
                    if(btnType == 2)
                        btnWidth = FontUtil.stringWidth(style, StringTable.getString(42));
                } else
                {
                    btnWidth = FontUtil.stringWidth(style, value);
                }
                int btnHeight = FontUtil.fontHeight(style);
                // CSS sizes are used only when both are at least the natural size, and then
                // background attributes are applied too. Otherwise 10 and 6 are added as padding:
                // a label 14 wide with font height 12 and no CSS size gives 24 by 18.
                if(cssWidth >= btnWidth && cssHeight >= btnHeight)
                {
                    applyAttributes();
                    btnWidth = cssWidth;
                    btnHeight = cssHeight;
                } else
                {
                    btnWidth += 10;
                    btnHeight += 6;
                }
                // A button with no value attribute gets the default label string as its text.
                if(value == null)
                    if(btnType == 1)
                        value = StringTable.getString(41);
                    else
                    if(btnType == 2)
                        value = StringTable.getString(42);
                renderer.addButton(formIndex, btnWidth, btnHeight, name, idValue, value, btnType, isDisabled);
            } else
            if("file".equals(type))
            {
                // Camera mode is 0 when the device has no camera, 1 when extend is "cameraModel"
                // and 2 otherwise.
                int cameraMode = 0;
                if(GameState.hasCamera())
                    if(cameraModel)
                        cameraMode = 1;
                    else
                        cameraMode = 2;
                byte style = FontUtil.fontStyle(fontWeight, fontSize);
                renderer.addFileField(formIndex, name, idValue, value, filetype, limit != 0 ? maxLength : -1, style, cameraMode, isDisabled);
            } else
            if("hidden".equals(type))
                renderer.addHidden(nameBytes, idBytes, valueBytes, formIndex);
            else
            if("image".equals(type))
            {
                // Image buttons resolve src like images, register under the cache key and queue a
                // kind 1 download only when the resolved URL is non-empty.
                String imageUrl = UrlUtil.resolve(renderer.documentUrl, srcValue);
                String imageKey = UrlUtil.cacheKey(renderer.context, imageUrl);
                int imageId = renderer.addImageButton(formIndex, nameBytes, idBytes, FontUtil.toBytes(imageKey), FontUtil.toBytes(altValue), width, height, isDisabled);
                if(imageUrl != null && imageUrl.length() != 0)
                    handler.enqueue(new Object[] {
                        new int[] {
                            1, imageId
                        }, imageUrl
                    }, this, true);
            }
        } else
        {
            // Password fields differ only in mode 3; text fields use mode 0.
            int passwordMode = 0;
            if("password".equals(type))
                passwordMode = 3;
            byte style = FontUtil.fontStyle(fontWeight, fontSize);
            renderer.addTextField(formIndex, name, idValue, value, style, 1, 0, size, 1, passwordMode, isDisabled);
        }
        // Restored for every type, so CSS applied to the input never leaks into following text.
        fontSize = saveSize;
        fontWeight = saveWeight;
        fontColor = saveColor;
        textDecoration = saveDecoration;
    }

    /**
     * Writes a multipart/form-data body to out with the fixed boundary string. names and values
     * are read by the same index and must be at least as long as names. Both loops stop early if
     * the worker becomes inactive, and the closing boundary is written anyway. The returned array
     * is always empty; the body goes only to out.
     */
    public static final byte[] writeMultipartForm(String names[], String values[], String charset, OutputStream out, Entity page, RequestWorker handler)
    {
        try
        {
            // First pass counts file parts so FileBrowser.copyToStream can report each file's
            // position out of the total.
            int fileIndex = 0;
            int fileCount = 0;
            int index = 0;
            String fieldName = null;
            String value = null;
            for(index = 0; index < names.length && handler.isActive(); index++)
            {
                fieldName = names[index];
                value = values[index];
                // A file part has a non-empty name and a value that either starts with "/" without
                // ending with "/", or starts with the camera prefix. So "/sd/a.jpg" counts as a
                // file, while "/sd/" and "abc" do not.
                if(!FontUtil.isEmpty(fieldName) && value != null && (value.startsWith("/") && !value.endsWith("/") || value.startsWith("photo://UC_Photo_")))
                    fileCount++;
            }

            for(index = 0; index < names.length && handler.isActive(); index++)
            {
                fieldName = names[index];
                value = values[index];
                // Fields with empty names and the field named "clientAction" are left out; a null
                // value is sent as "".
                if(FontUtil.isEmpty(fieldName))
                    continue;
                if(value == null)
                    value = "";
                if("clientAction".equals(fieldName))
                    continue;
                // Ordinary fields are written as boundary line, Content-Disposition header, blank
                // line, value and CRLF. The field name and value are encoded with the form charset
                // and the rest with the default encoding.
                if((!value.startsWith("/") || value.endsWith("/")) && !value.startsWith("photo://UC_Photo_"))
                {
                    String buffer = null;
                    // Each part is built in memory and written to out with a single call.
                    ByteArrayOutputStream partStream = new ByteArrayOutputStream();
                    buffer = (new StringBuffer()).append("--").append("FlPm4LpSXsE").append("\r\n").toString();
                    partStream.write(buffer.getBytes());
                    buffer = (new StringBuffer()).append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"").toString();
                    partStream.write(FontUtil.getBytes(buffer, charset));
                    buffer = "\r\n\r\n";
                    partStream.write(buffer.getBytes());
                    buffer = value;
                    partStream.write(FontUtil.getBytes(buffer, charset));
                    buffer = "\r\n";
                    partStream.write(buffer.getBytes());
                    out.write(partStream.toByteArray());
                    continue;
                }
                String path = value;
                StringBuffer stringbuffer = null;
                if(FontUtil.isEmpty(path))
                    continue;
                boolean asCamera = path.startsWith("photo://UC_Photo_");
                stringbuffer = new StringBuffer();
                stringbuffer.append("--").append("FlPm4LpSXsE").append("\r\n");
                stringbuffer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\";");
                String fileName = asCamera ? path.substring(8) : path.substring(path.lastIndexOf('/') + 1, path.length());
                stringbuffer.append(" filename=\"").append(fileName).append("\"").append("\r\n");
                // Content-Type is chosen from the path extension in any case, so ".JPG" gives
                // image/jpeg; any other extension is sent as application/octet-stream.
                if(path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg"))
                    stringbuffer.append("Content-Type: image/jpeg").append("\r\n");
                else
                if(path.toLowerCase().endsWith(".png"))
                    stringbuffer.append("Content-Type: image/png").append("\r\n");
                else
                if(path.toLowerCase().endsWith(".gif"))
                    stringbuffer.append("Content-Type: image/gif").append("\r\n");
                else
                if(path.toLowerCase().endsWith(".bmp"))
                    stringbuffer.append("Content-Type: image/bmp").append("\r\n");
                else
                    stringbuffer.append("Content-Type: application/octet-stream").append("\r\n");
                stringbuffer.append("\r\n");
                out.write(FontUtil.getBytes(stringbuffer.toString(), charset));
                // The file content is streamed straight to out after its headers, followed by a
                // CRLF.
                FileBrowser.copyToStream(path, out, handler, page, fileIndex++, fileCount, asCamera);
                out.write("\r\n".getBytes());
            }

            // The closing boundary is the boundary string between "--" and "--", followed by CRLF.
            out.write("--".getBytes());
            out.write("FlPm4LpSXsE".getBytes());
            out.write("--\r\n".getBytes());
        }
        catch(IOException e)
        {
            // a part that could not be written fails the upload instead of sending a cut body
            throw new RuntimeException(e.toString());
        }
        // Write failures are turned into a RuntimeException before this point, so reaching it
        // means the whole body was written or the worker stopped.
        return new byte[0];
    }

    /**
     * Renders a block-level element. It reads attributes, sets per-tag font defaults, resolves CSS
     * into attrSlots, sends box, colour, size and alignment styles, opens a cell, row, table or
     * plain block, processes the content, ends the block, restores every saved field and pops its
     * frames.
     */
    private void handleBlockTag(String tag) {
        int tagHash = FontUtil.hash(tag);
        String styleArg = null;
        String idArg = null;
        String[] classArgs = null;
        int alignAttr = -1;
        int attributeCount = parser.getAttributeCount();
        for(int index = 0; index < attributeCount; index++)
        {
            String attribute = parser.getAttributeName(index);
            String value = parser.getAttributeValue(index);
            if("style".equals(attribute))
                styleArg = value;
            else
            if("class".equals(attribute))
            {
                String clsName = value;
                if(FontUtil.isNotEmpty(value))
                    if(clsName.indexOf(' ') == -1)
                        classArgs = (new String[] {
                            clsName
                        });
                    else
                        classArgs = FontUtil.split(clsName, " ");
            } else
            if("id".equals(attribute))
                idArg = value;
            else
            if("align".equals(attribute))
            {
                // "center" maps to 4 and "right" to 2; any other align value, "left" included,
                // maps to 1.
                if("center".equals(value))
                    alignAttr = 4;
                else
                if("right".equals(value))
                    alignAttr = 2;
                else
                    alignAttr = 1;
            }
        }

        // Restored after the content, so styles set by this block do not spill into the text that
        // follows it.
        int saveAlign = textAlign;
        int saveBgColor = bgColor;
        int saveFontColor = fontColor;
        int saveFontSize = fontSize;
        int saveWeight = fontWeight;
        int saveLineSpacing = lineSpacing;
        int saveDecoration = textDecoration;
        // Alignment is not inherited: it starts from this tag's own align attribute, or -1 if
        // none, before CSS is applied.
        textAlign = alignAttr;
        if("center".equals(tag))
            textAlign = 4;
        // Three pairs of hashed tags get bold weight with sizes 16, 0 and 8. CSS applied after
        // this can still override them.
        switch(tagHash) {
        case 3273:
        case 3274:
            fontSize = 16;
            fontWeight = 1;
            break;

        case 3275:
        case 3276:
            fontSize = 0;
            fontWeight = 1;
            break;

        case 3277:
        case 3278:
            fontSize = 8;
            fontWeight = 1;
            break;

        default:
            break;
        }
        // Rules are matched before this tag's frames are pushed, so selector matching sees only
        // the ancestors on the stacks.
        applyTagRules(tag, classArgs, styleArg, idArg);
        pushFrames(tag, idArg, classArgs);
        int boxStyle;
        // A recognised box style in slot 35 first sets default margin, border, padding and
        // border-colour boxes; explicit values in the slots below can replace them.
        if(attrSlots[35] != null)
            if((boxStyle = CssParser.toBoxStyle(attrSlots[35])) != -1)
            {
                renderer.setStyle(26, boxStyle);
                renderer.setStyle(9, Entity.packBox(6, 4, 8, 4));
                renderer.setStyle(10, Entity.packBox(11, 5, 5, 5));
                renderer.setStyle(11, Entity.packBox(1, 1, 1, 1));
                renderer.setStyle(13, Entity.packColors(0, 0, 0, 0));
            }
        // Slots 18-21 are the four margins. They are sent only if at least one of them is
        // positive, so margins 0,0,4,0 are sent, while all zeros leave the renderer's value alone.
        if(hasAnyAttr(18, 19, 20, 21))
        {
            int marginTop = readIntAttr(18);
            int marginRight = readIntAttr(19);
            int marginBottom = readIntAttr(20);
            int marginLeft = readIntAttr(21);
            if(hasPositive(marginTop, marginRight, marginBottom, marginLeft))
                renderer.setStyle(9, Entity.packBox(marginTop, marginRight, marginBottom, marginLeft));
        }
        if(hasAnyAttr(22, 23, 24, 25))
        {
            int borderTop = readIntAttr(22);
            int borderRight = readIntAttr(23);
            int borderBottom = readIntAttr(24);
            int borderLeft = readIntAttr(25);
            if(hasPositive(borderTop, borderRight, borderBottom, borderLeft))
                renderer.setStyle(10, Entity.packBox(borderTop, borderRight, borderBottom, borderLeft));
        }
        // Slots 6-9 go to style 11, the same style the box-style defaults above fill; slots 22-25
        // go to style 10.
        if(hasAnyAttr(6, 7, 8, 9))
        {
            int paddingTop = readIntAttr(6);
            int paddingRight = readIntAttr(7);
            int paddingBottom = readIntAttr(8);
            int paddingLeft = readIntAttr(9);
            if(hasPositive(paddingTop, paddingRight, paddingBottom, paddingLeft))
                renderer.setStyle(11, Entity.packBox(paddingTop, paddingRight, paddingBottom, paddingLeft));
        }
        // Slots 10-13 are read as border colours and packed into style 13 only if at least one is
        // positive.
        if(hasAnyAttr(10, 11, 12, 13))
        {
            int borderColorTop = readBorderColor(10);
            int borderColorRight = readBorderColor(11);
            int borderColorBottom = readBorderColor(12);
            int borderColorLeft = readBorderColor(13);
            if(hasPositive(borderColorTop, borderColorRight, borderColorBottom, borderColorLeft))
                renderer.setStyle(13, Entity.packColors(borderColorTop, borderColorRight, borderColorBottom, borderColorLeft));
        }
        int slotValue;
        // Slots 14-17 go one by one to styles 16-19; each is skipped if unset or if it does not
        // convert to a colour.
        if(attrSlots[14] != null && (slotValue = readColor(14)) != -1)
            renderer.setStyle(16, slotValue);
        if(attrSlots[15] != null && (slotValue = readColor(15)) != -1)
            renderer.setStyle(17, slotValue);
        if(attrSlots[16] != null && (slotValue = readColor(16)) != -1)
            renderer.setStyle(18, slotValue);
        if(attrSlots[17] != null && (slotValue = readColor(17)) != -1)
            renderer.setStyle(19, slotValue);
        // Background colour and, in image mode other than 0, background image, repeat and position
        // for the block.
        applyAttributes();
        int widthValue;
        // A width is sent whenever conversion gives a non-zero value; a height only when it is
        // positive.
        if(attrSlots[32] != null && (widthValue = CssParser.toWidth(attrSlots[32])) != 0)
            renderer.setStyle(14, widthValue);
        int lengthValue;
        if(attrSlots[33] != null && (lengthValue = readIntAttr(33)) > 0)
            renderer.setStyle(15, lengthValue);
        // A CSS alignment in slot 30 replaces the attribute alignment; style 8 is set only when
        // one of them gave a value.
        if(attrSlots[30] != null || textAlign != -1)
        {
            if((widthValue = CssParser.toAlign(attrSlots[30])) != -1)
                textAlign = widthValue;
            if(textAlign != -1)
                renderer.setStyle(8, textAlign);
        }
        // bgColor is kept in a field and restored after the block.
        if(attrSlots[29] != null && (widthValue = CssParser.toBgColor(attrSlots[29])) != -1)
        {
            bgColor = widthValue;
            renderer.setStyle(7, bgColor);
        }
        // Line spacing is inherited: a nested block with no spacing of its own sends the parent's
        // value again. A positive slot 34 value replaces it.
        if(attrSlots[34] != null || lineSpacing > 0)
        {
            if((lengthValue = readIntAttr(34)) > 0)
                lineSpacing = lengthValue;
            if(lineSpacing > 0)
                renderer.setStyle(25, lineSpacing);
        }
        // Text colour, size, weight and decoration set here last until the block ends, and
        // emitText reads them for every text run inside it.
        if(attrSlots[31] != null && (slotValue = readColor(31)) != -1)
            fontColor = slotValue;
        applyFontAttrs();
        int decorationFlags;
        if(attrSlots[28] != null && (decorationFlags = readFlagAttr()) != -1)
            textDecoration = decorationFlags;
        // Two cases open a cell, one opens a row and the case that may set pendingSubmit opens a
        // table; all other block tags open a plain block.
        switch(tagHash) {
        case 3696:
        case 3700:
            renderer.beginCell();
            break;

        case 3710:
            renderer.beginRow();
            break;

        case 110115790:
            renderer.beginTable(0);
            break;

        default:
            renderer.beginBlock();
            break;
        }
        // Processes the whole content of the block, recursing for nested tags, before any closing
        // step below.
        advanceToken();
        // For the element that set pendingSubmit, tile state is updated once its content is done,
        // and the flag is cleared so it applies only once.
        if(tagHash == 110115790 && pendingSubmit)
        {
            pendingSubmit = false;
            Tile.setState(renderer.currentPage.tiles, Entity.tableMarker, 0, 1);
        }
        // Every kind of block, including cells, rows and tables, is closed with endBlock.
        renderer.endBlock();
        fontColor = saveFontColor;
        fontSize = saveFontSize;
        fontWeight = saveWeight;
        textAlign = saveAlign;
        lineSpacing = saveLineSpacing;
        bgColor = saveBgColor;
        textDecoration = saveDecoration;
        // Pops the frames pushed above, keeping the three stacks balanced for the parent's
        // selector matching.
        popFrames();
    }

    /**
     * Sends background properties from attrSlots to the renderer. Background colour is always
     * applied; image, repeat and positions are skipped in image mode 0.
     */
    private void applyAttributes() {
        if(attrSlots[1] != null)
        {
            int background;
            if((background = readColor(1)) != -1)
                renderer.setStyle(3, background);
        }
        if(Settings.imageMode == 0)
            return;
        // The background image is resolved against the document URL, registered by its cache key
        // and attached as style 4. A kind 1 download is queued unless the page is text-only.
        if(attrSlots[0] != null)
        {
            String imageAttr;
            if(FontUtil.isNotEmpty(imageAttr = readStringAttr()))
            {
                String imageUrl = UrlUtil.resolve(renderer.documentUrl, imageAttr);
                String imageKey = UrlUtil.cacheKey(renderer.context, imageUrl);
                int imageId = renderer.resources.registerImage(FontUtil.toBytes(imageKey), null);
                renderer.setStyle(4, imageId);
                if(!renderer.isTextOnly())
                    handler.enqueue(new Object[] {
                        new int[] {
                            1, imageId
                        }, imageUrl
                    }, this, true);
            }
        }
        // Slot 2 goes to style 5, and slots 4 and 5 go to styles 6 and 27; each is skipped when
        // conversion returns -1.
        if(attrSlots[2] != null)
        {
            int repeat;
            if((repeat = CssParser.toRepeat(attrSlots[2])) != -1)
                renderer.setStyle(5, repeat);
        }
        if(attrSlots[4] != null)
        {
            int position;
            if((position = CssParser.toPosition(attrSlots[4])) != -1)
                renderer.setStyle(6, position);
        }
        if(attrSlots[5] != null)
        {
            int position;
            if((position = CssParser.toPosition(attrSlots[5])) != -1)
                renderer.setStyle(27, position);
        }
    }

    /**
     * Applies each matched rule table to attrSlots in list order; a null or empty list does
     * nothing.
     */
    private void applyRuleList(Vector list) {
        if(list == null || list.size() <= 0)
            return;
        int size = list.size();
        for(int index = 0; index < size; index++)
        {
            Hashtable table = (Hashtable)list.elementAt(index);
            applyRule(table);
        }

    }

    /**
     * Renders an inline element. Tag defaults and the color and size attributes set the font
     * fields, CSS is applied, an optional background image is inserted, the content is processed,
     * anchors get their link text scored and the link ended, and the saved fields are restored.
     */
    private void handleInlineTag(String tag) {
        String styleAttr = null;
        String idAttr = null;
        String[] classList = null;
        int fontSizeArg = -1;
        int fontColorArg = -1;
        boolean isLink = "a".equals(tag);
        int attributeCount = parser.getAttributeCount();
        for(int index = 0; index < attributeCount; index++)
        {
            String attribute = parser.getAttributeName(index);
            String value = parser.getAttributeValue(index);
            if("style".equals(attribute))
                styleAttr = value;
            else
            if("class".equals(attribute))
            {
                String clsName = value;
                if(FontUtil.isNotEmpty(value))
                    if(clsName.indexOf(' ') == -1)
                        classList = (new String[] {
                            clsName
                        });
                    else
                        classList = FontUtil.split(clsName, " ");
            } else
            if("id".equals(attribute))
            {
                String idValue = value;
                idAttr = idValue;
            } else
            if("color".equals(attribute))
            {
                int parsedColor;
                if((parsedColor = CssParser.parseColor(value)) != -1)
                    fontColorArg = parsedColor;
            } else
            if("size".equals(attribute))
            {
                int sizeValue;
                // The size attribute maps 1-3 to 8, 4-5 to 0 and 6-7 to 16, so size="2" gives 8.
                // Other parsed values are kept as they are, so size="10" gives 10.
                if((sizeValue = FontUtil.parseInt(value)) > 0 && sizeValue <= 3)
                    sizeValue = 8;
                else if(sizeValue >= 4 && sizeValue <= 5)
                    sizeValue = 0;
                else if(sizeValue >= 6 && sizeValue <= 7)
                    sizeValue = 16;

                if(sizeValue != -1)
                    fontSizeArg = sizeValue;
            }
        }

        // Alignment is saved and restored here even though inline tags do not change it, since CSS
        // handling could.
        int saveAlign = textAlign;
        int saveColor = fontColor;
        int saveSize = fontSize;
        int saveWeight = fontWeight;
        int saveDecoration = textDecoration;
        int saveLinkColor = linkColor;
        // Tag defaults come first, so the color and size attributes below override them, and CSS
        // applied later overrides both.
        if("del".equals(tag))
            textDecoration = 3;
        else
        if("big".equals(tag))
            fontSize = 16;
        else
        if("small".equals(tag))
            fontSize = 8;
        else
        if("b".equals(tag) || "strong".equals(tag))
            fontWeight = 1;
        if(fontColorArg != -1)
        {
            fontColor = fontColorArg;
        }
        if(fontSizeArg != -1)
        {
            fontSize = fontSizeArg;
        }
        // An anchor drops any inherited or attribute text colour, so its text carries no colour
        // style unless CSS sets one.
        if(isLink)
        {
            fontColor = -1;
        }
        applyTagRules(tag, classList, styleAttr, idAttr);
        String imageAttr = null;
        // A background image on an inline element is inserted as an image before the element's
        // content. The download is skipped for text-only pages, for "ext:" URLs and when there is
        // no worker.
        if(attrSlots[0] != null)
            if(FontUtil.isNotEmpty(imageAttr = readStringAttr()))
            {
                String imageUrl = UrlUtil.resolve(renderer.documentUrl, imageAttr);
                String imageKey = UrlUtil.cacheKey(renderer.context, imageUrl);
                int imageId = renderer.addImage(FontUtil.toBytes(imageKey), null, null);
                if(handler != null && !renderer.isTextOnly() && !imageUrl.toLowerCase().startsWith("ext:"))
                    handler.enqueue(new Object[] {
                        new int[] {
                            1, imageId
                        }, imageUrl
                    }, this, true);
            }
        applyFontAttrs();
        int background;
        // A colour from slot 1 is kept in linkColor, which emitText sends as style 3 for the text
        // inside.
        if(attrSlots[1] != null && (background = readColor(1)) != -1)
            linkColor = background;
        pushFrames(tag, idAttr, classList);
        // Processes the element's content; text emitted in it picks up the fields set above.
        advanceToken();
        // Every anchor ends with endLink, and linkData is cleared whether or not the link text was
        // scored.
        if(isLink)
        {
            // remember the link whose text scores best as a "next page" link
            if(linkData != null && Settings.isLinkScanEnabled())
            {
                if(textBuffer.length() > 0)
                {
                    String linkText = textBuffer.toString();
                    int score;
                    // Only text that looks like a next-page link is scored, and a lower score is
                    // better. A link scoring 5 replaces an earlier one scoring 5 or more, and the
                    // worker receives that link's data and page.
                    if(FontUtil.isNextLinkText(linkText) && (score = FontUtil.nextLinkScore(linkText)) <= minScore)
                    {
                        minScore = score;
                        if(handler != null)
                        {
                            handler.nextLinkData = linkData;
                            handler.nextLinkPage = renderer.currentPage;
                        }
                    }
                    // Cleared only after non-empty link text has been scored; an anchor with no
                    // text leaves the buffer unchanged.
                    textBuffer.setLength(0);
                }
                linkData = null;
            }
            linkData = null;
            renderer.endLink();
        }
        // Restores the parent's font fields and link colour before the parent's following text is
        // emitted.
        textAlign = saveAlign;
        fontColor = saveColor;
        fontSize = saveSize;
        fontWeight = saveWeight;
        textDecoration = saveDecoration;
        linkColor = saveLinkColor;
        popFrames();
    }

    /**
     * Copies text colour (31), size (26), weight (27) and decoration (28) from attrSlots into the
     * font fields; each is kept unchanged when its slot is unset or converts to -1.
     */
    private void applyFontAttrs() {
        if(attrSlots[31] != null)
        {
            int color;
            if((color = readColor(31)) != -1)
                fontColor = color;
        }
        if(attrSlots[26] != null)
        {
            int size;
            if((size = CssParser.toFontSize(attrSlots[26])) != -1)
                fontSize = size;
        }
        if(attrSlots[27] != null)
        {
            int weight;
            if((weight = CssParser.toFontWeight(attrSlots[27])) != -1)
                fontWeight = weight;
        }
        if(attrSlots[28] != null)
        {
            int decorationFlags;
            if((decorationFlags = readFlagAttr()) != -1)
                textDecoration = decorationFlags;
        }
    }

    /**
     * Parses CSS text into the shared cssRules table, creating the table on first use. Rules from
     * style blocks, linked stylesheets and skin text build up in the one table. Parse exceptions
     * are swallowed.
     */
    public final void parseCssText(String text) {
        CssParser cssParser = null;
        if(cssRules == null)
            cssRules = new Hashtable(60);
        cssParser = new CssParser();
        cssParser.setRules(cssRules);
        try
        {
            cssParser.parse(text);
        }
        catch(Exception ignored) { }
    }

    /**
     * Each stack is popped only when it is not empty, so an extra call does nothing.
     */
    private void popFrames() {
        if(!tagStack.empty())
            tagStack.pop();
        if(!classStack.empty())
            classStack.pop();
        if(!idStack.empty())
            idStack.pop();
    }

    /**
     * Pushes one selector frame per stack: the tag name, "#" plus the id, and "." plus each class.
     * Classes {"x","y"} become {".x",".y"}. A missing part pushes null so all three stacks keep
     * the same depth.
     */
    private void pushFrames(String tagName, String idValue, String classValues[]) {
        String singleIdSelector[] = null;
        String tagSelector[] = null;
        String classSelectors[] = null;
        StringBuffer stringbuffer = new StringBuffer();
        if(FontUtil.isEmpty(tagName))
            tagStack.push(null);
        else
        {
            stringbuffer.append(tagName);
            tagSelector = (new String[] {
                stringbuffer.toString()
            });
            stringbuffer.setLength(0);
            tagStack.push(tagSelector);
        }
        if(FontUtil.isEmpty(idValue))
            idStack.push(null);
        else
        {
            stringbuffer.append('#').append(idValue);
            singleIdSelector = (new String[] {
                stringbuffer.toString()
            });
            stringbuffer.setLength(0);
            idStack.push(singleIdSelector);
        }
        if(classValues == null)
        {
            classStack.push(null);
        } else
        {
            classSelectors = new String[classValues.length];
            for(int index = 0; index < classValues.length; index++)
            {
                stringbuffer.append('.');
                stringbuffer.append(classValues[index]);
                classSelectors[index] = stringbuffer.toString();
                stringbuffer.setLength(0);
            }

            classStack.push(classSelectors);
        }
        stringbuffer.setLength(0);
    }

    /**
     * Adds an embedded object from the last src attribute, resolved like a link href. Style 8 is
     * set to 4, the value handleBlockTag uses for "center", and the object is opened and closed as
     * its own block. Without a src nothing is added.
     */
    private void handleEmbed() {
        String embedUrl = "";
        int attributeCount = parser.getAttributeCount();
        for(int index = 0; index < attributeCount; index++)
        {
            String attribute = parser.getAttributeName(index);
            if("src".equals(attribute))
            {
                String value = parser.getAttributeValue(index);
                String resolved = UrlUtil.resolveIn(renderer.documentUrl, renderer.context, value);
                embedUrl = resolved;
            }
        }

        if(FontUtil.isNotEmpty(embedUrl))
        {
            renderer.setStyle(8, 4);
            renderer.beginObject();
            renderer.addEmbed(FontUtil.toBytes(embedUrl));
            renderer.endBlock();
        }
    }

    /**
     * Handles the text of an HTML comment. One bracketed form asks the worker for inserted content
     * and waits for it; a comment containing the proxy marker passes a host and URL list to the
     * worker.
     */
    private void handleSpecialText(String text) {
        String trimmed = text.trim();
        String prefix = "UCAD[";
        // The counter goes up only when the prefix matches and AdConfig.adSource is set, because
        // && stops at the first false test. Comments past AdConfig.maxAds are ignored, and the
        // count is a byte.
        if(trimmed.startsWith(prefix) && FontUtil.isNotEmpty(AdConfig.adSource) && ucadCount++ < AdConfig.maxAds)
        {
            // Comments shorter than 7 characters still count toward the limit but are not
            // processed.
            if(trimmed.length() < 7)
                return;
            boolean valid = false;
            // Strips the prefix and the last character. For "UCAD[v=1;ad=42]" the body is
            // "v=1;ad=42".
            String body = trimmed.substring(prefix.length(), trimmed.length() - 1).trim();
            String version = null;
            String adValue = null;
            try
            {
                String parts[] = FontUtil.split(body, ";");
                for(int index = 0; index < parts.length; index++)
                {
                    // Each ';'-separated part is split at its first '='; keys compare in any case.
                    // A part without '=' makes substring throw, and the catch then leaves valid
                    // false, so the whole comment is ignored.
                    int pos = parts[index].indexOf('=');
                    if("v".equals(parts[index].substring(0, pos).toLowerCase()))
                        version = parts[index].substring(pos + 1, parts[index].length());
                    if("ad".equals(parts[index].substring(0, pos).toLowerCase()))
                        adValue = parts[index].substring(pos + 1, parts[index].length());
                }

                // Only version "1" is accepted; the example body above gives the request "1;42".
                if("1".equals(version))
                    valid = true;
            }
            catch(Exception ignored) { }
            if(valid)
            {
                String request = (new StringBuffer()).append(version).append(";").append(adValue).toString();
                try
                {
                    // The request is queued and the thread waits under the same lock, so a notify
                    // sent after the request is handled cannot arrive before the wait. Exceptions,
                    // including an interrupted wait, are swallowed.
                    synchronized(this)
                    {
                        handler.enqueue(new Object[] {
                            new int[] {
                                4
                            }, request
                        }, this, false);
                        wait();
                    }
                }
                catch(Exception ignored) { }
            }
            return;
        }
        if(FontUtil.contains(trimmed, "ExtraProxy"))
        {
            try
            {
                // The host is the first quoted string in the comment, and the URL list is the
                // quoted value after urls=. For a comment with "h" and urls="u1 u2" the host is
                // "h" and urls is "u1 u2". A missing quote or key makes substring throw, and the
                // comment is ignored.
                int hostStart = FontUtil.indexOf(trimmed, "\"", 0) + 1;
                int hostEnd = FontUtil.indexOf(trimmed, "\"", hostStart);

                String proxyHost = trimmed.substring(hostStart, hostEnd);

                int urlsStart = FontUtil.indexOf(trimmed, "urls=\"", hostEnd) + 6;
                int urlsEnd = FontUtil.indexOf(trimmed, "\"", urlsStart + 1);

                String urls = trimmed.substring(urlsStart, urlsEnd);

                // The host is resolved against the document URL and sent with the URL list;
                // nothing is queued if either is empty.
                if(FontUtil.isNotEmpty(proxyHost) && FontUtil.isNotEmpty(urls))
                {
                    proxyHost = UrlUtil.resolve(renderer.documentUrl, proxyHost);
                    Object request[] = RequestWorker.proxyRequest(new String[] {
                        proxyHost, urls
                    });

                    handler.enqueue(request, this, false);
                }
            }
            catch(Exception ignored) { }
        }
    }

    /**
     * Every tag starts from empty slots, so properties resolved for one tag never carry over to
     * the next.
     */
    private void clearAttrSlots() {
        for(int index = 0; index < attrSlots.length; index++)
            attrSlots[index] = null;

    }

    /**
     * Fills attrSlots for one tag. After clearing, it adds rules for "*" and the plain tag, then
     * context-matched rules for the id, each class and the tag, then plain class, tag.class, #id
     * and tag#id rules, and the inline style attribute last.
     */
    private void applyTagRules(String tag, String classNames[], String inlineStyle, String idName) {
        clearAttrSlots();
        Vector rules = null;
        collectStyle("*");
        collectStyle(tag);
        // Context matching uses the current stacks, which hold only ancestor frames, because the
        // caller pushes this tag's frames only after this method returns.
        if(FontUtil.isNotEmpty(idName))
            applyRuleList(CssParser.match((new StringBuffer()).append("#").append(idName).toString(), idStack, classStack, tagStack, cssRules));
        if(classNames != null && classNames.length > 0)
        {
            for(int index = 0; index < classNames.length; index++)
                applyRuleList(CssParser.match((new StringBuffer()).append(".").append(classNames[index]).toString(), idStack, classStack, tagStack, cssRules));

        }
        rules = CssParser.match(tag, idStack, classStack, tagStack, cssRules);
        // For an anchor with exactly three open frames, an extra rule keyed "class-tag-a" is
        // looked up. The key uses the first class of frame 1 and the tag of frame 2; a class frame
        // {".menu"} and tag frame {"div"} give ".menu-div-a".
        if(tag.equals("a") && tagStack.size() == 3)
        {
            if(classStack.elementAt(1) != null)
            {
                String parentClass = ((String[])classStack.elementAt(1))[0];
                String parentTag = ((String[])tagStack.elementAt(2))[0];
                String ruleKey = (new StringBuffer()).append(parentClass).append("-").append(parentTag).append("-").append(tag).toString();
                if(cssRules != null && cssRules.containsKey(ruleKey))
                {
                    if(rules == null)
                        rules = new Vector();
                    rules.addElement(cssRules.get(ruleKey));
                }
            }
        }
        applyRuleList(rules);
        // Class keys are looked up with the leading ".", and tag-qualified ones as tag plus
        // ".class", such as "p.note".
        if(classNames != null)
        {
            for(int index = 0; index < classNames.length; index++)
            {
                String className = classNames[index];
                collectStyle((new StringBuffer()).append(".").append(className).toString());
            }

        }
        if(classNames != null)
        {
            for(int index = 0; index < classNames.length; index++)
                collectStyle((new StringBuffer()).append(tag).append(".").append(classNames[index]).toString());

        }
        if(idName != null)
        {
            collectStyle((new StringBuffer()).append("#").append(idName).toString());
        }
        if(idName != null)
        {
            collectStyle((new StringBuffer()).append(tag).append("#").append(idName).toString());
        }
        // Inline style is parsed on its own and applied last. A parse failure is swallowed and
        // leaves the slots as the stylesheet rules set them.
        if(inlineStyle != null)
        {
            CssParser inlineParser = new CssParser();
            try
            {
                applyRule(inlineParser.parseInline(inlineStyle));
            }
            catch(Exception ignored) { }
        }
    }

    /**
     * Looks up rules stored under this exact key in cssRules and adds them to attrSlots.
     */
    private void collectStyle(String key) {
        CssParser.collect(key, cssRules, attrSlots);
    }

    private void applyRule(Hashtable rule) {
        CssParser.apply(rule, attrSlots);
    }

    /**
     * True when at least one of the four slots holds a value.
     */
    private boolean hasAnyAttr(int idx1, int idx2, int idx3, int idx4) {
        if(attrSlots[idx1] == null && attrSlots[idx2] == null && attrSlots[idx3] == null && attrSlots[idx4] == null)
            return false;
        else
            return true;
    }

    /**
     * True when at least one of the four values is greater than zero.
     */
    private static boolean hasPositive(int a, int b, int c, int d) {
        if(a <= 0 && b <= 0 && c <= 0 && d <= 0)
            return false;
        else
            return true;
    }

    /**
     * Converts a slot to a length; callers treat values of zero or less as unset.
     */
    private int readIntAttr(int idx) {
        return CssParser.toLength(attrSlots[idx]);
    }

    private int readBorderColor(int idx) {
        return CssParser.toBorderColor(attrSlots[idx]);
    }

    private int readColor(int idx) {
        return CssParser.toColor(attrSlots[idx]);
    }

    /**
     * Always reads slot 0, the slot both applyAttributes and handleInlineTag use for a background
     * image URL.
     */
    private String readStringAttr() {
        return CssParser.toUrl(attrSlots[0]);
    }

    /**
     * Always reads slot 28; -1 means there is no usable decoration.
     */
    private int readFlagAttr() {
        return CssParser.toDecoration(attrSlots[28]);
    }

}
