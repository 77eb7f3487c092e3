/*
 * Result codes for XmppClient's sending methods, which return them as plain ints; describe turns a
 * code into text.
 */
package app.jabber.xmpp;

public class SendResult
{
    public static final int SEND_OK = 1;
    public static final int CONNECT_FAILED = -1001;
    public static final int NOT_CONNECTED = -1002;
    public static final int SEND_FAILED = -1003;

    private int code = 0;

    public SendResult(int code)
    {
        this.code = code;
    }

    public void setCode(int c)
    {
        code = c;
    }

    public int getCode()
    {
         return code;
    }

    public String toString()
    {
        return describe(code);
    }

    /**
     * Any code not listed here, 0 included, gives "UNKNOWN VALUE".
     */
    public static String describe(int code)
	{
		String s="UNKNOWN VALUE";

		switch(code)
		{
			case SEND_OK: s = "Send Succeeded"; break;	
			case CONNECT_FAILED: s = "Unable to connect"; break;
			case SEND_FAILED: s = "Send failed"; break;	
			case NOT_CONNECTED: s = "Non connected"; break;	
			default:
		}

		return s;
	}	
}
