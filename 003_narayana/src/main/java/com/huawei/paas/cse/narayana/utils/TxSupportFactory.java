/*
 * Static shortcuts that build a RestTxSupport, either from a coordinator URI and a timeout in
 * seconds or from a base URI.
 */
package com.huawei.paas.cse.narayana.utils;

public final class TxSupportFactory {
	
	public static RestTxSupport createTxSupport(String coordinatorUri, int txTimoutSec) {
		return new RestTxSupport(coordinatorUri, txTimoutSec);
	}

	public static RestTxSupport createTxSupport(String baseUri) {
		return new RestTxSupport(baseUri);
	}
}
