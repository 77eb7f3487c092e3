/*
 * A separate JVM run over file-backed RMS in a temporary home logs alice on, logs off and deletes
 * the account, then exits. A new start over the same files must still ask for Log On at Continue,
 * so the deletion was written to the files and not just kept in memory.
 */
package com.lanvitor.jabber;

import static com.lanvitor.jabber.ClientDriver.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 5: a deleted account is gone, on this start and the next. */
public class DeleteAccountTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @AfterClass
    public static void stop() throws Exception {
        stopServer();
    }

    @Test
    public void deletedAccountIsGoneOnThisStartAndTheNext() throws Exception {
        File phone = home.getRoot();
        earlierStart(phone, "delete");
        // Same folder as the earlier run, so this start reads whatever that run left in the RMS
        // files.
        startClient(phone);
        fire(Client.continueCommand);
        waitForTitle("Log On");
    }
}
