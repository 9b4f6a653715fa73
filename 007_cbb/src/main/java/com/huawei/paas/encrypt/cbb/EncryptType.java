package com.huawei.paas.encrypt.cbb;

/**
 * KMC2 is declared before KMC1, so ordinal() does not follow the number in the name.
 */
public enum EncryptType {

    /**
     * remote encrypt by JnRemoteKmcProvider jar package
     */
    KMC2,

    /**
     * local encrypt by JnAgentKmcProvider.jar
     */
    KMC1,

    /**
     * remote encrypt by service center
     */
    CLOUDSOP;
}
