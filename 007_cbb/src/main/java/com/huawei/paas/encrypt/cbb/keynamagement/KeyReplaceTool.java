/*
 * Command-line entry that loads a KeyModify implementation by class name through reflection and
 * runs the named operation. It creates the instance with the no-argument constructor and matches
 * the operation case-insensitively against MODIFY, BACKUP and ROLLBACK. It reports only through
 * the exit status: 0 when the operation returns true, and 1 with a message otherwise.
 */
package com.huawei.paas.encrypt.cbb.keynamagement;

import java.io.PrintWriter;

public class KeyReplaceTool {
    private static void print(String msg) {
        // A new writer is made on each call and flushed at once, so the text reaches standard
        // output before any following System.exit.
        PrintWriter out = new PrintWriter(System.out);
        out.write(msg);
        out.flush();
    }

    private static void usage() {
        print("Usage:\n");
        print("\tKeyReplaceTool className operation\n\n");
        print("\tclassName: Implementation class for interface KeyModify.\n");
        print("\toperation: Operations defined in KeyModify, which are MODIFY/BACKUP/ROLLBACK.\n");

        System.exit(1);
    }

    private static void error(String msg) {
        print(msg);
        print("\n");
        System.exit(1);
    }

    private static void success() {
        System.exit(0);
    }

    /**
     * Returns null when the class cannot be found, instantiated or accessed, which main reports as
     * a bad class name.
     */
    private static KeyModify newClass(String className) {
        Class clazz;
        try {
            clazz = Class.forName(className);
            return (KeyModify) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public static void main(String[] args) {
        // usage and error end the process, so later lines only run with exactly two arguments and
        // a created instance.
        if (args.length != 2) {
            usage();
        }

        KeyModify modify = newClass(args[0]);
        if (modify == null) {
            error("Bad className.");
        }

        boolean result = false;
        if (KeyModify.MODIFY.equalsIgnoreCase(args[1])) {
            result = modify.modify();
        } else if (KeyModify.BACKUP.equalsIgnoreCase(args[1])) {
            result = modify.backup();
        } else if (KeyModify.ROLLBACK.equalsIgnoreCase(args[1])) {
            result = modify.rollback();
        } else {
            error("Bad operation.");
        }

        if (result) {
            success();
        }
        else {
            error("Failed to execute operation.");
        }
    }
}
