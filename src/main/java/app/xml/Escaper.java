package app.xml;

/**
 * Converts between the five predefined XML entities and their characters by plain string
 * replacement, one entity at a time.
 */
public class Escaper {

    /**
     * Turns the entities back into their characters.
     */
    public String unescape(String text) {
        return translate(text, true);
    }

    public String translate(String original, boolean fromXml) {
        String[] symbols = {"&amp;", "&apos;", "&quot;", "&lt;", "&gt;"};
        String[] xmlSymbols = {"&", "'", "\"", "<", ">"};
        String fmtStr = "";
        String source = "";
        String substitute = "";
        // Characters become entities with '&' first, and entities become characters with '&amp;'
        // last, so the '&' of an entity is never translated again.
        for (int i = 0; i < xmlSymbols.length; i++) {
            int index = -1;
            if (fromXml) {
                // entities to characters, '&amp;' last
                source = symbols[symbols.length - 1 - i];
                substitute = xmlSymbols[symbols.length - 1 - i];
            } else {
                // characters to entities
                source = xmlSymbols[i];
                substitute = symbols[i];
            }
            do {
                // Searching resumes one past the last match start, so a replacement that contains
                // the source, such as '&' becoming '&amp;', is not matched again.
                index = index + 1;
                index = original.indexOf(source, index);
                if (index > -1) {
                    fmtStr = fmtStr + original.substring(0, index);
                    fmtStr = fmtStr + substitute;
                    fmtStr = fmtStr
                            + original.substring(index + source.length(),
                                    original.length());
                    original = fmtStr;
                    fmtStr = "";
                }
            } while (index > -1);
        }
        fmtStr = null;
        source = null;
        substitute = null;
        return original;
    }
}
