/*
 * Builds transaction-related URIs: the local server's base URI from a servlet request, a
 * transaction id from an enlistment URI, and the coordinator URI found through the service
 * registry and cached in a static field.
 */
package com.huawei.paas.cse.narayana.utils;

import com.huawei.paas.cse.narayana.constants.Constants;
import com.netflix.config.DynamicPropertyFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.servicecomb.serviceregistry.RegistryUtils;
import org.apache.servicecomb.serviceregistry.api.registry.MicroserviceInstance;
import org.apache.servicecomb.serviceregistry.client.ServiceRegistryClient;

public class TxUtils {

    /**
     * Set only by a successful lookup; while no instance advertises a baseURI, it stays null and
     * every call queries the registry again.
     */
    private static String coordinatorUri = null;

    public static String parseBaseURI(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getLocalAddr() + ":" + request.getLocalPort();
    }

    /**
     * Keeps everything after the last slash, so ".../tx/abc" yields "abc"; with no slash,
     * lastIndexOf gives -1 and the whole string is returned.
     */
    public static String getTxId(String durableParticipantEnlistmentURI) {
        return durableParticipantEnlistmentURI.substring(durableParticipantEnlistmentURI.lastIndexOf("/") + 1);
    }

    public static String getCoordinatorURI() {
        if (coordinatorUri != null) {
            return coordinatorUri;
        }

        ServiceRegistryClient client = RegistryUtils.getServiceRegistryClient();
        String serviceId = client.getMicroserviceId(RegistryUtils.getAppId(), Constants.SERVER_NAME, Constants.DEFAULT_VERSION,
                DynamicPropertyFactory.getInstance().getStringProperty("service_description.environment", "").get());

        List<MicroserviceInstance> instances = client.getMicroserviceInstance(serviceId, serviceId);

        // The first instance with a baseURI property wins; the transaction manager path is
        // appended to it.
        for (MicroserviceInstance inst : instances) {
            if (inst.getProperties().get("baseURI") != null) {
                String url = inst.getProperties().get("baseURI");
                coordinatorUri = url + Constants.TX_MANAGER_PATH;
                break;
            }
        }

        return coordinatorUri;
    }
}
