/*
 * Exercises SpanFileAppender's rolling directly, without booting ServiceComb. Each test sets up an
 * appender on a fresh folder under target, activates it and calls rollOver. One test checks that
 * rolled files, named by the time to the second, are capped at maxBackupIndex, counting an older
 * rolled file and ignoring unrelated names. The other checks that a rename which cannot happen
 * leaves appends going to the same active file.
 */
package com.huawei.paas.cse.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.huawei.paas.cse.tracing.span.SpanFileAppender;

public class TraceFileAppenderTest {
  @Test
  public void keepsAtMostMaxBackupIndexRolledFilesCountingOldOnes() throws Exception {
    File dir = new File("target/roll");
    FileUtils.deleteDirectory(dir);
    dir.mkdirs();
    // Its name has the rolled-file form, so it counts toward maxBackupIndex together with the
    // files rolled here.
    File old = new File(dir, "x_talc_20200101000000.dat");
    old.createNewFile();
    // Unrelated to the appender's file name, so it must survive rolling.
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
    // Three rolls plus the older rolled file make four, capped at two, alongside the active file
    // and other.dat. names.toString() shows the listing on failure.
    assertEquals(names.toString(), 4, names.size());
    assertEquals("other.dat", names.get(0));
    assertEquals("x_talc.dat", names.get(1));
    assertTrue(names.get(2), names.get(2).matches("x_talc_\\d{14}\\.dat"));
    assertTrue(names.get(3), names.get(3).matches("x_talc_\\d{14}\\.dat"));
  }

  @Test
  public void failedRenameKeepsWritingToTheActiveFile() throws Exception {
    File dir = new File("target/roll-fail");
    FileUtils.deleteDirectory(dir);
    dir.mkdirs();
    SpanFileAppender appender = new SpanFileAppender();
    File active = new File(dir, "y_talc.dat");
    appender.setFile(active.getPath());
    appender.setMaxBackupIndex(2);
    appender.setLogPermission("rw-------");
    appender.setLayout(new PatternLayout("%m%n"));
    appender.activateOptions();
    appender.doAppend(new LoggingEvent(null, Logger.getRootLogger(), Level.INFO, "before", null));
    // a folder that is not empty under each name the rolled file may take, so the rename fails
    long now = System.currentTimeMillis();
    for (int second = 0; second < 3; second++) {
      String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now + second * 1000L));
      new File(dir, "y_talc_" + time + ".dat/taken").mkdirs();
    }
    appender.rollOver();
    appender.doAppend(new LoggingEvent(null, Logger.getRootLogger(), Level.INFO, "after", null));
    // Both lines in the active file show that it stayed open and was not renamed away.
    assertEquals("before\nafter\n", FileUtils.readFileToString(active, StandardCharsets.UTF_8));
  }
}
