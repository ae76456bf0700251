/*
 * Keeps a point's id, fixed at construction, and two int flags that callers set and read; the
 * flags start at 0, and nothing here limits them to 0 or 1.
 */
package com.velraria.bean;

/**
 * Alarm state of one measuring point: 1 while its temperature or humidity alarm SMS stands.
 */
public class SubList {
	private String id;
	private int temBeer;
	private int humBeer;

	public SubList(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public int getTemBeer() {
		return temBeer;
	}

	public void setTemBeer(int temBeer) {
		this.temBeer = temBeer;
	}

	public int getHumBeer() {
		return humBeer;
	}

	public void setHumBeer(int humBeer) {
		this.humBeer = humBeer;
	}
}
