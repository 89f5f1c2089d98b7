/*
 * Tests registration and sign-in by code against the test server. The register and askCode helpers
 * fill a screen's fields and press its button. typeCode spreads a code over the five one-digit
 * fields. Tests read the code the server issued from server.users and change that record's code or
 * codeTime to reach each error message. The result handoff from Register back to Login is replayed
 * by hand with receiveResult.
 */
package com.solvitix.karayab;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.solvitix.karayab.activities.Login;
import com.solvitix.karayab.activities.Main;
import com.solvitix.karayab.activities.Register;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;
import java.time.Duration;

public class SignInTest extends AppTestBase {
    /**
     * One field per code digit, five in all, in reading order.
     */
    static final int[] codeFields = {R.id.verify_txt_1, R.id.verify_txt_2, R.id.verify_txt_3, R.id.verify_txt_4, R.id.verify_txt_5};

    /**
     * Digit i goes into field i, and fields past the code's length are set empty. For example,
     * "1234" fills "1","2","3","4","", which also clears a fifth digit left from an earlier try.
     */
    static void typeCode(Login login, String code) {
        for (int i = 0; i < codeFields.length; i++) {
            type(login, codeFields[i], i < code.length() ? code.substring(i, i + 1) : "");
        }
    }

    /**
     * Always picks female, and returns the screen so the caller can check whether it finished and
     * what result it set.
     */
    Register register(String first, String last, String mobile) {
        Register register = start(Register.class);
        type(register, R.id.fn_et, first);
        type(register, R.id.ln_et, last);
        type(register, R.id.mobile_et, mobile);
        click(register, R.id.female_rb);
        click(register, R.id.submit_btn);
        return register;
    }

    Login askCode(String mobile) {
        Login login = start(Login.class);
        type(login, R.id.editTextPhone, mobile);
        click(login, R.id.login_btn);
        return login;
    }

    @Test
    public void registerReturnsTheMobileToLoginsCodeStep() {
        Login login = start(Login.class);
        click(login, R.id.register_btn);
        // The intent is kept so it can be handed back in receiveResult as the request that
        // Register answers.
        Intent toRegister = next(Register.class);

        Register register = register("Reza", "Karimi", "09121112233");
        ShadowActivity shadow = shadowOf(register);
        assertTrue(register.isFinishing());
        // The value of Constant.userRegisterRequestCode comes back as the result code.
        assertEquals(Constant.userRegisterRequestCode, shadow.getResultCode());
        assertEquals("female", server.users.get("09121112233").gender);

        // Replays Register's result into Login. Login must then switch from the mobile step to the
        // code step for the mobile just registered.
        shadowOf(login).receiveResult(toRegister, shadow.getResultCode(), shadow.getResultIntent());
        assertFalse(shown(login, R.id.login_layout));
        assertTrue(shown(login, R.id.verify_layout));
        typeCode(login, server.users.get("09121112233").code);
        click(login, R.id.verify_btn);
        next(Main.class);
    }

