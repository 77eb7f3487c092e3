/*
 * Owns one socket to a Jabber server and the thread that reads from it. The caller starts the
 * thread, which polls the state once a second, and then calls connect on its own thread. Once the
 * state is OPEN, run hands the input stream to StanzaReader, which delivers parsed stanzas to the
 * XmppListener. When parsing ends, the connection is closed and the thread exits; an ERROR state
 * from a failed connect also ends it. send and disconnect share the object lock, and errors and
 * closure are reported to the ConnectionListener.
 */
package app.jabber.connection;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import app.jabber.xmpp.XmppListener;
import app.xml.StanzaReader;

public class ConnectionThread extends Thread 
{
    private ConnectionListener listener = null;
    private StreamConnection connection = null;
    private InputStream input = null; 
    private OutputStream output = null;
    private ConnectionState state = null;
    private XmppListener handler = null;

    public ConnectionThread(ConnectionListener listener, XmppListener handler) 
    {
        super();

        state = new ConnectionState(ConnectionState.STATE_CLOSED);
        this.listener = listener;
        this.handler = handler;
    }

    public void run() 
    {
        while(true) 
        {
            if ( state.getState() == ConnectionState.STATE_OPEN )
            {
                StanzaReader reader = new StanzaReader(handler);

                try
                {
                    // Parsing runs on this thread, so the loop stays here until parse returns or
                    // throws.
                    reader.parse(new InputStreamReader(input));
                }
                catch (java.io.IOException e)
                {
                    //
                    // This could be a true disconnect or
                    // just end of stream
                    //
                    disconnect();
                }

                // This call is also reached after a normal return; after the catch it is a second
                // call, which finds the state CLOSED and returns at once.
                disconnect();
                return; // the connection is done: this thread ends with it
            }

            if ( state.getState() == ConnectionState.STATE_ERROR )
                return; // it never opened

            try
	    {
		Thread.sleep(1000);
	    }
	    catch (InterruptedException e) 
	    {
		// An interrupt only restarts the loop, so interrupting the thread does not stop it.
		continue;
	    }
        }
    }

    /**
     * Writes the whole buffer and flushes it, using the platform default encoding of getBytes, and
     * returns false unless the state is OPEN. A failed write is reported but leaves the state
     * unchanged.
     */
    synchronized public boolean send(String sendBuffer)
    {
        if ( state.getState() != ConnectionState.STATE_OPEN )
            return false;

        if ( output != null  )
        {
            try
            {
                output.write(sendBuffer.getBytes());
                output.flush();
                return true; // success
            }
            catch (java.io.IOException e)
            {
                reportError("Unable send Data");
                return false;
            }
        }
        else
        {
            reportError("Unable send Data, connection closed.");
            return false;
        }
    }

    public ConnectionState connect(String host, int port)
    {
        String url ="";

        state.setState(ConnectionState.STATE_PENDING);

        try 
        {
            url = "socket://" + host + ":" + port;
            connection = (StreamConnection) Connector.open(url);
            state.setState(ConnectionState.STATE_CONNECTING);
            input = connection.openInputStream();
            output = connection.openOutputStream();
            state.setState(ConnectionState.STATE_OPEN);
        }
        catch (java.io.IOException e) 
        {
            reportError("Unable to connect to " + host + ":" + port);
            connection = null;
            state.setState(ConnectionState.STATE_ERROR);
            return state;
        }

        return state;
    }

    synchronized public void disconnect()
    {
        // A connection already closed is not closed and reported again, which would clear the
        // lists of the session that followed it; one that never opened keeps its error state,
        // which ends its thread.
        if ( state.getState() == ConnectionState.STATE_CLOSED
             || state.getState() == ConnectionState.STATE_ERROR )
            return;

        state.setState(ConnectionState.STATE_CLOSING);

        try 
        {
            if ( output != null )
                output.close();

            if ( input != null )
                input.close();

            if ( connection != null )
                connection.close();
        }
        catch (java.io.IOException e)
        {
        }

        // The listener runs while the state is still CLOSING and this lock is held, before the
        // fields are cleared.
        if (listener != null)
            listener.onDisconnected();

        connection = null;
        output = null;
        input = null;
        state.setState(ConnectionState.STATE_CLOSED);
    }

    private void reportError(String s)
    {
        if ( listener != null )
            listener.onError(s);
    }
}
