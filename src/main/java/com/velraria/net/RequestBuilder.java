/*
 * Collects the key/value parameters for several kinds of HTTP request into one HttpParams object
 * made when the builder is constructed. Each build method chains addParam calls onto that shared
 * object, ends with a submit time and a signature, and returns the same object that getParams
 * gives. Calling more than one build method on a builder adds to the same params.
 */
package com.velraria.net;

import com.velraria.net.http.HttpParams;
import com.velraria.util.DateUtils;
import com.velraria.util.DigestUtil;

public class RequestBuilder {
	/**
	 * Created once in the constructor and never replaced, so every build method and getParams work
	 * on this one object.
	 */
	private HttpParams params;
	/**
	 * Returns this builder so that calls can be chained, as each build method does.
	 */
	public RequestBuilder addParam(String key, String value){
		this.params.put(key, value);
		return this;
	}
	public RequestBuilder() {
		super();
		this.params = new HttpParams();
		// Every builder holds this entry before any build method runs.
		this.addParam("", "2.0");
	}
	public HttpParams getParams(){
		return this.params;
	}
	/**
	 * Returns the shared params itself, so later addParam calls on this builder also change the
	 * returned object.
	 */
	public HttpParams buildLogParams(String logger_id, String custom_code,
			String node_id, String entity_id, String admin){
		 this.addParam("transid", "").addParam("logger_id", logger_id)
			.addParam("custom_code", custom_code).addParam("node_id", node_id)
			.addParam("", entity_id).addParam("", admin)
			.addParam("submittime", DateUtils.formatNow())
			.addParam("signature",  DigestUtil.digest(DateUtils.formatNow()+""));
		return this.getParams();
	}
	public HttpParams buildUpdateParams(String logger_id, String custom_code,
			String node_id, String entity_id, String admin, String updateTime, String updateHtd){
		 this.addParam("transid", "").addParam("logger_id", logger_id)
			.addParam("node_id", node_id).addParam("custom_code", custom_code)
			.addParam("", entity_id).addParam("", admin).addParam("user_time", updateTime).addParam("updateHtd", updateHtd)
			.addParam("submittime", DateUtils.formatNow())
			.addParam("signature",  DigestUtil.digest(DateUtils.formatNow()+""));
		return this.getParams();
	}
	/**
	 * Unlike the log and update builders, here the caller supplies transid.
	 */
	public HttpParams buildEventParams(String transid, String eventContent, String token, String devBelongTo
			, String devSeries, String devType, String devId){
		 this.addParam("transid", transid).addParam("eventContent", eventContent)
			.addParam("token", token).addParam("devBelongTo", devBelongTo)
			.addParam("devSeries", devSeries)
			.addParam("devType", devType)
			.addParam("devId", devId)
			.addParam("submittime", DateUtils.formatNow())
			.addParam("signature",  DigestUtil.digest(DateUtils.formatNow()+""));
		return this.getParams();
	}
	public HttpParams buildVersionParams(String verName, String verNo, String custCode){
		 // Uses a fixed transid, and custCode is sent under the releaseType key.
		 this.addParam("transid", "appVerInfo")
			.addParam("userVerName", verName)
			.addParam("userVerNum", verNo)
			.addParam("releaseType", custCode)
			.addParam("submittime", DateUtils.formatNow())
			.addParam("signature",  DigestUtil.digest(DateUtils.formatNow()+""));
		return this.getParams();
	}
}
