/*
 * Wallet top-up screen. onCreate installs the menu fragment, starts a background request for the
 * user's balance, and wires the amount field and the submit button. The amount field reformats
 * itself through Constant.decimalFormat on every edit, so the submit handler strips commas before
 * parsing. Submitting an amount at or above Constant.minAmount sends a charge request for the
 * chosen bank, and a created response opens the returned payment page in a browser with the
 * reference appended. Both server callbacks branch on the shared Constant.responseCode, not on a
 * status passed with the result.
 */
package com.solvitix.karayab.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.solvitix.karayab.Constant;
import com.solvitix.karayab.R;
import com.solvitix.karayab.fragments.MainMenu;
import com.solvitix.karayab.services.user_me_GET;
import com.solvitix.karayab.services.walletCharge_POST;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCredit extends AppCompatActivity {

    ImageView menu_icon;
    /**
     * This field is static so that updateWalletValue can reach it without an instance, and it
     * holds the view from whichever AddCredit ran onCreate last.
     */
    static TextView welcome_textView1;
    Button add_credit_btn;
    DrawerLayout drawerLayout;

    ConstraintLayout content;
    /**
     * amountToAdd is the last submitted amount as an int. wallet_amount keeps the last balance
     * parsed from the server and starts at 0.
     */
    int amountToAdd, wallet_amount;
    String serverResult, bank;
    EditText editTextNumber;
    RadioButton radioButton_mellat, radioButton_saman;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_creadit);

        drawerLayout = findViewById(R.id.drawerLayout);
        content = findViewById(R.id.content);

        menu_icon = findViewById(R.id.menu_icon);
        welcome_textView1 = findViewById(R.id.welcome_textView1);
        add_credit_btn = findViewById(R.id.add_credit_btn);
        editTextNumber = findViewById(R.id.editTextNumber);
        radioButton_mellat = findViewById(R.id.radioButton_mellat);
        radioButton_saman = findViewById(R.id.radioButton_saman);

        createMenu();
        // The balance is shown once the server answers.
        getWalletValue(AddCredit.this);

        menu_icon.setOnClickListener(v -> {
            drawerLayout.openDrawer(Gravity.RIGHT);
        });

        editTextNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String userInput = charSequence.toString();
                // An empty field is left alone, so clearing the text never reaches the parser.
                if (!userInput.isEmpty()) {
                    // Commas from the previous formatting pass are removed first. For example,
                    // typing 5 after a shown 12,000 gives 12,0005, which becomes 120005 before it
                    // is parsed and formatted again.
                    userInput = userInput.replace(",", "");
                    double parsed = Double.parseDouble(userInput);
                    String formatted = Constant.decimalFormat.format(parsed);
                    // The listener is detached around setText because setText fires onTextChanged
                    // again, which would otherwise keep reformatting without end.
                    editTextNumber.removeTextChangedListener(this);
                    editTextNumber.setText(formatted);
                    // The cursor is moved to the end because the formatted text can be longer or
                    // shorter than what was typed.
                    editTextNumber.setSelection(formatted.length());
                    editTextNumber.addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        add_credit_btn.setOnClickListener(view -> {
            // get amount from textfield
            String amount = editTextNumber.getText().toString().trim();
            if (amount.length() != 0) {
                // This uses the same comma stripping as the watcher, but the value is then parsed
                // as an int rather than a double.
                amount = amount.replace(",", "");

                amountToAdd = Integer.parseInt(amount);

                // Amounts below Constant.minAmount never reach the server and get the
                // add_credit_less toast instead.
                if (amountToAdd >= Constant.minAmount) {

                    // The bank constant is taken from whichever of the two radio buttons is
                    // checked.
                    if (radioButton_mellat.isChecked()) {
                        bank = Constant.bank_mellat;
                    } else if (radioButton_saman.isChecked()) {
                        bank = Constant.bank_saman;
                    }
                    // responseCode is a shared static, set back to this request's status just
                    // before its answer is handled.
                    new walletCharge_POST(Constant.userId, amountToAdd, bank).execute(serverResult -> {
                        // A created status means the body is JSON holding a reference and a
                        // payment URL, and the page opened is url?RefId=reference.
                        if (Constant.responseCode == Constant.created) {
                            try {
                                JSONObject jsonObj = new JSONObject(serverResult);
                                String reference = jsonObj.getString("refrence");
                                String paymentUrl = jsonObj.getString("url");
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl + "?RefId=" + reference));
                                startActivity(browserIntent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (Constant.responseCode == Constant.unAuthorised) {
                            // When the status is unauthorised, the screen is finished before
                            // Main.logoutUser runs, and this activity is still passed as the
                            // context.
                            finish();
                            Main.logoutUser(AddCredit.this);
                        } else {
                            Constant.showToast(AddCredit.this, getString(R.string.server_error), Toast.LENGTH_SHORT);
                        }
                    });
                } else {
                    Constant.showToast(AddCredit.this, getString(R.string.add_credit_less), Toast.LENGTH_SHORT);
                }
            }else {
                Constant.showToast(AddCredit.this, getString(R.string.add_credit_text), Toast.LENGTH_SHORT);
            }
        });
    }

    public static void updateWalletValue(int amount, Context context) {
        // The balance is formatted through Constant.decimalFormat, followed by a space and the
        // currency symbol.
        welcome_textView1.setText((Constant.decimalFormat.format(amount)) + " " +context.getString(R.string.currency_symbol));
    }

    /**
     * Loads the user's balance in the background and shows it; on bad JSON it shows the earlier
     * value of wallet_amount, 0 at first.
     */
    private void getWalletValue(Context context) {
        new user_me_GET().execute(serverResult -> {
            if (Constant.responseCode == Constant.success) {
                // A success status with an empty body counts as a server error, and the balance
                // label is left unchanged.
                if (serverResult.length() != 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(serverResult);
                        this.wallet_amount = jsonObject.getInt("wallet_amount");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateWalletValue(wallet_amount,context);
                } else {
                    Constant.showToast(context, getString(R.string.server_error), Toast.LENGTH_SHORT);
                }
            } else {
                Constant.showToast(context, getString(R.string.server_error), Toast.LENGTH_SHORT);
            }
        });
    }

    public void createMenu() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MainMenu menu = new MainMenu(Constant.menuHome);
        transaction.replace(R.id.menu_fragment, menu);
        transaction.commit();
    }
}
