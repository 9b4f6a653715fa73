/*
 * Rewrites a URI whose authority names a service into one aimed at a concrete instance address,
 * keeping scheme, path, query and fragment. A static map keeps one SEPLoadbalance per name, so the
 * round-robin position carries across calls.
 */
package com.huawei.paas.cse.adapter.spingmvc;

import com.huawei.paas.cse.adapter.springmvc.impl.SEPLoadbalance;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a loadbalancer calculator
 *
 */
public final class Loadbalancer {
	private Loadbalancer() {
	}

	private static final Map<String, SEPLoadbalance> LOADBALANCERS = new ConcurrentHashMap<String, SEPLoadbalance>();

	private static final Object LOCK = new Object();

	/***
	 * calculate target SEP address during discovery
	 *
	 * @param original
	 * @return new URI
	 * @throws IOException
	 */
	public static URI replaceURI(URI original) throws IOException {
		String serviceName = original.getAuthority();
		SEPLoadbalance loadbalance = LOADBALANCERS.get(serviceName);
		if (null == loadbalance) {
			// Re-checked under the lock so concurrent misses for one name create a single
			// balancer.
			synchronized (LOCK) {
				loadbalance = LOADBALANCERS.get(serviceName);
				if (null == loadbalance) {
					loadbalance = new SEPLoadbalance(serviceName);
					LOADBALANCERS.put(serviceName, loadbalance);
				}
			}
		}
		String server = loadbalance.chooseSEPInstanceAddress();
		if (null == server) {
			throw new IOException("no server found.");
		}
		URI newUrl;
		try {
			newUrl = new URI(original.getScheme(), server, original.getPath(),
					original.getQuery(), original.getFragment());
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage());
		}
		return newUrl;

	}
}
