/*
 * Wraps one result in a public mutable field; HttpSender fills it with the reply body.
 */
package com.velraria.net.http;

public class HttpResponse<T> {
	public T result;

	public HttpResponse(T result) {
		this.result = result;
	}
}
