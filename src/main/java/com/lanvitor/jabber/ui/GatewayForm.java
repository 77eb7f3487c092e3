/*
 * Collects a user name and password for one gateway, relabelling the user name field to suit the
 * gateway passed to setGateway and returning the entered values and that gateway.
 */
package com.lanvitor.jabber.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class GatewayForm extends Form{

    private TextField userNameField = new TextField("User Name:", "", 100, TextField.ANY);
    private TextField passwordField = new TextField("Password:", "", 100,TextField.ANY);
    private StringItem gatewayLabel = new StringItem("", "");
    private String gateway = "";
    
    public GatewayForm(){
        super("Enter info");
        append(gatewayLabel);
		append(userNameField);
		append(passwordField);
    }
    
    public void setGateway(String gate){
        gatewayLabel.setText("Gateway for: "+ gate);
        gateway = gate;
        // Checks are case-sensitive substring matches tried in the order icq, yahoo, aim. Any
        // other gateway keeps whatever label an earlier call set, or "User Name:" at first.
        if(gate.indexOf("icq")!=-1){
        	userNameField.setLabel("ICQ number:");
        }else if(gate.indexOf("yahoo")!=-1){
        	userNameField.setLabel("Yahoo ID:");
        }else if(gate.indexOf("aim")!=-1){
        	userNameField.setLabel("Screen Name:");
        }
    }
    
    public String getUserName(){
        return userNameField.getString();
    }
    
    public String getPassword(){
        return passwordField.getString();
    }
    
    public String getGateway(){
        return gateway;
    }

}
