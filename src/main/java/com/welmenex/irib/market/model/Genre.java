/*
 * A plain holder for a genre's id, its display name and its item count in local digits.
 */
package com.welmenex.irib.market.model;

public final class Genre {
    public int id;
    public String name, count;
}
