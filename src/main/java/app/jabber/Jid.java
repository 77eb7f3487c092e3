/*
 * Holds a Jabber address split into username, server and resource, plus the roster alias, group
 * and presence status. Instances are built either from separate parts, where a blank username or
 * server is rejected, or by splitting a full address string, which accepts any text. matches
 * compares two instances on the fields a bit mask selects, and getDisplayName falls back to the
 * username when the alias is empty.
 */
package app.jabber;

public class Jid
{
    private String username = "";
    private String server = "";
    private String resource = "";
    private String status = "";
    private String alias = "";
    private String group = "";

    /**
     * Bit flags for matches, each a distinct power of two so they can be ORed together:
     * MATCH_USERNAME | MATCH_SERVER = 3 compares bare addresses and ignores resource, alias and
     * group.
     */
    public static int MATCH_USERNAME = 1; 
    public static int MATCH_SERVER = 2; 
    public static int MATCH_RESOURCE = 4; 
    public static int MATCH_ALIAS = 8; 
    public static int MATCH_GROUP = 16; 

    public Jid(String username, String server)
    {
        this(username,server,"","","");
    }

    public Jid(String username, String server, String alias)
    {
        this(username,server,alias,"","");
    }

    public Jid(String username, String server, String alias, String group)
    {
        this(username,server,alias,group,"");
    }

    /**
     * Server is checked before username, so when both are blank the server message is thrown, and
     * whitespace-only values count as blank. An empty alias falls back to the username, while
     * group and resource are stored exactly as passed.
     */
    public Jid(String username, String server, String alias, String group,
               String resource)
    {
        if ( server == null ||
             server.trim().equals("") )
             throw new RuntimeException("illegal null server");
        this.server = server;

        if ( username == null ||
             username.trim().equals("") )
             throw new RuntimeException("illegal username");
        this.username = username;

        if ( alias.length() > 0 )
            this.alias = alias;
        else
            this.alias = username;

        this.group = group;
        this.resource = resource;
     }

    /**
     * Splits fullJid first, which already sets alias to the username, then overrides the alias
     * only when a non-empty one is given.
     */
    public Jid(String fullJid, String alias, String group, boolean none)
    {
        this(fullJid);

        if ( alias.length() != 0 )
            this.alias = alias;
        else
            this.alias = username;
 
        this.group = group;
    }


    public Jid(String fullJid)
    {
        String u="";
        String s="";
        String r="";
        int at=-1;
        int slash=-1;
        int startOfTag=0;

        if (fullJid.toUpperCase().indexOf("JABBER:") > -1)
          startOfTag = 7;

        at = fullJid.indexOf("@",startOfTag);
        if (at > -1)
        {
            u = fullJid.substring(startOfTag,at);
        }
        else
        {
            u = fullJid;
        }
        
        slash = fullJid.indexOf("/",at);
        if (slash > -1)
        {
            s = fullJid.substring(at + 1,slash);
            r = fullJid.substring(slash + 1);
        }
        else
        {
            s = fullJid.substring(at + 1);
        }

        username = u;
        server = s;
        resource = r;
        alias = u;
    }

    public boolean hasStatus()
    {
        return ( status != null ) && ( status.length() > 0 );
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setServer(String server)
    {
       this.server = server;
    }

    public String getStatus()
    {
         return this.status;
    }


    public String getBareJid()
    {
        return username + "@" + server;
    }

    public String getUsername() { return username; }
    /**
     * Matching with MATCH_ALIAS goes through this method, so a Jid with an empty alias is compared
     * by its username.
     */
    public String getDisplayName() {
        if ( alias.length() > 0 )
            return alias;
        else
            return username;
    }
    public String getServer() { return server;  }
    public String getGroup() { return group;  }
    public String getResource() { return resource; }

    /**
     * Static helper that returns false when either string is null or only whitespace.
     */
    public static boolean bothNotBlank(String s1, String s2)
    {
        if ( s1 == null || ( s1.trim().equals("")) )
            return false;
        else
        if ( s2 == null || ( s2.trim().equals("")) )
            return false;
        else
            return true;
    }

    /**
     * Each selected field is compared exactly and case-sensitively, and the first difference
     * returns false. A mask of 0 returns true for any other Jid, and alice@x/home matches
     * alice@x/work under mask 3.
     */
    public boolean matches(Jid jid, int matchMask)
    {
        if ( ( matchMask & MATCH_USERNAME ) > 0 )
        {
            if ( getUsername().compareTo(jid.getUsername()) != 0 )
                return false;
        }

        if ( ( matchMask & MATCH_SERVER ) > 0 )
        {
            if ( getServer().compareTo(jid.getServer()) != 0 )
                return false;
        }

        if ( ( matchMask & MATCH_RESOURCE ) > 0 )
        {
            if ( getResource().compareTo(jid.getResource()) != 0 )
                return false;
        }

        if ( ( matchMask & MATCH_ALIAS ) > 0 )
        {
            if ( getDisplayName().compareTo(jid.getDisplayName()) != 0 )
                return false;
        }
            
        if ( ( matchMask & MATCH_GROUP ) > 0 )
        {
            if ( getGroup().compareTo(jid.getGroup()) != 0 )
                return false;
        }

        return true;
    }

    public String toString()
    {
        return getUsername() + "@" + getServer() + "/" + getResource();
    }
}
