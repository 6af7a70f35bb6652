/*
 * A plain holder of one slide's fields; they stay null or 0 until set.
 */
package com.welmenex.irib.market.model;

/**
 * One slide of the market's home: its link, the colour behind it and its image.
 */
public final class HomeSlide {
    public String link, background;
    public int bgColor;
}
