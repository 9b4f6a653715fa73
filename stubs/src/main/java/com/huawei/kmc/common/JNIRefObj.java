/*
 * Stand-in for the native key-management library (KMC), which is not available: an opaque handle
 * to a native object.
 */
package com.huawei.kmc.common;

public class JNIRefObj {
}
