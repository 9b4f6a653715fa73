/*
 * Holds the confirm and cancel invocation descriptions of one participant and runs one of them by
 * reflection, keeping its return value as the response. invoke first resolves a target object. It
 * then finds the public method by name and parameter types, converts any argument that is not yet
 * of the declared type, and calls the method. A target is a Spring bean when the context has one
 * for the class, cached in a static map that every terminator shares. Otherwise it is a new
 * instance of a class that is not an interface.
 */
package com.huawei.paas.cse.tcc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.paas.cse.tcc.api.InvocationContext;
import com.huawei.paas.cse.tcc.utils.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.servicecomb.foundation.common.utils.BeanUtils;
import org.apache.servicecomb.foundation.common.utils.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class Terminator implements Serializable {

  private static final long serialVersionUID = -164958655471605778L;

  private static final Logger LOGGER = LoggerFactory.getLogger(Terminator.class);

  /**
   * The cache holds only Spring beans, so a plain class target is created anew on every call.
   */
  private static Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

  private InvocationContext confirmContext;

  private InvocationContext cancelContext;

  private Object response;

  public Terminator() {
  }

  @JsonCreator
  public Terminator(@JsonProperty("confirmContext") InvocationContext confirmContext,
      @JsonProperty("cancelContext") InvocationContext cancelContext) {
    this.confirmContext = confirmContext;
    this.cancelContext = cancelContext;
  }

  public InvocationContext getConfirmContext() {
    return confirmContext;
  }

  public InvocationContext getCancelContext() {
    return cancelContext;
  }

  public void setConfirmContext(InvocationContext confirmContext) {
    this.confirmContext = confirmContext;
  }

  public void setCancelContext(InvocationContext cancelContext) {
    this.cancelContext = cancelContext;
  }

  /**
   * Transaction treats a non-null response as already done and skips this terminator on later
   * passes.
   */
  public void commit() throws Exception {
    setResponse(invoke(confirmContext));
  }

  public void rollback() throws Exception {
    setResponse(invoke(cancelContext));
  }

  private Object invoke(InvocationContext context) throws Exception {
    String methodName = context.getMethodName();
    // A null or empty name means the phase has nothing to run: an error is logged and null is
    // returned.
    if (StringUtils.isNotEmpty(methodName)) {
      Class<?> cls = context.getTargetClass();
      Object target = getInstance(cls);
      if (target == null) {
        return null;
      }

      // The method is looked up on the target's runtime class, which may differ from the class in
      // the context. Only public methods are found.
      Method method = target.getClass().getMethod(methodName, context.getParameterTypes());
      Object[] args = checkParametersType(context);
      return method.invoke(target, args);
    } else {
      LOGGER.error("invoke an invalid method");
    }
    return null;
  }

  private Object[] checkParametersType(InvocationContext context) {
    Object[] args = context.getArgs();
    Class<?>[] types = context.getParameterTypes();

    if (args == null || types == null) {
      return null;
    }

    // Conversion happens in place, in the context's own array. Example: if args[0] is a Map and
    // types[0] is a bean class, isInstance fails and the map is converted to that class. A String
    // passed for a String parameter is kept as it is.
    for (int idx = 0; idx < args.length; idx++) {
      if (!types[idx].isInstance(args[idx])) {
        args[idx] = JsonUtils.convertValue(args[idx], types[idx]);
      }
    }
    return args;
  }

  public Object getResponse() {
    return response;
  }

  public void setResponse(Object response) {
    this.response = response;
  }

  private static Object getInstance(Class<?> cls) throws Exception {
    Object target = instances.get(cls);
    if (target != null) {
      return target;
    }

    // The map is read a second time under the lock, so two threads racing on the same bean class
    // fetch it from Spring only once.
    synchronized (Terminator.class) {
      target = instances.get(cls);
      if (target != null) {
        return target;
      }

      return getTargetObject(cls);
    }
  }

  private static Object getTargetObject(Class<?> cls) throws InstantiationException, IllegalAccessException {
    Object target;
    try {
      target = BeanUtils.getContext().getBean(cls);
      instances.put(cls, target);
      LOGGER.debug("invoke a spring bean {}", cls.getName());
    } catch (NoSuchBeanDefinitionException e) {
      // An interface with no bean cannot be instantiated, so invoke returns null without calling
      // anything.
      if (cls.isInterface()) {
        LOGGER.error("invoke an interface {}", cls.getName());
        return null;
      }

      LOGGER.debug("invoke a pojo {}", cls.getName());
      target = cls.newInstance();
    }
    return target;
  }
}
