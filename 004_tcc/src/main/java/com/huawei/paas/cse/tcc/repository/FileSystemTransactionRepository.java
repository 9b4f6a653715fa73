/*
 * Both create and update go through write. It turns the transaction into JSON, wraps those bytes
 * in a TransactionVO with the xid parts, retry count and status and type ordinals, and overwrites
 * the file that fileOf names. findByXid undoes the two JSON layers in reverse order. The root path
 * is read once per instance, when the fields initialise. addErrorTransaction copies the stored
 * file, so it needs an earlier create or update.
 */
package com.huawei.paas.cse.tcc.repository;

import com.huawei.paas.cse.tcc.TccTransactionConfiguration;
import com.huawei.paas.cse.tcc.api.Transaction;
import com.huawei.paas.cse.tcc.api.TransactionRepository;
import com.huawei.paas.cse.tcc.api.TransactionVO;
import com.huawei.paas.cse.tcc.api.TransactionXid;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.transaction.xa.Xid;

import org.apache.commons.codec.binary.Hex;
import org.apache.servicecomb.foundation.common.utils.JsonUtils;

/**
 * Keeps each transaction as a JSON TransactionVO file, named by its xid, under the configured
 * path; a copy of each failed one goes to its "error" folder.
 */
public class FileSystemTransactionRepository implements TransactionRepository {

  private final File root = new File(TccTransactionConfiguration.getFileSystemRepositoryPath());

  private final File errorRoot = new File(root, "error");

  public FileSystemTransactionRepository() {
    // Creates root as well, since errorRoot lies inside it.
    errorRoot.mkdirs();
  }

  @Override
  public void create(Transaction transaction) {
    write(transaction);
  }

  @Override
  public void update(Transaction transaction) {
    write(transaction);
  }

  @Override
  public void delete(Transaction transaction) {
    // File.delete returns false rather than throwing when the file is absent.
    fileOf(transaction.getXid()).delete();
  }

  @Override
  public Transaction findByXid(TransactionXid xid) {
    File file = fileOf(xid);
    if (!file.exists()) {
      // An unknown or deleted xid yields null.
      return null;
    }
    try {
      TransactionVO vo = JsonUtils.readValue(Files.readAllBytes(file.toPath()), TransactionVO.class);
      // The VO's content is the transaction JSON that write stored.
      return JsonUtils.readValue(vo.getContent(), Transaction.class);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void addErrorTransaction(Transaction transaction) {
    File file = fileOf(transaction.getXid());
    try {
      // REPLACE_EXISTING lets a transaction be recorded as failed more than once; with no stored
      // file the copy throws.
      Files.copy(file.toPath(), new File(errorRoot, file.getName()).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void write(Transaction transaction) {
    Xid xid = transaction.getXid();
    try {
      TransactionVO vo = new TransactionVO(fileOf(xid).getName(), xid.getBranchQualifier(),
          JsonUtils.writeValueAsBytes(transaction), xid.getGlobalTransactionId(),
          transaction.getRetriedCount(), transaction.getStatus().ordinal(),
          transaction.getTransactionType().ordinal());
      Files.write(fileOf(xid).toPath(), JsonUtils.writeValueAsBytes(vo));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private File fileOf(Xid xid) {
    // Hex makes any id bytes usable in a file name; e.g. ids with bytes 0x61 0x62 and 0x0a give
    // 6162_0a.
    return new File(root, Hex.encodeHexString(xid.getGlobalTransactionId()) + "_"
        + Hex.encodeHexString(xid.getBranchQualifier()));
  }
}
