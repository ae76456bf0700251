/*
 * Holds five String fields, transid, restime, resmsg, respcode and signature. Each has a getter
 * and a setter with no checks, so any field may be null. toString prints all five on one line,
 * with a null field shown as the word null.
 */
package com.velraria.bean;

public class BasicData {
	private String transid;
	private String restime;
	private String resmsg;
	private String respcode;
	private String signature;

	public String getTransid() {
		return transid;
	}

	public void setTransid(String transid) {
		this.transid = transid;
	}

	public String getRestime() {
		return restime;
	}

	public void setRestime(String restime) {
		this.restime = restime;
	}

	public String getResmsg() {
		return resmsg;
	}

	public void setResmsg(String resmsg) {
		this.resmsg = resmsg;
	}

	public String getRespcode() {
		return respcode;
	}

	public void setRespcode(String respcode) {
		this.respcode = respcode;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public String toString() {
		return "BasicData [transid=" + transid + ", restime=" + restime + ", resmsg=" + resmsg + ", respcode=" + respcode + ", signature=" + signature + "]";
	}

}
