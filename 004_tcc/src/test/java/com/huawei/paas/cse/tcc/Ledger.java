/*
 * Ledger.participant builds a Participant whose Terminator names a Ledger method and its one
 * String argument: confirmMethod for confirm, and always cancel for cancel. Whichever runs leaves
 * its entry in CALLS, in call order.
 */
package com.huawei.paas.cse.tcc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.huawei.paas.cse.tcc.api.InvocationContext;
import com.huawei.paas.cse.tcc.api.TransactionXid;

/**
 * Confirm and cancel targets of the tests' participants; each call is recorded.
 */
public class Ledger {
  /**
   * Static and synchronized, so calls from any Ledger instance or thread land in one list.
   */
  public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

  public String confirm(String item) {
    CALLS.add("confirm:" + item);
    return "confirmed " + item;
  }

  public String cancel(String item) {
    CALLS.add("cancel:" + item);
    return "cancelled " + item;
  }

  public String failConfirm(String item) {
    throw new IllegalStateException("confirm of " + item + " failed");
  }

  public static Participant participant(TransactionXid xid, String confirmMethod, String item) {
    Class<?>[] types = new Class<?>[] {String.class};
    return new Participant(xid, new Terminator(new InvocationContext(Ledger.class, confirmMethod, types, item),
        new InvocationContext(Ledger.class, "cancel", types, item)));
  }
}
