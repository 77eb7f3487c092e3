package com.lanvitor.jabber;

import static com.lanvitor.jabber.ClientDriver.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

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
    }
}
