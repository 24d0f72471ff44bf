/*
 * Tests how a new user signs in. setUp starts a server, keeps its carrier API and clears the
 * carrier's network line, so the SMS path is taken unless a test sets a line. Each test launches
 * the app, takes the sign-in screen that follows, types an area code and a number, and clicks
 * send. It then follows the next started activity, the field's error or the latest toast. The
 * codes the carrier sent, its authentication keys and its interested numbers are compared with
 * what the app stores in its preferences.
 */
package net.ralnera.vivo_chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.ralnera.vivo_chat.activities.AuthenticationActivity_;
import net.ralnera.vivo_chat.activities.AuthenticationCodeActivity_;
import net.ralnera.vivo_chat.activities.MainActivity_;
import net.ralnera.vivo_chat.activities.TermsActivity_;
import net.ralnera.vivo_chat.models.PhoneNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import standin.CarrierApi;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Signing in as a new user: the phone number, the operator look-up, the SMS code, the terms. */
@RunWith(StandInRunner.class)
public class SignInTest {
    private CarrierApi carrier;
    private ChatPreferences_ preferences;

    @Before
    public void setUp() throws Exception {
        carrier = StandInServer.start().carrier;
        // With no network line, the operator look-up matches no number, so a code is sent by SMS.
        carrier.setNetworkLine(null);
        preferences = new ChatPreferences_(RuntimeEnvironment.getApplication());
    }

    private Activity signInScreen() {
        // The launcher activity forwards a user who is not signed in to the sign-in screen, which
        // is the next activity started.
        return Screens.next(Screens.launch());
    }

    private static void typeNumber(Activity screen, String areaCode, String number) {
        ((EditText) screen.findViewById(R.id.area_code_edit_text)).setText(areaCode);
        ((EditText) screen.findViewById(R.id.phone_number_edit_text)).setText(number);
        // Results differ by case: rule errors appear on the field at once, while carrier results
        // arrive later as errors, toasts or new activities.
        screen.findViewById(R.id.send_sms_button).performClick();
    }

    private static CharSequence numberError(Activity screen) {
        // Null when the field shows no error.
        return ((EditText) screen.findViewById(R.id.phone_number_edit_text)).getError();
    }

    /** Area code and number, the SMS code the carrier sent, then the main screen in a new task. */
    private Activity codeScreenFor(String areaCode, String number) {
        Activity signIn = signInScreen();
        typeNumber(signIn, areaCode, number);
        Activity code = Screens.next(signIn);
        // Getting the code screen right after send shows the SMS path was taken, not the operator
        // look-up.
        assertTrue(code instanceof AuthenticationCodeActivity_);
        return code;
    }

    @Test
    public void numberWithoutAreaCodeOnADeviceLineWithoutOne() {
        Context app = RuntimeEnvironment.getApplication();
        // The SIM gives no line number, then one too short to hold an area code.
        assertEquals("987654321", PhoneNumber.parse("987654321", app).toString());
        ((ShadowTelephonyManager) Shadow.extract(app.getSystemService(Context.TELEPHONY_SERVICE))).setLine1Number("+55");
        // Non-digits are dropped, and a line number of just "+55" supplies no area code, so
        // "(98765) 4321" gives "987654321".
        assertEquals("987654321", PhoneNumber.parse("(98765) 4321", app).toString());
    }

    @Test
    public void phoneNumberAndSmsCodeSignIn() {
        Activity code = codeScreenFor("11", "87654321");
        // A 10-digit number is sent with the 9 that mobile numbers gained.
        assertEquals("11987654321", code.getIntent().getStringExtra("phoneNumber"));
        assertEquals("1187654321", ((TextView) code.findViewById(R.id.phone_number_text_view)).getText().toString());

        ((EditText) code.findViewById(R.id.authentication_code_edit_text)).setText(carrier.lastCodeSentTo("11987654321"));
        code.findViewById(R.id.validate_code_button).performClick();

        Intent main = nextIntent();
        assertTrue(code.isFinishing());
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        // Equality, not a bit test: the intent must carry these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertEquals("11987654321", preferences.phoneNumber().get());
        assertEquals(carrier.authenticationKeys.get("11987654321").toString(), preferences.authenticationKey().get());
    }

