package com.lanvitor.jabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.lanvitor.jabber.ui.SplashCanvas;

import jabberd.JabberServer;

/**
 * Runs the Client in MicroEmulator's headless host and works it the way the phone's keys do,
 * against the stand-in Jabber server.
 */
public class ClientDriver {

    static final long WAIT = 10000;

    static JabberServer server;

    static void startServer() throws IOException {
        server = new JabberServer("localhost");
        server.start();
    }

    static void stopServer() throws IOException {
        if (server != null) { server.stop(); }
    }

    public static void startClient() {
        startClient(new String[0]);
    }

    /** Starts the Client with its RMS kept in files under this home, as a phone keeps it between starts. */
    static void startClient(File home) {
        System.setProperty("user.home", home.getPath());
        startClient(new String[] {"--rms", "file"});
    }

    private static void startClient(String[] rms) {
        String[] args = new String[rms.length + 3];
        System.arraycopy(rms, 0, args, 0, rms.length);
        args[rms.length] = "--appclassloader";
        args[rms.length + 1] = "system";
        args[rms.length + 2] = Client.class.getName();
        Headless.main(args);
        waitForTitle(null);
    }

    /**
     * Starts the server with alice's account, then an earlier start of the Client, in a JVM of
     * its own with the RMS under home: logs alice on through the form, and with "delete" then
     * logs off, deletes the account and checks that Continue asks for it again.
     */
    static void earlierStart(File home, String mode) throws Exception {
        startServer();
        new Peer("alice", "secret", true).close();
        Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), ClientDriver.class.getName(), home.getPath(), mode)
            .inheritIO().start();
        assertEquals(0, start.waitFor());
    }

    public static void main(String[] args) {
        int status = 1;
        try {
            startClient(new File(args[0]));
            logOnAsAlice();
            waitForTitle("Available Agents");
            if (args[1].equals("delete")) {
                fire(Client.menuCommand);
                choose("Log off", Client.selectCommand);
                waitForTitle(null);
                fire(Client.deleteAccountCommand);
                fire(Client.continueCommand);
                waitForTitle("Log On");
            }
            status = 0;
        } catch (Throwable failed) {
            failed.printStackTrace();
        }
        System.exit(status);
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Fires the command, as its soft key does: the current screen must hold it (an alert dismisses itself). */
    static void fire(Command command) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertTrue(command.getLabel() + " is not on " + describe(screen),
            screen instanceof Alert || ((Vector) commands.invoke(screen)).contains(command));
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen);
    }

    /** Waits until the condition holds, polling. */
    static void waitUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + WAIT;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) { fail(what + "; current: " + describe(current())); }
            pause(50);
        }
    }

    /** Waits until the current screen has this title, or is an alert whose text starts with it (null: the splash). */
    static Displayable waitForTitle(String title) {
        waitUntil("screen '" + title + "' not shown", () -> title == null ? current() instanceof SplashCanvas
            : current() != null && (title.equals(current().getTitle())
                || current() instanceof Alert && ((Alert) current()).getString().startsWith(title)));
        return current();
    }

    /** Waits until the list holds a row with this text. */
    static void waitForRow(List list, String row) {
        waitUntil("no row '" + row + "' in " + list.getTitle(), () -> rowIndex(list, row) > -1);
    }

    static int rowIndex(List list, String row) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) { return i; }
        }
        return -1;
    }

    static String rows(List list) {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < list.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(list.getString(i));
        }
        return sb.append("]").toString();
    }

    static String describe(Displayable d) {
        if (d instanceof List) { return d.getTitle() + " " + rows((List) d); }
        return d == null ? "null" : d.getClass().getSimpleName() + " " + d.getTitle();
    }

    /** Types the texts into the form's text fields, in order. */
    static void type(Form form, String[] texts) {
        for (int i = 0, field = 0; i < form.size() && field < texts.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(texts[field++]);
            }
        }
    }

    /** Picks a row of the current list and fires the command. */
    static void choose(String row, Command command) throws Exception {
        waitUntil("no row '" + row + "'", () -> current() instanceof List && rowIndex((List) current(), row) > -1);
        List list = (List) current();
        list.setSelectedIndex(rowIndex(list, row), true);
        fire(command);
    }

    /** Continue on the splash, then logs alice on through the Log On form. */
    static void logOnAsAlice() throws Exception {
        fire(Client.continueCommand);
        account("Log On", "alice", "secret", Client.loginCommand);
    }

    /** Fills the account form (user name, password, server) and fires the command. */
    static void account(String title, String user, String password, Command command) throws Exception {
        type((Form) waitForTitle(title), new String[] {user, password, "localhost"});
        fire(command);
    }

    /**
     * Makes the two accounts and, with the first logged on as a peer, gives it the second as a
     * contact named with a capital, both subscribed; the second stays logged on and available.
     */
    static Peer befriend(String user, String contact) throws IOException {
        return befriend(user, contact, contact.substring(0, 1).toUpperCase() + contact.substring(1));
    }

    /** The same, with the contact named so (as XML text). */
    static Peer befriend(String user, String contact, String name) throws IOException {
        Peer peer = new Peer(contact, "pw", true);
        Peer owner = new Peer(user, "secret", true);
        peer.send("<presence></presence>");
        owner.send("<iq type='set'><query xmlns='jabber:iq:roster'><item jid='" + contact + "@localhost' name='"
            + name + "'></item></query></iq>"
            + "<presence to='" + contact + "@localhost' type='subscribe'></presence>");
        peer.waitFor("type='subscribe'");
        peer.send("<presence to='" + user + "@localhost' type='subscribed'></presence>");
        owner.waitFor("type='subscribed'");
        owner.close();
        return peer;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** The other party: a plain socket connection to the stand-in server. */
    static class Peer implements Runnable {
        private final Socket socket;
        private final StringBuffer received = new StringBuffer();

        Peer(String user, String password, boolean create) throws IOException {
            socket = new Socket("localhost", 5222);
            new Thread(this).start();
            send("<?xml version='1.0'?><stream:stream to='localhost' xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams'>");
            String credentials = "<username>" + user + "</username><password>" + password + "</password>";
            if (create) {
                send("<iq type='set' id='reg'><query xmlns='jabber:iq:register'>" + credentials + "</query></iq>");
            }
            send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'>" + credentials
                + "<resource>peer</resource></query></iq>");
            waitFor("type='result' id='auth'");
        }

        void send(String xml) throws IOException {
            socket.getOutputStream().write(xml.getBytes("UTF-8"));
        }

        /** Waits until the peer has received this text, and clears what it has read so far. */
        void waitFor(String text) {
            long end = System.currentTimeMillis() + WAIT;
            while (System.currentTimeMillis() < end) {
                synchronized (received) {
                    int at = received.indexOf(text);
                    if (at > -1) {
                        received.delete(0, at + text.length());
                        return;
                    }
                }
                pause(50);
            }
            fail("peer did not get " + text + "; got " + received);
        }

        void close() throws IOException {
            socket.close();
        }

        public void run() {
            try {
                Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
                char[] buffer = new char[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    synchronized (received) { received.append(buffer, 0, n); }
                }
            } catch (IOException closed) {
            }
        }
    }
}
