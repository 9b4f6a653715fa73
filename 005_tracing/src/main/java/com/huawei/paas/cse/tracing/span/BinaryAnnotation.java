/*
 * Holds one key, value and type triple attached to a span. It is built fluently through
 * newBinaryAnnotation and the with methods, each of which sets a field and returns the same object
 * so the calls chain. The constants name the keys, types and values that the tracing handlers
 * combine.
 */
package com.huawei.paas.cse.tracing.span;

public class BinaryAnnotation {
    public static final String KEY_RESULT = "result";

    public static final String KEY_APPEND = "append";

    public static final String KEY_TYPE = "type";

    public static final String TYPE_INT8 = "i8";

    public static final String TYPE_STRING = "STRING";

    /**
     * Success and HTTPS share "0", and failure and HTTP share "1", so a value only has meaning
     * together with the key it is paired with.
     */
    public static final String VAULE_SUCCESS = "0";

    public static final String VAULE_FAILURE = "1";

    public static final String VAULE_HTTPS = "0";

    public static final String VAULE_HTTP = "1";

    private String key;

    private String value;

    private String annotationType;

    public static BinaryAnnotation newBinaryAnnotation() {
        return new BinaryAnnotation();
    }

    public BinaryAnnotation withKey(String key) {
        this.key = key;
        return this;
    }

    public BinaryAnnotation withValue(String value) {
        this.value = value;
        return this;
    }

    public BinaryAnnotation withType(String annotationType) {
        this.annotationType = annotationType;
        return this;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAnnotationType() {
        return annotationType;
    }

    public void setAnnotationType(String annotationType) {
        this.annotationType = annotationType;
    }
}
