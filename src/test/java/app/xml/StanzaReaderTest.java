/*
 * Feeds StanzaReader a whole server stream as text and checks which XmppListener callbacks it
 * makes, in what order and with what arguments, with this test class acting as the listener. Each
 * callback that matters turns its arguments into one line in calls, so a single equals on two
 * Vectors checks the order, the count and every value. The second test checks TagParser.getValue
 * on its own: it takes the first element with the name and matches names whole.
 */
package app.xml;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

import app.jabber.xmpp.XmppListener;

/** The reader cuts a server's stream into stanzas and hands each field on under its own name. */
public class StanzaReaderTest implements XmppListener {

    /**
     * One line per presence, iq or message callback, in the order the reader made them; the three
     * no-op callbacks add nothing.
     */
    private final Vector calls = new Vector();

    @Test
    public void handsOnEveryStanzaWhateverTheWhiteSpaceBetween() throws IOException {
        // The input has an XML declaration, an open stream header that is never closed, a
        // self-closing stanza, and newlines or a space between stanzas, so the test passes only if
        // parse hands on all five stanzas and then returns when the text runs out.
        new StanzaReader(this).parse(new StringReader("<?xml version='1.0'?>\n<stream:stream from='localhost' id='s1'>"
            + "<presence from='bob@localhost/peer' to='alice@localhost'><status>Away</status></presence>"
            + "<presence from='carol@localhost' to='alice@localhost' type='unavailable'/>"
            + "\n<iq type='set'><query xmlns='jabber:iq:roster'><item jid='bob@localhost' name='Bob'/></query></iq>"
            + "<message from='bob@localhost/peer' to='alice@localhost' type='chat'><body>hi</body></message>"
            + " <presence type='error' from='dave@localhost'><error code='401'>Unauthorized</error></presence>\n"));
        Vector expected = new Vector();
        // A missing attribute or child comes through as an empty string, not null: this presence
        // has no type attribute, so the line reads "type=" with nothing after it.
        expected.addElement("presence from=bob@localhost/peer to=alice@localhost type= status=Away error= code=");
        expected.addElement("presence from=carol@localhost to=alice@localhost type=unavailable status= error= code=");
        // The query argument holds the markup inside the query element, here the whole item tag
        // with its quotes, not just its text.
        expected.addElement("iq to= id= type=set from= query=<item jid='bob@localhost' name='Bob'/> code=");
        expected.addElement("message from=bob@localhost/peer to=alice@localhost body=hi");
        // The source gives type before from, so attribute order does not matter; the error
        // element's text and its code attribute arrive as two separate arguments.
        expected.addElement("presence from=dave@localhost to= type=error status= error=Unauthorized code=401");
        assertEquals(expected, calls);
    }

    @Test
    public void takesTheFirstElementAndWholeAttributeNames() {
        TagParser parser = new TagParser();
        // Both a elements match, and the first one wins even though its tag has an attribute.
        assertEquals("one", parser.getValue("<x><a k='1'>one</a><a>two</a></x>", "a"));
        // The name id must not be found inside the attribute name jid, so the result is the empty
        // string.
        assertEquals("", parser.getValue("<item jid='bob@localhost'/>", "id"));
    }

    /**
     * Priority and show are left out of the line, so the test does not check them.
     */
    public void onPresence(String from, String to, String type, String status, String priority, String show,
            String error, String code) {
        calls.addElement("presence from=" + from + " to=" + to + " type=" + type + " status=" + status + " error="
            + error + " code=" + code);
    }

    /**
     * The error text is left out and only its code is kept.
     */
    public void onIq(String to, String id, String type, String from, String query, String error,
            String code) {
        calls.addElement("iq to=" + to + " id=" + id + " type=" + type + " from=" + from + " query=" + query
            + " code=" + code);
    }

    /**
     * Type and subject are left out, so only from, to and body are checked.
     */
    public void onMessage(String from, String to, String type, String subject, String body) {
        calls.addElement("message from=" + from + " to=" + to + " body=" + body);
    }

    public void showStatus(String text) {
    }

    public void onAgentInfo(String agent, String info) {
    }

    public void onError(String argument) {
    }

    public void onDisconnected() {
    }
}
