/** Receives the typed values a page hands over (HtmlDocumentParser.formSink). */
public interface ValueSink {
   /**
    * type tells the receiver how to read value.
    */
   void put(String type, String value);
}
