/*
 * Edits the current patient's id, first name, last name and eye flag, all kept in preferences that
 * other screens read. The save button does one of three things: fills in defaults, rejects partial
 * input, or creates the patient folder and stores the values before finishing with RESULT_OK.
 * After a successful save, App.isActived is set, and onResume then refills the form from
 * preferences.
 */
package cn.ixvolia.photoimaging.module.view;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvolia.photoimaging.App;
import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.base.BaseActivity;
import cn.ixvolia.photoimaging.util.Constants;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.util.PrefUtils;
import cn.ixvolia.photoimaging.util.SoftKeyboardUtil;
import cn.ixvolia.photoimaging.util.Toasts;

public class PatientActivity extends BaseActivity {
    private EditText mPatientId;
    private EditText mPatientFirstName;
    private EditText mPatientLastName;
    private TextView mFlagOs;
    private TextView mFlagOd;
    private TextView mToolbarCenter;

    @Override
    protected int setLayoutResourceID() {
        return R.layout.activity_patient;
    }

    @Override
    protected void initView() {
        mPatientId = findViewById(R.id.patient_id);
        mPatientFirstName = findViewById(R.id.patient_first_name);
        mPatientLastName = findViewById(R.id.patient_last_name);
        mFlagOs = findViewById(R.id.flag_os);
        mFlagOd = findViewById(R.id.flag_od);

        //清空
        TextView clearData = findViewById(R.id.clear_data);
        // Removes the three stored patient values and refreshes the form, which leaves it empty.
        // The eye flag is kept.
        clearData.setOnClickListener(v -> {
            PrefUtils.remove(mContext, "PREF_PATIENT_ID");
            PrefUtils.remove(mContext, "PREF_PATIENT_LNAME");
            PrefUtils.remove(mContext, "PREF_PATIENT_FNAME");
            initContent();
        });

        TextView toolbarLeft = findViewById(R.id.toolbar_left);
        mToolbarCenter = findViewById(R.id.toolbar_center);
        TextView toolbarRight = findViewById(R.id.toolbar_right);

        toolbarLeft.setOnClickListener(v -> finish());
        toolbarRight.setOnClickListener(v -> {
            // A fully empty form is filled with the default patient but not saved; a second tap
            // saves it.
            if (TextUtils.isEmpty(mPatientId.getText()) && TextUtils.isEmpty(mPatientFirstName.getText()) &&
                    TextUtils.isEmpty(mPatientLastName.getText())) {
                mPatientId.setText(Constants.DEFAULT_PATIENT);
                mPatientFirstName.setText(Constants.DEFAULT_PATIENT_FNAME);
                mPatientLastName.setText(Constants.DEFAULT_PATIENT_LNAME);
                return;
            }
            // Partly filled input is rejected with a toast and nothing is stored.
            if (TextUtils.isEmpty(mPatientId.getText()) || TextUtils.isEmpty(mPatientFirstName.getText()) ||
                    TextUtils.isEmpty(mPatientLastName.getText())) {
                Toasts.showShort(R.string.alert_patient_complete);
                return;
            }

            // The values are stored only if the patient folder is created; otherwise the failure
            // text is shown and the screen stays open.
            if (FileUtils.createPatientDir(
                    mPatientId.getText().toString(),
                    mPatientFirstName.getText().toString(),
                    mPatientLastName.getText().toString())) {
                PrefUtils.putString(mContext, "PREF_PATIENT_ID", mPatientId.getText().toString());
                PrefUtils.putString(mContext, "PREF_PATIENT_FNAME", mPatientFirstName.getText().toString());
                PrefUtils.putString(mContext, "PREF_PATIENT_LNAME", mPatientLastName.getText().toString());
                App.isActived = true;

                activateResult(true, "");
            } else {
                activateResult(false, "Activation failed");
            }
        });

        // Both flags write the same boolean, true for OS and false for OD, then refresh which flag
        // is tappable.
        mFlagOs.setOnClickListener(v -> {
            PrefUtils.putBoolean(mContext, "PREF_OS_OR_OD", true);
            switchEyes();
        });
        mFlagOd.setOnClickListener(v -> {
            PrefUtils.putBoolean(mContext, "PREF_OS_OR_OD", false);
            switchEyes();
        });
        findViewById(R.id.content_view).setOnClickListener(v -> SoftKeyboardUtil.hideSoftKeyboard(PatientActivity.this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The form is filled from preferences only once App.isActived is set.
        if (App.isActived) {
            initContent();
        }
    }

    private void initContent() {
        mToolbarCenter.setText(String.format("patient ID: %s", PrefUtils.getString(this, "PREF_PATIENT_ID", "")));

        mPatientId.setText(PrefUtils.getString(this, "PREF_PATIENT_ID", ""));
        mPatientFirstName.setText(PrefUtils.getString(this, "PREF_PATIENT_FNAME", ""));
        mPatientLastName.setText(PrefUtils.getString(this, "PREF_PATIENT_LNAME", ""));
        switchEyes();
    }

    /**
     * PREF_OS_OR_OD defaults to true, meaning OS. The chosen side's flag is disabled and the other
     * one enabled. For example, true disables OS and leaves OD tappable to switch.
     */
    private void switchEyes() {
        boolean eyes = PrefUtils.getBoolean(this, "PREF_OS_OR_OD", true);
        mFlagOs.setEnabled(!eyes);
        mFlagOd.setEnabled(eyes);
    }

    /**
     * On success it shows a toast, returns RESULT_OK to the caller and closes. Otherwise it shows
     * tips and stays open.
     */
    public void activateResult(boolean isValid, String tips) {
        if (isValid) {
            Toasts.showShort("激活成功");
            setResult(RESULT_OK);
            finish();
        } else {
            Toasts.showShort(tips);
        }
    }
}
