/*
 * Holds the business and basic-auth strings sent in a request's auth object. The empty defaults
 * make APIRequest fall back to the KioskCoreContext values.
 */
package com.evdarix.kioskcore.apirequest;

public class APIRequestAuthInfo {
	private String mBasicAuth = "";
	private String mBusiness = "";

	public APIRequestAuthInfo() {
	}

	public APIRequestAuthInfo(String business, String basicAuth) {
		mBusiness = business;
		mBasicAuth = basicAuth;
	}

	public String getBasicAuth() {
		return mBasicAuth;
	}

	public void setBasicAuth(String mBasicAuth) {
		this.mBasicAuth = mBasicAuth;
	}

	public String getBusiness() {
		return mBusiness;
	}

	public void setBusinness(String mBusinness) {
		this.mBusiness = mBusinness;
	}
}
