/*
 * Logs alice on with bob as a contact and registers the ICQ gateway through its agent form. The
 * test expects an alert saying the application must restart, then the Contacts list again with bob
 * alone. The Gateways menu then lists ICQ, and adding ICQ a second time brings an
 * already-in-roster alert. Last, carol's new account with an empty roster registers AIM the same
 * way.
 */
package com.lanvitor.jabber;

import static com.lanvitor.jabber.ClientDriver.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Test;

/** Jobs 11 and 12: register a gateway, which restarts the client, then list the registered ones. */
public class GatewayTest {

    @AfterClass
    public static void stop() throws Exception {
        stopServer();
    }

    @Test
    public void registersAGatewayAndListsIt() throws Exception {
        startServer();
        befriend("alice", "bob");
        startClient();
        logOnAsAlice();
        waitForTitle("Contacts");

        fire(Client.menuCommand);
        choose("Add Gateway", Client.selectCommand);
        choose("ICQ", Client.addContactCommand);
        Form form = (Form) waitForTitle("Enter info");
        // The first item names the transport's jid, built by the server from the node and the
        // domain. The text field label comes from the agent's transport text with a colon added.
        assertEquals("Gateway for: icq.localhost", ((StringItem) form.get(0)).getText());
        assertEquals("ICQ number:", ((TextField) form.get(1)).getLabel());
        // The texts go into the text fields in order: the ICQ number first, then its password.
        type(form, new String[] {"123456", "icqpass"});
        fire(Client.registerCommand);
        waitForTitle("Application must restarted!");
        List contacts = (List) waitForTitle("Contacts");
        waitForRow(contacts, "Bob < Online >");
        // The pause lets any late extra row arrive, such as one for the gateway, before the list
        // is checked for bob alone.
        pause(1000);
        assertEquals("[Bob < Online >]", rows(contacts));

        fire(Client.menuCommand);
        choose("Gateways ", Client.selectCommand);
        List gateways = (List) waitForTitle("Registered Gateways");
        assertEquals("[ICQ]", rows(gateways));
        fire(Client.menuCommand);
        choose("Add Gateway", Client.selectCommand);
        choose("ICQ", Client.addContactCommand);
        // A transport already registered is refused with an alert rather than its form.
        waitForTitle("Gateway is already in your Roster !");

        // a new account, with no contacts, adds one too
        fire(Alert.DISMISS_COMMAND);
        // The alert closes some time after dismissal, so the test waits for a list before firing
        // Menu.
        waitUntil("alert not dismissed", () -> current() instanceof List);
        fire(Client.menuCommand);
        choose("Log off", Client.selectCommand);
        waitForTitle(null);
        fire(Client.createAccountCommand);
        account("Register:", "carol", "pw", Client.createCommand);
        waitForRow((List) waitForTitle("Available Agents"), "AIM");
        pause(500); // the roster's empty answer follows the agents
        fire(Client.menuCommand);
        choose("Add Gateway", Client.selectCommand);
        choose("AIM", Client.addContactCommand);
        type((Form) waitForTitle("Enter info"), new String[] {"carolaim", "aimpass"});
        fire(Client.registerCommand);
        waitForTitle("Application must restarted!");
        waitForTitle("Contacts");
        fire(Client.menuCommand);
        choose("Gateways ", Client.selectCommand);
        // Carol's Gateways list shows only AIM, which she added with no contacts at all.
        assertEquals("[AIM]", rows((List) waitForTitle("Registered Gateways")));
    }
}
