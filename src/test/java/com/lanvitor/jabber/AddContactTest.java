/*
 * Runs the whole add-contact exchange between the Client, logged on as alice, and bob, a raw
 * socket peer on JabberServer. Bob first sends presence with no type, which makes him available,
 * so the server passes subscription requests straight to him. The test checks that an empty user
 * name adds no row, and that bob stays Pending until he confirms. It then checks that the client
 * answers bob's own subscribe without any key press, so the server roster reads both. Last, bob's
 * unsubscribe brings an unsubscribed answer and removes him from the list.
 */
package com.lanvitor.jabber;

import static com.lanvitor.jabber.ClientDriver.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.Test;

/** Job 9: add a contact; both sides end subscribed, the client accepting automatically; unsubscribe. */
public class AddContactTest {

    /**
     * The test starts the server itself, and it is stopped once after the class so the next test
     * class can bind port 5222 again.
     */
    @AfterClass
    public static void stop() throws Exception {
        stopServer();
    }

    @Test
    public void addsAContactBothWaysThenHandlesUnsubscribe() throws Exception {
        startServer();
        // This peer only registers alice's account and closes, so that the client can log on with
        // it.
        new Peer("alice", "secret", true).close();
        Peer bob = new Peer("bob", "pw", true);
        // Without this presence bob is not available, and the server would keep alice's subscribe
        // request pending instead of delivering it.
        bob.send("<presence></presence>");
        startClient();
        logOnAsAlice();
        waitForTitle("Available Agents");

        fire(Client.menuCommand);
        choose("Add Contact", Client.selectCommand);
        Form form = (Form) waitForTitle("Add Contact");
        // Firing Add Contact with the user name empty can end in a RuntimeException. It is
        // ignored, and the test checks the outcome instead: the Contacts list has no rows.
        try {
            fire(Client.addContactCommand);
        } catch (RuntimeException emptyUserName) {
        }
        List contacts = (List) waitForTitle("Contacts");
        assertEquals(0, contacts.size());

        fire(Client.menuCommand);
        choose("Add Contact", Client.selectCommand);
        form = (Form) waitForTitle("Add Contact");
        type(form, new String[] {"bob"});
        ChoiceGroup agents = (ChoiceGroup) form.get(1);
        assertEquals("localhost", agents.getString(agents.size() - 1));
        // The last choice is the server's own domain rather than one of the transports, so the
        // contact is added as a plain Jabber user.
        agents.setSelectedIndex(agents.size() - 1, true);
        fire(Client.addContactCommand);
        waitForRow(contacts, "bob < Pending >");
        bob.waitFor("type='subscribe'");
        bob.send("<presence to='alice@localhost' type='subscribed'></presence>"
            + "<presence to='alice@localhost' type='subscribe'></presence>");
        // Nothing is fired between bob's subscribe and alice's subscribed, so this reply shows
        // that the client accepts by itself.
        bob.waitFor("from='alice@localhost' to='bob@localhost' type='subscribed'");
        waitForRow(contacts, "bob < Online >");
        bob.send("<iq type='get' id='r'><query xmlns='jabber:iq:roster'></query></iq>");
        // Bob reads his own roster, and subscription='both' proves both directions were set on the
        // server.
        bob.waitFor("<item jid='alice@localhost' name='alice' subscription='both'>");

        bob.send("<presence to='alice@localhost' type='unsubscribe'></presence>");
        bob.waitFor("from='alice@localhost' to='bob@localhost' type='unsubscribed'");
        // The row goes away some time after the unsubscribed answer, so the test polls for the
        // list to be empty.
        waitUntil("bob is still a contact", () -> contacts.size() == 0);
    }
}
