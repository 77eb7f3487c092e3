/*
 * Holds the text labels, error messages and default port used across the app; as interface fields,
 * each is implicitly public, static and final.
 */
package app.jabber;

/**
* This interface is used to contain common
* definitions across the app.
*
* It contains mainly labels and hard coded values
* that are multi used from one location.
*/

public interface Messages
{
   

    final static String gatewaysHeader = "~Gateways~";
    /**
     * Holds the same value as DEFAULT_PORT in XmppClient, but the two are separate constants.
     */
    final static int defaultPort = 5222;
    final static String appName = "JavaPhone";
    final static String errorConnecting = "Problem connecting.. ";
    final static String errorLogin = "Problem with your Login Info.";
    final static String errorSubscription = "Problem changing subscription";
    final static String errorUsernameTaken = "This username already exists - please try another name.";

    final static String createAccountLabel = "Create New Account";
    final static String gatewayAdded = "New gateway is added !";
    final static String gatewayLabel = "Gateway";

    final static String logOffLabel = "Log Off";
    /**
     * Equals the id that XmppClient.login puts on its auth iq. Likewise, createAccountLabel and
     * gatewayLabel equal the ids used by createAccount and registerGateway, so each pair must
     * change together to stay equal.
     */
    final static String logonLabel = "logon";
    final static String availableLabel = "Available";
    final static String awayLabel = "Away";
    final static String loggedOffLabel = "LoggedOff";
    final static String logOnLabel = "Log On";

    final static String accountActivated = 
		      "Your account has been activated. Your new jabber address is: ";
    final static String connectedMessage = "Connected to server";
    final static String rosterFailed="Send Roster failed.";
    final static String messageNotSent="Message not sent, please insure you're still connected.";
}
