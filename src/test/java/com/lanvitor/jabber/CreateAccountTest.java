/*
 * From the splash, the test opens Log On and goes Back, then registers. A blank user name re-shows
 * the form marked invalid, and bob's name (made earlier by a peer) gets the already-exists
 * message. A new name, alice, logs straight on to Available Agents and puts an activation line in
 * Chat Windows.
 */
package com.lanvitor.jabber;

import static com.lanvitor.jabber.ClientDriver.*;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: create a new account, after Back from the Log On form, then log on with it. */
public class CreateAccountTest {

    /**
     * Server and client start once for the class; the single test then works from the splash.
     */
    @BeforeClass
    public static void start() throws Exception {
        startServer();
        startClient();
    }

    @AfterClass
    public static void stop() throws Exception {
        stopServer();
    }

    @Test
    public void createsTheAccountAndLogsOn() throws Exception {
        // Bob must already exist so that the second attempt hits the server's conflict answer.
        new Peer("bob", "pw", true).close();
        fire(Client.continueCommand);
        waitForTitle("Log On");
        fire(Client.backCommand);
        waitForTitle(null);
        fire(Client.createAccountCommand);
        // The user name is empty, so the form comes back titled as invalid and is filled again on
        // the next line.
        account("Register:", "", "secret", Client.createCommand);
        account("Register: Invalid User Name", "bob", "secret", Client.createCommand);
        waitForTitle("Register : This username already exists - please try another name.");
        account("Register : This username already exists - please try another name.", "alice", "secret", Client.createCommand);
        List agents = (List) waitForTitle("Available Agents");
        waitForRow(agents, "ICQ");
        // A fresh logon as alice, without creating the account, proves that the server holds it.
        new Peer("alice", "secret", false).close();
        fire(Client.menuCommand);
        choose("Go to Chat Window", Client.selectCommand);
        waitForRow((List) waitForTitle("Chat Windows"),
            "system >> Your account has been activated. Your new jabber address is: alice@localhost");
    }
}
