/*
 * Logs on while no server is running, then with a wrong password, then with the right one, and
 * each failure re-shows the form under a problem title. After success, the test reads the account
 * back through a new AccountStore. It also counts ConnectionThread instances, so any connection
 * that failed or was replaced must have ended its thread.
 */
package com.lanvitor.jabber;

import static com.lanvitor.jabber.ClientDriver.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.Test;

import app.jabber.connection.ConnectionThread;

import com.lanvitor.jabber.storage.AccountStore;

/** Job 3: log on through the form; an unreachable server and a wrong password re-show it. */
public class LogOnTest {

    @AfterClass
    public static void stop() throws Exception {
        stopServer();
    }

    @Test
    public void logsOnAndSavesTheAccount() throws Exception {
        startClient();
        logOnAsAlice();
        // The server is not started yet, so the connection fails and the form comes back with this
        // title.
        waitForTitle("Problem connecting.. localhost");
        startServer();
        new Peer("alice", "secret", true).close();
        // Server and account now exist, but the wrong password gets the login-problem title.
        account("Problem connecting.. localhost", "alice", "wrong", Client.loginCommand);
        account("Problem with your Login Info.", "alice", "secret", Client.loginCommand);
        waitForRow((List) waitForTitle("Available Agents"), "AIM");
        // A new AccountStore in the same JVM reads the store the Client wrote on its successful
        // logon.
        AccountStore saved = new AccountStore();
        saved.load();
        assertEquals("alice secret localhost", saved.getUsername() + " " + saved.getPassword() + " " + saved.getServer());
        // the failed and the replaced connection took their threads with them
        waitUntil("connection threads left running", () -> {
            int running = 0;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof ConnectionThread) { running++; }
            }
            // Only the live connection's thread may remain.
            return running == 1;
        });
    }
}
