package com.huawei.paas.cse.adapter.springmvc.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.apache.servicecomb.serviceregistry.api.registry.MicroserviceInstance;
import org.apache.servicecomb.serviceregistry.cache.InstanceCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Round-robin chooser over the registry's instances of one service, looked up by the caller's own
 * appId.
 */
public class SEPLoadbalance {
	private static final Logger LOG = LoggerFactory.getLogger(SEPLoadbalance.class);

	private AtomicInteger index = new AtomicInteger(0);

	private volatile InstanceCache instanceCache;

	private volatile List<MicroserviceInstance> microServiceInstances;

	public SEPLoadbalance(String microserviceName) {
		this.instanceCache = new InstanceCache(
				RegistryUtils.getMicroservice().getAppId(), microserviceName,
				"latest", null);
		microServiceInstances = new ArrayList<MicroserviceInstance>();

	}

	private List<MicroserviceInstance> find() {
		InstanceCache newCache = RegistryUtils.getInstanceCacheManager()
				.getOrCreate(instanceCache.getAppId(),
						instanceCache.getMicroserviceName(),
						instanceCache.getMicroserviceVersionRule());

		// The list is rebuilt only when the registry cache has changed. Otherwise the previous
		// list is returned as is. A rebuilt list replaces the old one, which is never changed, so
		// a caller still holding it reads a consistent list.
		if (instanceCache.cacheChanged(newCache)) {
			instanceCache = newCache;
			buildMicroServiceInstances();
		}

		return microServiceInstances;
	}

	private void buildMicroServiceInstances() {
		List<MicroserviceInstance> instances = new ArrayList<MicroserviceInstance>();

		for (MicroserviceInstance instance : instanceCache.getInstanceMap()
				.values()) {
			instances.add(instance);
		}
		microServiceInstances = instances;
	}

	/**
	 * choose a MicroserviceInstance's Address from instanceList
	 * 
	 * @return
	 */
	public String chooseSEPInstanceAddress() {
		try {
			MicroserviceInstance instance = chooseMicroserviceInstance();
			if (instance == null || instance.getEndpoints().size() == 0) {
				return null;
			}
			// Only the first endpoint is used. Its authority (host:port) is returned and the
			// endpoint's scheme is discarded.
			URI uri = new URI(instance.getEndpoints().get(0));
			return uri.getAuthority();
		} catch (URISyntaxException e) {
			LOG.error("URL not valid from loadbalancer");
			// Returns null for a missing instance, for no endpoints, and for a malformed endpoint
			// alike.
			return null;
		}
	}

	/**
	 * choose a MicroserviceInstance from instanceList
	 * 
	 * @return
	 */
	public MicroserviceInstance chooseMicroserviceInstance() {
		List<MicroserviceInstance> microServiceInstances = find();
		if (microServiceInstances.size() == 0)
			return null;
		// Once the counter passes Integer.MAX_VALUE it goes negative, and the remainder lies in
		// (-size, 0]. abs brings it back into range, for example -7 % 3 = -1, which gives 1.
		int position = Math.abs(index.getAndIncrement()
				% microServiceInstances.size());
		return microServiceInstances.get(position);
	}
}
