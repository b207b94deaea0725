/*
 * Lets the signed-in user change the account email with a code sent to the new address. initView
 * wires the three buttons, fills the locale strings through setText and builds the countdown
 * through initTimer. getVerification checks the address, asks the server for a code and starts the
 * 60-second countdown once a code is sent. changeEmail checks the address and code, calls
 * updateEmail, then saves the new email locally and hands it back to the calling screen. The note
 * strings set by setText are shared state, read later by the network callbacks and the timer.
 */
package com.zalratec.btopusercenter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalratec.btopbase.BTBaseActivity;
import com.zalratec.btopbase.module.CaptchaResultEntity;
import com.zalratec.btopbase.module.UserInfoEntity;
import com.zalratec.btopbase.utils.SPHelper;
import com.zalratec.btopbase.utils.StringHelper;
import com.zalratec.btopusercenter.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BTChangeEmailActivity extends BTBaseActivity {
    private TextView cancelTv, saveTv, getVerificationTV, titleTv, currentEmailTv;
    private EditText newNumberEt, verificationCodeEt;
    private String getVerificationNote, waitNote, emailErrorNote, currentEmailNote, paramErrorNote, successNote, paramEmptyNote;
    private CountDownTimer timeCount;
    private boolean isBounded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btuser_activity_chageemail);
        initView();
    }

    private void initView() {
        cancelTv = findViewById(R.id.tv_cancel);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        saveTv = findViewById(R.id.tv_save);
        saveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEmail();
            }
        });
        titleTv = findViewById(R.id.title);
        currentEmailTv = findViewById(R.id.tv_current_phone);
        newNumberEt = findViewById(R.id.et_edit_phone);
        // The field is prefilled with the account's own email only when one exists and its
        // verified email flag reads 0; userInfo comes from the base class and must already be
        // loaded here.
        if (!TextUtils.isEmpty(userInfo.getEmail()) && userInfo.getVerified() != null && userInfo.getVerified().getEmail() == 0) {
            newNumberEt.setText(userInfo.getEmail());
        }
        verificationCodeEt = findViewById(R.id.et_edit_verification);
        getVerificationTV = findViewById(R.id.tv_get_verification);
        getVerificationTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerification();
            }
        });
        // setText writes to every view found above, so it must run after all the findViewById
        // calls or it would hit a null view.
        setText();
        // The timer reads waitNote and getVerificationNote on each tick rather than copying them
        // now, so a later language change still reaches the countdown text.
        initTimer();
        Intent it = getIntent();
        String currentEmail = it.getStringExtra("email");
        isBounded = it.getBooleanExtra("bound", false);
        if (TextUtils.isEmpty(currentEmail)) {
            currentEmailTv.setVisibility(View.GONE);
        } else {
            // currentEmailNote is set in setText(), so setText() must run before this line, and its
            // string must carry one placeholder for the address.
            currentEmailTv.setText(String.format(currentEmailNote, currentEmail));
        }

    }

    /**
     * Picks the Chinese or English strings from the isZh flag. Hints are set by resource id, while
     * the message texts are kept in fields for the callbacks and the timer.
     */
    private void setText() {
        if (isZh) {
            titleTv.setText(resources.getString(R.string.btuser_email_title_zh));
            cancelTv.setText(resources.getString(R.string.btuser_cancel_zh));
            saveTv.setText(resources.getString(R.string.btuser_save_zh));
            currentEmailNote = resources.getString(R.string.btuser_email_key_zh);
            newNumberEt.setHint(R.string.btuser_email_number_hint_zh);
            verificationCodeEt.setHint(R.string.btuser_phone_verification_hint_zh);
            getVerificationNote = resources.getString(R.string.btuser_phone_get_zh);
            waitNote = resources.getString(R.string.btuser_phone_wait_zh);
            emailErrorNote = resources.getString(R.string.btuser_email_error_zh);
            paramEmptyNote = resources.getString(R.string.btuser_pwd_param_empty_note_zh);
            successNote = resources.getString(R.string.btuser_change_success_note_zh);

        } else {
            titleTv.setText(resources.getString(R.string.btuser_email_title_en));
            cancelTv.setText(resources.getString(R.string.btuser_cancel_en));
            saveTv.setText(resources.getString(R.string.btuser_save_en));
            emailErrorNote = resources.getString(R.string.btuser_email_error_en);
            currentEmailNote = resources.getString(R.string.btuser_email_key_en);
            newNumberEt.setHint(R.string.btuser_email_number_hint_en);
            verificationCodeEt.setHint(R.string.btuser_phone_verification_hint_en);
            getVerificationNote = resources.getString(R.string.btuser_phone_get_en);
            waitNote = resources.getString(R.string.btuser_phone_wait_en);
            paramEmptyNote = resources.getString(R.string.btuser_pwd_param_empty_note_en);
            successNote = resources.getString(R.string.btuser_change_success_note_en);
        }
        // This resets the button to its request label even during a countdown; the next tick then
        // overwrites it with the wait text.
        getVerificationTV.setText(getVerificationNote);
    }

    @Override
    protected void onLanguageChanged() {
        // Re-applies every label and note in the new language; the current email line built in
        // initView keeps its old wording.
        setText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer write to views after the screen is gone;
        // timeCount is always created in onCreate, so it is non-null here.
        timeCount.cancel();
    }

    /**
     * Checks run in order and stop at the first failure: a bad email format shows emailErrorNote,
     * then an empty code shows paramEmptyNote, and only then is the request sent with the "up"
     * mode.
     */
    private void changeEmail() {
        if (!StringHelper.checkEmail(newNumberEt.getText().toString())) {
            showMsg(emailErrorNote);
            return;
        }
        if (TextUtils.isEmpty(verificationCodeEt.getText().toString())) {
            showMsg(paramEmptyNote);
            return;
        }

        netWorkServer.updateEmail(userInfo.get_Akey(), newNumberEt.getText().toString(), verificationCodeEt.getText().toString(), "up").enqueue(new Callback<UserInfoEntity>() {
            @Override
            public void onResponse(Call<UserInfoEntity> call, Response<UserInfoEntity> response) {
                if (response.isSuccessful()) {
                    // A 2xx status whose body carries no error object counts as success; a body
                    // error shows the server's own message instead.
                    if (response.body().getError() == null) {
                        showMsg(successNote);
                        // The result extra uses the same "email" key that this screen reads from
                        // its starting intent.
                        Intent intent = new Intent();
                        intent.putExtra("email", newNumberEt.getText().toString());
                        userInfo.setEmail(newNumberEt.getText().toString());
                        // The cached user is updated and saved before finish() so that later
                        // screens reading the stored user see the new address.
                        SPHelper.saveUserInfo(userInfo);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        showMsg(response.body().getError().getMessage());
                    }
                } else {
                    // A non-2xx status and a transport failure both show the same network note.
                    showMsg(netErrorNote);
                }

            }

            @Override
            public void onFailure(Call<UserInfoEntity> call, Throwable t) {
                showMsg(netErrorNote);
            }
        });
    }

    private void getVerification() {
        if (!StringHelper.checkEmail(newNumberEt.getText().toString())) {
            showMsg(emailErrorNote);
            return;
        }
        // The button is locked while the request is in flight so repeated taps cannot send
        // duplicate requests; every failure path below unlocks it again.
        getVerificationTV.setClickable(false);
        // "bind" when the entered address is the account's current email, otherwise "signup"
        String use;
        if (TextUtils.isEmpty(userInfo.getEmail()) || !newNumberEt.getText().toString().equals(userInfo.getEmail())) {
            use = "signup";
        } else {
            use = "bind";
        }
        netWorkServer.getCaptcha("", newNumberEt.getText().toString(), use).enqueue(new Callback<CaptchaResultEntity>() {
            @Override
            public void onResponse(Call<CaptchaResultEntity> call, Response<CaptchaResultEntity> response) {
                // Retrofit gives a null body for non-2xx responses, so this branch also covers
                // HTTP errors, not only empty replies.
                if (response.body() == null) {
                    showMsg(netErrorNote);
                    getVerificationTV.setClickable(true);
                    return;
                }
                if (response.body().getError() != null) {
                    showMsg(response.body().getError().getMessage());
                    getVerificationTV.setClickable(true);
                } else {
                    // After a code is sent, the button turns grey, keeps the disabled background
                    // and stays unclickable until the timer's onFinish.
                    getVerificationTV.setTextColor(resources.getColor(R.color.color_text_gray));
                    getVerificationTV.setClickable(false);
                    getVerificationTV.setBackgroundResource(R.drawable.btuser_redio_rect_disable);
                    Log.d(TAG, "onResponse: captcha sent");
                    timeCount.start();
                }

            }

            @Override
            public void onFailure(Call<CaptchaResultEntity> call, Throwable t) {
                showMsg(netErrorNote);
                getVerificationTV.setClickable(true);
            }
        });
    }

    private void initTimer() {
        // The timer runs 60 s with 1 s ticks. onTick receives, for example, 59 000 ms, and 59 000
        // / 1000 shows 59. waitNote therefore needs one placeholder that accepts a long.
        timeCount = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getVerificationTV.setText(String.format(waitNote, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Restores the request label, the green colour, the enabled background and
                // clickability, undoing each change made when the code was sent.
                getVerificationTV.setText(getVerificationNote);
                getVerificationTV.setTextColor(resources.getColor(R.color.color_main_green));
                getVerificationTV.setBackgroundResource(R.drawable.btuser_redio_rect);
                getVerificationTV.setClickable(true);
            }
        };
    }
}
