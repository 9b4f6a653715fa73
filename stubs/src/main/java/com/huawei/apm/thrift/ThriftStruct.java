/*
 * Stand-in for the APM collector's thrift types, which are not available: the base of the plain
 * thrift structs TDiscoveryInfo and TKpiMessage.
 */
package com.huawei.apm.thrift;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TBase;
import org.apache.thrift.TEnum;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Writes and reads the fields a subclass names, in that order with ids from 1, through libthrift's
 * protocols; unset (null) fields are left out. Strings and binaries are STRING, int I32, long I64,
 * enums their I32 value, lists LIST.
 */
public abstract class ThriftStruct<T extends ThriftStruct<T>> implements TBase<T, TFieldIdEnum> {
  private static final long serialVersionUID = 1L;

  private final String[] fieldNames;

  protected ThriftStruct(String... fieldNames) {
    this.fieldNames = fieldNames;
  }

  private Field field(int index) {
    try {
      Field field = getClass().getDeclaredField(fieldNames[index]);
      field.setAccessible(true);
      return field;
    } catch (NoSuchFieldException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Class<?> elementType(Field field) {
    return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
  }

  private static byte typeOf(Class<?> type) {
    if (type == int.class || type == Integer.class || TEnum.class.isAssignableFrom(type)) {
      return TType.I32;
    }
    if (type == long.class || type == Long.class) {
      return TType.I64;
    }
    if (type == boolean.class || type == Boolean.class) {
      return TType.BOOL;
    }
    return List.class.isAssignableFrom(type) ? TType.LIST : TType.STRING;
  }

  @Override
  public void write(TProtocol out) throws TException {
    out.writeStructBegin(new TStruct(getClass().getSimpleName()));
    for (int i = 0; i < fieldNames.length; i++) {
      Field field = field(i);
      Object value = get(field);
      if (value != null) {
        out.writeFieldBegin(new TField(fieldNames[i], typeOf(field.getType()), (short) (i + 1)));
        if (value instanceof List) {
          Class<?> elementType = elementType(field);
          out.writeListBegin(new TList(typeOf(elementType), ((List<?>) value).size()));
          for (Object element : (List<?>) value) {
            writeValue(out, element);
          }
          out.writeListEnd();
        } else {
          writeValue(out, value);
        }
        out.writeFieldEnd();
      }
    }
    out.writeFieldStop();
    out.writeStructEnd();
  }

  private static void writeValue(TProtocol out, Object value) throws TException {
    if (value instanceof Integer) {
      out.writeI32((Integer) value);
    } else if (value instanceof TEnum) {
      out.writeI32(((TEnum) value).getValue());
    } else if (value instanceof Long) {
      out.writeI64((Long) value);
    } else if (value instanceof Boolean) {
      out.writeBool((Boolean) value);
    } else if (value instanceof ByteBuffer) {
      out.writeBinary((ByteBuffer) value);
    } else {
      out.writeString((String) value);
    }
  }

  @Override
  public void read(TProtocol in) throws TException {
    in.readStructBegin();
    for (TField header = in.readFieldBegin(); header.type != TType.STOP; header = in.readFieldBegin()) {
      Field field = header.id >= 1 && header.id <= fieldNames.length ? field(header.id - 1) : null;
      if (field == null || header.type != typeOf(field.getType())) {
        TProtocolUtil.skip(in, header.type);
      } else if (header.type == TType.LIST) {
        TList list = in.readListBegin();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < list.size; i++) {
          values.add(readValue(in, elementType(field)));
        }
        in.readListEnd();
        set(field, values);
      } else {
        set(field, readValue(in, field.getType()));
      }
      in.readFieldEnd();
    }
    in.readStructEnd();
  }

  private static Object readValue(TProtocol in, Class<?> type) throws TException {
    if (type == SpanType.class) {
      return SpanType.findByValue(in.readI32());
    }
    switch (typeOf(type)) {
      case TType.I32:
        return in.readI32();
      case TType.I64:
        return in.readI64();
      case TType.BOOL:
        return in.readBool();
      default:
        return type == ByteBuffer.class ? in.readBinary() : in.readString();
    }
  }

  private Object get(Field field) {
    try {
      return field.get(this);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private void set(Field field, Object value) {
    try {
      field.set(this, value);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Binary fields print only as a count of remaining bytes, where generated thrift toString prints
   * the bytes in hex. Equals and hashCode are not overridden either, so two structs are equal only
   * when they are the same object, unlike generated structs.
   */
  @Override
  public String toString() {
    StringBuilder text = new StringBuilder(getClass().getSimpleName()).append('(');
    for (int i = 0; i < fieldNames.length; i++) {
      Object value = get(field(i));
      text.append(i == 0 ? "" : ", ").append(fieldNames[i]).append(':')
          .append(value instanceof ByteBuffer ? ((ByteBuffer) value).remaining() + " bytes" : value);
    }
    return text.append(')').toString();
  }

  /**
   * This and every TBase method below throw UnsupportedOperationException, while thrift-generated
   * structs implement field lookup, copying, clearing and ordering.
   */
  @Override
  public TFieldIdEnum fieldForId(int fieldId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isSet(TFieldIdEnum field) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object getFieldValue(TFieldIdEnum field) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setFieldValue(TFieldIdEnum field, Object value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public TBase<T, TFieldIdEnum> deepCopy() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int compareTo(T other) {
    throw new UnsupportedOperationException();
  }
}
