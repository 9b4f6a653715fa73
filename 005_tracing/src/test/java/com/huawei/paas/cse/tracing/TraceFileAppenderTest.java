package com.huawei.paas.cse.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.PatternLayout;
import org.junit.Test;

import com.huawei.paas.cse.tracing.span.SpanFileAppender;

public class TraceFileAppenderTest {
  @Test
  public void keepsAtMostMaxBackupIndexRolledFilesCountingOldOnes() throws Exception {
    File dir = new File("target/roll");
    FileUtils.deleteDirectory(dir);
    dir.mkdirs();
    File old = new File(dir, "x_talc_20200101000000.dat");
    old.createNewFile();
    new File(dir, "other.dat").createNewFile();

    SpanFileAppender appender = new SpanFileAppender();
    appender.setFile(new File(dir, "x_talc.dat").getPath());
    appender.setMaxBackupIndex(2);
    appender.setLogPermission("rw-------");
    appender.setLayout(new PatternLayout("%m%n"));
    appender.activateOptions();
    for (int i = 0; i < 3; i++) {
      // rolled names carry the time to the second
      Thread.sleep(1100);
      appender.rollOver();
    }

    List<String> names = Arrays.stream(dir.list()).sorted().collect(Collectors.toList());
    assertEquals(names.toString(), 4, names.size());
    assertEquals("other.dat", names.get(0));
    assertEquals("x_talc.dat", names.get(1));
    assertTrue(names.get(2), names.get(2).matches("x_talc_\\d{14}\\.dat"));
    assertTrue(names.get(3), names.get(3).matches("x_talc_\\d{14}\\.dat"));
  }
}
