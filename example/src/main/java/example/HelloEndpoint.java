/*
 * Serves one ServiceComb REST operation: a GET on /hello/sayHi that answers with a greeting built
 * from the name query parameter.
 */
package example;

import org.apache.servicecomb.provider.rest.common.RestSchema;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The one operation the example service exposes.
 */
@RestSchema(schemaId = "hello")
@RequestMapping(path = "/hello")
public class HelloEndpoint {
  @GetMapping(path = "/sayHi")
  public String sayHi(@RequestParam(name = "name") String name) {
    // An empty name gives "Hi " with a trailing space.
    return "Hi " + name;
  }
}
