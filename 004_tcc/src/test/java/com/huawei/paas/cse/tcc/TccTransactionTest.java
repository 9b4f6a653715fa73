package com.huawei.paas.cse.tcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.binary.Hex;
import org.apache.servicecomb.core.Invocation;
import org.apache.servicecomb.core.invocation.InvocationFactory;
import org.apache.servicecomb.core.provider.consumer.ReferenceConfig;
import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.apache.servicecomb.provider.springmvc.reference.RestTemplateBuilder;
import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.apache.servicecomb.swagger.invocation.Response;
import org.apache.servicecomb.swagger.invocation.exception.InvocationException;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.huawei.paas.cse.tcc.api.Transaction;
import com.huawei.paas.cse.tcc.api.TransactionContext;
import com.huawei.paas.cse.tcc.api.TransactionRepository;
import com.huawei.paas.cse.tcc.api.TransactionStatus;
import com.huawei.paas.cse.tcc.api.TransactionType;
import com.huawei.paas.cse.tcc.api.TransactionXid;
import com.huawei.paas.cse.tcc.handler.ProviderTccTransactionHandler;
import com.huawei.paas.cse.tcc.support.TccInvoker;
import com.huawei.paas.cse.tcc.upload.TccTxInfoUploadUtils;
import com.huawei.paas.upload.TxInfoCollection;

public class TccTransactionTest {
  private static TransactionManager manager;

  @BeforeClass
  public static void boot() {
    // Set before BeanUtils.init boots ServiceComb, which reads the local registry file from this
    // path.
    System.setProperty("local.registry.file", "target/no-entries.yaml");
    BeanUtils.init();
    // after the boot, so that the repository reads the test's path
    manager = TransactionManager.INSTANCE;
  }

  @Before
  public void clearLedger() {
    // CALLS is static, so without this each test would also see the calls of earlier tests.
    Ledger.CALLS.clear();
  }

  private static TransactionRepository repository() {
    return manager.getTransactionRepository();
  }

  /**
   * Begins a root bound to this thread, with a local participant sharing the root's xid that calls
   * Ledger's confirmMethod or cancel with item.
   */
  private static Transaction beginWithLocal(String confirmMethod, String item) {
    Transaction transaction = manager.begin();
    transaction.setParticipant(Ledger.participant((TransactionXid) transaction.getXid(), confirmMethod, item));
    return transaction;
  }

  @Test
  public void rootCommitRunsConfirmOnceAndDeletesTheRecord() throws Exception {
    Transaction transaction = beginWithLocal("confirm", "a");
    TransactionXid xid = (TransactionXid) transaction.getXid();
    manager.prepared();
    assertEquals(TransactionStatus.TRYING, repository().findByXid(xid).getStatus());

    assertEquals("confirmed a", manager.commit());
    assertEquals(Arrays.asList("confirm:a"), Ledger.CALLS);
    // A successful commit deletes the record and leaves no transaction bound.
    assertNull(repository().findByXid(xid));
    assertNull(manager.getCurrentTransaction());
  }

  @Test
  public void failingConfirmLeavesAnErrorTransaction() throws Exception {
    Transaction transaction = beginWithLocal("failConfirm", "c");
    TransactionXid xid = (TransactionXid) transaction.getXid();
    manager.prepared();
    try {
      manager.commit();
      fail("confirm failed");
    } catch (RuntimeException e) {
      // Ledger's exception sits two causes below the RuntimeException that commit throws.
      assertTrue(e.getCause().getCause().getMessage(), e.getCause().getCause().getMessage().contains("confirm of c"));
    }
    // A failed confirm leaves the record stored in CONFIRMING.
    assertEquals(TransactionStatus.CONFIRMING, repository().findByXid(xid).getStatus());
    // The error copy has fileOf's name: hex global id, underscore, hex branch qualifier. The path
    // assumes that the configured repository root is target/tcc.
    assertTrue(new File("target/tcc/error", Hex.encodeHexString(xid.getGlobalTransactionId()) + "_"
        + Hex.encodeHexString(xid.getBranchQualifier())).exists());
    assertNull(manager.getCurrentTransaction());
  }

  /** The root is replayed from its stored record, as a recovering process would. */
  private static Transaction reserveThroughTheChain(String item) {
    Transaction root = beginWithLocal("confirm", "root");
    // The provider side runs reserve inside a branch of this root. The asserts below check its
    // type, its shared global id, and that it is the root's only remote participant.
    assertEquals("reserved " + item,
        RestTemplateBuilder.create().getForObject("cse://tcc-test/tcc/reserve?item=" + item, String.class));
    Transaction branch = ReserveSchema.lastBranch;
    assertEquals(TransactionType.BRANCH, branch.getTransactionType());
    assertArrayEquals(root.getXid().getGlobalTransactionId(), branch.getXid().getGlobalTransactionId());
    assertEquals(1, root.getRemoteParticipants().size());
    assertArrayEquals(branch.getXid().getBranchQualifier(),
        root.getRemoteParticipants().get(0).getXid().getBranchQualifier());

    Transaction stored = repository().findByXid((TransactionXid) root.getXid());
    // Six is the argument count the stored remote confirm context must have, so any change in how
    // remote participants are recorded shows up here.
    assertEquals(6, stored.getRemoteParticipants().get(0).getTerminator().getConfirmContext().getArgs().length);
    // Binds the record read back from the repository in place of the in-memory root, so the next
    // commit or rollback works from what was persisted.
    manager.setTransaction(stored);
    return branch;
  }

