/*
 * Filled through setters. Annotations and binary annotations are appended to lists that start
 * empty and are never replaced, so their getters never return null; the getters hand out those
 * live lists. The tests expect parentId 0 on provider spans.
 */
package com.huawei.paas.cse.tracing.span;

import java.util.ArrayList;
import java.util.List;

/**
 * One traced call as one side saw it; written as JSON through its getters.
 */
public class Span {
    private long traceId;

    private long id;

    private long parentId;

    private String name;

    /**
     * Insertion order is kept; the tests read the first two values as "cs,cr" or "sr,ss".
     */
    private List<Annotation> annotations = new ArrayList<>();

    private List<BinaryAnnotation> binaryAnnotations = new ArrayList<>();

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public void addAnnotation(Annotation annotation) {
        annotations.add(annotation);
    }

    public List<BinaryAnnotation> getBinaryAnnotations() {
        return binaryAnnotations;
    }

    public void addBinaryAnnotation(BinaryAnnotation binaryAnnotation) {
        binaryAnnotations.add(binaryAnnotation);
    }
}
