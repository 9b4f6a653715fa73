package com.huawei.paas.cse.tracing.apm.sender;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes to the named pipe at a path, opened on the first send and kept open. Each record goes as
 * one frame: its category (1 discovery, 2 KPI, 3 spans) and its length as 4-byte big-endian ints,
 * then its bytes, so that one reader can tell the senders sharing a pipe apart.
 */
public class NamedPipeDataSender implements DataSender {
  private static final Logger LOGGER = LoggerFactory.getLogger(NamedPipeDataSender.class);

  private final String path;

  private final int category;

  private OutputStream pipe;

  public NamedPipeDataSender(String path, int category) {
    this.path = path;
    this.category = category;
  }

  @Override
  public synchronized void send(byte[] data) {
    try {
      if (pipe == null) {
        // blocks until the collector opens the pipe for reading
        pipe = new FileOutputStream(path);
      }
      pipe.write(ByteBuffer.allocate(8 + data.length).putInt(category).putInt(data.length).put(data).array());
      pipe.flush();
    } catch (IOException e) {
      LOGGER.error("failed to write apm data to pipe {}", path, e);
    }
  }
}
