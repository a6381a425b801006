/*
 * Plain holder for a country's name, ISO code and dial code. Each field starts as an empty string,
 * not null, until it is set.
 */
package com.ixlavio.android.country;

public class Country {

	private String name = "";
	private String isoCode = "";
	private String dialCode = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIsoCode() {
		return isoCode;
	}

	public void setIsoCode(String isoCode) {
		this.isoCode = isoCode;
	}

	public String getDialCode() {
		return dialCode;
	}

	public void setDialCode(String dialCode) {
		this.dialCode = dialCode;
	}
}
