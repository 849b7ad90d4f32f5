/*
 * Generic getter and setter pair for reading and replacing one value.
 */
package com.milelor.fwip.portal.misc.my_util;

public interface Access<T> {

    T get();

    void set(T newValue);
}
