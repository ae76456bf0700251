/*
 * Names one of NONE, SERVICE or CILENT, with no behaviour attached.
 */
package com.velraria.bean;

public enum ServerOrCilent {
	NONE, SERVICE, CILENT
}
