/*
 * List row with public fields holding a message, two flags and an index id. The constructor always
 * starts it online, with isOfflineValid false.
 */
package com.velraria.bean;

public class deviceListItem {
	
	public deviceListItem(String message, boolean isSiri, int id, boolean beer) {
		this.message = message;
		this.isSiri = isSiri;
		this.id = id;
		this.beer = beer;
		this.isOffline = false;
		this.isOfflineValid = false;
	}	
	
	public String message;
	public boolean isSiri;
	public int id;//索引
	public boolean beer;
	public boolean isOffline;
	public boolean isOfflineValid;//offline是否有效
}
