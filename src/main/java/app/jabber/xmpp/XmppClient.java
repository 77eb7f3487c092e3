/*
 * Builds XMPP stanzas as strings and writes them through a ConnectionThread, escaping user text on
 * the way. connect must come first: it opens the socket and sends the stream header. The
 * XmppListener given here receives both the parsed incoming stanzas and the disconnect and error
 * reports forwarded through this class. Every sending method returns a SendResult code from send,
 * which gives NOT_CONNECTED before connect or after disconnect.
 */
package app.jabber.xmpp;

import java.util.Random;

import app.jabber.connection.ConnectionListener;
import app.jabber.connection.ConnectionState;
import app.jabber.connection.ConnectionThread;

public class XmppClient implements ConnectionListener 
{
    /**
     * Null before the first connect and after disconnect; each connect replaces it with a new
     * thread.
     */
    private ConnectionThread connection = null;
    private XmppListener listener = null;
    private static final String STREAM_END_TAG = "</stream:stream>";
    private static final String DEFAULT_SERVER = "jabber.org";
    private static final int DEFAULT_PORT = 5222;

    //-------------------------------
    // Constructor
    //-------------------------------

    public XmppClient(XmppListener listener) 
    {
        this.listener = listener;
    }

    //-------------------------------
    // Implementation of
    // ConnectionListener
    //-------------------------------

    public void onDisconnected()
    {
        // Both calls reach the same listener: the disconnect callback first, then a status line.
        listener.onDisconnected();
        listener.showStatus("\nDisconnected");
    }

    public void onError(String e)
    {
        listener.onError(e);
    }

    //-------------------------------
    // connect
    //-------------------------------
    public int connect(String jabberServer, String domainName, int port)
    {
        // The socket goes to jabberServer while the header names domainName, so the two may
        // differ, for example host talk.example.net serving domain example.net.
        String startStreamTag = "<?xml version=\"1.0\" ?>" +
                "<stream:stream to=\"" + domainName + "\"" + 
                            " xmlns=\"jabber:client\"" + 
                            " xmlns:stream=\"http://etherx.jabber.org/streams\">";

        // Disconnect, if you are already connected

        if ( connection != null )
            connection.disconnect();

        // Now connect to the given
        // jabber server

        connection = new ConnectionThread(this,listener);
        // The thread is started before connect so that its once-a-second poll picks up the OPEN
        // state and begins parsing; connect itself blocks this thread.
        connection.start();

        ConnectionState state = connection.connect(jabberServer,port);

        // After a failed connect, the failed thread stays in connection, so later sends return
        // SEND_FAILED rather than NOT_CONNECTED until the next connect or disconnect.
        if ( state.getState() == ConnectionState.STATE_OPEN )
            return send(startStreamTag);
        else
            return SendResult.CONNECT_FAILED;
    }

    public int disconnect()
    {
        if ( connection == null )
            return SendResult.NOT_CONNECTED;

        // The end tag is sent while the socket is still open, and the result returned is this
        // send's, not the close's.
        int result = send(XmppClient.STREAM_END_TAG);
        connection.disconnect();
        connection = null;
        return result;
    }


    /**
     * A SEND_OK result only means the stanza was written; it says nothing about whether the server
     * accepts the login.
     */
    public int login(String username, String password, String resource)
    {
        return send(
                "<iq id=\"logon\" type=\"set\"><query xmlns=\"jabber:iq:auth\">"
                + "<username>" + escapeXml(username) + "</username>" + "<password>" + escapeXml(password)
                + "</password>" + "<resource>" + escapeXml(resource) + "</resource>"
                + "</query></iq>");
    }

    public int createAccount(String username, String password, String resource)
    {
        return send(
                "<iq id=\"Create New Account\" type=\"set\"><query xmlns=\"jabber:iq:register\">" +
                "<username>" + escapeXml(username) + "</username>" +
                "<password>" + escapeXml(password) + "</password>" +
                "<resource>" + escapeXml(resource) + "</resource>" +
                "</query></iq>");
    }

    /**
     * Addressed to the gateway itself through the to attribute, and unlike createAccount it
     * carries no resource.
     */
    public int registerGateway(String username,
                               String password,
                               String gatewayServer)
    {
        return send(
                "<iq id=\"Gateway\" to=\"" + escapeXml(gatewayServer) + "\" type=\"set\">" +
                "<query xmlns=\"jabber:iq:register\">" +
                "<username>" + escapeXml(username) + "</username>" +
                "<password>" + escapeXml(password) + "</password>" +
                "</query></iq>");
    }

    /**
     * Ends the XML stream but leaves the socket and thread open, unlike disconnect.
     */
    public int closeStream()
    {
        return send(STREAM_END_TAG);
    }

    public int setAvailable(boolean available)
    {
        String availableMessage="";

        if ( available )
            availableMessage = "available";
        else
            availableMessage = "unavailable";

        return send(
                "<presence " +
                "type='" + availableMessage + "'>" +
                "</presence>");
    }

