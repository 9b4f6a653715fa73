/*
 * Mutable holder for key-file settings: a cipher type and key mode, a master and a standby key
 * file each kept both as a path string and as a File, the two files' modification times, and a
 * Properties object; getters return fields exactly as set, with no defaults or checks, so any
 * unset field is null.
 */
package com.huawei.paas.encrypt.cbb;

import java.io.File;
import java.util.Properties;

public class KmcAttributes {
    private String cipherType;
    private String keyMode;
    /**
     * Path strings and the File fields below are set independently; nothing in this class keeps
     * masterFilePath and masterFile, or the standby pair, in agreement.
     */
    private String masterFilePath;
    private String standbyFilePath;
    private File masterFile;
    private File standbyFile;
    /**
     * Modification times are stored as strings, so any parsing or comparison is left to callers.
     */
    private String keyFileModifiedTime;
    private String standbyKeyFileModifiedTime;
    private Properties properties;

    public String getCipherType() {
        return cipherType;
    }

    public void setCipherType(String cipherType) {
        this.cipherType = cipherType;
    }

    public String getKeyMode() {
        return keyMode;
    }

    public void setKeyMode(String keyMode) {
        this.keyMode = keyMode;
    }

    public String getMasterFilePath() {
        return masterFilePath;
    }

    public void setMasterFilePath(String masterFilePath) {
        this.masterFilePath = masterFilePath;
    }

    public String getStandbyFilePath() {
        return standbyFilePath;
    }

    public void setStandbyFilePath(String standbyFilePath) {
        this.standbyFilePath = standbyFilePath;
    }

    public File getMasterFile() {
        return masterFile;
    }

    public void setMasterFile(File masterFile) {
        this.masterFile = masterFile;
    }

    public File getStandbyFile() {
        return standbyFile;
    }

    public void setStandbyFile(File standbyFile) {
        this.standbyFile = standbyFile;
    }

    public String getKeyFileModifiedTime() {
        return keyFileModifiedTime;
    }

    public void setKeyFileModifiedTime(String keyFileModifiedTime) {
        this.keyFileModifiedTime = keyFileModifiedTime;
    }

    public String getStandbyKeyFileModifiedTime() {
        return standbyKeyFileModifiedTime;
    }

    public void setStandbyKeyFileModifiedTime(String standbyKeyFileModifiedTime) {
        this.standbyKeyFileModifiedTime = standbyKeyFileModifiedTime;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Keeps the given Properties reference itself, so later changes the caller makes to it show
     * through getProperties.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
