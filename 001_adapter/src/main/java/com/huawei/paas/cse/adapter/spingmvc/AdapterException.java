/*
 * Unchecked exception carrying only a message; registry initialization failures are rethrown as
 * it.
 */
package com.huawei.paas.cse.adapter.spingmvc;

public class AdapterException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AdapterException(String msg) {
        super(msg);
    }
}
