package app.xml;

/**
 * A quick and dirty parser to grap a  particular node's value by 
 * node name within an xml document.
 */
public class TagParser {

    /**
     * position is the search start for getChildText. getValue and getValueOrElement reset it to 0;
     * a successful match moves it past the match.
     */
    private int position = 0;
    
    public TagParser() {
    // default constructor
    }

    public String getValue(String stanza, String name) {
        position = 0;
        return extractElement(stanza, name, false);
    }
    
    public String getValueOrElement(String stanza, String name, boolean include) {
        position = 0;
        return extractElement(stanza, name, include);
    }
    
    public String getChildText(String stanza, String name) {
        return extractElement(stanza, name, false);
    }

    public String extractElement(String stanza, String name, boolean includeEndTags) {
        int start;
        int end;
        String value = "";
        int searchFrom;
        // Names are matched on a lowercased copy, while values are cut from the original text. The
        // shared offsets hold as long as lowercasing keeps the string length.
        String searchStanza = stanza.toLowerCase();

        // safety check
        if (this.position < 0 || this.position > searchStanza.length()) {
            this.position = 0;
        }
        // read node for specified name
        // note, if nothing found, then return empty string.
        if (searchStanza.length() == 0) {
            return "";
        }
        // When "<body>" follows "/html>", the search starts at "/html>", so an HTML body is
        // skipped.
        if (name.equals("body")) {
            // check for html, if html, then skip it.
            this.position = findBodyIndex(stanza);
        }

        // reset class-based offset...
        searchFrom = position;
        // The start is copied to searchFrom before position is cleared, so a failed lookup leaves
        // position at 0.
        position = 0;
        name = name.toLowerCase();
        // check first for singular '<name/>'
        if ((start = indexOfFirst(searchStanza, name, "/>", searchFrom)) != -1) {
            // The first of '<name/>', '<name>' and '<name ' is taken; with none, the attribute
            // ' name='. For example, "<message from='a@b'>" gives "a@b" for "from".
            position = start + name.length() + 3;
            if (includeEndTags) {
                value = "<" + name + "/>";
            } else {
                value = "";
            }
            return value;
        } else if ((start = indexOfFirst(searchStanza, name, ">", searchFrom)) != -1) {
            // skip the beginning tag
            if (!includeEndTags) {
                // Skips '<', the name and '>', so "<body>hi</body>" gives "hi".
                start = start + name.length() + 2;
            }
        } else if ((start = indexOfFirst(searchStanza, name, " ", searchFrom)) != -1) {
            //this matches no child nodes <name props* />
            if ((end = searchStanza.indexOf(">", start + 1)) != -1) {
                // A self-closing element with attributes has no text, so it yields an empty string
                // unless the tags are included.
                if (searchStanza.charAt(end - 1) == '/') {
                    position = end + 1;
                    try {
                        if (includeEndTags) {
                            value = stanza.substring(start, end + 1);
                        } else {
                            value = "";
                        }
                    } catch (StringIndexOutOfBoundsException se) {
                        value = "";
                    }
                    return value;
                } else {
                    if (!includeEndTags) {
                        start = end + 1;
                    }
                }
            }
        }

        if (start != -1) {
            String endTag = "</" + name + ">";

            // The first matching end tag after searchFrom closes the element.
            if ((end = searchStanza.indexOf(endTag, searchFrom)) != -1) {
                try{
                 if (includeEndTags) {
                    value = stanza.substring(start, end + endTag.length());
                 } else {
                    value = stanza.substring(start, end);
                 }
                } catch (StringIndexOutOfBoundsException se1) {
                    value = "";
                }
                this.position = end + 1;
            }else{
                try {
                    if (includeEndTags) {
                        // When no '/>' follows, the index is -1, the substring fails, and the
                        // catch returns an empty string.
                        int tagCloseIndex = stanza.indexOf("/>", start + 1);
                        value = stanza.substring(start, tagCloseIndex + 2);
                    } else {
                        value = "";
                    }
                } catch (StringIndexOutOfBoundsException se2) {
                    value = "";
                }
            }
        }  // attribute value
        else if ((start = searchStanza.indexOf(" " + name + "=", searchFrom)) != -1) {
            start = start + name.length() + 2;
            // The character after '=' is taken as the quote, and the value runs to the next
            // occurrence of that same character.
            String quote = searchStanza.substring(start, start + 1);
            end = searchStanza.indexOf(quote, start + 1);
            if (end != -1) {
                start = start + 1;
                try{
                 value = stanza.substring(start, end);
                }catch (StringIndexOutOfBoundsException se3) 
                {
                    value = "";
                }
                this.position = end + 1;
            }
        }
        return value;

    }// end method
    
    
    /**
     * Returns where '<name' + ending starts at or after from, or -1 when another of the endings
     * '/>', '>' and ' ' starts earlier, so that the first element is the one taken.
     */
    private int indexOfFirst(String text, String name, String ending, int from) {
        int index = text.indexOf("<" + name + ending, from);
        String[] endings = {"/>", ">", " "};
        for (int i = 0; i < endings.length; i++) {
            int other = text.indexOf("<" + name + endings[i], from);
            if (other != -1 && other < index) {
                return -1;
            }
        }
        return index;
    }

    /**
     * Returns the offset of "/html>" only when a "<body>" follows it; otherwise the current
     * position is returned.
     */
    private int findBodyIndex(String stanza){
        int index = stanza.indexOf("/html>");
        int nextBody = 0;
        
        if (index != -1){
            nextBody = stanza.indexOf("<body>", index);
            if (nextBody == -1){
                return position;
            }
            return index;
        }
        return position;
    
    }
} // end class
