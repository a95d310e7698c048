/*
 * Builds JSON text into an in-memory StringWriter; toString returns that text only in mode 'd' and
 * null otherwise.
 */
package quararix.net.sf.json;

import java.io.StringWriter;

public class JSONStringer extends JSONBuilder {

    public JSONStringer() {
        super(new StringWriter());
    }

    @Override
    public String toString() {
        return mode == 'd' ? writer.toString() : null;
    }

}
