/*
 * Runs phone sign-in in two stages on one screen. The phone form asks the server to send a code,
 * and a five-field code form then sends the number and code to log in. Both stages read the
 * outcome from Constant.responseCode inside their request callbacks, and each callback closes
 * progressLoading.dialog itself. A one-minute CountDownTimer controls when the code may be resent,
 * through resendActive. Register can hand back a number that jumps straight to the code form. On
 * success the session is stored in the kara_y_Settings preferences and Main replaces this screen.
 */
package com.solvitix.karayab.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.progressLoading;
import com.solvitix.karayab.services.login_POST;
import com.solvitix.karayab.services.user_resend_POST;

import java.util.Objects;

import org.json.JSONObject;

public class Login extends AppCompatActivity {
    EditText editTextPhone, verify_txt_1, verify_txt_2, verify_txt_3, verify_txt_4, verify_txt_5;
    Button login_btn, verify_btn, back_btn, register_btn;
    TextView login_privacy, resend_textView;
    LinearLayout login_layout, verify_layout;
    SharedPreferences localData;
    /**
     * mobileNumber is set either by login_btn or by the Register result. The verify and resend
     * requests both reuse it, so the code form always works with the number that opened it.
     */
    String mobileNumber, verifyCode, serverResult;
    /**
     * Becomes true only when a countdown finishes, and goes back to false after a successful
     * resend. Resend taps are ignored while it is false.
     */
    boolean resendActive = false;
    /** The running countdown, cancelled when the screen is destroyed. */
    CountDownTimer timer;

