package com.lanvitor.jabber.ui;

import app.jabber.Jid;

import javax.microedition.lcdui.List;

/**
 * Chat rows are shown newest first.
 */
public class ChatHistory extends List{
 
    public final static int MAX_MESSAGES = 5;

    
  private int maxLines = 0;
  private Jid contact = null;
  
  public ChatHistory(int maxMessages) {
    super("Chat Windows", List.IMPLICIT);
    maxLines = maxMessages;
  }
  
  
  public void setContact(Jid contact){
      this.contact = contact;
  }

  public Jid getContact(){
      return contact;
  }
  
  
  /**
   * @param message
   */
  public void addMessage(Jid contact, String message){
   appendLine(contact.getDisplayName(), message);
  }
  
  
  public void appendLine(String name, String message){
      int rows = this.size();
      // The oldest row is removed once the list holds maxLines rows, so it never grows past that.
      if(maxLines <= rows){
      // ensure that we never have one more than the max
      // simple, remove the last line
      delete(rows-1);
      }
  
      // Inserting at index 0 keeps the newest message at the top.
      insert(0, name + " >> "+ message,null);
  }  
  
  
  public void clearMessages() {
    
    for(int i=this.size()-1;i>=0;i--){
    delete(i);
    }   
  }

}
