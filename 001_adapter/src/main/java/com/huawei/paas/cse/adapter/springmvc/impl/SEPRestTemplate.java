/*
 * Spring RestTemplate that treats a request URL's authority as a service name. It swaps that
 * authority for the host and port of an instance's first registered endpoint, picked round robin
 * by a per-service SEPLoadbalance. Scheme, path, query and fragment are kept.
 */
package com.huawei.paas.cse.adapter.springmvc.impl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/***
 * Override the server side address during discovery.
 *
 */
public class SEPRestTemplate extends RestTemplate {

	private Map<String, SEPLoadbalance> loadbalancers = new ConcurrentHashMap<String, SEPLoadbalance>();

	private final Object lock = new Object();

	/**
	 * Routes requests through an Apache HttpClient that uses the given SSL context and hostname
	 * verifier.
	 */
	public SEPRestTemplate(SSLContext sslContext,
			HostnameVerifier hostnameVerifier) {
		HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
		HttpClient httpClient = HttpClients.custom()
				.setSSLContext(sslContext)
				.setSSLHostnameVerifier(hostnameVerifier).build();
		requestFactory.setHttpClient(httpClient);
		setRequestFactory(requestFactory);
	}

	/**
	 * Keeps RestTemplate's default request factory.
	 */
	public SEPRestTemplate() {
		super();
	}

	/**
	 * Create the server address which is calculated during service discovery.
	 */
	@Override
	protected ClientHttpRequest createRequest(URI url, HttpMethod method)
			throws IOException {
		String serviceName = url.getAuthority();
		SEPLoadbalance loadbalance = loadbalancers.get(serviceName);
		if (null == loadbalance) {
			// Re-read under the lock so concurrent first requests share one balancer and its
			// counter.
			synchronized (lock) {
				loadbalance = loadbalancers.get(serviceName);
				if (null == loadbalance) {
					loadbalance = new SEPLoadbalance(serviceName);
					loadbalancers.put(serviceName, loadbalance);
				}
			}
		}
		// Null when the service has no instances or its first endpoint has no parsable address.
		String server = loadbalance.chooseSEPInstanceAddress();
		if (null == server) {
			throw new IOException("no server found.");
		}
		URI newUrl;
		try {
			newUrl = new URI(url.getScheme(), server, url.getPath(),
					url.getQuery(), url.getFragment());
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage());
		}

		return this.getRequestFactory().createRequest(
				newUrl, method);
	}
}
