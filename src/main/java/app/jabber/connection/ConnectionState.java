/*
 * Mutable holder for one connection's state code, with named codes and a readable label from
 * toString.
 */
package app.jabber.connection;

public class ConnectionState
{
    public static final int STATE_CLOSED = 0;   // close or not connected
    public static final int STATE_OPEN = 1;     // connected, can send and recieve
    public static final int STATE_LISTENING = 2; // ready or listening
    public static final int STATE_PENDING = 3;  // connection requested
    public static final int STATE_CONNECTING = 6; // connecting
    public static final int STATE_CONNECTED = 7; // connected
    public static final int STATE_CLOSING = 8; // disconnecting
    public static final int STATE_ERROR = -4000; // error

    /**
     * ConnectionThread.connect returns this same object and keeps changing it, so a caller holding
     * it sees later transitions.
     */
    private int state = STATE_CLOSED;

    public ConnectionState(int state) { this.state = state; }

    public ConnectionState() {  this.state = STATE_CLOSED; }
    public void setState(int state) { this.state = state; }
    public int getState() { return state; }

    public String toString()
    {
        String s = "UNKNOWN State";

        // Codes 4 and 5 are not defined, so they and any other undefined value map to "UNKNOWN
        // State".
        switch (state)
        {
            case STATE_CLOSED: s =    "Closed"; break;
            case STATE_OPEN: s =      "Open"; break;
            case STATE_LISTENING: s = "Listening"; break;
            case STATE_PENDING: s =   "Connection Pending"; break;
            case STATE_CONNECTING: s =   "Connecting"; break;
            case STATE_CONNECTED: s =   "Connected"; break;
            case STATE_CLOSING: s =   "Closing"; break;
            case STATE_ERROR: s = "Error"; break;
            default: s= "UNKNOWN State";
        }
    
        return s;
    }
}
