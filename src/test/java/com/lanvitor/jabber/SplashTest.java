package com.lanvitor.jabber;

import static com.lanvitor.jabber.ClientDriver.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the splash screen and its commands. */
public class SplashTest {

    @Test
    public void splashOffersTheAccountCommands() throws Exception {
        startClient();
        fire(Client.createAccountCommand);
        Form form = (Form) waitForTitle("Register:");
        assertEquals("User Name: ", ((TextField) form.get(0)).getLabel());
        assertEquals("Password: ", ((TextField) form.get(1)).getLabel());
        assertEquals("Server: ", ((TextField) form.get(2)).getLabel());
        fire(Client.backCommand);
        waitForTitle(null);

        // paused on the Register form and resumed, the MIDlet starts again and Continue asks to log on
        fire(Client.createAccountCommand);
        waitForTitle("Register:");
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        waitForTitle(null);
        fire(Client.continueCommand);
        waitForTitle("Log On");
        fire(Client.loginCommand);
        waitForTitle("Log On");
    }
}
