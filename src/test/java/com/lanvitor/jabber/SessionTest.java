/*
 * Makes bob a mutual contact of the logged-on client, then opens the Memory alert. The test logs
 * off and checks that bob sees status Disconnected, that the contact list is emptied and that the
 * splash returns. Continue logs on again: the same List fills again, and the chat holds only the
 * new system line. A final log off and Exit must leave no Client as the current MIDlet.
 */
package com.lanvitor.jabber;

import static com.lanvitor.jabber.ClientDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 14 and 15: the memory figures, log off (lists cleared, back to the splash) and Exit. */
public class SessionTest {

    @AfterClass
    public static void stop() throws Exception {
        stopServer();
    }

    @Test
    public void memoryThenLogOffClearsTheListsThenExit() throws Exception {
        startServer();
        new Peer("alice", "secret", true).close();
        Peer bob = new Peer("bob", "pw", true);
        startClient();
        logOnAsAlice();
        waitForTitle("Available Agents");
        // Bob is available and asks to subscribe, so the client's automatic accept and bob's
        // subscribed make the subscription mutual.
        bob.send("<presence></presence><presence to='alice@localhost' type='subscribe'></presence>");
        bob.waitFor("type='subscribe'");
        bob.send("<presence to='alice@localhost' type='subscribed'></presence>");
        fire(Client.menuCommand);
        choose("Go to Contacts", Client.selectCommand);
        List contacts = (List) waitForTitle("Contacts");
        waitForRow(contacts, "bob < Online >");

        fire(Client.menuCommand);
        choose("Memory", Client.selectCommand);
        // The Memory screen is an alert, and waitForTitle matches it by the start of its text.
        waitForTitle("Total = ");
        // Dismissing returns to a list, where choose waits until Log off shows before picking it.
        fire(Alert.DISMISS_COMMAND);
        choose("Log off", Client.selectCommand);
        waitForTitle(null);
        bob.waitFor("<status>Disconnected</status>");
        // The Contacts List object the test holds is emptied in place on log off.
        assertEquals(0, contacts.size());

        // Continue logs on again with the saved account and fills that same List object.
        fire(Client.continueCommand);
        waitForRow(contacts, "bob < Online >");
        waitForTitle("Contacts");
        fire(Client.menuCommand);
        choose("Go to Chat Window", Client.selectCommand);
        List chat = (List) waitForTitle("Chat Windows");
        waitForRow(chat, "system >> bob is Online");
        // One row: the chat lines from before log off were cleared, and only bob's new status line
        // was added.
        assertEquals(1, chat.size());

        fire(Client.menuCommand);
        choose("Log off", Client.selectCommand);
        waitForTitle(null);
        fire(Client.exitCommand);
        // After Exit the emulator no longer runs a Client.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Client);
    }
}
