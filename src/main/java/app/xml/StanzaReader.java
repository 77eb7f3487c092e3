package app.xml;

import app.jabber.xmpp.XmppListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

/**
 * This is a a very limited parser for retriving several stanzas "roots".
 * I.e.,'message', 'presence' and 'iq' tags.
 * 
 * This class is <b>absolutely not</b> a general-purpose sax parser.
 */
public class StanzaReader {

    /**
     * Storage for the helper class.
     */
    private TagParser parser = new TagParser();

    /**
     * Public constants to represent the three stanza tags this
     * reader dispatches.
     */
    public final static String IQ_TAG = "iq";
    public final static String PRESENCE_TAG = "presence";
    public final static String MESSAGE_TAG = "message";

    /**
     * input stream to read.
     */
    private Reader input = null;

    /**
     * The known 'listener'
     */
    private XmppListener listener = null;

    /**
     * used to hold the current root or 'stanza' tag, i.e.,
     * 'message', 'presence', 'iq', etc.
     */
    private String currentTag = null;

    /**
     * local depth counter for keeping track of a specified stanza.
     */
    private int depth = 0;

    /**
     * local variable to simulate a boolean true if reading the '<stream:stream>'
     * header information.
     */
    private boolean header = true;

    /**
     * Creates a reader that notifies the given listener.
     * 
     * @param listener <code>XmppListener</code> target of the stanza events.
     */
    public StanzaReader(XmppListener listener) {
        this.listener = listener;
    }

    /**
     * Private helper method used locally to read and return
     * the next scanned document in the stream.
     * 
     * @return <code>String</code> the scanned document.
     * @throws IOException
     * @throws EOFException if the stream is already at its end.
     */
    private String readStanza() throws IOException, EOFException {
        // Reads one character at a time until isEndOfStanza accepts the buffer. If the stream ends
        // mid-stanza, the loop stops and the partial text is returned.
        StringBuffer buffer = new StringBuffer();
        int ch = 0;
        depth = 0;

        // An empty read here is the only place EOFException is thrown; parse() relies on it to
        // finish.
        ch = input.read();
        if (ch == -1) {
            throw new EOFException();
        }
        if (ch == '<' || ch == '>') {
            depth++;
        }
        while (ch != -1) {
            buffer.append((char) ch);
            // While header is true, every '>' gives handleHeader a chance to drop an '<?xml' or
            // '<stream:stream' prefix, so these never reach the stanza checks.
            if (header && ch == '>') {
                // did we find the connection info header?
                handleHeader(buffer);
            }

            // Passing !header means no stanza end is detected until the stream header has been
            // consumed.
            if (isEndOfStanza(!header, depth, ch, buffer)) {
                break;
            }
            ch = input.read();
            // Depth counts every '<' and '>' read, the first character included, so '<a/>' and
            // ' <a/>' both end at depth 2.
            if (ch == '<' || ch == '>') {
                depth++;
            }
        }

        return buffer.toString();

    }

    /**
     * Reads the next stanza and processes the information based on
     * whether its a 'presence', 'message' or 'iq' tag.
     * The parser's listener is notified of the event.
     * 
     * @throws IOException
     * @throws EOFException
     */
    private void processStanza() throws IOException, EOFException {

        String stanza = readStanza();

        
        // The listener sees the raw text of every stanza, including tags that are not dispatched
        // below.
        listener.showStatus(stanza);

        // currentTag was captured by isEndOfStanza during readStanza, and is null when no tag was
        // read. Tags other than these three are dropped without dispatch.
        if (MESSAGE_TAG.equals(currentTag)) {
        	// call handler
            dispatchMessage(stanza);
        } else if (PRESENCE_TAG.equals(currentTag)) {
        	// call handler
            dispatchPresence(stanza);
        } else if (IQ_TAG.equals(currentTag)) {
            // call handler
            dispatchIq(stanza);
        }

        // reset tag to null from last stanza
        currentTag = null;

    }

    /** 
     * The main application-level entry point. Reads stanzas until
     * the end of the stream is reached.
     * 
     * @param reader <code>java.io.Reader</code> object with input stream.
     * @throws IOException
     */
    public void parse(Reader reader) throws IOException {
        // Loops until the stream ends. Other IOExceptions propagate to the caller.
        this.input = reader;
        try {
            while (true) {
                processStanza();
            }
        } catch (EOFException e) {
            // complete
        }
    }

