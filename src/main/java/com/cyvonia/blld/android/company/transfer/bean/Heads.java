/*
 * A serializable key/value pair, with K and V holding the two field names as string constants.
 */
package com.cyvonia.blld.android.company.transfer.bean;

import java.io.Serializable;

public class Heads implements Serializable{
	private static final long serialVersionUID = -1530825967079590742L;
	public String k;
	public String v;
	public static final String K = "k";
	public static final String V = "v";

	public Heads(String k, String v) {
		this.k = k;
		this.v = v;
	}
}
