/*
 * Plain holder of four strings, filled either field by field after the empty constructor or all at
 * once by the four-argument one, in the order price, date, type, payload.
 */
package com.welmenex.irib.market.model;

/**
 * One row of the account's transactions: amount, date and type as the server words them, and the
 * payload it names (the product, the provider or the credit bought). The header row of the list is
 * a Transaction too, holding the column titles.
 */
public class Transaction {

    public String price, date, type, payload;

    public Transaction() {
    }

    public Transaction(String price, String date, String type, String payload) {
        this.price = price;
        this.date = date;
        this.type = type;
        this.payload = payload;
    }
}
