/*
 * A rolling appender that keeps at most maxBackupIndex timestamped backups of the active file,
 * tracked in a ring of file names. The first rollover scans the log directory for earlier backups
 * matching the subclass's key. It sorts them, deletes the surplus oldest ones and seeds the ring.
 * Each later rollover reuses the next ring slot and deletes the backup recorded there. It then
 * renames the active file to a timestamped name and reopens the original name. The ring slot and
 * index are changed only under indexLock.
 */
package com.huawei.paas.cse.tracing;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.helpers.LogLog;
import org.apache.servicecomb.foundation.common.utils.RollingFileAppenderExt;

public abstract class TraceFileAppender extends RollingFileAppenderExt {

  private final Object indexLock = new Object();

  private String[] fileNames;

  private int index = 0;

  private boolean init = false;

  private String fileNameKey;

  public TraceFileAppender(String fileNameKey) {
    this.fileNameKey = fileNameKey;
  }

  public void rollOver() {
    if (!init) {
      initFileArray();
    }

    // With no backups allowed, nothing is renamed and the file keeps growing. A name like x.dat
    // becomes x_<yyyyMMddHHmmss>.dat.
    if (maxBackupIndex > 0) {
      int dotIndex = fileName.lastIndexOf(".");
      String filePostfix = fileName.substring(dotIndex);
      String newFileName = fileName.substring(0, dotIndex) + "_" + localTimeFormatString()
          + filePostfix;
      synchronized (this.indexLock) {
        // The index wraps like a ring. With 3 backups, slots 0, 1 and 2 fill, then slot 0 is
        // reused and the file it names, the oldest, is deleted.
        if (this.index >= maxBackupIndex) {
          this.index = 0;
        }

        String oldFile = this.fileNames[this.index];
        if ((oldFile != null) && (!(oldFile.isEmpty()))) {
          File deleteFile = new File(oldFile);
          if (deleteFile.exists()) {
            boolean succ = deleteFile.delete();
            if (!succ) {
              LogLog.warn("delete file faild");
            }
          }
        }

        this.fileNames[this.index] = newFileName;
        this.index += 1;
      }

      // The current stream is closed first so the file is no longer held open when it is renamed.
      closeFile();

      File file = new File(fileName);
      File target = new File(newFileName);
      boolean result = file.renameTo(target);
      try {
        // Reopens the same name: after a rename not in append mode, so writing continues in a
        // fresh file; after a failed rename in append mode, so writing continues in the same file.
        setFile(fileName, !result, bufferedIO, bufferSize);
      } catch (IOException e) {
        LogLog.error("setFile(" + fileName + ", " + !result + ") call failed.", e);
        return;
      }
    }
  }

  private String localTimeFormatString() {
    DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
    return fmt.format(new Date(System.currentTimeMillis()));
  }

  private void initFileArray() {
    int arraySize = maxBackupIndex;
    this.fileNames = new String[arraySize];

    List<String> oldFileList = getOldFiles();
    int oldFileNumber = oldFileList.size();
    if (oldFileNumber > 0) {
      // Sorting is by path text. For files with a shared prefix, the timestamp suffix makes this
      // oldest first.
      Collections.sort(oldFileList);

      if (oldFileNumber <= arraySize) {
        for (int i = 0; i < oldFileNumber; i++) {
          this.fileNames[i] = oldFileList.get(i);
        }
        this.index = oldFileNumber;
      } else {
        // Example with 5 old files and 3 slots: delNum is 2, so files 0 and 1 are deleted and
        // files 2 to 4 go to slots 0 to 2. Index 3 then wraps to slot 0, the oldest, on the next
        // rollover.
        int delNum = oldFileNumber - arraySize;
        for (int i = 0; i < oldFileNumber; i++) {
          if (i < delNum) {
            File f = new File(oldFileList.get(i));
            if (f.exists()) {
              boolean succ = f.delete();
              if (!succ) {
                LogLog.warn("delete f faild");
              }
            }
          } else {
            this.fileNames[(i + arraySize - oldFileNumber)] = oldFileList.get(i);
          }
        }
        this.index = arraySize;
      }
    }
    this.init = true;
  }

  private List<String> getOldFiles() {
    // A file name without a directory part has no parent, so the current directory is scanned.
    File file = new File(this.fileName).getParentFile();
    if (file == null) {
      file = new File(".");
    }
    ArrayList<String> filePathList = new ArrayList<>();
    if (file.isDirectory()) {
      File[] files = file.listFiles(pathname -> {
        if ((pathname.isFile()) && (pathname.getName().contains(fileNameKey))) {
          return true;
        }
        return false;
      });
      if (files != null) {
        for (File f : files) {
          String fileName = f.getName();
          // Keeps only .dat backups and excludes the active file, whose name ends in the key
          // followed by .dat.
          if (!fileName.endsWith(fileNameKey + ".dat") && fileName.endsWith(".dat")) {
            filePathList.add(f.getPath());
          }
        }
      }
    }
    return filePathList;
  }
}
