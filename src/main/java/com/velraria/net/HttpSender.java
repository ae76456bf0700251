/*
 * Runs one HTTP request per call on a new thread: it writes the parameters as a UTF-8 form body,
 * reads the reply body whatever the status, and then posts the outcome to the main looper. A
 * status from 200 to 299 goes to onSuccess, and any other status or an IOException goes to
 * onFailure, so the callback runs on the main thread.
 */
package com.velraria.net;

import android.os.Handler;
import android.os.Looper;

import com.velraria.net.exception.CodedNetException;
import com.velraria.net.http.HttpParams;
import com.velraria.net.http.HttpResponse;
import com.velraria.net.http.callback.ResponseCallback;
import com.velraria.net.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a form-encoded request on a background thread and answers on the main thread.
 */
public class HttpSender {
	/**
	 * Bound to the main looper at construction, so posted callbacks run on the main thread
	 * whichever thread made the sender.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void send(final HttpRequest.HttpMethod method, final String url, final HttpParams params,
			final ResponseCallback<String> callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method.name());
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					// Output is enabled for every method, so a body is always written, even an
					// empty one when params holds no pairs.
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(params.toFormString().getBytes("UTF-8"));
					out.close();
					// getResponseCode completes the exchange; any status outside 2xx, such as 404,
					// reads getErrorStream, which can be null and then gives an empty body through
					// read.
					final int code = connection.getResponseCode();
					final boolean ok = code >= 200 && code < 300;
					// The body is read on this worker thread before posting, so the main thread
					// only receives a finished String.
					final String body = read(ok ? connection.getInputStream() : connection.getErrorStream());
					connection.disconnect();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (ok) {
								callback.onSuccess(new HttpResponse<String>(body));
							} else {
								// The status travels in the exception and the error body in
								// originalMsg; a 500 gives the message "HTTP 500".
								callback.onFailure(new CodedNetException(code, "HTTP " + code), body);
							}
						}
					});
				} catch (final IOException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Connect, timeout and read failures land here with no body, so the
							// exception's text stands in as originalMsg.
							callback.onFailure(new CodedNetException(e), e.toString());
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Copies the stream to its end in 4096-byte chunks and decodes the bytes only once at the end,
	 * so a UTF-8 character split across two chunks still decodes whole; a null stream gives an
	 * empty string.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
