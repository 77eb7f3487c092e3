package com.lanvitor.jabber.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The <code>AccountStore</code> had a single table which contains the
 * last used accounts to login with including the login, password, and the 
 * server or gateway service used. 
 */
public class AccountStore {
  
   
    /**
     * Mirrors the single stored record. The fields are filled by save or load, and stay null until
     * one of them runs.
     */
    private String username = null;
    private String password = null;
    private String server = null;

    private RecordStore recordStore = null;

    public AccountStore() {
	super();
	// Opens or creates the "account" store. On failure, recordStore stays null, and save,
	// load, delete and closeStore leave it alone.
	openStore();
    }

    public void openStore() {
	try {
	    recordStore = RecordStore.openRecordStore("account", true);
	} catch (RecordStoreException e) {  }
    }

    public void closeStore() {
	if (recordStore == null) { return; }
	try {
	    recordStore.closeRecordStore();
	} catch (RecordStoreException e) {  }
    }

    /**
     * Saves the users last successful login and password, along with the
     * target server they are connecting to.
     * 
     * @param username
     * @param password
     * @param server
     */
    public void save(String username, String password, String server) {

	// Fields are set before writing, so the getters reflect these values even if storing fails.
	this.username = username;
	this.password = password;
	this.server = server;
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	DataOutputStream dataOutput = new DataOutputStream(outputStream);
	try {
	    // The record layout is three UTF strings: username, password, server. load must read them
	    // in the same order. DataOutputStream rejects null strings.
	    dataOutput.writeUTF(username);
	    dataOutput.writeUTF(password);
	    dataOutput.writeUTF(server);

	} catch (IOException e) {
	    e.printStackTrace();
	}

	byte[] buffer = outputStream.toByteArray();

	if (recordStore == null) { return; }
	try {
	    // Only one record is kept. The first enumerated id is overwritten rather than a second
	    // record being added.
	    if (recordStore.getNumRecords() == 0) {
		// add it
		recordStore.addRecord(buffer, 0, buffer.length);
	    } else {
		// fetch the first record and replace
		RecordEnumeration recEnum = recordStore.enumerateRecords(
		        null, null, false);

		// return the index...
		int index = recEnum.nextRecordId();
		recordStore.setRecord(index, buffer, 0, buffer.length);
	    }
	} catch (RecordStoreException e) {  }
    }

    /**
     * Loads the last successful account used and populates the instance variables
     * for login name, password and target server.
     *
     */
    public void load() {
	// On an empty store the fields keep their previous values. Any read failure is swallowed.
	try {
	    // make sure there's something to load
	    if(recordStore.getNumRecords() == 0){
	        return;   
	    }
	    RecordEnumeration recEnum = recordStore.enumerateRecords(
		    null, null, false);

	    // return the index...
	    int index = recEnum.nextRecordId();

	    byte[] buffer = recordStore.getRecord(index);

	    ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
	    DataInputStream dataInput = new DataInputStream(inputStream);

	    username = dataInput.readUTF();
	    password = dataInput.readUTF();
	    server = dataInput.readUTF();

	} catch (Exception e) {  }
    }

    /**
     * Deletes the stored account record.
     */
    public void delete(){
	if (recordStore == null) { return; }
	try {
	    // make sure there's something to delete
	    if(recordStore.getNumRecords() == 0){
	        return;   
	    }
	    RecordEnumeration recEnum = recordStore.enumerateRecords(
		    null, null, false);

	    // return the index...
	    int index = recEnum.nextRecordId();
	    // Removes one record; the cached fields are left unchanged.
	    recordStore.deleteRecord(index);

	} catch (RecordStoreException e) {  }
    }
    
    /**
     * @return Returns the server.
     */
    public String getServer() {
        return server;
    }
    /**
     * @return Returns the password.
     */
    public String getPassword() {
        return password;
    }
    /**
     * @return Returns the username.
     */
    public String getUsername() {
        return username;
    }
}
