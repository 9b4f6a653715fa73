package example;

import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.apache.servicecomb.foundation.common.utils.Log4jUtils;
import org.apache.servicecomb.provider.springmvc.reference.RestTemplateBuilder;
import org.apache.servicecomb.serviceregistry.client.LocalServiceRegistryClientImpl;

/**
 * Boots the host with the local registry, calls its own operation through the consumer chain and
 * prints the answer.
 */
public final class ExampleMain {
  private ExampleMain() {
  }

  public static void main(String[] args) throws Exception {
    // A service that calls itself needs no entries in the local registry file.
    if (System.getProperty(LocalServiceRegistryClientImpl.LOCAL_REGISTRY_FILE_KEY) == null) {
      System.setProperty(LocalServiceRegistryClientImpl.LOCAL_REGISTRY_FILE_KEY, "local-registry.yaml");
    }
    Log4jUtils.init();
    BeanUtils.init();

    String name = args.length > 0 ? args[0] : "ServiceComb";
    System.out.println(RestTemplateBuilder.create()
        .getForObject("cse://example/hello/sayHi?name=" + name, String.class));
    System.exit(0);
  }
}
