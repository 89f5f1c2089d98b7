/*
 * Collects first name, last name, mobile number and gender, checks them on the device, and posts
 * them with client_register_POST. Only a created response sends the number back to the caller
 * under mobileNumber, with result code Constant.userRegisterRequestCode, and closes the screen;
 * Login uses that to open its code form. Bad-request replies are turned into messages from
 * error.code, and any other response shows the generic server error.
 */
package com.solvitix.karayab.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.services.client_register_POST;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {
    EditText fn_et, ln_et, mobile_et;
    RadioButton female_rb, male_rb;
    Button submit_btn, back_btn;
    String serverResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        fn_et = findViewById(R.id.fn_et);
        ln_et = findViewById(R.id.ln_et);
        mobile_et = findViewById(R.id.mobile_et);
        female_rb = findViewById(R.id.female_rb);
        male_rb = findViewById(R.id.male_rb);
        submit_btn = findViewById(R.id.submit_btn);
        back_btn = findViewById(R.id.back_btn);

        submit_btn.setOnClickListener(v -> {
            String fn = fn_et.getText().toString().trim();
            String ln = ln_et.getText().toString().trim();
            String mn = mobile_et.getText().toString().trim();
            // Gender falls back to male when neither button is checked.
            String gn = "male";
            if (!male_rb.isChecked()) {
                if (female_rb.isChecked()) {
                    gn = "female";
                }
            }
            // Each name needs at least three characters after trimming. An empty name and a one-
            // or two-character name get the same notice: "Al" fails and "Ali" passes.
            if (fn.length() != 0) {
                if (fn.length() > 2) {
                    if (ln.length() != 0) {
                        if (ln.length() > 2) {
                            if (mn.length() != 0) {
                                // Here the length is checked before the pattern, the reverse of
                                // Login's order. Requiring 11 characters rules out the +98 form.
                                // For example, 09123456789 passes both checks, while 08123456789
                                // passes the length check and fails the pattern.
                                if (mn.length() == 11) {
                                    if (mn.matches("(\\+98|0)?9\\d{9}")) {
                                        // The trimmed names, the number and the chosen gender are
                                        // sent exactly as checked above.
                                        new client_register_POST(fn, ln, mn, gn).execute(serverResult -> {
                                            // Success here is Constant.created, not
                                            // Constant.success as in Login.
                                            if (Constant.responseCode == Constant.created) {
                                                Constant.showToast(Register.this, getString(R.string.save_success), Toast.LENGTH_SHORT);
                                                Intent returnIntent = new Intent();
                                                returnIntent.putExtra("mobileNumber", mn);
                                                // Login's launcher reacts only to this result code,
                                                // and reads mn back from the mobileNumber extra.
                                                setResult(Constant.userRegisterRequestCode, returnIntent);
                                                finish();
                                            } else if (Constant.responseCode == Constant.badRequest) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(serverResult);
                                                    JSONObject jsonObject1 = jsonObject.getJSONObject("error");
                                                    int errorCode = jsonObject1.getInt("code");
                                                    // 805 gets its own message, and any other code gets
                                                    // the generic server error.
                                                    switch (errorCode) {
                                                        case 805:
                                                            Constant.showToast(Register.this, getString(R.string.e805), Toast.LENGTH_SHORT);
                                                            break;
                                                        default:
                                                            Constant.showToast(Register.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                                                            break;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                Constant.showToast(Register.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                                            }
                                        });
                                    } else {
                                        Constant.showToast(Register.this, getString(R.string.mobile_invalid_format), Toast.LENGTH_SHORT);
                                    }
                                } else {
                                    Constant.showToast(Register.this, getString(R.string.mobile_character_less), Toast.LENGTH_SHORT);
                                }
                            } else {
                                Constant.showToast(Register.this, getString(R.string.mobile_num_empty), Toast.LENGTH_SHORT);
                            }

                        } else {
                            Constant.showToast(Register.this, getString(R.string.last_name_notice), Toast.LENGTH_SHORT);
                        }
                    } else {
                        Constant.showToast(Register.this, getString(R.string.last_name_notice), Toast.LENGTH_SHORT);
                    }
                } else {
                    Constant.showToast(Register.this, getString(R.string.first_name_notice), Toast.LENGTH_SHORT);
                }
            } else {
                Constant.showToast(Register.this, getString(R.string.first_name_notice), Toast.LENGTH_SHORT);
            }
        });
        // Finishing without setResult returns RESULT_CANCELED with no data to Login.
        back_btn.setOnClickListener(v -> {
            finish();
        });
    }
}
