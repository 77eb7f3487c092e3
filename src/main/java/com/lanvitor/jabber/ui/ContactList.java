package com.lanvitor.jabber.ui;

import app.jabber.Jid;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

/**
 * Class used to display the users roster.
 */
public class ContactList extends List {
  	
    /**
     * Holds the Jid objects shown in the list, in the order of its rows. Each row reads
     * "displayName < status >".
     */
    private Vector contacts = new Vector();    
    
    /**
     * @param title <code>String</code> title of user's roster
     * @param listener <code>CommandListener</code> target
     */
    public ContactList(String title, CommandListener listener){
        
        super(title, List.IMPLICIT);
        setCommandListener(listener);
        
    }
    
    /**
     * Adds a contact to the user's roster view.
     * 
     * @param contact <code>Jid</code> to add.
     */
    public void addContact(Jid contact) {
    	
        // Uniqueness is by bare JID. Exceptions are swallowed, so a failed add shows nothing.
        try {
            // make sure contact is not already in roster.
           if(isUnique(contact)){
                contacts.addElement(contact);
                // obtain status value or set to 'Offline'
                String status = getStatusText(contact);
                append(contact.getDisplayName() + " < " + status + " >", null);
           }
        } catch (Exception e){
        }
    }
    
    /**
     * Returns true if the contact is already in the roster.
     */
    public boolean isDuplicate(Jid contact) {
        
        if(isUnique(contact)){
            return false;
        }else{
            return true;
        }
    
    } 


    /**
     * Updates the state of a contact in the roster view based
     * off the information broadcast by the service.
     * 
     * @param contact <code>Jid</code> with the status property set.
     * @param status <code>String</code> status of contact
     */
    public void setStatus(Jid contact, String status) {
        // Any status starting with "disconnect", in any case and ignoring surrounding spaces, is
        // shown as "Offline".
        if(status.toLowerCase().trim().startsWith("disconnect")){
            status = "Offline";
        }
            
        try {
            contact = findContact(contact);
            // contact not in the roster
            if(contact == null) 
                return; 
    
            contact.setStatus(status);
            // rebuild string now
            for(int i=0;i<size();i++){
                // The row of the display name is rewritten.
                if(getString(i).startsWith(contact.getDisplayName() + " < ")){
                    set(i,contact.getDisplayName() + " < " + contact.getStatus()+" >",null);
                    break;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Removes a contact from the roster.
     */
    public void removeContact(Jid contact) {
        for(int i=0;i<contacts.size();i++){
            Jid test = (Jid)contacts.elementAt(i);
            
            if( contact.getUsername().trim().toLowerCase().equals(test.getUsername().trim()) && 
                contact.getServer().trim().toLowerCase().equals(test.getServer().trim()) ){
                contacts.removeElementAt(i);
                // its row stands at the same index, whatever name the caller's Jid carries
                delete(i);
            }
        }
    }
    
    public void clearAll(){
        contacts.removeAllElements(); 
        clearItems();
    }
    
    
    /**
     * Searches internal list of contacts and compares by 
     * user id and server name. The last match wins.
     */
    public Jid findContact(Jid contact){
	Jid match = null;

	for (int i = 0; i < contacts.size(); i++) {
	    Jid test = (Jid) contacts.elementAt(i);
	    // Only the argument is lowercased, so stored usernames and servers must already be
	    // lowercase to match.
	    if ((contact.getUsername().trim().toLowerCase().equals(test
		    .getUsername().trim()))
		    && (contact.getServer().trim().toLowerCase().equals(test
			    .getServer().trim()))) {
		match = test;
	    }
	}
        return match;
    }
    
    public Vector getContacts() {
        return contacts;
    }
    
    /**
     * Quick and dirty for now, just clears all the items from the built-in
     * List.
     */
    private void clearItems(){
        try{
            // Deleting row i shifts later rows down, so one pass removes every other row; the
            // outer loop repeats until the list is empty.
            while(this.size() != 0){
                for(int i=0;i< size();i++){
                    delete(i);
                }
            }
        }catch(Exception e){}
    }
    
    private String getStatusText(Jid contact) {
        if(!contact.hasStatus()){
            return "Offline";
        }else{
            return contact.getStatus();
        }
        
    }
    // private helper methods
    /**
     * Helper private method to determine whether the contact is unique,
     * compared by bare JID.
     *
     * @param contact <code>Jid</code> jid object to check against.
     * @return <code>boolean</code> - true if the contact is unique in the roster, false otherwise.
     */
    private boolean isUnique(Jid contact) {
        for(int i=0;i<contacts.size();i++){
            Jid test = (Jid)contacts.elementAt(i);
            // This comparison uses the bare JID, unlike findContact, which compares username and
            // server.
            if(contact.getBareJid().equals(test.getBareJid())){
                return false;
            }
        }
        return true;
    }

    /**
     * Finds a contact by the text of its roster entry.
     */
    public Jid findContactByName(String text) {
        // Expects the row format from addContact, e.g. "Bob < Offline >" gives "bob". The text
        // must contain '<' at index 1 or later, or substring throws. Both sides are lowercased.
        String displayName = text.substring(0, text.indexOf("<")-1).trim().toLowerCase();
        
        for(int i=0;i<contacts.size();i++){
            Jid test = (Jid)contacts.elementAt(i);
            if(test.getDisplayName().toLowerCase().equals(displayName)){
               return test;
            }
        }
        return null;
    }

}
