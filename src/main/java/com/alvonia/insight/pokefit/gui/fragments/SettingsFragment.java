/*
 * Lets the user view and edit gender, age, height, weight, the unit system and three switches, all
 * read from and written to AppSettings. onCreateView attaches each row layout to onClick and each
 * switch to onCheckedChanged. onClick opens one dialog per row, and the dialog's confirm action
 * writes to AppSettings and then calls loadSettings to redraw the labels. loadSettings also runs
 * on every onResume, so the screen is brought back in line with the stored values whenever it
 * returns to the front. Weight is stored in kilograms and converted to pounds only while the
 * imperial system is selected.
 */
package com.alvonia.insight.pokefit.gui.fragments;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvonia.insight.pokefit.AppSettings;
import com.alvonia.insight.pokefit.R;
import com.alvonia.insight.pokefit.utils.LocalizationUtils;
import com.alvonia.insight.pokefit.utils.OverlayUtils;

public class SettingsFragment extends Fragment implements View.OnClickListener, SwitchCompat.OnCheckedChangeListener {

    private TextView mTextViewGender;
    private TextView mTextViewAge;
    private TextView mTextViewHeight;
    private TextView mTextViewWeight;
    private TextView mTextViewUnits;
    private SwitchCompat mSwitchOverlay;
    private SwitchCompat mSwitchKeepScreenOn;
    private SwitchCompat mSwitchShowNotification;


    /**
     * Created anew in each onCreateView from the activity; every read and write of a stored value
     * in this fragment goes through it.
     */
    private AppSettings mAppSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAppSettings = new AppSettings(getActivity());

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        mTextViewGender = (TextView) view.findViewById(R.id.textViewSettingsGender);
        mTextViewAge = (TextView) view.findViewById(R.id.textViewSettingsAge);
        mTextViewHeight = (TextView) view.findViewById(R.id.textViewSettingsHeight);
        mTextViewWeight = (TextView) view.findViewById(R.id.textViewSettingsWeight);
        mTextViewUnits = (TextView) view.findViewById(R.id.textViewSettingsUnits);
        mSwitchOverlay = (SwitchCompat) view.findViewById(R.id.switchSettingsShowOverlay);
        mSwitchOverlay.setOnCheckedChangeListener(this);
        mSwitchKeepScreenOn = (SwitchCompat) view.findViewById(R.id.switchSettingsKeepScreenOn);
        mSwitchKeepScreenOn.setOnCheckedChangeListener(this);
        mSwitchShowNotification = (SwitchCompat) view.findViewById(R.id.switchSettingsShowNotification);
        mSwitchShowNotification.setOnCheckedChangeListener(this);


