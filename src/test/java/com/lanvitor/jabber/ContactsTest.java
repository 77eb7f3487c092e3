/*
 * Logs alice on with two contacts made through befriend, bob and bobo (whose name needs escaping),
 * and waits for both rows to show Online. It chats with bob both ways and moves between Contacts
 * and Chat Windows through the menu. Then bob's socket is closed: his row turns Offline, the chat
 * gets a system line, and after Remove Contact both the list and the server roster keep only bobo.
 */
package com.lanvitor.jabber;

import static com.lanvitor.jabber.ClientDriver.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Test;

/** Jobs 6, 7, 8, 10 and 13: contacts with their status, chat both ways, navigation, remove. */
public class ContactsTest {

    @AfterClass
    public static void stop() throws Exception {
        stopServer();
    }

    @Test
    public void contactsChatAndRemove() throws Exception {
        startServer();
        // bobo comes first in the roster's answer, which holds its name escaped, and bob's name
        // starts it
        Peer bob = befriend("alice", "bob");
        befriend("alice", "bobo", "Bobo &amp; Co");

        startClient();
        logOnAsAlice();
        List contacts = (List) waitForTitle("Contacts");
        waitForRow(contacts, "Bob < Online >");
        waitForRow(contacts, "Bobo & Co < Online >");

        // Selecting bob's row makes Chat address him; the row is found by text because its index
        // depends on the list order.
        contacts.setSelectedIndex(rowIndex(contacts, "Bob < Online >"), true);
        fire(Client.chatCommand);
        ((TextBox) waitForTitle("Type Message")).setString("hello bob");
        fire(Client.sendCommand);
        bob.waitFor("<body>hello bob</body>");
        List chat = (List) waitForTitle("Chat Windows");
        waitForRow(chat, "You >> hello bob");

        // Reply leads to the Contacts screen, not straight to a text box.
        fire(Client.replyCommand);
        waitForTitle("Contacts");
        bob.send("<message to='alice@localhost' type='chat'><body>hi alice</body></message>");
        // Bob's incoming message brings Chat Windows to the front by itself, with no key fired.
        waitForTitle("Chat Windows");
        waitForRow(chat, "bob >> hi alice");
        fire(Client.menuCommand);
        choose("Go to Contacts", Client.selectCommand);
        waitForTitle("Contacts");
        fire(Client.menuCommand);
        choose("Go to Chat Window", Client.selectCommand);
        waitForTitle("Chat Windows");

        // Closing bob's socket ends his session on the server, which sends alice unavailable
        // presence with status Disconnected.
        bob.close();
        waitForRow(contacts, "Bob < Offline >");
        // The offline row now comes after bobo's online one.
        assertEquals("[Bobo & Co < Online >, Bob < Offline >]", rows(contacts));
        waitForRow(chat, "system >> bob is Disconnected");
        fire(Client.menuCommand);
        choose("Remove Contact", Client.selectCommand);
        // The Remove Contact list shows bare jids, not the roster names.
        choose("bob@localhost", Client.removeCommand);
        waitForTitle("Contacts");
        assertEquals("[Bobo & Co < Online >]", rows(contacts));
        // This is a second logon as alice, made only to read the roster the server keeps.
        Peer alice = new Peer("alice", "secret", false);
        alice.send("<iq type='get' id='r'><query xmlns='jabber:iq:roster'></query></iq>");
        // Bobo's item has subscription 'to' because befriend made alice subscribe to bobo but not
        // the reverse; bob's item is gone.
        alice.waitFor("<query xmlns='jabber:iq:roster'><item jid='bobo@localhost' name='Bobo &amp; Co'"
            + " subscription='to'></item></query>");
    }
}