    // private helper methods
    /**
     * Private scanner helper method to trigger a new 'message' event.
     * 
     * @param stanza <code>String</code> text of messge stanza 
     */
    private void dispatchMessage(String stanza) {
        if (listener != null) {
            // getValue returns child element text or attribute value, and an empty string when the
            // name is absent.
            String from = parser.getValue(stanza, "from");
            String to = parser.getValue(stanza, "to");
            String type = parser.getValue(stanza, "type");
            String subject = parser.getValue(stanza, "subject");
            String body = parser.getValue(stanza, "body");
            listener.onMessage(from, to, type, subject, body);
        }
    }

    /**
     * Private scanner helper method to trigger a new 'presence' event.
     * 
     * @param stanza <code>String</code> text of presence stanza
     */
    private void dispatchPresence(String stanza) {
        if (listener != null) {
            String to = parser.getValue(stanza, "to");
            String from = parser.getValue(stanza, "from");
            String type = parser.getValue(stanza, "type");
            String status = parser.getValue(stanza, "status");
            String priority = parser.getValue(stanza, "priority");
            String show = parser.getValue(stanza, "show");
            String error = parser.getValue(stanza, "error");
            String code = parser.getValue(stanza, "code");
            listener.onPresence(from, to, type, status, priority, show, error,
                    code);
        }
    }

    /**
     * Private scanner helper method to trigger a new 'iq' event.
     *  
     * @param stanza <code>String</code> text of iq stanza
     */
    private void dispatchIq(String stanza) {
        if (listener != null) {
            String to = parser.getValue(stanza, "to");
            String from = parser.getValue(stanza, "from");
            String id = parser.getValue(stanza, "id");
            String type = parser.getValue(stanza, "type");
            String query = parser.getValue(stanza, "query");
            String error = parser.getValue(stanza,"error");
            String code = parser.getValue(stanza, "code");
            // Every iq stanza is reported through onIq, whatever its type.
            listener.onIq(to, id, type, from, query, error, code);
        }
    }

    /**
     * Private scanner helper method to help the scanner traverse
     * and then skip the initial connection header and then reset the
     * buffer.
     * 
     * @return <code>boolean</code> false if an xml or stream header was skipped.
     */
    private boolean handleHeader(StringBuffer buffer) {

    	// Both checks start at offset 1 to skip the leading '<', which begins the buffer once the
    	// white space before it is trimmed. The caller ignores the return value.
    	String allData = buffer.toString().trim();
        
        if (allData.startsWith("?xml", 1)) {
        	// just reset the buffer for the next stream.
            buffer.delete(0, buffer.length());
            // reset the depth
            depth = 0;
        } else if (allData.startsWith("stream:stream", 1)) {
        	// reset buffer and limit this to one, i.e., no more 'stream:stream' to be found...
            buffer.delete(0, buffer.length());
            // reset the depth
            depth = 0;
            // Only the first stream header is looked for; later '<stream:stream' text is treated
            // as stanza content.
            header = false;
        } else {
            return true;
        }
        return false;

    }

    /**
     * Private end of stanza helper method.
     */
    private boolean isEndOfStanza(boolean matching, int depth, int ch,
            StringBuffer buffer) {

        // build the xml for the current stanza, without the white space sent between stanzas
        String data = buffer.toString().trim();
                
        if (matching && (ch == '>')) {
        	// retrieve the first tag
            if (currentTag == null && buffer.length() != 0) {
                // The tag name is the text between '<' and the first space, or the whole first tag
                // without '<' and '>'. For example, "<iq type='get'>" gives "iq" and "<message>"
                // gives "message".
                int spaceIndex = data.indexOf(" ");
                if (spaceIndex == -1) {  	// -1 means couldn't find it
                    currentTag = data.substring(1, data.length() - 1);
                } else {
                    currentTag = data.substring(1, spaceIndex);
                }
            }
            // determine whether we hit the end of the open/close stanza tag or an open stanza with a 
            // closing tag '/>'...there's a difference...
            if (data.endsWith("</" + currentTag + ">")
                    || ((data.endsWith("/>") && (depth == 2)))) {
                // The stanza ends when the buffer ends with the closing tag of currentTag, or with
                // '/>' at depth 2.
                return true;
            }
        }
        return false;

    }

}
