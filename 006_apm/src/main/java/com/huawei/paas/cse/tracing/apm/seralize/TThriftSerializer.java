/*
 * Turns a thrift struct into bytes with thrift's binary protocol, building a new TSerializer on
 * each call, so an instance holds no state.
 */
package com.huawei.paas.cse.tracing.apm.seralize;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;

/**
 * The thrift binary form of a thrift struct.
 */
public class TThriftSerializer {
  public byte[] serialize(TBase<?, ?> struct) throws TException {
    return new TSerializer(new TBinaryProtocol.Factory()).serialize(struct);
  }
}
