/*
 * A plain pair of key and value strings with no behavior of its own.
 */
package com.welmenex.irib.market.model;

public final class Option {
    public String key, value;
}
