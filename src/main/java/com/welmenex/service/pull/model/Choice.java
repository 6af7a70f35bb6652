/*
 * A plain holder of one answer's id and display text.
 */
package com.welmenex.service.pull.model;

/**
 * One answer of a question; its id is sent back as the chosen answer.
 */
public class Choice {

    public int id;
    public String text;
}
