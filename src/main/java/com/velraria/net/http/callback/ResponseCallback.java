/*
 * Receives a request's outcome: onSuccess gets the wrapped result, and onFailure gets the error
 * and a text that HttpSender fills with the error body or the exception text.
 */
package com.velraria.net.http.callback;

import com.velraria.net.exception.CodedNetException;
import com.velraria.net.http.HttpResponse;

public interface ResponseCallback<T> {
	void onSuccess(HttpResponse<T> response);

	void onFailure(CodedNetException exception, String originalMsg);
}
