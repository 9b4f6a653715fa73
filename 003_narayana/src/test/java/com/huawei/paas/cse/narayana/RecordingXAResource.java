/*
 * An XAResource that only records prepare, commit and rollback calls in the shared CALLS list.
 * prepare always votes XA_OK, so a two-phase commit goes on to commit. start, end and forget do
 * nothing, and recover reports no in-doubt branches.
 */
package com.huawei.paas.cse.narayana;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The provider's JTA work: records the calls the bridged transaction makes on it.
 */
public class RecordingXAResource implements XAResource {
  /**
   * Static and synchronized so the test thread can read calls made on coordinator threads; tests
   * clear it before each check.
   */
  public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

  @Override
  public int prepare(Xid xid) {
    CALLS.add("prepare");
    return XA_OK;
  }

  @Override
  public void commit(Xid xid, boolean onePhase) {
    // A one-phase commit is recorded differently, so an expected ["prepare", "commit"] proves both
    // phases ran.
    CALLS.add(onePhase ? "commit one phase" : "commit");
  }

  @Override
  public void rollback(Xid xid) {
    CALLS.add("rollback");
  }

  @Override
  public void start(Xid xid, int flags) {
  }

  @Override
  public void end(Xid xid, int flags) {
  }

  @Override
  public void forget(Xid xid) {
  }

  @Override
  public Xid[] recover(int flag) {
    return new Xid[0];
  }

  @Override
  public boolean isSameRM(XAResource other) {
    // Identity comparison: two instances are never treated as the same resource manager.
    return other == this;
  }

  @Override
  public int getTransactionTimeout() {
    // Together with setTransactionTimeout returning false, reports that this resource keeps no
    // timeout of its own.
    return 0;
  }

  @Override
  public boolean setTransactionTimeout(int seconds) {
    return false;
  }
}