    @SuppressLint({"ApplySharedPref", "StringFormatInvalid"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        editTextPhone = findViewById(R.id.editTextPhone);
        verify_txt_1 = findViewById(R.id.verify_txt_1);
        verify_txt_2 = findViewById(R.id.verify_txt_2);
        verify_txt_3 = findViewById(R.id.verify_txt_3);
        verify_txt_4 = findViewById(R.id.verify_txt_4);
        verify_txt_5 = findViewById(R.id.verify_txt_5);

        login_btn = findViewById(R.id.login_btn);
        verify_btn = findViewById(R.id.verify_btn);
        back_btn = findViewById(R.id.back_btn);
        register_btn = findViewById(R.id.register_btn);
        login_privacy = findViewById(R.id.login_privacy);
        resend_textView = findViewById(R.id.resend_textView);

        login_layout = findViewById(R.id.login_layout);
        verify_layout = findViewById(R.id.verify_layout);

        // Main reads this same preferences file and clears it on logout. updateLocalDB writes the
        // session into it.
        localData = getSharedPreferences("kara_y_Settings", MODE_PRIVATE);

        // Each code field moves focus to the next one as soon as it holds text, so the digits can
        // be typed in one go without tapping between fields.
        verify_txt_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    verify_txt_2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        verify_txt_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    verify_txt_3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        verify_txt_3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    verify_txt_4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        verify_txt_4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    verify_txt_5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        verify_txt_5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // last digit entered: wrap focus back to the first field and allow verifying
                if (s.length() > 0) {
                    // Focus wraps to the first field rather than staying on the last, so a further
                    // keystroke lands at the start of the code.
                    verify_txt_1.requestFocus();
                    verify_btn.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The checks run in this order: empty, then pattern, then length. The pattern allows an
        // optional +98 or 0 before a 9 and nine more digits, but only the 11-character form passes
        // the length check. For example, 09123456789 goes through. +989123456789 matches the
        // pattern but is 13 characters, and 9123456789 is 10, so both get the wrong-length
        // message.
        login_btn.setOnClickListener(v -> {
            mobileNumber = editTextPhone.getText().toString().trim();
            if (!mobileNumber.equals("")) {
                if (mobileNumber.matches("(\\+98|0)?9\\d{9}")) {
                    if (mobileNumber.length() == 11) {
                        // Started before the request, because every branch of the callback below
                        // dismisses progressLoading.dialog.
                        new progressLoading(Login.this).execute();
                        // The answer is handled on the UI thread once the request returns; the
                        // outcome is read from Constant.responseCode, not from the returned string.
                        new user_resend_POST(mobileNumber).execute(serverResult -> {
                            if (Constant.responseCode == Constant.success) {
                                login_layout.setVisibility(View.GONE);
                                verify_layout.setVisibility(View.VISIBLE);
                                // Starts the first 60-second wait before a resend is allowed.
                                resendFun();
                            } else if (Constant.responseCode == Constant.notFound) {
                                Constant.showToast(Login.this, getString(R.string.mobile_notFound), Toast.LENGTH_SHORT);
                            } else {
                                Constant.showToast(Login.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                            }
                            progressLoading.dialog.dismiss();
                        });
                    } else {
                        Constant.showToast(Login.this, getString(R.string.mobile_character_less), Toast.LENGTH_SHORT);
                    }
                } else {
                    Constant.showToast(Login.this, getString(R.string.mobile_invalid_format), Toast.LENGTH_SHORT);
                }
            } else {
                Constant.showToast(Login.this, getString(R.string.mobile_num_empty), Toast.LENGTH_SHORT);
            }
        });
        verify_btn.setOnClickListener(v -> {
            // The code is the five fields joined in order, so 1, 2, 3, 4, 5 gives 12345. An empty
            // field just makes the string shorter, because the button is enabled as soon as the
            // fifth field gets text.
            verifyCode = verify_txt_1.getText().toString().trim() + verify_txt_2.getText().toString().trim() + verify_txt_3.getText().toString().trim() + verify_txt_4.getText().toString().trim() + verify_txt_5.getText().toString().trim();
            new progressLoading(Login.this).execute();
            // A fixed string is sent in the token slot of login_POST.
            String token = "fcmToken";
            new login_POST(mobileNumber, verifyCode, token).execute(serverResult -> {
                try {
                    // A successful reply must carry token, id, avatar, first_name, last_name and
                    // gender. If any key is missing, a JSONException jumps to the catch below, and
                    // the user stays on this screen with an error.
                    if (Constant.responseCode == Constant.success) {
                        JSONObject jsonObject = new JSONObject(serverResult);
                        // Constant.token and Constant.userId are set here before the values are
                        // saved, so they already hold the session when Main starts.
                        Constant.token = jsonObject.getString("token");
                        Constant.userId = jsonObject.getInt("id");
                        String avatar = jsonObject.getString("avatar");
                        String firstName = jsonObject.getString("first_name");
                        String lastName = jsonObject.getString("last_name");
                        String gender = jsonObject.getString("gender");
                        // The name is stored as first and last name joined by one space.
                        updateLocalDB(Constant.token, Constant.userId, avatar, firstName + " " + lastName, gender);
                        Intent intObj = new Intent(Login.this, Main.class);
                        startActivity(intObj);
                        // Finishing keeps Login off the back stack, so pressing Back in Main does
                        // not return here.
                        finish();
                    } else if (Constant.responseCode == Constant.unAuthorised) {
                        JSONObject jsonObject = new JSONObject(serverResult);
                        JSONObject jsonObject1 = jsonObject.getJSONObject("error");
                        int errorCode = jsonObject1.getInt("code");
                        switch (errorCode) {
                            case 804:
                                Constant.showToast(Login.this, getString(R.string.e804), Toast.LENGTH_SHORT);
                                break;
                            case 802:
                                Constant.showToast(Login.this, getString(R.string.e802), Toast.LENGTH_SHORT);
                                break;
                            case 801:
                                Constant.showToast(Login.this, getString(R.string.e801), Toast.LENGTH_SHORT);
                                break;
                        }
                    } else if (Constant.responseCode == Constant.badRequest) {
                        JSONObject jsonObject = new JSONObject(serverResult);
                        JSONObject jsonObject1 = jsonObject.getJSONObject("error");
                        int errorCode = jsonObject1.getInt("code");
                        switch (errorCode) {
                            case 803:
                                Constant.showToast(Login.this, getString(R.string.e803), Toast.LENGTH_SHORT);
                                break;
                            case 800:
                                Constant.showToast(Login.this, getString(R.string.e800), Toast.LENGTH_SHORT);
                                break;
                        }
                    } else {
                        Constant.showToast(Login.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                    }
                    // Reached only when parsing succeeded. The catch below closes the dialog for
                    // the failure path.
                    progressLoading.dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that can't be read is a failed sign-in too: the dialog closes with a
                    // message.
                    progressLoading.dialog.dismiss();
                    Constant.showToast(Login.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                }
            });
        });
        // Tapping does nothing until the countdown has finished. A successful resend clears the
        // flag and starts a new countdown. A not-found or failed reply leaves the flag true, so
        // the user can tap again at once.
        resend_textView.setOnClickListener(v -> {
            if (resendActive) {
                new progressLoading(Login.this).execute();
                new user_resend_POST(mobileNumber).execute(serverResult -> {
                    if (Constant.responseCode == Constant.success) {
                        resendActive = false;
                        resendFun();
                    } else if (Constant.responseCode == Constant.notFound) {
                        Constant.showToast(Login.this, getString(R.string.mobile_notFound), Toast.LENGTH_SHORT);
                    } else {
                        Constant.showToast(Login.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                    }
                    progressLoading.dialog.dismiss();
                });
            }
        });
        // Register is launched for a result so that a new account's number comes back through
        // launchPersonInfoActivity.
        register_btn.setOnClickListener(v -> {
            Intent intObj = new Intent(Login.this, Register.class);
            launchPersonInfoActivity.launch(intObj);
        });
    }

    /**
     * Created as a field initializer so it is registered before the activity starts, as AndroidX
     * requires for registerForActivityResult. The callback only acts on
     * Constant.userRegisterRequestCode, which Register sets after creating an account. Back or any
     * other result code leaves the phone form showing. requireNonNull throws if that result
     * arrives without an Intent.
     */
    ActivityResultLauncher<Intent> launchPersonInfoActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Constant.userRegisterRequestCode) {
            Intent intObj = result.getData();
            Objects.requireNonNull(intObj);
            // This number replaces anything typed into the phone form, and later verify and resend
            // requests use it.
            mobileNumber = intObj.getStringExtra("mobileNumber");
            login_layout.setVisibility(View.GONE);
            verify_layout.setVisibility(View.VISIBLE);
            resendFun();
        }
    });

    // one-minute countdown before the code may be resent
    public void resendFun() {
        // Counts 60 seconds and ticks once a second. The seconds shown use integer division, so
        // 59400 ms remaining displays 59. Each call stores a new timer in the field.
        timer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                resend_textView.setText(getString(R.string.resend_txt_1) + " " + millisUntilFinished / 1000 + " " + getString(R.string.resend_txt_2));
            }

            public void onFinish() {
                // The only place where resending becomes possible.
                resendActive = true;
                resend_textView.setText(getString(R.string.resend_txt_3));
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null until resendFun first runs. Cancelling it stops ticks from writing to
        // resend_textView after the screen is gone.
        if (timer != null) {
            timer.cancel();
        }
    }

    @SuppressLint("ApplySharedPref")
    public void updateLocalDB(String token, int userId, String userImage, String userName, String userGender) {
        // Each key goes through its own editor and apply(), which writes asynchronously. The login
        // flag, token, id, avatar, name and gender together form the session that Main.logoutUser
        // later clears.
        localData.edit().putBoolean("login", true).apply();
        localData.edit().putString("token", token).apply();
        localData.edit().putInt("id", userId).apply();
        localData.edit().putString("avatar", userImage).apply();
        localData.edit().putString("name", userName).apply();
        localData.edit().putString("gender", userGender).apply();
    }
}
