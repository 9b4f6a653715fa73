/*
 * Three shared instances handle discovery, KPI and span records, and the private constructor
 * allows no others; send is synchronized per instance, so concurrent records to one file do not
 * interleave.
 */
package com.huawei.paas.cse.tracing.apm.sender;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends each record, followed by a line break, to a file of its own in the working directory.
 */
public final class FileDataSender implements DataSender {
  private static final Logger LOGGER = LoggerFactory.getLogger(FileDataSender.class);

  public static final FileDataSender DISC_DATA_SENDER = new FileDataSender("apm_discovery.dat");

  public static final FileDataSender KPI_DATA_SENDER = new FileDataSender("apm_kpi.dat");

  public static final FileDataSender SPAN_DATA_SENDER = new FileDataSender("apm_span.dat");

  private final String fileName;

  private FileDataSender(String fileName) {
    this.fileName = fileName;
  }

  @Override
  public synchronized void send(byte[] data) {
    // The file is opened in append mode and closed on every call, so earlier data stays; a failed
    // write is only logged and that record is dropped.
    try (OutputStream out = new FileOutputStream(fileName, true)) {
      out.write(data);
      out.write('\n');
    } catch (IOException e) {
      LOGGER.error("failed to write apm data to {}", fileName, e);
    }
  }
}
