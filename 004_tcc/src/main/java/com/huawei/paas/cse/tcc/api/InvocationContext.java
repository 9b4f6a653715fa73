/*
 * Holds a call's target and arguments as fields fixed at construction and read only through
 * getters. Jackson rebuilds it from the JSON properties targetClass, methodName, parameterTypes
 * and args, and Java serialization can carry it too. The getters return the stored arrays
 * themselves, not copies.
 */
package com.huawei.paas.cse.tcc.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A method to call later: its class, name, parameter types and arguments.
 */
public class InvocationContext implements Serializable {

  private static final long serialVersionUID = -7969140711432461165L;

  private Class<?> targetClass;

  private String methodName;

  private Class<?>[] parameterTypes;

  private Object[] args;

  @JsonCreator
  public InvocationContext(@JsonProperty("targetClass") Class<?> targetClass,
      @JsonProperty("methodName") String methodName,
      @JsonProperty("parameterTypes") Class<?>[] parameterTypes,
      @JsonProperty("args") Object... args) {
    this.targetClass = targetClass;
    this.methodName = methodName;
    this.parameterTypes = parameterTypes;
    // Stored as passed; a caller that lists one argument, as Ledger.participant does, gets a
    // one-element array.
    this.args = args;
  }

  public Class<?> getTargetClass() {
    return targetClass;
  }

  public String getMethodName() {
    return methodName;
  }

  public Class<?>[] getParameterTypes() {
    return parameterTypes;
  }

  public Object[] getArgs() {
    return args;
  }
}