    /**
     * Each empty argument is left out, and none may be null because length() is called on each
     * one. Example: to bob@x, status Lunch and show away, with the rest empty, gives <presence
     * to='bob@x'><status>Lunch</status><show>away</show></presence>.
     */
    public int sendPresence(
            String to,
            String from,
            String type,
            String status,
            String priority,
            String show)
    {
        String presenceM = "<presence";

        if ( to.length() > 0 )
            presenceM = presenceM + " to='" + escapeXml(to) + "'";

        if ( from.length() > 0 )
            presenceM = presenceM + " from='" + escapeXml(from) + "'";

        if ( type.length() > 0 )
            presenceM = presenceM + " type='" + escapeXml(type) + "'";

        presenceM = presenceM + ">";

        if ( status.length() > 0 )
            presenceM = presenceM +
                        "<status>" + escapeXml(status) + "</status>";

        if ( priority.length() > 0 )
            presenceM = presenceM +
                        "<priority>" + escapeXml(priority) + "</priority>";

        if ( show.length() > 0 )
            presenceM = presenceM +
                        "<show>" + escapeXml(show) + "</show>";

        presenceM = presenceM + "</presence>";

        return send(presenceM);
    }

    /**
     * The caller's id is carried in the iq so that the reply, which repeats it, can be paired with
     * the request.
     */
    public int requestRoster(String id)
    {
        return send("<iq type=\"get\" id=\"" + escapeXml(id) + "\">" +
                "<query xmlns=\"jabber:iq:roster\"/>" +
                "</iq>");
    }

    /**
     * The jid has no '@' and ends in /registered, so RosterItem, when it reads an item with this
     * jid, keeps only the gateway server part.
     */
    public int confirmGateway(String gatewayServer)
    {
        return send(
                "<iq type=\"set\">" +
                "<query xmlns=\"jabber:iq:roster\">" +
                "<item jid=\"" + escapeXml(gatewayServer) + "/registered\"" +
                " subscription=\"from\"" +
                "></item></query>" +
                "</iq>");
    }

    public int addRosterItem(
            String rosterItemJid,
            String name,
            String group)
    {
        // A null group becomes Friends; name must not be null because escapeXml reads its length.
        if ( group == null )
           group = "Friends";
 
        return send(
                "<iq type=\"set\">" +
                "<query xmlns=\"jabber:iq:roster\">" +
                "<item jid=\"" + escapeXml(rosterItemJid) + "\"" +
                " name=\"" + escapeXml(name) + "\"" +
                "><group>" + escapeXml(group) + "</group>" +
                "</item></query>" +
                "</iq>");
    }

    public int removeRosterItem(
            String rosterItemJid,
            String name)
    {
        // subscription="remove" asks the server to delete the roster item rather than update it.
        return send(
                "<iq type=\"set\">" +
                "<query xmlns=\"jabber:iq:roster\">" +
                "<item jid=\"" + escapeXml(rosterItemJid) + "\"" +
                " name=\"" + escapeXml(name) + "\"" +
                " subscription=\"remove\"" +
                "/></query>" +
                "</iq>");
    }


    public int sendMessage(String to, 
                           String type, 
                           String subject, 
                           String body,
                           String thread)
    {
        // The to attribute is always written; type, subject, body and thread are each skipped when
        // empty, and none may be null.
        String message = "<message to='" + escapeXml(to) + "'";

        if ( type.length() > 0 )
            message = message + " type='" + escapeXml(type) + "'";

        message = message + ">";

        if ( subject.length() > 0 )
            message = message + 
                            "<subject>" + escapeXml(subject) + "</subject>";

        if ( body.length() > 0 )
            message = message + 
                            "<body>" + escapeXml(body) + "</body>";

        if ( thread.length() > 0 )
            message = message + 
                            "<thread>" + escapeXml(thread) + "</thread>";

        message = message + "</message>";

        return send(message);
    }

    /**
     * The subscription argument goes into the ask attribute of the roster item, next to name and
     * group.
     */
    public int requestSubscription(
            String rosterItemJid,
            String name,
            String group,
            String subscription)

    {
        if ( group == null )
           group = "Friends";
 
        return send(
                "<iq type=\"set\">" +
                "<query xmlns=\"jabber:iq:roster\">" +
                "<item jid=\"" + escapeXml(rosterItemJid) + "\"" +
                " name=\"" + escapeXml(name) + "\"" +
                " ask=\"" + escapeXml(subscription) + "\"" +
                "><group>" + escapeXml(group) + "</group>" +
                "</item></query>" +
                "</iq>");
    }
 
    public int queryAgents(String server, String id)
    {
        // Asks the server for its jabber:iq:agents list, tagged with the given id.
        return send(
                "<iq id=\"" + escapeXml(id) + "\" type=\"get\" to=\"" + escapeXml(server) + "\">" +
                "<query xmlns=\"jabber:iq:agents\"/>" +
                "</iq>");
    }

    /**
     * Single path for all output, mapping the boolean from ConnectionThread.send to SEND_OK or
     * SEND_FAILED.
     */
    public int send(String xmlCommands)
    {
        if ( connection == null )
            return SendResult.NOT_CONNECTED;

        // ask it to send the buffer
        return connection.send(xmlCommands) ? SendResult.SEND_OK : SendResult.SEND_FAILED;
    }

    //------------------------
    // private section
    //------------------------

    private String generateId(String id)
    {
        Random randObj = null;

        if ( id.length() > 0 )
            return id;

        randObj = new Random(10000);

        return "" + (int)(randObj.nextLong() + 1000);
    }

    // Escapes XML special characters in text content
    private String escapeXml(String text)
    {
        // Replaces the five XML special characters with entities so values fit both in element
        // text and in the single- or double-quoted attributes above; for example, "a<b & 'c'"
        // becomes "a&lt;b &amp; &apos;c&apos;". Null text throws.
        StringBuffer sb = new StringBuffer();

        for ( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt(i);

            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }
}
