/*
 * Shows the account details handed over by ProfileFragment (phone, email, birth year) and lets the
 * user edit the profile or change the password. Arguments are read in onCreate, before
 * onCreateView writes them into the views. The change-password panel starts hidden and is revealed
 * by its button. Saving checks all three password fields, then sends request id 3 through
 * ProfileFetcher with the token and user id stored in the "user" preferences. Any reply to that
 * request moves the profile host to the login page.
 */
package com.welmenex.irib.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.andreabaccega.widget.FormEditText;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.core.ProfileFetcher;
import com.welmenex.mobiletv.Namaz.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ProfileInfoFragment extends ProfileBaseFragment implements View.OnClickListener, ProfileFetcher.Listener {
    private String phone;
    private String email;
    /**
     * Stays 0 when no birth year is given in the arguments, and is then shown as a year of 0.
     */
    private int birthYear;

    FormEditText oldPassEdit;
    FormEditText newPassEdit;
    FormEditText repeatPassEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_profile_info, container, false);
        rootView.findViewById(R.id.profile_changepass_btn).setOnClickListener(this);
        rootView.findViewById(R.id.profile_newpass_save_btn).setOnClickListener(this);
        rootView.findViewById(R.id.profile_edit_btn).setOnClickListener(this);

        oldPassEdit = (FormEditText) rootView.findViewById(R.id.profile_oldpass_edit);
        newPassEdit = (FormEditText) rootView.findViewById(R.id.profile_newpass_edit);
        repeatPassEdit = (FormEditText) rootView.findViewById(R.id.profile_newpass_repeat_edit);

        // Setting views values
        AppUtils.setTextById(rootView, R.id.profile_phonenumber, AppUtils.toLocalDigits(getActivity(), phone));
        AppUtils.setTextById(rootView, R.id.profile_email, email);
        AppUtils.setTextById(rootView, R.id.profile_birthyear, getString(R.string.profile_reg_birthyear) + " "
                + AppUtils.toLocalDigits(getActivity(), String.valueOf(birthYear)));

        ((ImageView) rootView.findViewById(R.id.profile_avatar)).setImageResource(R.drawable.profile);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, phone and email stay null and birthYear stays 0 when the view is
        // drawn.
        Bundle arguments = getArguments();
        if (arguments != null) {
            email = arguments.getString("userEmail");
            phone = arguments.getString("userPhone");
            birthYear = arguments.getInt("userBirthyear");
        }
    }

    @Override
    public void onResponse(int requestId, JSONObject response) {
        switch (requestId) {
            case 3:
                try {
                    // Any reply to the password request, whatever its content, moves to the login
                    // page; an exception there is only printed.
                    profileListener.showPage(ProfileHelper.ProfilePage.PAGE_LOGIN);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public boolean onLoadFailed(int code) {
        return false;
    }

    @Override
    public void onLoginRequired(int code) {
        // An invalid session sends the user to the login page, the same as in ProfileFragment.
        profileListener.showPage(ProfileHelper.ProfilePage.PAGE_LOGIN);
    }

    @Override
    public boolean shouldRetry() {
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_changepass_btn:
                // The button hides itself and the panel is shown; getView can be null here, so the
                // panel step is skipped when there is no view.
                view.setVisibility(View.GONE);

                if (getView() != null) {
                    getView().findViewById(R.id.profile_changepass_layout).setVisibility(View.VISIBLE);
                }
                break;

            case R.id.profile_edit_btn:
                if (profileListener != null) {
                    profileListener.showEditProfile();
                }
                break;

            case R.id.profile_newpass_save_btn:
                FormEditText[] inputs = new FormEditText[]{oldPassEdit, newPassEdit, repeatPassEdit};

                boolean isSubmittable = true;
                for (FormEditText input : inputs) {
                    // testValidity comes before the && so every field is checked and shows its own
                    // error; with the order reversed, checking would stop after the first invalid
                    // field.
                    isSubmittable = (input.testValidity() && isSubmittable);
                }
                if (!isSubmittable) return;

                String oldPass = oldPassEdit.getText().toString();

                String newPass = newPassEdit.getText().toString();
                String newPassRepeat = repeatPassEdit.getText().toString();
                // A mismatch puts the error on the repeat field and sends nothing; for example,
                // "abc1" and "abc2" both pass validation but fail here.
                if (!newPassRepeat.equals(newPass)) {
                    repeatPassEdit.setError(getString(R.string.profile_newpass_sameness_error));
                    return;
                }
                Context context = getActivity();
                Map<String, String> parameters = new HashMap<>();
                SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
                // A missing token or user id is sent as "0"; the request still goes out.
                parameters.put("token", prefs.getString("_token", "0"));
                parameters.put("user", prefs.getString("id", "0"));
                parameters.put("oldpass", oldPass);
                parameters.put("newpass", newPass);
                // Request id 3 matches the case that onResponse handles.
                new ProfileFetcher(context, parameters, 3, this).send("ProfileUtils");
                break;
        }
    }
}
