/*
 * Holds a message string and an isSiri flag, both public and mutable.
 */
package com.velraria.bean;

public class SiriListItem {
	
	public SiriListItem(String message, boolean isSiri) {
		this.message = message;
		this.isSiri = isSiri;
	}	
	
    public String message;
    public boolean isSiri;
}
