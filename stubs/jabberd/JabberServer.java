/*
 * STAND-IN: a small Jabber server for the client, not a real one. No served server speaks the
 * client's pre-1.0 protocol (jabber:iq:auth and jabber:iq:agents straight after the stream
 * header), and the ICQ, Yahoo and AIM networks its gateways bridge to are gone. So this one
 * takes accounts, authentication, agents, rosters with subscriptions, presence and messages,
 * and has three transports that take gateway registrations and answer presence. All of it
 * lives in memory for the run. It listens on 127.0.0.1:5222.
 *
 * Start: java stubs/jabberd/JabberServer.java [domain]   (domain defaults to localhost)
 */
package jabberd;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class JabberServer implements Runnable {

    /** Transport node, agent name and the text that names a user on its network. */
    private static final String[][] TRANSPORTS = {
        {"icq", "ICQ", "ICQ number"}, {"yahoo", "Yahoo", "Yahoo ID"}, {"aim", "AIM", "Screen Name"}};

    private final String domain;
    private ServerSocket serverSocket = null;
    private final Hashtable passwords = new Hashtable();   // user -> password
    private final Hashtable rosters = new Hashtable();     // user -> (bare jid -> Item)
    private final Hashtable sessions = new Hashtable();    // user -> Session
    private final Hashtable pending = new Hashtable();     // user -> Vector of bare jids asking to subscribe
    private final Hashtable gateways = new Hashtable();    // "user transport" -> gateway user name
    private int nextId = 0;

    public JabberServer(String domain) {
        this.domain = domain.toLowerCase();
    }

    public static void main(String[] args) throws IOException {
        JabberServer server = new JabberServer(args.length > 0 ? args[0] : "localhost");
        server.start();
        System.out.println("Jabber stand-in for " + server.domain + " on 127.0.0.1:5222");
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", 5222));
        new Thread(this, "jabberd").start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        synchronized (this) {
            for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
                ((Session) e.nextElement()).socket.close();
            }
        }
    }

    public void run() {
        try {
            while (true) {
                new Thread(new Session(serverSocket.accept())).start();
            }
        } catch (IOException closed) {
        }
    }

    // ------------------------------------------------------------------ roster

    /** A roster entry: the contact, its name and group, and the subscription both ways. */
    static class Item {
        String jid;
        String name = "";
        String group = "";
        boolean to = false;
        boolean from = false;
        boolean ask = false;

        Item(String jid) { this.jid = jid; }

        String toXml(String subscription) {
            return "<item jid='" + escape(jid) + "' name='" + escape(name) + "' subscription='" + subscription + "'"
                + (ask ? " ask='subscribe'>" : ">")
                + (group.length() > 0 ? "<group>" + escape(group) + "</group>" : "") + "</item>";
        }

        String subscription() {
            return to ? (from ? "both" : "to") : (from ? "from" : "none");
        }
    }

    private Hashtable roster(String user) {
        Hashtable roster = (Hashtable) rosters.get(user);
        if (roster == null) {
            roster = new Hashtable();
            rosters.put(user, roster);
        }
        return roster;
    }

    private Item item(String user, String jid, boolean create) {
        Item item = (Item) roster(user).get(jid);
        if (item == null && create) {
            item = new Item(jid);
            item.name = node(jid);
            roster(user).put(jid, item);
        }
        return item;
    }

    private void push(String user, Item item, String subscription) {
        Session session = (Session) sessions.get(user);
        if (session != null) {
            session.write("<iq type='set' id='push'><query xmlns='jabber:iq:roster'>" + item.toXml(subscription)
                + "</query></iq>");
        }
    }

    private void push(String user, Item item) {
        push(user, item, item.subscription());
    }

    // ------------------------------------------------------------------ helpers

    static String escape(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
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

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return (slash > -1 ? jid.substring(0, slash) : jid).toLowerCase();
    }

    static String node(String jid) {
        int at = jid.indexOf('@');
        return at > -1 ? jid.substring(0, at) : "";
    }

    /** The local user a bare jid names, or null when it is not an account here. */
    private String localUser(String jid) {
        String user = node(jid);
        return jid.equals(user + "@" + domain) && passwords.containsKey(user) ? user : null;
    }

    private String transport(String jid) {
        for (int i = 0; i < TRANSPORTS.length; i++) {
            if (jid.equals(TRANSPORTS[i][0] + "." + domain)) { return TRANSPORTS[i][0]; }
        }
        return null;
    }

    /** An element read from a stream: name, namespace, attributes, children and text. */
    static class Node {
        String name;
        String namespace;
        Hashtable attributes = new Hashtable();
        Vector children = new Vector();
        StringBuffer text = new StringBuffer();

        static Node read(XMLStreamReader in) throws XMLStreamException {
            Node node = new Node();
            node.name = in.getLocalName();
            node.namespace = in.getNamespaceURI() == null ? "" : in.getNamespaceURI();
            for (int i = 0; i < in.getAttributeCount(); i++) {
                node.attributes.put(in.getAttributeLocalName(i), in.getAttributeValue(i));
            }
            while (true) {
                int event = in.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    node.children.addElement(read(in));
                } else if (event == XMLStreamConstants.CHARACTERS) {
                    node.text.append(in.getText());
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    return node;
                }
            }
        }

        String attribute(String name) {
            String value = (String) attributes.get(name);
            return value == null ? "" : value;
        }

        Node child(String name) {
            for (int i = 0; i < children.size(); i++) {
                Node child = (Node) children.elementAt(i);
                if (child.name.equals(name)) { return child; }
            }
            return null;
        }

        String childText(String name) {
            Node child = child(name);
            return child == null ? "" : child.text.toString().trim();
        }

        /** The element as XML, always with a closing tag. */
        String toXml() {
            StringBuffer sb = new StringBuffer("<" + name);
            for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                sb.append(" " + key + "='" + escape(attribute(key)) + "'");
            }
            sb.append(">" + escape(text.toString()) + content() + "</" + name + ">");
            return sb.toString();
        }

        String content() {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < children.size(); i++) {
                sb.append(((Node) children.elementAt(i)).toXml());
            }
            return sb.toString();
        }
    }

    // ------------------------------------------------------------------ a client's stream

    class Session implements Runnable {
        final Socket socket;
        private OutputStream out = null;
        String user = null;
        String fullJid = null;
        boolean available = false;
        String presence = "";

        Session(Socket socket) { this.socket = socket; }

        public void run() {
            try {
                out = socket.getOutputStream();
                XMLStreamReader in = XMLInputFactory.newInstance().createXMLStreamReader(socket.getInputStream());
                while (in.next() != XMLStreamConstants.START_ELEMENT) { }
                String id;
                synchronized (JabberServer.this) { id = "s" + (++nextId); }
                write("<?xml version='1.0'?><stream:stream xmlns:stream='http://etherx.jabber.org/streams'"
                    + " xmlns='jabber:client' from='" + domain + "' id='" + id + "'>");
                int event;
                while ((event = in.next()) != XMLStreamConstants.END_ELEMENT) {
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        Node stanza = Node.read(in);
                        synchronized (JabberServer.this) { handle(stanza); }
                    }
                }
                write("</stream:stream>");
            } catch (Exception ended) {
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
            synchronized (JabberServer.this) { ended(); }
        }

        synchronized void write(String xml) {
            try {
                out.write(xml.getBytes("UTF-8"));
                out.flush();
            } catch (IOException e) {
            }
        }

        private String bareJid() { return user + "@" + domain; }

        private void reply(Node stanza, String type, String from, String content) {
            String id = stanza.attribute("id");
            write("<" + stanza.name + " type='" + type + "'" + (id.length() > 0 ? " id='" + escape(id) + "'" : "")
                + (from.length() > 0 ? " from='" + escape(from) + "'" : "") + ">" + content + "</" + stanza.name + ">");
        }

        private void error(Node stanza, String code, String text) {
            reply(stanza, "error", stanza.attribute("to"), "<error code='" + code + "'>" + text + "</error>");
        }

        void handle(Node stanza) {
            Node query = stanza.child("query");
            String namespace = query == null ? "" : query.namespace;
            // Any iq in the auth namespace counts as a logon attempt, whatever its type. A Jabber
            // server answers type='get' with the fields it needs; here that request fails with
            // 401. A digest in place of a password is never accepted either.
            if (stanza.name.equals("iq") && namespace.equals("jabber:iq:auth")) {
                authenticate(stanza, query);
            } else if (stanza.name.equals("iq") && namespace.equals("jabber:iq:register")
                       && stanza.attribute("to").length() == 0) {
                // Likewise any register iq without a to creates an account, so a type='get' asking
                // for the fields gets 406 here instead of the field list.
                createAccount(stanza, query);
            } else if (user == null) {
                error(stanza, "401", "Unauthorized");
            } else if (stanza.name.equals("iq") && namespace.equals("jabber:iq:register")) {
                registerGateway(stanza, query);
            } else if (stanza.name.equals("iq") && namespace.equals("jabber:iq:agents")) {
                reply(stanza, "result", domain, agents());
            } else if (stanza.name.equals("iq") && namespace.equals("jabber:iq:roster")) {
                rosterQuery(stanza, query);
            } else if (stanza.name.equals("presence")) {
                presence(stanza);
            } else if (stanza.name.equals("message")) {
                // A message to a user who is not logged on here is dropped without an error.
                // Jabber servers keep such messages for offline delivery or bounce them with an
                // error.
                Session to = session(bare(stanza.attribute("to")));
                if (to != null) {
                    stanza.attributes.put("from", fullJid);
                    to.write(stanza.toXml());
                }
            } else if (stanza.name.equals("iq")) {
                error(stanza, "501", "Not Implemented");
            }
        }

        private void authenticate(Node stanza, Node query) {
            String name = query.childText("username").toLowerCase();
            String password = query.childText("password");
            if (password.length() == 0 || !password.equals(passwords.get(name))) {
                error(stanza, "401", "Unauthorized");
                return;
            }
            user = name;
            fullJid = bareJid() + "/" + query.childText("resource");
            // Sessions are keyed by user alone, so a second logon with another resource replaces
            // the first as the receiver of pushes, presence and messages. XMPP servers keep one
            // session per resource.
            sessions.put(user, this);
            reply(stanza, "result", "", "");
        }

        private void createAccount(Node stanza, Node query) {
            String name = query.childText("username").toLowerCase();
            String password = query.childText("password");
            if (name.length() == 0 || password.length() == 0) {
                error(stanza, "406", "Not Acceptable");
            } else if (passwords.containsKey(name)) {
                error(stanza, "409", "Conflict");
            } else {
                passwords.put(name, password);
                reply(stanza, "result", "", "");
            }
        }

        private void registerGateway(Node stanza, Node query) {
            String to = bare(stanza.attribute("to"));
            if (transport(to) == null) {
                error(stanza, "404", "Not Found");
            } else if (query.childText("username").length() == 0 || query.childText("password").length() == 0) {
                error(stanza, "406", "Not Acceptable");
            } else {
                gateways.put(user + " " + to, query.childText("username"));
                reply(stanza, "result", to, "");
            }
        }

        private String agents() {
            StringBuffer sb = new StringBuffer("<query xmlns='jabber:iq:agents'>");
            for (int i = 0; i < TRANSPORTS.length; i++) {
                sb.append("<agent jid='" + TRANSPORTS[i][0] + "." + domain + "'><name>" + TRANSPORTS[i][1]
                    + "</name><transport>" + TRANSPORTS[i][2] + "</transport><service>" + TRANSPORTS[i][0]
                    + "</service><register/></agent>");
            }
            return sb.append("</query>").toString();
        }

        private void rosterQuery(Node stanza, Node query) {
            if (stanza.attribute("type").equals("get")) {
                StringBuffer sb = new StringBuffer("<query xmlns='jabber:iq:roster'>");
                for (Enumeration e = roster(user).elements(); e.hasMoreElements();) {
                    Item item = (Item) e.nextElement();
                    sb.append(item.toXml(item.subscription()));
                }
                reply(stanza, "result", "", sb.append("</query>").toString());
                return;
            }
            for (int i = 0; i < query.children.size(); i++) {
                Node child = (Node) query.children.elementAt(i);
                String jid = child.attribute("jid").toLowerCase();
                if (child.attribute("subscription").equals("remove")) {
                    Item item = item(user, jid, false);
                    if (item != null) {
                        roster(user).remove(jid);
                        subscription("unsubscribe", jid);
                        subscription("unsubscribed", jid);
                        push(user, item, "remove");
                    }
                } else {
                    Item item = item(user, jid, true);
                    item.name = child.attribute("name");
                    item.group = child.childText("group");
                    push(user, item);
                }
            }
            reply(stanza, "result", "", "");
        }

        private void presence(Node stanza) {
            String type = stanza.attribute("type");
            String to = bare(stanza.attribute("to"));
            if (type.startsWith("subscribe") || type.startsWith("unsubscribe")) {
                subscription(type, to);
            } else if (to.length() == 0) {
                available = !type.equals("unavailable");
                presence = stanza.content();
                broadcast(type);
                if (available) {
                    welcome();
                }
            } else if (transport(to) != null) {
                // Any presence that is not unavailable gets an available answer from the
                // transport. This happens whether or not the user registered with it, and no
                // gateway contact ever appears.
                if (!type.equals("unavailable")) {
                    write("<presence from='" + to + "' to='" + escape(fullJid) + "'></presence>");
                }
            } else if (session(to) != null) {
                stanza.attributes.put("from", fullJid);
                session(to).write(stanza.toXml());
            }
        }

        /** Sends this user's presence to every online contact allowed to see it. */
        void broadcast(String type) {
            for (Enumeration e = roster(user).elements(); e.hasMoreElements();) {
                Item item = (Item) e.nextElement();
                Session contact = online(item.jid);
                if (item.from && contact != null) {
                    contact.write("<presence from='" + escape(fullJid) + "' to='" + item.jid + "'"
                        + (type.length() > 0 ? " type='" + escape(type) + "'>" : ">") + presence + "</presence>");
                }
            }
        }

        /** Gives a user who just became available its contacts' presence and the requests kept for it. */
        private void welcome() {
            for (Enumeration e = roster(user).elements(); e.hasMoreElements();) {
                Item item = (Item) e.nextElement();
                Session contact = online(item.jid);
                if (item.to && contact != null) {
                    write("<presence from='" + escape(contact.fullJid) + "' to='" + bareJid() + "'>"
                        + contact.presence + "</presence>");
                }
            }
            Vector asking = (Vector) pending.remove(user);
            for (int i = 0; asking != null && i < asking.size(); i++) {
                write("<presence from='" + asking.elementAt(i) + "' to='" + bareJid() + "' type='subscribe'></presence>");
            }
        }

        /** The session of a local user who is logged on, or null. */
        private Session session(String jid) {
            String contact = localUser(jid);
            return contact == null ? null : (Session) sessions.get(contact);
        }

        /** The session of a local user who is logged on and available, or null. */
        private Session online(String jid) {
            Session session = session(jid);
            return session != null && session.available ? session : null;
        }

        /** Applies a subscription presence from this user to the contact on both rosters and sends it on. */
        private void subscription(String type, String jid) {
            String contact = localUser(jid);
            Item mine = item(user, jid, type.equals("subscribe") || type.equals("subscribed"));
            Item theirs = contact == null ? null : item(contact, bareJid(), type.equals("subscribed"));
            String xml = "<presence from='" + bareJid() + "' to='" + jid + "' type='" + type + "'></presence>";
            if (type.equals("subscribe")) {
                if (mine.to) { return; }
                mine.ask = true;
                push(user, mine);
                if (online(jid) != null) {
                    online(jid).write(xml);
                } else if (contact != null) {
                    Vector asking = (Vector) pending.get(contact);
                    if (asking == null) { asking = new Vector(); pending.put(contact, asking); }
                    if (!asking.contains(bareJid())) { asking.addElement(bareJid()); }
                }
                return;
            }
            if (mine != null) {
                if (type.equals("subscribed")) { mine.from = true; }
                if (type.equals("unsubscribe")) { mine.to = false; mine.ask = false; }
                if (type.equals("unsubscribed")) { mine.from = false; }
                push(user, mine);
            }
            if (theirs != null) {
                if (type.equals("subscribed")) { theirs.to = true; theirs.ask = false; }
                if (type.equals("unsubscribe")) { theirs.from = false; }
                if (type.equals("unsubscribed")) { theirs.to = false; theirs.ask = false; }
                push(contact, theirs);
            }
            if (session(jid) != null) {
                session(jid).write(xml);
            }
        }

        void ended() {
            if (user != null && sessions.get(user) == this) {
                if (available) {
                    presence = "<status>Disconnected</status>";
                    broadcast("unavailable");
                }
                sessions.remove(user);
            }
        }
    }
}
