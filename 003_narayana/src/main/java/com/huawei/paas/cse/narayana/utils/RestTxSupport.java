/*
 * Extends the REST transaction helper so callers can read the current transaction's id, taken from
 * the tail of its durable participant enlistment URI.
 */
package com.huawei.paas.cse.narayana.utils;

import org.jboss.jbossts.star.util.TxSupport;

public class RestTxSupport extends TxSupport {
	
	public RestTxSupport(String coordinatorUri, int txTimoutSec) {
		super(coordinatorUri, txTimoutSec);
	}

	public RestTxSupport(String baseUri) {
		super(baseUri);
	}

	public RestTxSupport() {
		super();
	}

	public String getTxId() {
		return TxUtils.getTxId(getDurableParticipantEnlistmentURI());
	}
}
