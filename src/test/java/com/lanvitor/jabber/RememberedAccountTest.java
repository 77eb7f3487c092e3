/*
 * A separate JVM run, in mode "save", logs alice on and exits with her account kept in file-backed
 * RMS. A new start over those files then goes from Continue straight to Available Agents, without
 * the Log On form.
 */
package com.lanvitor.jabber;

import static com.lanvitor.jabber.ClientDriver.*;

import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 4: with a saved account, Continue logs on at once on the next start. */
public class RememberedAccountTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @AfterClass
    public static void stop() throws Exception {
        stopServer();
    }

    @Test
    public void continueLogsOnWithTheSavedAccount() throws Exception {
        File phone = home.getRoot();
        // Any mode but "delete" just logs on and exits, leaving the account saved.
        earlierStart(phone, "save");
        startClient(phone);
        fire(Client.continueCommand);
        // The ICQ row shows that the agents answer arrived, which takes a completed logon with the
        // saved account.
        waitForRow((List) waitForTitle("Available Agents"), "ICQ");
    }
}
