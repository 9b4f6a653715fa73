package com.huawei.paas.encrypt.cbb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The key home of the tests (KEY_HOME, set by the build) and the key tools run as commands.
 */
public final class KeyHome {
  public static final File DIR = new File(System.getenv("KEY_HOME"));

  private KeyHome() {
  }

  /** A new key home holding only the base.ksf and work.ksf that InitKey writes. */
  public static void initKeys() throws IOException {
    FileUtils.deleteDirectory(DIR);
    DIR.mkdirs();
    InitKey.main(new String[0]);
  }

  public static File file(String name) {
    return new File(DIR, name);
  }

  /** Runs a main class in a JVM of its own, as its command does; gives exit status and output. */
  public static String[] run(Class<?> main, String... args) throws Exception {
    return run(new ProcessBuilder(), main, args);
  }

  /** The same, in the environment and working directory that the given builder sets. */
  public static String[] run(ProcessBuilder builder, Class<?> main, String... args) throws Exception {
    String[] command = new String[4 + args.length];
    command[0] = System.getProperty("java.home") + "/bin/java";
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = main.getName();
    System.arraycopy(args, 0, command, 4, args.length);
    Process process = builder.command(command).redirectErrorStream(true).start();
    String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
    return new String[] {String.valueOf(process.waitFor()), output};
  }
}