        // From Android O on, the notification switch is disabled, so it only shows the stored
        // value and cannot be toggled here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mSwitchShowNotification.setEnabled(false);
        }

        // The click goes to each row layout, not to its text view, and onClick tells the rows
        // apart by view id.
        LinearLayout layoutSettingsGender = (LinearLayout) view.findViewById(R.id.layoutSettingsGender);
        layoutSettingsGender.setOnClickListener(this);
        LinearLayout layoutSettingsAge = (LinearLayout) view.findViewById(R.id.layoutSettingsAge);
        layoutSettingsAge.setOnClickListener(this);
        LinearLayout layoutSettingsHeight = (LinearLayout) view.findViewById(R.id.layoutSettingsHeight);
        layoutSettingsHeight.setOnClickListener(this);
        LinearLayout layoutSettingsWeight = (LinearLayout) view.findViewById(R.id.layoutSettingsWeight);
        layoutSettingsWeight.setOnClickListener(this);
        LinearLayout layoutSettingsUnits = (LinearLayout) view.findViewById(R.id.layoutSettingsUnits);
        layoutSettingsUnits.setOnClickListener(this);


        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This runs for user taps and also when loadSettings calls setChecked with a value that
        // differs from the switch's current state, because the listeners are attached before
        // onResume. In that case a value equal to the stored one is written back.
        switch(buttonView.getId()){
            case R.id.switchSettingsKeepScreenOn:
                mAppSettings.setSettingsKeepScreenOn(isChecked);
                break;
            case R.id.switchSettingsShowNotification:
                mAppSettings.setSettingsShowNotification(isChecked);
                break;
            case R.id.switchSettingsShowOverlay:
                checkAndSetOverlay(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.layoutSettingsGender:
                showGenderDialog();
                break;
            case R.id.layoutSettingsAge:
                showAgeDialog();
                break;
            case R.id.layoutSettingsHeight:
                showHeightDialog();
                break;
            case R.id.layoutSettingsWeight:
                showWeightDialog();
                break;
            case R.id.layoutSettingsUnits:
                showUnitsDialog();
                break;
        }
    }

    /**
     * Turning the switch off always stores false. Turning it on stores true only when the overlay
     * permission is already granted. Otherwise it asks OverlayUtils to request the permission and
     * shows a long toast if that call returns false. In both of those cases nothing is stored
     * here, so the next loadSettings sets the switch back to the stored value.
     */
    private void checkAndSetOverlay(boolean buttonIsChecked){
        if(buttonIsChecked == false){
            mAppSettings.setSettingsShowOverlay(false);
        }
        else{
            if(OverlayUtils.isSystemAlertPermissionGranted(getContext())){
                mAppSettings.setSettingsShowOverlay(true);
            }
            else{
                if(OverlayUtils.requestSystemAlertPermission(getContext()) == false){
                    Toast.makeText(getContext(), R.string.permission_system_alert_window_not_requestable, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    private void showUnitsDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.settings_units);
        // Index 0 is taken as metric and 1 as imperial, so the entries of R.array.units_systems
        // must keep that order. A tap stores the choice at once, redraws the labels and closes the
        // dialog, with no OK button. For example, tapping index 1 stores false, and loadSettings
        // then shows the imperial label and reformats the weight.
        alertDialog.setSingleChoiceItems(R.array.units_systems, mAppSettings.getIsMetricMeasurementSystem() == false ? 1 : 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAppSettings.setIsMetricMeasurementSystem(which == 0);
                loadSettings();
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    private void showGenderDialog(){
        // Offers the picker values 0 and 1, shown as the male and female strings. loadSettings
        // reads 0 as male and any other value as female, so the displayed strings must stay in
        // this order. The picker sits centred in a RelativeLayout that becomes the dialog's custom
        // view.
        RelativeLayout layout = new RelativeLayout(getContext());
        final NumberPicker numberPicker = new NumberPicker(getContext());
        numberPicker.setMaxValue(1);
        numberPicker.setMinValue(0);
        numberPicker.setValue(mAppSettings.getSettingsGender());
        numberPicker.setDisplayedValues(new String[] {getResources().getString(R.string.settings_gender_male), getResources().getString(R.string.settings_gender_female)});
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values are picked by scrolling rather than typed.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);

        RelativeLayout.LayoutParams npParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        npParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(params);
        layout.addView(numberPicker, npParams);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.settings_gender);
        alertDialog.setView(layout);

        // With cancelling turned off, the back key and taps outside do nothing. Only OK stores the
        // picker value, closes the dialog and redraws the labels through loadSettings, while
        // Cancel just closes the dialog.
        alertDialog.setCancelable(false).setPositiveButton(R.string.generic_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mAppSettings.setSettingsGender(numberPicker.getValue());
                        dialog.cancel();
                        loadSettings();
                    }
                });
        alertDialog.setNegativeButton(R.string.generic_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    private void showAgeDialog(){
        // Built like the gender dialog, with the picker limited to 3 through 100, and OK stores
        // the picked number as it is.
        RelativeLayout layout = new RelativeLayout(getContext());
        final NumberPicker numberPicker = new NumberPicker(getContext());
        numberPicker.setMaxValue(100);
        numberPicker.setMinValue(3);
        numberPicker.setValue(mAppSettings.getSettingsAge());
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);

        RelativeLayout.LayoutParams npParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        npParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(params);
        layout.addView(numberPicker, npParams);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.settings_age);
        alertDialog.setView(layout);

        alertDialog.setCancelable(false).setPositiveButton(R.string.generic_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mAppSettings.setSettingsAge(numberPicker.getValue());
                        dialog.cancel();
                        loadSettings();
                    }
                });
        alertDialog.setNegativeButton(R.string.generic_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    private void showHeightDialog(){
        // Uses a 100 to 230 picker, and the picked number is stored and shown as it is, with no
        // unit conversion in either system.
        RelativeLayout layout = new RelativeLayout(getContext());
        final NumberPicker numberPicker = new NumberPicker(getContext());
        numberPicker.setMaxValue(230);
        numberPicker.setMinValue(100);
        numberPicker.setValue(mAppSettings.getSettingsHeight());
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);

        RelativeLayout.LayoutParams npParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        npParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(params);
        layout.addView(numberPicker, npParams);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.settings_height);
        alertDialog.setView(layout);

        alertDialog.setCancelable(false).setPositiveButton(R.string.generic_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mAppSettings.setSettingsHeight(numberPicker.getValue());
                        dialog.cancel();
                        loadSettings();
                    }
                });
        alertDialog.setNegativeButton(R.string.generic_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    private void showWeightDialog(){
        RelativeLayout layout = new RelativeLayout(getContext());
        final NumberPicker numberPicker = new NumberPicker(getContext());
        // The range is 20–400 in kilograms, and 20 up to the pounds of 400 kg in pounds. Weight is
        // always stored in kilograms and converted to pounds only for the imperial system.
        numberPicker.setMaxValue(400);
        numberPicker.setMinValue(20);
        // In imperial mode the picker works in whole pounds while the stored value stays in whole
        // kilograms. For example, if the stored 70 converts to 154.3, the picker starts at 154. On
        // OK, 154 is converted back and rounded to the nearest kilogram, so a round trip can shift
        // the stored weight by that rounding.
        if(mAppSettings.getIsMetricMeasurementSystem()){
            numberPicker.setValue(mAppSettings.getSettingsWeight());
        }
        else{
            // The maximum is raised before setValue so the converted weight fits inside the pound
            // range; the minimum stays 20 in both systems.
            numberPicker.setMaxValue((int)Math.round(LocalizationUtils.convertKilogramsToPounds(400)));
            numberPicker.setValue(
                    (int)Math.round(LocalizationUtils.convertKilogramsToPounds(
                            mAppSettings.getSettingsWeight()
                    ))
            );
        }
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);

        RelativeLayout.LayoutParams npParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        npParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(params);
        layout.addView(numberPicker, npParams);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(R.string.settings_weight);
        alertDialog.setView(layout);

        alertDialog.setCancelable(false).setPositiveButton(R.string.generic_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The unit system is read again when OK is pressed, and it decides whether
                        // the picked number is already in kilograms or must be converted from
                        // pounds.
                        if(mAppSettings.getIsMetricMeasurementSystem()){
                            mAppSettings.setSettingsWeight(numberPicker.getValue());
                        }
                        else{
                            mAppSettings.setSettingsWeight(
                                    (int)Math.round(
                                            LocalizationUtils.convertPoundsToKilogram(
                                                    numberPicker.getValue()
                                            )
                                    )
                            );
                        }
                        dialog.cancel();
                        loadSettings();
                    }
                });
        alertDialog.setNegativeButton(R.string.generic_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Copies every stored value into the labels and switches. It runs from onResume and after each
     * dialog change, so it is the one place where the screen is brought in line with AppSettings.
     */
    private void loadSettings() {
        // Clearing the stored overlay flag whenever the permission is not granted keeps the
        // overlay switch from showing as on without that permission.
        if (!OverlayUtils.isSystemAlertPermissionGranted(getContext())) {
            mAppSettings.setSettingsShowOverlay(false);
        }

        if (mAppSettings.getSettingsGender() == 0) {
            mTextViewGender.setText(R.string.settings_gender_male);
        } else {
            mTextViewGender.setText(R.string.settings_gender_female);
        }

        // Concatenating with an empty string turns the int into text. Passing the int straight to
        // setText would treat it as a string resource id.
        mTextViewAge.setText("" + mAppSettings.getSettingsAge());
        mTextViewHeight.setText("" + mAppSettings.getSettingsHeight());
        mTextViewWeight.setText(LocalizationUtils.getLocalizedWeight(mAppSettings.getSettingsWeight(), getContext()));
        // These setChecked calls can fire onCheckedChanged, which stores the same values again;
        // the overlay switch goes through checkAndSetOverlay on the way.
        mSwitchOverlay.setChecked(mAppSettings.getSettingsShowOverlay());
        mSwitchKeepScreenOn.setChecked(mAppSettings.getSettingsKeepScreenOn());
        mSwitchShowNotification.setChecked(mAppSettings.getSettingsShowNotification());
        mTextViewUnits.setText(mAppSettings.getIsMetricMeasurementSystem() ? R.string.units_system_metrical : R.string.units_system_imperial);
    }

    @Override
    public void onResume(){
        super.onResume();
        loadSettings();
    }
}
