/*
 * A span's host, built by chaining withIp and withPort on newEndpoint(); both stay null until set.
 */
package com.huawei.paas.cse.tracing.span;

public class Endpoint {
    private String ip;

    private String port;

    public static Endpoint newEndpoint() {
        return new Endpoint();
    }

    public Endpoint withIp(String ip) {
        this.ip = ip;
        return this;
    }

    public Endpoint withPort(String port) {
        this.port = port;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }
}
