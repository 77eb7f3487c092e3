/*
 * A MIDlet Jabber client that loads saved account settings on start, builds the contact and chat
 * screens, and opens on a splash screen whose commands lead to login, registration, account
 * deletion or exit. Logging in connects through XmppClient, logs in and queries agents. From there
 * the XmppListener callbacks drive the flow: the "Agents" iq answer fills the agents table,
 * requests the roster and broadcasts presence, and roster items fill the contact list and the
 * registered gateways table. Most screens sit in static fields, are built on first use, and are
 * dropped by the other show methods so they are rebuilt with current data. Commands are dispatched
 * by label, either by this class or by three inner listeners for the login form, splash screen and
 * menu. pauseApp and destroyApp log off and drop the state, and startApp rebuilds it.
 */
package com.lanvitor.jabber;

import app.jabber.Jid;
import app.jabber.Messages;
import app.xml.Escaper;
import app.xml.TagParser;
import app.jabber.xmpp.RosterItem;
import app.jabber.xmpp.SendResult;
import app.jabber.xmpp.XmppClient;
import app.jabber.xmpp.XmppListener;

import com.lanvitor.jabber.storage.AccountStore;
import com.lanvitor.jabber.ui.AddContactForm;
import com.lanvitor.jabber.ui.ChatHistory;
import com.lanvitor.jabber.ui.ContactList;
import com.lanvitor.jabber.ui.GatewayForm;
import com.lanvitor.jabber.ui.LoginForm;
import com.lanvitor.jabber.ui.SplashCanvas;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Client extends MIDlet implements CommandListener, XmppListener, Messages {

    /**
     * Set in the constructor and again in startApp, because releaseResources sets it to null.
     */
    private Display display = null; 
	/**
	 * Commands are told apart by label in every listener, so two commands sharing a label (such as
	 * "Add" on the gateway list and the add-contact form) reach the same branch unless the handler
	 * also checks the displayable's type.
	 */
	public static final Command backCommand = new Command("Back", Command.BACK, 10);
	public static final Command continueCommand = new Command("Continue", Command.SCREEN, 1);
	public static final Command createCommand = new Command("Create", Command.SCREEN, 7);
	public static final Command exitCommand = new Command("Exit", Command.EXIT,1);
	public static final Command loginCommand = new Command("Login", Command.OK, 15);
	public static final Command menuCommand = new Command("Menu", Command.ITEM, 1);
	public static final Command selectCommand = new Command("Select", Command.ITEM, 1);	
	public static final Command chatCommand = new Command("Chat", Command.ITEM, 1);
	public static final Command sendCommand = new Command("Send", Command.ITEM, 1);
	public static final Command replyCommand = new Command("Reply To", Command.ITEM, 1);
	public static final Command deleteAccountCommand = new Command("Delete Acount", Command.SCREEN, 1);
	public static final Command createAccountCommand = new Command("Create New Acount", Command.SCREEN, 1);
	public static final Command addContactCommand = new Command("Add", Command.ITEM, 1);
	public static final Command removeCommand = new Command("Remove", Command.ITEM, 1);
	public static final Command registerCommand = new Command("Register", Command.ITEM, 1);
    /**
     * Created in startApp with this MIDlet as its listener; every send result is checked against
     * SendResult.SEND_OK, and logOff checks only for SEND_FAILED.
     */
    private XmppClient connection = null; 
    /**
     * Shared by onMessage, which translates incoming bodies, and onIq, which unescapes query
     * payloads before parsing them.
     */
    private static Escaper escaper = new Escaper(); 
    private ContactList contactList = null; 
    /**
     * A single alert reused by showError, so each error replaces the previous text.
     */
    private Alert alert = new Alert(""); 
    /**
     * Starts as a Jid built from "@" and is filled from the store by initSettings;
     * releaseResources sets it to null, and startApp recreates it before initSettings reads it.
     */
    private static Jid account = new Jid("@"); 
    private ChatHistory chatWindow = null;
    /**
     * Filled from the store or from the login form; it is null after releaseResources or
     * resetSession, which logOn treats as missing and answers by showing the login form.
     */
    private String password = ""; 
    /**
     * Maps agent jid to display name; loadAgents adds only agents with a non-blank transport, and
     * logOff empties it.
     */
    private Hashtable agents = null; 
    /**
     * Keys are the server jids of roster items in the gateways group, and values are the matching
     * agent names from agents; isContact and showRegisteredGateways read only this table.
     */
    private Hashtable registeredGateways = null; 
    private AccountStore settings = null; 
    /**
     * Shows connection progress during login; onIq sets it to null once the agents answer is
     * handled, so later appends are guarded by null checks.
     */
    private List logList = null; 
    private static SplashCanvas startScreen = null; 
    private static LoginForm accountForm = null;
    private static List menuList = null; 
    private static TextBox messageBox = null;
    private static AddContactForm addContactForm = null;    
    private static List removeContactList = null;
    private static List agentList = null;
    /**
     * True until the first roster contact is shown or the roster answer with id appName arrives;
     * logOff sets it back. showAddGateway also reads it as a sign that agents are still loading.
     */
    private boolean awaitingRoster = true;
    /**
     * Started once and never set to null, so a resume does not start a second monitor thread.
     */
    private MemoryMonitor memoryMonitor = null;

    public Client() {
        display = Display.getDisplay(this);
    }

    /**
     * Rebuilds everything that releaseResources dropped; initSettings needs account to be
     * non-null, which the line above ensures after a resume.
     */
    protected void startApp() throws MIDletStateChangeException {
        // on a resume, these come back with the rest that releaseResources dropped
        display = Display.getDisplay(this);
        if (account == null) { account = new Jid("@"); }
        this.initSettings();
        agents = new Hashtable();
        registeredGateways = new Hashtable();
        logList = new List("Log Messages :", List.IMPLICIT);
        contactList = new ContactList("Contacts", this);
        contactList.addCommand(menuCommand);
        contactList.addCommand(chatCommand);
        contactList.setCommandListener(this);
        // The chat screen lists incoming messages, lines the user sent and system notices; menu
        // and reply commands route back through commandAction.
        chatWindow = new ChatHistory(ChatHistory.MAX_MESSAGES);
        chatWindow.addCommand(menuCommand);
        chatWindow.addCommand(replyCommand);
        chatWindow.setCommandListener(this);
        // Every callback from the connection (onMessage, onPresence, onIq, onError,
        // onDisconnected) arrives on this MIDlet.
        connection = new XmppClient(this);
        this.showStartScreen();
        if (memoryMonitor == null) {
            memoryMonitor = new MemoryMonitor();
            memoryMonitor.start();
        }
    }

    /**
     * The stored user name is used as both username and alias; an empty store leaves the account
     * blank, which sends logOn to the login form.
     */
    private void initSettings() {
        settings = new AccountStore();
        settings.load();
        account.setUsername(settings.getUsername());
        account.setAlias(settings.getUsername());
        account.setServer(settings.getServer());
        password = settings.getPassword();
    }

    /**
     * Builds the splash screen on first use and keeps it in a static field; showAccountForm and
     * logIn set that field to null, so returning here later builds a new one.
     */
    private void showStartScreen() {
        if (startScreen == null) {
            try {
                startScreen = new SplashCanvas();
            } catch (IOException ex) {
                this.showError(ex.getMessage());
            }
            startScreen.addCommand(continueCommand);
            startScreen.addCommand(createAccountCommand);
            startScreen.addCommand(deleteAccountCommand);
            startScreen.addCommand(exitCommand);
            // Splash commands go to MainMenuListener, not to this class's commandAction.
            startScreen.setCommandListener(new MainMenuListener());
        }
        display.setCurrent(startScreen);
    }
    
    /**
     * Builds the form once, prefilled with the account values of that moment; later calls change
     * only the title and which of Login or Create is attached.
     */
    private void showAccountForm( String headerLabel, boolean isLogin ){
         if ( accountForm == null ){
            accountForm = new LoginForm(account.getUsername(), password, account.getServer());
            if (isLogin){ accountForm.addCommand(loginCommand);} 
            else{accountForm.addCommand(createCommand);}
            accountForm.addCommand(backCommand);
            accountForm.setCommandListener(new DialogListener());
          }
         accountForm.setTitle(headerLabel);
         // MIDP ignores removing a command that is not on the screen, so after these two lines
         // exactly one of Login or Create is present; for example, a form built for registration,
         // then reopened after a failed login, loses Create and gains Login.
         accountForm.removeCommand(isLogin ? createCommand : loginCommand);
         accountForm.addCommand(isLogin ? loginCommand : createCommand);
         display.setCurrent(accountForm);
         // Drops the splash so the Back command rebuilds it.
         startScreen = null;         
    } 
    
     /**
      * An alert shown with no next screen returns to the previous screen after its five-second
      * timeout.
      */
     private void showError(String message) {
        alert.setString(message);
        alert.setType(AlertType.ERROR);
        alert.setTimeout(5000);
        display.setCurrent(alert);
    } 
    
    /**
     * The item order must match the case numbers in MenuListener's switch (0 for Add Contact
     * through 8 for Memory); inserting or reordering items requires changing both.
     */
    private void showMainMenu(){
             if ( menuList == null ){
                 menuList = new List("Menu", List.IMPLICIT);
                 menuList.append("Add Contact", null);
                 menuList.append("Remove Contact", null);
                 menuList.append("Go to Contacts", null);                 
                 menuList.append("Go to Chat Window", null);
                 menuList.append("Gateways ", null);
                 menuList.append("Add Gateway", null);
                 menuList.append("Log off", null);
                 menuList.append("Exit", null);
                 menuList.append("Memory", null);
                 menuList.addCommand(selectCommand);
                 menuList.setCommandListener(new MenuListener());
             }         
             display.setCurrent(menuList);
             // Clears the other screens so they are rebuilt next time; for example, the remove
             // list then reflects contacts added since it was last shown.
             messageBox = null;
             addContactForm = null;
             removeContactList = null;
             agentList = null;
    }
    
    /**
     * The box accepts up to 250 characters; Send is handled in commandAction, which addresses the
     * contact currently selected in contactList.
     */
    private void showMessageBox(){
            if (messageBox == null) {
                messageBox = new TextBox("Type Message", "", 250, TextField.ANY);
                messageBox.addCommand(menuCommand);
                messageBox.addCommand(sendCommand);
                messageBox.setCommandListener(this);
            }
            display.setCurrent(messageBox);
            menuList = null;
            addContactForm = null;
            removeContactList = null;
            agentList = null;
    }
    
    private void showAddContactForm(){
          if ( addContactForm == null ){
         
                // The form takes the agents table and the account's server, so it shows only
                // agents loaded by that moment.
                addContactForm = new AddContactForm(agents, account.getServer());
                addContactForm.addCommand(menuCommand);
                addContactForm.addCommand(addContactCommand);
                addContactForm.setCommandListener(this);
               
              }          
        display.setCurrent(addContactForm);
        menuList= null;
        messageBox = null;
        removeContactList = null;
        agentList = null;                
    }
    
    /**
     * Rows hold bare JIDs, and the Remove handler rebuilds a Jid from the selected row's text.
     */
    private void showRemoveContact(){
           if ( removeContactList == null ){
                removeContactList = new List("Remove Contact", List.IMPLICIT);
                Vector contacts = contactList.getContacts();
                Jid jid = null;
                for (int i = 0;  i < contacts.size(); i++) {
                    jid = (Jid) contacts.elementAt(i);
                    removeContactList.append(jid.getBareJid(), null);
                }//end for
                removeContactList.addCommand(menuCommand);
                removeContactList.addCommand( removeCommand);
                removeContactList.setCommandListener(this);
              }          
        display.setCurrent(removeContactList);
        menuList= null;
        messageBox = null;
        addContactForm = null;
        agentList = null;                 
    }
    
        /**
         * A new list is always empty at this point, so with fillAgentList true it shows a
         * placeholder row, and with false it gets the agents at once. On an existing list, true
         * appends the agents; loadAgents relies on this by calling here twice, first to show the
         * placeholder and then to replace it with the parsed agents.
         */
        public void showAgentList(boolean fillAgentList){
            if (agentList == null) {

                agentList = new List("Available Agents", List.IMPLICIT);
                agentList.addCommand(menuCommand);
                agentList.setCommandListener(this);
                if (fillAgentList && agentList.size() == 0) {
                    agentList.append("Loading Agents..", null);
                } else {
                    fillAgentList();
                }
            } else if (fillAgentList) {
                fillAgentList();
            }
            display.setCurrent(agentList);
            menuList = null;
            messageBox = null;
            addContactForm = null;
            removeContactList = null;
    }       
        
    /**
     * Builds a fresh list on every call, naming each registered gateway by its agent name from
     * agents; unlike the other show methods it leaves agentList in place.
     */
    public void showRegisteredGateways(){
             List registeredList = new List("Registered Gateways", List.IMPLICIT);
             registeredList.addCommand(menuCommand);
             registeredList.setCommandListener(this);
             for (Enumeration e = registeredGateways.keys(); e.hasMoreElements();) {
                String item = (String) e.nextElement();
                registeredList.append((String) agents.get(item), null);
            }
            display.setCurrent(registeredList);
            menuList = null;
            messageBox = null;
            addContactForm = null;
            removeContactList = null; 
    }
    
        /**
         * Shares the agentList field with showAgentList, so whichever method builds it first
         * decides its title and whether it has the Add command; the list stays until another show
         * method or logOff clears it.
         */
        public void showAddGateway(){
            if (agentList == null) {
                agentList = new List("Add Gateway", List.IMPLICIT);
                agentList.addCommand(menuCommand);
                agentList.addCommand(addContactCommand);
                agentList.setCommandListener(this);
                if (awaitingRoster && agentList.size() == 0) {
                    agentList.append("Loading Agents..", null);
                } else {
                    fillAgentList();
                }
            } else if (awaitingRoster) {
                fillAgentList();
            }
            display.setCurrent(agentList);
            menuList = null;
            messageBox = null;
            addContactForm = null;
            removeContactList = null;
    }    
    
    /**
     * Worked case: the list holds only the placeholder (size 1) and agents has 3 entries, so 3
     * rows are appended for a size of 4, then row 0 is deleted, leaving 3. A list that starts
     * empty or with more rows loses nothing.
     */
    private void fillAgentList(){
            // The "Loading Agents.." row goes after the agents are in: the list may be on its way
            // to the screen, and losing its only row there stops the display.
            int loading = agentList.size();
            for (Enumeration e = agents.keys(); e.hasMoreElements();) {
                String item = (String) e.nextElement();
                agentList.append((String) agents.get(item), null);
            }
            if (loading == 1){ agentList.delete(0); }
    }    
    
    /**
     * The domain part of the user name is stripped, so "name@host" becomes "name". The checks run
     * in order, and each failure reopens the registration form with a reason. A true result only
     * means the create request was sent; the server's answer arrives in onIq under the
     * create-account id.
     */
    private boolean validateNewAccount(String userName, String password, String server){
        int index = userName.indexOf("@");
        if (index > -1) {
            userName = userName.substring(0, userName.indexOf("@"));
        }
        if (userName.length() == 0){ 
            this.showAccountForm("Register: Invalid User Name", false);
            return false;
        }
        if (password.length() == 0){ 
            this.showAccountForm("Register: Invalid Password", false);
            return false;
        }
        if (server.length() == 0) { 
            this.showAccountForm("Register: Invalid Server", false);
            return false; 
        }
        if (connection.connect(server, server, defaultPort) != SendResult.SEND_OK) {
            this.showAccountForm( errorConnecting + server , false);
            return false;
        }
        if (connection.createAccount(userName, password, appName) != SendResult.SEND_OK) {
            // account still holds the unstripped name the form entered, so that is the name shown
            // here.
            this.showAccountForm(errorUsernameTaken + account.getUsername(), false);
            return false;
        }
        return true;
    }

    /**
     * The account is marked logged off first. Only the password and server are checked here, so a
     * blank user name still goes on to logIn.
     */
    private void logOn(){  
        account.setStatus(loggedOffLabel);
        if (password == null || password.length() <= 0 
            || account.getServer().length() <= 0) {
            this.showAccountForm(logOnLabel, true);
        } else {
           this.logIn(account.getUsername(), password, account.getServer());
        }
    }
    
    /**
     * Runs connect, login and the agents query in order, and returns to the login form on a
     * connect or login failure. A login that was sent but rejected comes back later as an iq with
     * error code 401, handled in onIq. Credentials are saved only after the agents query is sent.
     */
    private void logIn(String userName, String password, String server){
        if (logList == null ){ logList = new List("Log Messages :", List.IMPLICIT);}     
        display.setCurrent(logList);
        // Drops the form and splash so later visits rebuild them from the updated account.
        accountForm = null;  
        startScreen = null;
        int index = userName.indexOf("@");
        if (index > -1){ userName = userName.substring(0,userName.indexOf("@")); }   
        // The stripped name is written back, so later bare JIDs and saved settings use the name
        // without the domain.
        account.setUsername(userName);
        logList.append("Connection to " + account.getServer(), null);
        if (connection.connect(server, server, defaultPort) != SendResult.SEND_OK) {
            this.showAccountForm(errorConnecting + server , true);
            return;
        }// end if
        logList.append("Logging User " + account.getUsername(), null);
        if (connection.login(userName, password, appName) != SendResult.SEND_OK) {
            this.showAccountForm(errorConnecting + server , true);
            return;
        }
        // The "Agents" id is what onIq matches to continue with loading agents and requesting the
        // roster.
        if (connection.queryAgents(server, "Agents") != SendResult.SEND_OK) {
            this.showSystemMessage("Request Agents failed");
            return;
        }
        settings.save(account.getUsername(), password, account.getServer());
        if (logList != null) { logList.append("Saving user account!", null); }
    } 

    /**
     * A paused MIDlet keeps nothing; startApp rebuilds it all on resume.
     */
    protected void pauseApp() { this.releaseResources(); }
    
    /**
     * logOff must run first, because it uses connection, agents, contactList and chatWindow, which
     * are set to null right after. registeredGateways and the static screens are kept.
     */
    private void releaseResources(){
        this.logOff();
        account = null;
        connection = null; 
        password = null; 
        agents = null; 
        chatWindow = null;
        contactList = null; 
        display = null; 
        settings = null; 
        logList = null; 
    }
    
    /**
     * Called to signal the MIDlet to terminate.
     * @param arg0 whether this MIDlet must clean up without delay and terminate immediately
     */
    protected void destroyApp(boolean arg0) throws MIDletStateChangeException  {
        this.releaseResources();
        this.notifyDestroyed();
    }
    
    /**
     * Branch order matters for the shared "Add" label: a List source is treated as the gateway
     * list, and an AddContactForm source as a new contact.
     */
    public void commandAction(Command com, Displayable obj) {
        String command = com.getLabel();
        if (command.equals(menuCommand.getLabel())) {
             this.showMainMenu();   
        }else if ( command.equals(addContactCommand.getLabel()) && obj instanceof List ){
          // Reads agentList rather than obj, because the only List carrying the Add command is the
          // one built by showAddGateway.
          int index = agentList.getSelectedIndex();
          String agentName = agentList.getString(index);
          // A gateway already in registeredGateways is refused, and the alert returns to the agent
          // list.
          if (this.isContact(findAgentJid(agentName))) {
                display.setCurrent(new Alert("Gateway is already in your Roster !"), agentList);
                return;
          }            
          GatewayForm form = new GatewayForm();
          form.addCommand(registerCommand);
          form.addCommand(menuCommand);
          form.setCommandListener(this);
          // jid is Jid of Agent
          String jid = findAgentJid(agentName);
          // There is no agent jid when the selected row's text matches no agent name, for example
          // the "Loading Agents.." placeholder; the user is then sent back to the contact list.
          if ( jid == null){
                display.setCurrent(contactList);
                return;
          }
          form.setGateway(jid);
          display.setCurrent(form);
        } else if ( command.equals(registerCommand.getLabel())){
            // Only GatewayForm screens carry the Register command, so the cast holds for commands
            // from this class's screens.
            GatewayForm cgForm = (GatewayForm)obj;
            String agent = cgForm.getGateway();
            // the roster item goes first: the registration's answer restarts the client
            this.sendRosterSet(agent);
            if (connection.registerGateway(cgForm.getUserName(), cgForm.getPassword(), agent) != SendResult.SEND_OK) {
                this.showSystemMessage("Registration failed");
                return;
            }                 
           this.showSystemMessage("Request sent for " + agent + " gateway!");
           display.setCurrent(chatWindow);
           // After a successful request, a presence is sent to the gateway so it sees the user
           // online.
           this.sendPresence(agent);           
      } else if (command.equals(chatCommand.getLabel()) 
        && obj == contactList) {
            if ( contactList.size() == 0){
                this.showError("I am sorry there no contacts !");
                 return;
            }
            this.showMessageBox();
      } else if ( command.equals(sendCommand.getLabel())){      
            // The recipient is whichever contact was selected in contactList when Chat was
            // pressed, since the message box itself holds no recipient.
            int index = contactList.getSelectedIndex();
            String contactName = contactList.getString(index);
            Jid to = contactList.findContactByName(contactName);
            String message = ((TextBox)obj).getString();
            this.sendMessage(to, message);
            display.setCurrent(chatWindow);    
            chatWindow.appendLine("You", message);
            obj = null;
            menuList = null;
      } else if ( command.equals(replyCommand.getLabel())  && obj == chatWindow ){
            menuList = null;
            messageBox = null;
            display.setCurrent(contactList);
      } else if ( command.equals(addContactCommand.getLabel()) && obj instanceof AddContactForm ){
            display.setCurrent(contactList);
            AddContactForm form = (AddContactForm)obj;
            // The new Jid takes the form's user name, selected agent and entered name text;
            // addContact then sends the subscription requests.
            addContact(new Jid(form.getUserName(), form.getSelectedAgent(), form.getUserNameText()));
            menuList = null;
       }else if ( command.equals(removeCommand.getLabel())){
            display.setCurrent(contactList);
            List rList = (List)obj;
            int index = rList.getSelectedIndex();
            String userName = rList.getString(index);
            // The row text is a bare JID, as built in showRemoveContact.
            unsubscribeContact(new Jid(userName));
            menuList = null;
      }
    }
    
    /**
     * Checks if the gateway is in the roster of the client
     * @param agentName jid of the agent
     */    
    private boolean isContact(String agentName){
        // The match ignores case, so a gateway registered in one case matches an agent jid in
        // another.
        if ( agentName == null) return false;
        for (Enumeration e = registeredGateways.keys(); e.hasMoreElements();) {
            String item = (String)e.nextElement();
            if ( agentName.toLowerCase().equals(item.toLowerCase())){ return true; }
        }
        return false;
    }    
    
    /**
     * This is a reverse lookup from display name to jid; if two agents share a name, the first in
     * Hashtable enumeration order wins. Returns null when no name matches.
     */
    private String findAgentJid(String agentName){
        for (Enumeration e = agents.keys(); e.hasMoreElements();) {
             String item = (String)e.nextElement();
             String name = (String) agents.get(item);
             if ( name.equals(agentName)){  return item; }
        }
        return null;
    }
    
    /**
     * Every incoming message switches the display to the chat window, leaving whatever screen was
     * open; the body passes through the escaper before it is shown.
     */
    public void onMessage(String from, String to, String type, String subject, String body){
        Jid jfrom = new Jid(from);
        String messbody = escaper.translate(body, true);
        display.setCurrent(chatWindow);
        chatWindow.addMessage(jfrom, messbody);
        menuList = null;       
    }    

    public void onPresence(String from, String to, String type, String 
                status, String priority, String show, String error, String code){
      // code, type and status are dereferenced without checks, so the library must pass empty
      // strings rather than null. Presences with code 401 and those from the user's own bare JID
      // are ignored.
      if (code.compareTo("401") == 0) { return; }
      Jid tmpJid = new Jid(from);

      String fromBareJid = tmpJid.getBareJid();
      String accountBareJid = account.getBareJid();
      if (fromBareJid.compareTo(accountBareJid) == 0) {return;}
      // Received a subscription request
      if (type.compareTo("subscribe") == 0) {
          // A subscribe from a known contact is accepted silently; an unknown sender is announced
          // in the chat window first.
          Jid jid = contactList.findContact(tmpJid);
          if (jid != null) { // already a contact
              this.acceptSubscription(jid);
              return;
          }
          jid = tmpJid;
          // Senders whose user name ends in "registered", in any case, are not auto-accepted; this
          // skips the gateway's own registration subscribe.
          if ( jid.getUsername().toLowerCase().endsWith("registered") ){ return; }
          this.showSystemMessage("New contact :" + jid.getUsername());
          this.acceptSubscription(jid);
      } else if (type.compareTo("unsubscribe") == 0) {
           //A contact has unsubscribed
           this.showSystemMessage("Unsubscribe user: " + tmpJid.getUsername());
           this.unsubscribeContact(tmpJid);
      } else if (type.compareTo("unsubscribed") == 0) {
          //The contact has cancelled our subscription
          this.showSystemMessage(tmpJid.getUsername() + " unsubscribed");
          contactList.removeContact(tmpJid);
      }else if (type.compareTo("error") == 0){
           this.showSystemMessage(error);
       } else {
          //User status changed
          if (status.length() == 0) {
              status = "Online";
          }
          
          contactList.setStatus(tmpJid, status);
          this.showSystemMessage(tmpJid.getDisplayName() + " is " + status);
      }
    } //end onPresence  

    /**
     * Called when the XMPP library receives an iq stanza, whatever its type.
     * @param to the to
     * @param id the id
     * @param jabberType the type
     * @param from the from
     * @param queryPayload the query payload
     * @param error the error text
     * @param errorCode the error code
     */
    public void onIq(String to, String id, String jabberType, String from, String queryPayload, String error, String errorCode) {
        // The branches run in this order: failed login (401), create-account answer, other error
        // iqs (dropped), gateway added, agents answer, then roster items. Both errorCode and id
        // are dereferenced, so the library must supply them.
        if (id != null && id.toLowerCase().equals(logonLabel)  && errorCode.compareTo("401") == 0){
                this.showAccountForm(errorLogin, true); 
                return;
        }else if ( id != null && id.toLowerCase().equals(createAccountLabel.toLowerCase())){
               //user is trying create an account
            if (errorCode.compareTo("409") == 0) { //error
                this.showAccountForm("Register : This username already exists - please try another name.", false);
                return;
            }
            // A create answer without code 409 counts as success, so the new account logs in at
            // once with the stored credentials.
            this.logIn(account.getUsername(), password, account.getServer());
            this.showSystemMessage(accountActivated
                + account.getUsername()+"@"+account.getServer());
            return;
        } else if (jabberType != null && jabberType.toLowerCase().equals("error")) {
            return;
        } else if (id != null && id.toLowerCase().equals(gatewayLabel.toLowerCase())){
            this.showSystemMessage(gatewayAdded);
            display.setCurrent(chatWindow);
            // A gateway answer restarts the session so the roster is fetched again with the
            // gateway's contacts.
            this.restartApp();
            return;
        }
        
        // Handling the agents answer continues the login: the agents are stored, the roster is
        // requested with id appName (matched at the end of this method), and a broadcast presence
        // is sent.
        if (id.compareTo("Agents") == 0) {
            this.loadAgents(queryPayload);
            if (connection.requestRoster(appName) != SendResult.SEND_OK ){
                    this.showError(rosterFailed);
                    return;
            }
            this.sendPresence("");
            logList.append("Waiting for answer....", null);
            // Later sendPresence calls skip the log once this is null.
            logList = null; 
            return;
       }
        
        // The item elements are read one at a time: getValueOrElement takes the first,
        // extractElement takes the next, and an empty string ends the loop.
        if (queryPayload == null) {
            queryPayload = "";
        }            
        String data = escaper.unescape(queryPayload);
        TagParser tagParser = new TagParser();
        String itemStr = tagParser.getValueOrElement(data, "item", true);
        while (itemStr.length() > 0) {
            RosterItem item = new RosterItem(itemStr);
            // An item with no user part whose server is a known agent becomes a gateway entry,
            // with username set to the server and group set to gatewaysHeader, so it passes the
            // check below and goes to registeredGateways instead of the contacts.
            if (item.getUsername().trim().length() == 0 && agents.containsKey(item.getServer())) {
                item.setName("");
                item.setUsername(item.getServer());
                item.setGroup(gatewaysHeader);
            }
            // An unnamed item is shown as user@server.
            if (item.getName().length() == 0) {
                item.setName(item.getUsername() + "@" + item.getServer());
            }
            if (Jid.bothNotBlank(item.getUsername(), item.getServer())) {
                Jid jid = new Jid(item.getUsername(), item.getServer(), item.getName(), item.getGroup());
                // A subscription of "remove" deletes the contact; "none" with no pending ask
                // unsubscribes it; anything else adds or updates it.
                if (item.getSubscription().compareTo("remove") == 0) {
                    if (contactList.isDuplicate(jid)) {contactList.removeContact(jid);}
                } else if (item.getSubscription().compareTo("none") == 0 && item.getAsk().compareTo("") == 0) {
                    unsubscribeContact(jid);
                } else {
                    try {
                    // A pending outgoing request shows as "Pending"; an existing entry keeps its
                    // old status and is replaced by the new one.
                    if (item.getAsk().compareTo("subscribe") == 0) { jid.setStatus("Pending");}
                    Jid oldContact = contactList.findContact(jid);
                    if (oldContact != null) {
                        jid.setStatus(oldContact.getStatus());
                        contactList.removeContact(oldContact);
                    }
                    // The first roster contact switches the display from the log to the contact
                    // list.
                    if ( this.awaitingRoster ){
                      display.setCurrent(contactList);
                      awaitingRoster = false;
                    }
                    if (jid.getGroup().equals(gatewaysHeader)){
                             // Hashtable rejects null values, so a gateway whose server is not in
                             // agents throws here and is skipped by the catch below.
                             registeredGateways.put(jid.getServer(), agents.get(jid.getServer()));
                    }else{     
                        contactList.addContact(jid);
                    }
                    }catch(RuntimeException ex){ ;}
                }
            }
            itemStr = tagParser.extractElement(data, "item", true);
        }
        // The roster answer carries the id used by requestRoster, so an empty roster still ends
        // the waiting state.
        if (id.equals(appName)) { awaitingRoster = false; }
    }    
    
    public void showStatus(String msg) {
    }
    
    public void onAgentInfo(String agentId, String agentInfo){
    } 
    
    /**
     * Library errors are shown as a five-second alert over the current screen.
     */
    public void onError(String text) {
        this.showError("ERROR :" + text);
    }
    
    /**
     * Only the contact and chat screens are cleared here; agents and gateways stay until logOff.
     */
    public void onDisconnected() {
       this.clearLists();
    }
    
    
       /**
        * One parser walks the agent elements while the other reads fields from each, so the walk
        * is not disturbed by the field reads. Agents without a transport value are not stored.
        */
       private void loadAgents(String agentList) {
          showAgentList(true);
          String agent = "";
          String name = "";
          String group = "";
          TagParser agentParser = new TagParser();
          TagParser tagParser = new TagParser();

          agent = agentParser.getValueOrElement(agentList, "agent", true);
          while (agent.length() > 0) {
              String jid = tagParser.getValue(agent, "jid");
              name = tagParser.getValue(agent, "name");
              String transport = tagParser.getValue(agent, "transport");
            
              if (transport.trim().length() != 0) {
                agents.put(jid, name);
            }
            agent = agentParser.extractElement(agentList, "agent", true);
          }
         this.showAgentList(true);
    }    

    /**
     * Sends an "Online" presence to the given recipient.
     * @param to the recipient, empty for a broadcast presence
     */
    public void sendPresence(String to) {
        // Parameter order follows XmppClient.sendPresence; the account is marked available only
        // when the send succeeds.
        if ( logList != null){  logList.append("Sending presence ..", null); }
        if (connection.sendPresence(to, "", "", "Online", "1", "") == SendResult.SEND_OK) {
            account.setStatus(availableLabel);
        }
    }  
    
    /**
     * The local contact list changes only when the roster removal was sent; on failure the contact
     * stays and an error is shown.
     */
    public void unsubscribeContact(Jid jid) {
        if (connection.removeRosterItem(jid.getBareJid(), jid.getDisplayName()) != SendResult.SEND_OK) {
            this.showError(errorSubscription);
        } else {
            contactList.removeContact(jid);
        }
    }
    
    /**
     * Adding the user's own bare JID is refused by a case-insensitive compare. The subscribe
     * presence and the roster request are both attempted even if the first fails, and each failure
     * has its own alert.
     */
    public void addContact(Jid newContact) {
        newContact.setAlias(newContact.getDisplayName().trim());
        String to = newContact.getBareJid().toLowerCase();
        String from = account.getBareJid().toLowerCase();
        if (to.compareTo(from) == 0) {
            this.showError("Adding yourself to the contact list is not allowed.");
            return;
        }
        if (connection.sendPresence(newContact.getBareJid(), "", "subscribe", "Normal Subscription Request", "1", "") != SendResult.SEND_OK) {
            this.showError("Failed sending subscribed presence");
        }
        if (connection.requestSubscription(newContact.getBareJid(), newContact.getDisplayName(), newContact.getGroup(), "subscribe") != SendResult.SEND_OK) {
            this.showError("Failed sendRosterSet");
        }
    }  
    
        /**
         * Sends "subscribed", adds the roster item, then asks for a subscription back; each step
         * runs and reports its failure independently.
         */
        public void acceptSubscription(Jid jid) {
        if (connection.sendPresence(jid.getBareJid(), "", "subscribed", "", "1", "") != SendResult.SEND_OK) {
            this.showError("failed sending subscribed presence");
        }
        if (connection.addRosterItem(jid.getBareJid(), jid.getDisplayName(), jid.getGroup()) != SendResult.SEND_OK) {
            this.showError("failed sendRosterSet");
        }
        if (connection.sendPresence(jid.getBareJid(), "", "subscribe", "", "1", "") != SendResult.SEND_OK) {
            this.showError("failed sending subscribe back");
        }
    } //end of method    
        
    public void sendRosterSet(String gateway) {
        if (connection.confirmGateway(gateway) != SendResult.SEND_OK) { this.showError("failed sendRosterSet");}
    } //end of method 

    /**
     * The message goes to user@server with no resource, so the server picks the recipient's
     * session.
     */
    public void sendMessage(Jid to, String body) {
        String toJid = to.getUsername() + "@" + to.getServer();
        if (connection.sendMessage(toJid, "", "", body, "") != SendResult.SEND_OK) {
            this.showError(messageNotSent);
        }
    } //end of method
   
    /**
     * logOff closes the stream and disconnects, then empties the agent list, agents, gateways,
     * contacts and chat history. It resets awaitingRoster so the next roster shows the contact
     * list again, and ends on the splash screen.
     */
    public void logOff(){       
        if (connection.closeStream() == SendResult.SEND_FAILED) { this.showError("LogOff Failed");} 
        if (connection.disconnect() == SendResult.SEND_FAILED) { this.showError("JabberApplet:logOff:disconnect failed");}        
        if (agentList != null) {
            // Deleting while the index advances skips rows, so the outer loop repeats until the
            // list is empty; for example, 3 rows lose indexes 0 and 1 in the first pass and the
            // last row in the second.
            while (agentList.size() != 0) {
                for (int i = 0; i < agentList.size(); i++) {
                    agentList.delete(i);
                }
            }
        }
        Object item = null;
        for (Enumeration e = agents.keys(); e.hasMoreElements();) {
            item = e.nextElement();
            agents.remove(item);
        }
        for (Enumeration e = registeredGateways.keys(); e.hasMoreElements();) {
            item = e.nextElement();
            registeredGateways.remove(item);
        }           
        agentList = null;
        contactList.clearAll();
        chatWindow.clearMessages();
        this.awaitingRoster = true;
        this.showStartScreen();
    }    
    
        /**
         * logOff shows the splash, a warning alert replaces it, the calling thread waits two
         * seconds on this object's monitor, and logOn then reconnects with the stored credentials.
         */
        public void restartApp(){
        logOff();
        display.setCurrent(new Alert("Warning","Application must restarted!",null,AlertType.WARNING));
        synchronized (this) {
            try {
                this.wait(2000);
            } catch (InterruptedException ie) {
            }
        }
        this.logOn();
	}    
        
    /**
     * System notices go to the chat window under the "system" sender.
     */
    private void showSystemMessage(String message) { chatWindow.appendLine("system", message);}    
    
    private void clearLists(){
        contactList.clearAll();
        chatWindow.clearMessages();        
    }    
 
 /**
  * Every command first copies the form's fields into password and account, so even Back keeps
  * whatever was typed.
  */
 class DialogListener implements CommandListener {
  
        public void commandAction(Command com, Displayable obj) {
            String command = com.getLabel();
            LoginForm tmpForm = (LoginForm) obj;
            password = tmpForm.getPassword();
            account.setUsername(tmpForm.getUsername());
            account.setServer(tmpForm.getServer());            
            if (command.equals(loginCommand.getLabel())) {
                logOn();
            } else if (command.equals(createCommand.getLabel())) {
                // The boolean result is not used; validateNewAccount shows its own failure
                // screens.
                validateNewAccount(account.getUsername(), password, account.getServer());
            } else if (command.equals(backCommand.getLabel())) {
                // Dropping the form makes the next showAccountForm rebuild it with current values.
                accountForm = null;
                showStartScreen();
            }
            obj = null;            
        }//end commandAction
        
    }

    class MainMenuListener implements CommandListener {

         public void commandAction(Command com, Displayable disp) {
            String command = com.getLabel();
            if (command.equals(continueCommand.getLabel())) {
                logOn();
            } else if (command.equals(deleteAccountCommand.getLabel())) {
                // The stored account is deleted and the splash shown again; Continue will then ask
                // for credentials.
                this.resetSession();
                showStartScreen();
            } else if (command.equals(createAccountCommand.getLabel())) {
                showAccountForm("Register:", false);
            } else if (command.equals(exitCommand.getLabel())) {
                try {
                    // destroyApp logs off, releases state and calls notifyDestroyed; if it throws,
                    // the splash comes back.
                    destroyApp(true);
                } catch (MIDletStateChangeException ex) {
                    showStartScreen();
                }
            }
        } //end commandAction
        
        
        /**
         * Clears the store and the in-memory credentials; the null password makes logOn open the
         * login form.
         */
        private void resetSession(){
            settings.delete();
            account.setServer("");
            account.setUsername("");
            password = null;
        }

    } //end MainMenuListener
    
    class MenuListener implements CommandListener {
     
         public void commandAction(Command com, Displayable disp) {
             String command = com.getLabel();
             if ( command.equals(menuCommand.getLabel())){
                 showMainMenu();
             }else if ( command.equals(selectCommand.getLabel())){
                 List item = (List)disp;
                 try{
                 // Each case number is a row index from showMainMenu; cases 2 and 3 switch screens
                 // directly and drop only the menu and, for case 2, the message box.
                 switch( item.getSelectedIndex() ){
                       case 0:
                           showAddContactForm();
                           break;
                       case 1:   
                           showRemoveContact();
                           break;
                       case 2:   
                           display.setCurrent(contactList);
                           menuList= null;
                           messageBox = null;
                           break;
                       case 3: 
                           display.setCurrent(chatWindow);  
                           menuList= null;
                           break;
                       case 4: 
                           showRegisteredGateways();
                           break;
                       case 5:
                           showAddGateway();
                           break;
                       case 6:   
                           logOff();
                           break;
                       case 7: 
                           destroyApp(true);
                           break;
                        case 8: 
                            // Case 8 runs the garbage collector first, so the free-memory figure
                            // reflects memory after collection; the result is shown through the
                            // error alert.
                            Runtime r = Runtime.getRuntime();
                            r.gc();
                            long num = r.totalMemory();
                            long fm = r.freeMemory(); 
                            showError("Total = "+num+", Free = "+fm+", Used = "+(num-fm));    
                            break;
                 }//end switch
                 }catch (MIDletStateChangeException ex) {
                        showError(ex.getMessage());
                 }
                 item = null;
             }
         }//end commandAction
    
    }
    
    /**
     * Runs the garbage collector when the used heap reaches a quarter of the initial heap size.
     */
    private static class MemoryMonitor extends Thread {

        Runtime r = null;

        /**
         * The heap size at creation is the fixed baseline for every later check.
         */
        long startHeap = 0;

        private MemoryMonitor() {
            r = Runtime.getRuntime();
            startHeap = r.totalMemory();
        }
        
        /**
         * Worked case: a starting heap of 1,000,000 with 700,000 free gives 300,000 used, or 30
         * percent, which is at least 25, so the collector runs. The check repeats every four
         * seconds and the loop never ends.
         */
        public void run() {
            while (true) {
                long freeM = r.freeMemory();
                long thisHeap = startHeap - freeM;
                if ((int) thisHeap * 100 / (int) startHeap >= 25)
                    r.gc();
                try {
                    Thread.sleep(4 * 1000);
                } catch (InterruptedException ie) {
                }
            }
        }
        
    } //end class
    
}