    @Test
    public void registerChecksNamesAndMobileAndRefusesAKnownMobile() {
        // A two-letter first name gives first_name_notice. Then an empty last name, an empty
        // mobile, a mobile with "+98" in place of the leading 0, and one starting with 08 each
        // give their own notice. None of them creates a user.
        register("Re", "Karimi", "09121112233");
        assertEquals(app.getString(R.string.first_name_notice), toast());
        register("Reza", "", "09121112233");
        assertEquals(app.getString(R.string.last_name_notice), toast());
        register("Reza", "Karimi", "");
        assertEquals(app.getString(R.string.mobile_num_empty), toast());
        register("Reza", "Karimi", "+989121112233");
        assertEquals(app.getString(R.string.mobile_character_less), toast());
        register("Reza", "Karimi", "08121112233");
        assertEquals(app.getString(R.string.mobile_invalid_format), toast());
        assertTrue(server.users.isEmpty());

        // The first registration succeeds, so the second one with the same mobile is refused with
        // e805 and its screen stays open.
        register("Reza", "Karimi", "09121112233");
        Register again = register("Ali", "Moradi", "09121112233");
        assertEquals(app.getString(R.string.e805), toast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void codeSignsInAndStoresTheSession() throws Exception {
        register("Reza", "Karimi", "09121112233");
        Login login = askCode("09121112233");
        assertTrue(shown(login, R.id.verify_layout));
        // The verify button stays disabled until all five digits are filled.
        assertFalse(login.findViewById(R.id.verify_btn).isEnabled());
        typeCode(login, server.users.get("09121112233").code);
        assertTrue(login.findViewById(R.id.verify_btn).isEnabled());

        click(login, R.id.verify_btn);
        next(Main.class);
        // Mode 0 is MODE_PRIVATE. The saved session holds the login flag, the token that the
        // server and Constant both hold, the first user's id 1, the first and last names joined by
        // a space, and the gender.
        SharedPreferences saved = app.getSharedPreferences("kara_y_Settings", 0);
        assertTrue(saved.getBoolean("login", false));
        assertEquals(server.users.get("09121112233").token, saved.getString("token", ""));
        assertEquals(Constant.token, saved.getString("token", ""));
        assertEquals(1, saved.getInt("id", 0));
        assertEquals("Reza Karimi", saved.getString("name", ""));
        assertEquals("female", saved.getString("gender", ""));
    }

    @Test
    public void loginChecksTheMobileAndAnUnknownOne() {
        // An empty mobile, "12345", and the ten digits without the leading 0 give
        // mobile_num_empty, mobile_invalid_format and mobile_character_less in turn.
        askCode("");
        assertEquals(app.getString(R.string.mobile_num_empty), toast());
        askCode("12345");
        assertEquals(app.getString(R.string.mobile_invalid_format), toast());
        askCode("9121112233");
        assertEquals(app.getString(R.string.mobile_character_less), toast());
        Login login = askCode("09121112233");
        // A well-formed mobile the server does not know keeps the mobile step, and the progress
        // dialog is closed again.
        assertEquals(app.getString(R.string.mobile_notFound), toast());
        assertTrue(shown(login, R.id.login_layout));
        assertFalse(progressLoading.dialog.isShowing());
    }

    @Test
    public void wrongExpiredShortOrMissingCodesShowTheirMessages() {
        register("Reza", "Karimi", "09121112233");
        Login login = askCode("09121112233");
        String code = server.users.get("09121112233").code;

        // Picks a five-digit code that is surely wrong: 22222 if the real code is 11111, otherwise
        // 11111.
        typeCode(login, code.equals("11111") ? "22222" : "11111");
        click(login, R.id.verify_btn);
        assertEquals(app.getString(R.string.e801), toast());

        // Only the first four digits are typed and the fifth field is emptied, which gives e803.
        typeCode(login, code.substring(0, 4));
        click(login, R.id.verify_btn);
        assertEquals(app.getString(R.string.e803), toast());

        // Moves the issue time back 3 × 60 × 1000 = 180000 ms, so the otherwise correct code now
        // gets e802.
        server.users.get("09121112233").codeTime -= 3 * 60 * 1000;
        typeCode(login, code);
        click(login, R.id.verify_btn);
        assertEquals(app.getString(R.string.e802), toast());

        // With the server's code cleared, the same five digits still in the fields give e804.
        server.users.get("09121112233").code = null;
        click(login, R.id.verify_btn);
        assertEquals(app.getString(R.string.e804), toast());
        assertFalse(login.isFinishing());
        assertFalse(progressLoading.dialog.isShowing());

        // With the server stopped, the click gives server_error, and the progress dialog is closed
        // after this failure as after the others.
        server.stop();
        click(login, R.id.verify_btn);
        assertEquals(app.getString(R.string.server_error), toast());
        assertFalse(progressLoading.dialog.isShowing());
    }

    @Test
    public void aStalledServerLeavesLoginAndRegisterWaitingWithoutFreezing() throws Exception {
        // While the stalled socket is open, a code request leaves the progress dialog up. A
        // registration shows no toast and does not close its screen.
        try (ServerSocket stalled = stall()) {
            Login login = start(Login.class);
            type(login, R.id.editTextPhone, "09121112233");
            login.findViewById(R.id.login_btn).performClick();
            assertTrue(progressLoading.dialog.isShowing());

            Register register = Robolectric.buildActivity(Register.class).setup().get();
            type(register, R.id.fn_et, "Reza");
            type(register, R.id.ln_et, "Karimi");
            type(register, R.id.mobile_et, "09121112233");
            register.findViewById(R.id.submit_btn).performClick();
            assertEquals(null, toast());
            assertFalse(register.isFinishing());
        }
    }

    @Test
    public void resendWaitsForTheCountdownThenSendsANewCode() {
        register("Reza", "Karimi", "09121112233");
        Login login = askCode("09121112233");
        long sent = server.users.get("09121112233").codeTime;

        // Pressing resend before the countdown ends sends nothing: the issue time is unchanged and
        // no progress dialog opens.
        click(login, R.id.resend_textView);
        assertFalse(progressLoading.dialog.isShowing());
        assertEquals(sent, server.users.get("09121112233").codeTime);

        // After 61 s of looper time the label reads resend_txt_3. Pressing it now issues a new
        // code with a new issue time, and that code signs in.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(app.getString(R.string.resend_txt_3), text(login, R.id.resend_textView));
        click(login, R.id.resend_textView);
        assertFalse(progressLoading.dialog.isShowing());
        assertNotEquals(sent, server.users.get("09121112233").codeTime);
        typeCode(login, server.users.get("09121112233").code);
        click(login, R.id.verify_btn);
        next(Main.class);
    }
}
