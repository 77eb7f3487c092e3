package app.jabber.xmpp;

/*
 * Implementation of this interface can be the cradle
 * of a jabber client. XmppClient notifies it
 * of disconnects and errors.
 */
public interface XmppListener 
{
    public void showStatus(String text);
    public void onAgentInfo(String agent, String info);
    public void onPresence(String from, 
            String to,
            String type,
            String status,
            String priority,
            String show,
            String error,
            String code);

    public void onMessage(String from, 
                          String to,
                          String type,
                          String subject,
                          String body);

    public void onError(String text);
    public void onDisconnected();
    public void onIq(String to,
	        String id,
                String type,
                String from,
                String query, 
                String error,
                String code);

}