  @Test
  public void chainCommitConfirmsTheBranchThroughTccInvoker() throws Exception {
    Transaction branch = reserveThroughTheChain("book");
    manager.commit();
    // The root's local confirm runs before the branch's, which reaches Ledger through TccInvoker
    // and the provider in this process.
    assertEquals(Arrays.asList("confirm:root", "confirm:book"), Ledger.CALLS);
    assertNull(repository().findByXid((TransactionXid) branch.getXid()));
  }

  @Test
  public void chainRollbackCancelsTheBranch() throws Exception {
    reserveThroughTheChain("pen");
    manager.rollback();
    // Rollback cancels in the same order: root first, then the branch.
    assertEquals(Arrays.asList("cancel:root", "cancel:pen"), Ledger.CALLS);
  }

  @Test
  public void readOperationWithoutParticipantCommits() throws Exception {
    reserveThroughTheChain("cup");
    // This call runs while the root is bound but sets no participant; it must neither add to CALLS
    // nor stop the commit.
    assertEquals("read", RestTemplateBuilder.create().getForObject("cse://tcc-test/tcc/read", String.class));
    manager.commit();
    assertEquals(Arrays.asList("confirm:root", "confirm:cup"), Ledger.CALLS);
  }

  /** The provider runs on one thread (microservice.yaml), so the plain call lands where the branch ran. */
  @Test
  public void plainCallAfterATccCallFindsNoBranch() throws Exception {
    reserveThroughTheChain("ink");
    Transaction root = manager.getCurrentTransaction();
    // Unbinding the root makes the next call carry no TCC context.
    manager.setTransaction(null);
    assertEquals("no branch for pad",
        RestTemplateBuilder.create().getForObject("cse://tcc-test/tcc/reserve?item=pad", String.class));
    manager.setTransaction(root);
    manager.commit();
    assertEquals(Arrays.asList("confirm:root", "confirm:ink"), Ledger.CALLS);
  }

  @Test
  public void unknownBranchAndWrongChainFail() throws Exception {
    TransactionContext unknown = new TransactionContext(new TransactionXid(), TransactionStatus.CONFIRMING);
    try {
      new TccInvoker().invokeServiceWithTcc(unknown, "tcc-test", "0.0.0+", "tcc.reserve", "", new Object[] {"x"});
      fail("unknown branch");
    } catch (Exception e) {
      // The provider reports the unknown branch with status 590, which reaches the caller as the
      // thrown exception's cause.
      assertEquals(590, ((InvocationException) e.getCause()).getStatusCode());
    }

    Invocation consumerCall = InvocationFactory.forConsumer(new ReferenceConfig(
        RegistryUtils.getServiceRegistry().getAppManager(), "tcc-test", "0.0.0+", ""), "tcc.reserve",
        new Object[] {"x"});
    AtomicReference<Response> response = new AtomicReference<>();
    // A consumer invocation handed to the provider handler must fail through the response instead
    // of running the operation.
    new ProviderTccTransactionHandler().handle(consumerCall, response::set);
    assertTrue(response.get().isFailed());
    assertEquals("tcc handler tcc-server of microservice tcc-test is not in a PRODUCER handler chain",
        ((InvocationException) response.get().getResult()).getCause().getMessage());
  }

  @Test
  public void repositoryClassThatCannotBeLoadedLeavesTheManagerWithoutOne() throws Exception {
    List<URL> classpath = new ArrayList<>();
    // Turns the test classpath into URLs for a loader whose parent skips the application loader,
    // so the project's classes load afresh.
    for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
      classpath.add(new File(path).toURI().toURL());
    }
    System.setProperty("servicecomb.tcc.transaction.repository", "no.such.Repository");
    // a class loader of its own, so that TransactionManager is initialised once more
    try (URLClassLoader loader = new URLClassLoader(classpath.toArray(new URL[0]),
        ClassLoader.getSystemClassLoader().getParent())) {
      // Initialising TransactionManager in the new loader runs its setup with the property set.
      // Reflection is needed because that class differs from the imported one.
      Object fresh = Class.forName(TransactionManager.class.getName(), true, loader).getField("INSTANCE").get(null);
      // The failed load leaves the repository null instead of failing initialisation.
      assertNull(fresh.getClass().getMethod("getTransactionRepository").invoke(fresh));
    } finally {
      System.clearProperty("servicecomb.tcc.transaction.repository");
    }
  }

  @Test
  public void uploadCollectionCountsRootTransactions() throws Exception {
    beginWithLocal("confirm", "d");
    // This first root, prepared and then rolled back, leaves a collection whose counters serve as
    // the baseline.
    manager.prepared();
    manager.rollback();
    // Each read takes the pending collection; the next read gives null until another root ends.
    TxInfoCollection collection = TccTxInfoUploadUtils.getTccTxInfoCollection();
    long committed = collection.getCommitted().get();
    long rollbacked = collection.getRollbacked().get();
    long prepared = collection.getPrepared().get();

    Transaction transaction = beginWithLocal("confirm", "e");
    manager.prepared();
    assertNull(TccTxInfoUploadUtils.getTccTxInfoCollection());
    manager.commit();
    collection = TccTxInfoUploadUtils.getTccTxInfoCollection();
    // Only committed moves, by one; prepared stays as it was, even though this root went through
    // prepared().
    assertEquals(committed + 1, collection.getCommitted().get());
    assertEquals(rollbacked, collection.getRollbacked().get());
    assertEquals(prepared, collection.getPrepared().get());
    String txId = new String(transaction.getXid().getGlobalTransactionId(), StandardCharsets.UTF_8);
    assertEquals(1, collection.getTxInfos().size());
    assertEquals("CONFIRMING", collection.getTxInfos().get(txId).getTxStatus());
    assertNull(TccTxInfoUploadUtils.getTccTxInfoCollection());
  }
}
