/*
 * Holds four endpoint strings, xmpp, api, ws and osp, set together by the constructor or one at a
 * time through the setters.
 */
package com.ixlavio.android.util;

import java.io.Serializable;

public class RedirectConfig implements Serializable {
	
	private String xmpp;
	private String api;
	private String ws;
	private String osp;
	
	public RedirectConfig(String xmpp, String api, String ws, String osp) {
		this.xmpp = xmpp;
		this.api = api;
		this.ws = ws;
		this.osp = osp;
	}
	
	/**
	 * Leaves all four fields null until the setters fill them.
	 */
	public RedirectConfig() {
	}

	public String getXmpp() {
		return xmpp;
	}

	public void setXmpp(String xmpp) {
		this.xmpp = xmpp;
	}

	public String getApi() {
		return api;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public String getWs() {
		return ws;
	}

	public void setWs(String ws) {
		this.ws = ws;
	}

	public String getOsp() {
		return osp;
	}

	public void setOsp(String osp) {
		this.osp = osp;
	}
	

}
