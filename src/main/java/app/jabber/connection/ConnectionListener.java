/*
 * Callback through which ConnectionThread reports a closed connection and error texts to its
 * owner.
 */
package app.jabber.connection;

public interface ConnectionListener 
{
    public void onDisconnected();
    public void onError(String e);
}
