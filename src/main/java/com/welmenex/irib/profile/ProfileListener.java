/*
 * Callbacks that profile fragments use to have their host switch pages, send profile updates or
 * fetches, and close to splash.
 */
package com.welmenex.irib.profile;

import com.welmenex.irib.profile.ProfileHelper.ProfilePage;

interface ProfileListener {

    void showPage(ProfilePage page);

    void updateProfile(String name, int birthYear, boolean isMale);

    void closeToSplash();

    void showProfilePage();

    void showEditProfile();

    void fetchProfile();
}
