package com.huawei.paas.cse.tcc;

import org.apache.servicecomb.provider.rest.common.RestSchema;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

import com.huawei.paas.cse.tcc.api.Transaction;
import com.huawei.paas.cse.tcc.api.TransactionXid;

/**
 * A TCC operation: it runs in the branch that tcc-server began and sets the branch's participant.
 * Called with no transaction, it finds no branch.
 */
@RestSchema(schemaId = "tcc")
@RequestMapping(path = "/tcc")
public class ReserveSchema {
  public static volatile Transaction lastBranch;

  @GetMapping(path = "/reserve")
  public String reserve(@RequestParam(name = "item") String item) {
    Transaction branch = TransactionManager.INSTANCE.getCurrentTransaction();
    if (branch == null) {
      return "no branch for " + item;
    }
    branch.setParticipant(Ledger.participant((TransactionXid) branch.getXid(), "confirm", item));
    TransactionManager.INSTANCE.getTransactionRepository().update(branch);
    lastBranch = branch;
    return "reserved " + item;
  }

  /** A read: it sets no participant on its branch. */
  @GetMapping(path = "/read")
  public String read() {
    return "read";
  }
}
