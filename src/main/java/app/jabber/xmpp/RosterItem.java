/*
 * Holds one roster entry, built either from its parts or by reading the jid, subscription, ask,
 * name and group values out of an item string with TagParser.
 */
package app.jabber.xmpp;

import app.xml.TagParser;

public class RosterItem 
{
    private String username = "";
    private String server = "";
    private String subscription = "";
    private String resource = "";
    private String group = "";
    private String name = "";
    private String ask = "";

    /**
     * The name defaults to the username, and the group stays empty.
     */
    public RosterItem(String username, String server, String resource)
    {
        this.username = username;
        this.server = server;
        this.resource = resource;
        name = username;
    }

    public RosterItem(String username, String server, String name, String group)
    {
        this.username = username;
        this.server = server;
        this.name = name;
        this.group = group;
    }

    /**
     * A jid with '@' is split at the first one, and any resource stays in the server, so
     * bob@host/res gives server host/res. A jid without '@', like the gateway/registered entry
     * that XmppClient.confirmGateway adds, keeps only its server part and leaves every other field
     * empty.
     */
    public RosterItem(String item)
    {
        TagParser tp = new TagParser();
        String fullJid = tp.getValue(item,"jid");
        int at = fullJid.indexOf("@");

        if ( at > -1 )
        {
            username = fullJid.substring(0,at);
            server = fullJid.substring(at+1);
        }
        else
        {
            int slash = fullJid.indexOf("/");
            if ( slash > -1 )
            {
                server = fullJid.substring(0,slash);
                return; // gateway item: only the server part is kept
            }
            server = fullJid;
            return; // the same without a resource
        }

        subscription = tp.getValue(item,"subscription");
        ask = tp.getValue(item,"ask");
        name = tp.getValue(item,"name");

        group = tp.getValue(item,"group");

        // An empty group becomes Friends, the same default XmppClient uses for a null group.
        if ( group.length() == 0 )
            group = "Friends";
    }

    public String getUsername()     { return username; }
    public String getServer()       { return server; }
    public String getName()         { return name; }
    public String getResource()     { return resource; }
    public String getGroup()        { return group; }
    public String getSubscription() { return subscription; }
    public String getAsk()             { return ask; }

    public void setName(String n)   { name = n; }
    public void setUsername(String u)   { username = u; }
    public void setGroup(String g)      { group = g; }
}
