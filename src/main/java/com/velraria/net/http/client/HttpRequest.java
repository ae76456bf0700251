/*
 * Lists request methods as enum constants; HttpSender passes the constant's name to the
 * connection, so POST is sent as "POST".
 */
package com.velraria.net.http.client;

public class HttpRequest {
	public enum HttpMethod {
		POST
	}
}
