package com.lanvitor.jabber.ui;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A simple form to prompt a user for a new JID.
 */
public class AddContactForm extends Form{

 private TextField userNameField = null;
 private ChoiceGroup agentChoice = null;
 
 private Hashtable agents = null;
 private String defaultAgent = null;

 private TextField otherField = null;


 public AddContactForm(Hashtable agents, String defaultAgent) {
    super("Add Contact");

    this.agents = agents;
    this.defaultAgent = defaultAgent;
    // create fields
    userNameField = new TextField("User Name:", "", 100, TextField.ANY);
    otherField = new TextField("Other:", "", 250, TextField.ANY);
    // The agent values appear in Hashtable enumeration order, which is unspecified, and the keys
    // are not used. The default is appended last, so the group is never empty.
    agentChoice = new ChoiceGroup("Agents and Servers", Choice.EXCLUSIVE);
//    populate the agent choice group
    for(Enumeration e = agents.keys();e.hasMoreElements();){
    	String key = (String) e.nextElement();
    	String value = (String) agents.get(key);
    	agentChoice.append(value, null);
    }  	
    // append default
    agentChoice.append(defaultAgent, null);
    // lay out fields
    append(userNameField);
    append(agentChoice);
    append(otherField);   
 }
 
 /**
  * Returns the user name of the contact to add.
  * 
  * @return userNameField - <code>String</code> contact name
  */
 public String getUserName() {
    return userNameField.getString();
 }
 
 /**
  * @return <code>String</code>
  */
 public String getUserNameText() {
    return userNameField.getString();
 }
 
 /**
  * Returns the name of the selected agent, server, or
  * gateway for that matter.
  * 
  * @return String
  */
 public String getSelectedAgent() {
    int index = -1;
    String server = null;
    
    // Any text in Other overrides the chosen agent.
    if(otherField.size()!= 0){
		   server = otherField.getString();	// overrides/pre-empts default
    } else {
	   // An exclusive group with at least one element always has a selection, so the index is not
	   // -1 here.
	   index = agentChoice.getSelectedIndex();
	   server = agentChoice.getString(index);
    }

    return server;
 }
}