    @Test
    public void operatorLookUpSignsInWithoutSms() {
        // The network line equals the number that will be typed, "11" + "987650000", so no SMS
        // should be sent.
        carrier.setNetworkLine("11987650000");
        Activity signIn = signInScreen();
        typeNumber(signIn, "11", "987650000");

        Intent main = nextIntent();
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        assertEquals("11987650000", preferences.phoneNumber().get());
        assertNull(carrier.lastCodeSentTo("11987650000"));
    }

    @Test
    public void numberRulesAndCarrierOutcomes() {
        Activity signIn = signInScreen();

        typeNumber(signIn, "1", "87654321");
        // A one-digit area code is rejected without waiting for the carrier.
        assertEquals(signIn.getString(R.string.invalid_area_code), numberError(signIn).toString());

        // Seven digits after the area code fail the local rule.
        typeNumber(signIn, "11", "8765432");
        assertEquals(signIn.getString(R.string.invalid_phone_number), numberError(signIn).toString());

        // Another carrier's line: refused, and kept as an interested user.
        typeNumber(signIn, "21", "77654321");
        Screens.waitUntil(() -> numberError(signIn) != null
                && numberError(signIn).toString().equals(signIn.getString(R.string.invalid_carrier)));
        // The interested number is kept as typed, "21" + "77654321", with no 9 added.
        Screens.waitUntil(() -> carrier.interestedNumbers.stream().anyMatch(n -> n.phoneNumber.equals("2177654321")));

        // A number the carrier can't read.
        typeNumber(signIn, "10", "87654321");
        Screens.waitUntil(() -> signIn.getString(R.string.invalid_phone_number).equals(ShadowToast.getTextOfLatestToast()));
        // No wait is needed here because the toast wait above has already pumped every started
        // activity.
        assertNull(Screens.nextIntent());
    }

    @Test
    public void wrongExpiredAndResentCodes() {
        Activity code = codeScreenFor("31", "99887766");
        String phoneNumber = "31999887766";
        EditText field = (EditText) code.findViewById(R.id.authentication_code_edit_text);

        field.setText("12345");
        code.findViewById(R.id.validate_code_button).performClick();
        // A five-digit code is refused locally, before the carrier is asked.
        assertEquals(code.getString(R.string.invalid_code), field.getError().toString());

        String sent = carrier.lastCodeSentTo(phoneNumber);
        // A six-digit code that is sure to differ from the sent one: "000001" if the sent code is
        // "000000", otherwise "000000".
        field.setText(sent.equals("000000") ? "000001" : "000000");
        code.findViewById(R.id.validate_code_button).performClick();
        Screens.waitUntil(() -> code.getString(R.string.authentication_code_validation_invalid_error).equals(ShadowToast.getTextOfLatestToast()));

        // Aging the codes by their full lifetime makes the sent code expire, so the right code now
        // gets the expiration toast.
        carrier.ageCodes(CarrierApi.CODE_LIFETIME_MILLIS);
        field.setText(sent);
        code.findViewById(R.id.validate_code_button).performClick();
        Screens.waitUntil(() -> code.getString(R.string.authentication_code_validation_expiration_error).equals(ShadowToast.getTextOfLatestToast()));

        code.findViewById(R.id.resend_code).performClick();
        // A resend only counts once the carrier's last code has changed.
        Screens.waitUntil(() -> !sent.equals(carrier.lastCodeSentTo(phoneNumber)));
        field.setText(carrier.lastCodeSentTo(phoneNumber));
        code.findViewById(R.id.validate_code_button).performClick();
        Screens.waitUntil(code::isFinishing);
        assertEquals(phoneNumber, preferences.phoneNumber().get());
    }

    @Test
    public void termsFromTheCodeScreen() {
        Activity code = codeScreenFor("11", "91234567");
        code.findViewById(R.id.enter_terms).performClick();
        Activity terms = Screens.next(code);
        assertTrue(terms instanceof TermsActivity_);
        assertEquals(terms.getString(R.string.terms), terms.getTitle().toString());
    }

    private static Intent nextIntent() {
        // Waits, up to the 20 s of Screens.waitUntil, for the next started activity's intent
        // without starting that activity, so tests can inspect its component and flags.
        Intent[] intent = new Intent[1];
        Screens.waitUntil(() -> (intent[0] = Screens.nextIntent()) != null);
        return intent[0];
    }
}
