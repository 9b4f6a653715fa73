/*
 * Spring rest template that accepts a URI only when its authority names a service with an instance
 * carrying a nodeIP property. It sends such requests over HTTPS to that nodeIP on a fixed port.
 * The constructor builds the TLS client from SSL options under the cloudsop.consumer key.
 * isAcceptable and createRequest both pick an instance through the same per-service
 * SEPLoadbalance, so acceptability checks also advance the shared round-robin counter.
 */
package com.huawei.paas.cse.adapter.springmvc.impl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.HttpClients;
import org.apache.servicecomb.foundation.ssl.SSLCustom;
import org.apache.servicecomb.foundation.ssl.SSLManager;
import org.apache.servicecomb.foundation.ssl.SSLOption;
import org.apache.servicecomb.foundation.ssl.SSLOptionFactory;
import org.apache.servicecomb.provider.springmvc.reference.AcceptableRestTemplate;
import org.apache.servicecomb.serviceregistry.api.registry.MicroserviceInstance;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class CloudSOPRestTemplate extends AcceptableRestTemplate {
    /**
     * Used as the key for both the SSL option factory and the configuration fallback.
     */
    private static final String SSL_KEY = "cloudsop.consumer";

    private static final String CLOUDSOP_NODE_KEY = "nodeIP";

    /**
     * Port appended to every rewritten authority, whatever port the original URI had.
     */
    private static final String CLOUDSOP_IR_PORT = "32018";

    private static final String CLOUDSOP_SCHEMA = "https";

    /**
     * One balancer per service name, created lazily and never removed, shared by acceptance checks
     * and request creation.
     */
    private Map<String, SEPLoadbalance> loadbalancers = new ConcurrentHashMap<String, SEPLoadbalance>();

    private final Object lock = new Object();

    public CloudSOPRestTemplate() {
        SSLOptionFactory factory = SSLOptionFactory.createSSLOptionFactory(SSL_KEY, null);
        SSLOption option;
        // A configured factory takes priority; without one, options are read from configuration
        // under the same key.
        if (factory == null) {
            option = SSLOption.buildFromYaml(SSL_KEY, null);
        } else {
            option = factory.createSSLOption();
        }

        SSLCustom custom = SSLCustom.createSSLCustom(option.getSslCustomClass());
        SSLContext sslContext = SSLManager.createSSLContext(option, custom);

        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        HostnameVerifier verifier;
        // With CN host checking on, the peer certificate must match the target host, which here is
        // the nodeIP.
        if (option.isCheckCNHost()) {
            verifier = new DefaultHostnameVerifier();
        } else {
            // host name check is switched off by the ssl configuration
            verifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    return true;
                }
            };
        }
        HttpClient httpClient = HttpClients.custom()
                .setSSLContext(sslContext)
                .setSSLHostnameVerifier(verifier)
                .build();
        // Installing this factory makes every request created through getRequestFactory use the
        // TLS context and verifier above.
        requestFactory.setHttpClient(httpClient);
        setRequestFactory(requestFactory);
    }

    @Override
    public boolean isAcceptable(String uri) {
        try {
            // An unparsable URI is answered with false instead of an exception.
            return isAcceptable(new URI(uri));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @Override
    public boolean isAcceptable(URI uri) {
        MicroserviceInstance instance = findMicroserviceInstance(uri);
        // An instance without the nodeIP property cannot be rewritten, so it counts as not
        // acceptable; a service with no instances yields null and therefore false.
        if (instance != null && instance.getProperties().get(CLOUDSOP_NODE_KEY) != null) {
            return true;
        }
        return false;
    }

    @Override
    protected ClientHttpRequest createRequest(URI url, HttpMethod method) throws IOException {
        MicroserviceInstance instance = findMicroserviceInstance(url);
        // The round robin may pick an instance other than the one isAcceptable checked; one
        // without a nodeIP cannot be reached either.
        if (instance == null || instance.getProperties().get(CLOUDSOP_NODE_KEY) == null) {
            throw new IOException("No available instance find.");
        }

        String realIP = instance.getProperties().get(CLOUDSOP_NODE_KEY);
        URI newUrl;
        try {
            newUrl = new URI(CLOUDSOP_SCHEMA, realIP + ":" + CLOUDSOP_IR_PORT, url.getPath(), url.getQuery(),
                    url.getFragment());
        } catch (URISyntaxException e) {
            // Only the message survives; the URISyntaxException itself is not chained.
            throw new IOException(e.getMessage());
        }

        return this.getRequestFactory().createRequest(newUrl, method);
    }

    private MicroserviceInstance findMicroserviceInstance(URI uri) {
        String serviceName = uri.getAuthority();
        SEPLoadbalance loadbalance = loadbalancers.get(serviceName);
        if (loadbalance == null) {
            // Re-checked under the lock so concurrent first calls for a name share a single
            // balancer.
            synchronized (lock) {
                loadbalance = loadbalancers.get(serviceName);
                if (loadbalance == null) {
                    loadbalance = new SEPLoadbalance(serviceName);
                    loadbalancers.put(serviceName, loadbalance);
                }
            }
        }
        // Returns null when the service currently has no registered instances.
        return loadbalance.chooseMicroserviceInstance();
    }
}
