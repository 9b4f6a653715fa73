/*
 * Static facade over ServiceComb's RegistryUtils that starts and stops this process's registry
 * client and hands out its own microservice, instance and registry client.
 */
package com.huawei.paas.cse.adapter.spingmvc;

import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.apache.servicecomb.serviceregistry.api.registry.Microservice;
import org.apache.servicecomb.serviceregistry.api.registry.MicroserviceInstance;
import org.apache.servicecomb.serviceregistry.client.ServiceRegistryClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RegistryInitializer {

	private static final Logger LOG = LoggerFactory
			.getLogger(RegistryInitializer.class);

	private RegistryInitializer() {
	}

	/**
	 * init the service register client
	 *
	 * @throws AdapterException
	 */
	public static void initRegistry() throws AdapterException {
		try {
			// init must come before run; a failure in either is logged and rethrown as
			// AdapterException with only the original message.
			RegistryUtils.init();
			RegistryUtils.run();
		} catch (Exception e) {
			LOG.error("", e);
			throw new AdapterException(e.getMessage());
		}
	}

	/**
	 * unregiter self instance
	 *
	 * @return
	 */
	public static boolean unregsiterInstance() {
		try {
			// Any failure during teardown is reported as false rather than thrown.
			RegistryUtils.destory();
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * get self microservice
	 *
	 * @return
	 */
	public static Microservice getSelfMicroservice() {
		// These getters delegate directly to RegistryUtils and return whatever it currently holds.
		return RegistryUtils.getMicroservice();
	}

	/***
	 * get microserviceInstance
	 *
	 * @return
	 */
	public static MicroserviceInstance getSelfMicroserviceInstance() {
		return RegistryUtils.getMicroserviceInstance();
	}

	/***
	 * Get Service discovery client
	 *
	 * @return
	 */
	public static ServiceRegistryClient getServiceRegistryClient() {
		return RegistryUtils.getServiceRegistryClient();
	}
}
