/*
 * Shows the bio tab: reads the biography, age, nationality and birthplace strings that
 * PersonActivity's pager puts in its arguments and writes them into three text views, leaving the
 * layout as inflated when there are no arguments.
 */
package com.welmenex.irib.market.person;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterFragment;

public final class PersonBioFragment extends BetterFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {

        View rootView = inflater.inflate(R.layout.fragment_person_bio, container, false);

        Bundle args = getArguments();

        if (args != null) {

            String biography   = args.getString("personBio");
            String age  = args.getString("personAge");
            String nationality = args.getString("personNat");
            String birthPlace  = args.getString("personBP");

            // The biography is parsed as HTML and shown as styled text.
            AppUtils.setTextById(rootView, R.id.person_bio_text,
                                 Html.fromHtml(biography));

            // The age is turned into local digits by AppUtils.toLocalDigits and joined with the
            // birthplace through the person_age_and_birth_place format string.
            String ageStr = String.format(getString(R.string.person_age_and_birth_place),
                                          AppUtils.toLocalDigits(getActivity(), age),
                                          birthPlace);

            AppUtils.setTextById(rootView, R.id.person_age_birthplace, ageStr);

            AppUtils.setTextById(rootView, R.id.person_nationality,
                                 getString(R.string.person_nationality) + " " + nationality);
        }

        return rootView;
    }
}
