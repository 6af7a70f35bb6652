/*
 * Plain holder of a user's stored fields with small checks: userId "0" means not logged in, gender
 * "1" is male and "2" female, and credit 1234567 formats as "1,234,567".
 */
package com.welmenex.account;

import java.util.Locale;

public final class UserProfile {

    public String name;
    public String userId = "0";
    public String token;
    public String email;
    public String mobile;
    public int level;
    public int credit;

    public String gender = "0";
    public int birthYear;


    public final boolean isLoggedIn() {
        return ! userId.equals("0");
    }

    public final boolean isMale() {
        return gender.equals("1");
    }

    public final boolean isFemale() {
        return gender.equals("2");
    }

    public final String formatCredit() {
        return String.format(Locale.US,"%,d", credit);
    }
}
