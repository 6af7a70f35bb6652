/*
 * Lets the user edit the stored profile's name, birth year and gender, and passes the result to
 * the shared profile listener. onCreateView builds the form and fills it from
 * AccountUtils.getUserProfile. The submit button needs one gender chosen before it calls
 * updateProfile; cancel goes back to the profile page.
 */
package com.welmenex.irib.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.welmenex.account.AccountUtils;
import com.welmenex.account.UserProfile;
import com.welmenex.irib.AppUtils;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.BetterActivity;

import net.soulwolf.widget.materialradio.MaterialRadioButton;

public final class ProfileEditFragment extends ProfileBaseFragment implements View.OnClickListener {
    EditText nameInput;
    NumberPicker birthYearPicker;

    MaterialRadioButton maleButton;
    MaterialRadioButton femaleButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        rootView.findViewById(R.id.profile_edit_submit_btn).setOnClickListener(this);
        rootView.findViewById(R.id.profile_edit_cancel_btn).setOnClickListener(this);

        nameInput = (EditText) rootView.findViewById(R.id.profile_edit_name);

        birthYearPicker = (NumberPicker) rootView.findViewById(R.id.profile_birthyear_picker);
        // The picker is set up before the stored year is applied, because NumberPicker keeps a
        // value within the range it holds when setValue runs.
        AppUtils.setupYearPicker(getActivity(), birthYearPicker);
        maleButton = (MaterialRadioButton) rootView.findViewById(R.id.profile_gender_male);
        femaleButton = (MaterialRadioButton) rootView.findViewById(R.id.profile_gender_female);

        // Setting initial values
        UserProfile user = AccountUtils.getUserProfile(getActivity());
        nameInput.setText(user.name);

        birthYearPicker.setValue(user.birthYear);

        // A stored gender that is neither male nor female leaves both buttons unchecked, so submit
        // is refused until one is picked.
        maleButton.setChecked(user.isMale());
        femaleButton.setChecked(user.isFemale());

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_edit_submit_btn:
                // Gender
                if (!maleButton.isChecked() && !femaleButton.isChecked()) {
                    ((BetterActivity) getActivity()).showMessage(R.string.profile_reg_gender_error,
                            BetterActivity.MessageType.ERROR);
                    return;
                }

                // Submitting the edited profile
                profileListener.updateProfile(nameInput.getText().toString(),
                        birthYearPicker.getValue(),
                        maleButton.isChecked());
                break;

            case R.id.profile_edit_cancel_btn:
                if (profileListener != null) profileListener.showProfilePage();
                break;

        }
    }
}
