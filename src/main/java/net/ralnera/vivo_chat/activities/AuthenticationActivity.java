/*
 * Collects a two-digit area code and a local number, then tries to confirm the line through a
 * network lookup before falling back to SMS verification. A click runs triggerSMSAuthentication,
 * which stores the combined digits in the phoneNumber field and starts beginGetMsisdn. Each
 * @Background step hands its result to a @UiThread end method, which picks the next step. An
 * MSISDN match saves the number and opens the main screen; otherwise beginPhoneNumberValidate
 * checks the carrier, and an accepted carrier leads to beginSMSAuthentication and then the
 * code-entry screen. Every step shares the phoneNumber field, and isAuthenticating blocks new
 * attempts while an SMS request is in flight.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dd.CircularProgressButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.AuthenticationClient;
import net.ralnera.vivo_chat.clients.DefaultRequestFactory;
import net.ralnera.vivo_chat.clients.InterestedUsersClient;
import net.ralnera.vivo_chat.clients.PhoneNumberInfo;
import net.ralnera.vivo_chat.clients.SdpPhoneAuthClient;
import net.ralnera.vivo_chat.models.PhoneInfo;
import net.ralnera.vivo_chat.models.SdpUserMSISDN;
import net.ralnera.vivo_chat.models.SdpUserTokenUrl;
import net.ralnera.vivo_chat.services.PermissionManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.BooleanRes;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/*
 * Note: This class is responsible for two separate but related functions:
 *    i) MSISDN authentication;
 *    ii) Phone number authentication/validation;
 *    
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_authentication)
public class AuthenticationActivity extends BaseActivity
{
	public static final String TAG = AuthenticationActivity.class.getSimpleName();
	
	
	@Pref
	ChatPreferences_ preferences;
	
	@RestService
	AuthenticationClient authenticationClient;
	@RestService
	SdpPhoneAuthClient sdpPhoneAuthClient;
	@RestService
	InterestedUsersClient interestedUsersClient;
	@Bean
	PermissionManager permissionManager;
	
	/**
	 * When this resource flag is true, one fixed input number skips the network lookup (see
	 * triggerSMSAuthentication).
	 */
	@BooleanRes(R.bool.enable_fake_number)
	boolean enableFakeNumber;
	
	@ViewById(R.id.container_frame)
	View containerFrame;
	@ViewById(R.id.loading_frame)
	View loadingFrame;
	@ViewById(R.id.area_code_edit_text)
	EditText areaCodeEditText;
	@ViewById(R.id.phone_number_edit_text)
	EditText phoneNumberEditText;
	@ViewById(R.id.send_sms_button)
	CircularProgressButton sendSmsButton;
	
	/**
	 * Set true once carrier validation succeeds and cleared when the SMS request finishes; while
	 * true, triggerSMSAuthentication ignores clicks.
	 */
	boolean isAuthenticating;
	
	private RestTemplate restTemplate;		// High-level Rest API for direct REST operations
	String carrierId;
	
	/**
	 * Area code plus number as digits, set on each valid click; endPhoneNumberValidate may rewrite
	 * a 10-digit value to 11 digits, and that form is sent to the server and passed on.
	 */
	String phoneNumber;
	/**
	 * Copy of phoneNumber taken before the 9 is inserted, shown on the code-entry screen.
	 */
	String phoneNumberDisplay;
	
	PhoneNumberInfo phoneNumberInfo;
	
	
	@AfterViews
	void init()
	{
		marshmallow();
		setTitle(getString(R.string.authentication));
		
		// The request factory and JSON converter must be in place before beginGetMsisdn calls
		// exchange.
		restTemplate = new RestTemplate();
		restTemplate.setRequestFactory(new DefaultRequestFactory());
		restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		
		phoneNumberInfo = new PhoneNumberInfo();
	}
	
	
	// Move programmatically to phone number field when the area code field is filled the expected
	//  2 digits total.
	@TextChange(R.id.area_code_edit_text)
	void onTextChangesOnSomeTextViews(TextView tv, CharSequence text)
	{
		// The jump happens only when the length is exactly two, and any earlier error on the
		// number field is cleared first.
		if (text.length() == 2)
		{
			phoneNumberEditText.setError(null);
			phoneNumberEditText.requestFocus(View.FOCUS_DOWN);
		}
	}
	
	
	@Background
	void beginGetMsisdn()
	{
		/*
		 * Note: If the MSISDN is unknown, we attempt to validate/authenticate the phone number
		 *       provided in the UI now.
		 */
		SdpUserMSISDN sdpUserMSISDN = null;
		String phoneNumber = null;
		Exception e = null;
		
		try
		{
			// The returned subscriber URL is fetched with GET to obtain a token in a response
			// header, and that token is exchanged for the MSISDN; a missing header, null field or
			// failed call throws and is caught below.
			SdpUserTokenUrl sdpUserTokenUrl = sdpPhoneAuthClient.getUserTokenUrl(
					"http://app.messenger.example", "http://app.messenger.example", true);
			
			ResponseEntity<?> res = restTemplate.exchange(sdpUserTokenUrl.subscriberUrl,
					HttpMethod.GET, null, String.class, new HashMap<String, String>());
			
			String token = res.getHeaders().get("UserToken").get(0);
			
			sdpUserMSISDN = sdpPhoneAuthClient.getUserMSISDN(token);
			
			// Removing the first two characters leaves a string comparable with area code plus
			// number; a null msisdn leaves phoneNumber null, which endGetMsisdn treats as no
			// match.
			phoneNumber = sdpUserMSISDN.msisdn != null ? sdpUserMSISDN.msisdn.substring(2) : null;	// Strip the two-digit country code
		}
		catch (Exception ex)
		{
			e = ex;
		}
		
		// Always reached, so endGetMsisdn runs on the UI thread with either a number or null.
		endGetMsisdn(phoneNumber, e);
	}
	
	@UiThread
	void endGetMsisdn(String phoneNumber, Exception e)
	{
		/*
		 * First of all, hide the loading frame and display the containers again.
		 */
		loadingFrame.setVisibility(View.INVISIBLE);
		
		/*
		 * If the MSISDN matches the one from the UI, then the user can be considered valid and
		 *  authenticated; otherwise, some other phone number was extracted from the UI and we
		 *  attempt to validate/authenticate with it now.
		 */
		if (phoneNumber != null && phoneNumber.equals(this.phoneNumber))
		{
			// A number is stored here only when it equals the typed one; this path stores no
			// authentication key and sends no SMS.
			preferences.phoneNumber().put(phoneNumber);
			
			// Finishing first and starting MainActivity with NEW_TASK and CLEAR_TASK leaves no
			// authentication screen on the back stack.
			finish();
			MainActivity_
					.intent(this)
					.flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
					.start();
		}
		else
		{
			// Reached on a mismatch, a null number or any lookup failure; the exception is not
			// inspected, so errors fall through to carrier validation.
			beginPhoneNumberValidate(this.phoneNumber);
		}
		// TODO: Notify the user of errors retrieving MSISDN
	}
	
	@Click(R.id.send_sms_button)
	void triggerSMSAuthentication()
	{
		if (!isOnline())
		{
			displayToast(R.string.no_connection_error);
			return;
		}
		
		// The sign-up event carries the number already saved in preferences, not the one being
		// typed.
		AnalyticsHelper.signUpEvent(preferences.phoneNumber().get());
		
		phoneNumberEditText.setError(null);
		
		if (!isAuthenticating)
		{
			// Each field's length is checked first: area code at least 2 characters, number at
			// least 8.
			if (areaCodeEditText.length() < 2)
			{
				phoneNumberEditText.setError(getString(R.string.invalid_area_code));
			}
			else if (phoneNumberEditText.length() < 8)
			{
				phoneNumberEditText.setError(getString(R.string.invalid_phone_number));
			}
			else
			{
				// Area code and number together must form a 10 or 11 digit number.
				if (!isNumber(areaCodeEditText.getText().toString() + phoneNumberEditText.getText().toString()))
				{
					// Reached, for example, when 2 + 10 characters make 12 or any character is not
					// a digit; 2 + 8 or 2 + 9 digits pass.
					phoneNumberEditText.setError(getString(R.string.invalid_phone_number));
					return;
				}
				else
				{
						// The button shows indeterminate progress and stops taking clicks until
						// endPhoneNumberValidate makes it clickable again.
						sendSmsButton.setIndeterminateProgressMode(true);
						sendSmsButton.setProgress(50);
						sendSmsButton.setClickable(false);
						
						phoneNumber = areaCodeEditText.getText().toString() + phoneNumberEditText.getText().toString();
						
						// With the test flag on, this one input skips the network lookup; the
						// fixed value passed differs from it, so endGetMsisdn goes on to carrier
						// validation.
						if (enableFakeNumber && phoneNumber.equals("31888888888"))
						{
							endGetMsisdn("99900000000", null);
						}
						else
						{
							beginGetMsisdn();
						}
					}
			}
		}
		
	}
	
	
	@Background
	void beginPhoneNumberValidate(String phoneNumber)
	{
		boolean success = false;
		Exception ex = null;
		
		try
		{
			// The carrier code picks the outcome; only 25 sets success, so every other code ends
			// with endPhoneNumberValidate merely resetting the button.
			PhoneInfo pi = authenticationClient.checkCarrierId(phoneNumber);
			switch (pi.carrierId){
				case 0:
					//no connection
					displayToast(R.string.no_connection_error);
					break;
				case 25:
					//Allowed carrier
					success = true;
					carrierId = pi.CarrierIdToString();
					break;
				case -1:
					//not allowed carrier
					showEditTextNoConnectionError();
					carrierId = pi.CarrierIdToString();
					
					//sending not validate carrierID&phone number to the server
					sendInterestedNumber(phoneNumber, carrierId);
					break;
				case -2:
					//not valid phone
					displayToast(R.string.invalid_phone_number);
					break;
				default:
					break;
			}
		}
		catch (NumberFormatException nfe)
		{
			// A NumberFormatException is reported like any other failure but is not logged.
			ex = nfe;
		}
		catch (Exception e)
		{
			ex = e;
			Log.e(TAG, "", e);
		}
		finally
		{
			// Runs on every path, including failures, so the button is always reset.
			endPhoneNumberValidate(ex, success);
		}
	}
	
	
	@UiThread
	void endPhoneNumberValidate(Exception e, boolean success)
	{
		try
		{
			if (e != null)
			{
				displayToast(R.string.authentication_error);
			}
			else if (success)
			{
				isAuthenticating = true;
				phoneNumberDisplay = phoneNumber;
				// Example: area code 12 with number 34567890 gives 1234567890 (10 digits), rebuilt
				// as 12934567890; an 11-digit value is kept as is.
				if (phoneNumber.length() == 10)
				{
					phoneNumber = areaCodeEditText.getText().toString()
							+ 9  // Add missing 9 for old mobile numbers
							+ phoneNumberEditText.getText().toString();
				}
				sendSmsButton.setIndeterminateProgressMode(true);
				// Uses the rewritten phoneNumber field, not the parameter validated above.
				beginSMSAuthentication();
			}
		}
		catch (Exception ee)
		{
			Log.e(TAG, "", ee);
		}
		finally
		{
			// The button returns to idle and clickable whatever the outcome, even while the SMS
			// request started above is still pending.
			sendSmsButton.setProgress(0);
			sendSmsButton.setClickable(true);
		}
	}
	
	
	@Background
	protected void sendInterestedNumber(String phoneNumber, String carrierId)
	{
		// Skipped silently when offline; the server result is not read.
		if (isOnline())
		{
			interestedUsersClient.GetSaveInterestedNumber(phoneNumber, carrierId);
		}
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		AnalyticsHelper.trackPageView("Autenticacao_Numero");
		
		// Both fields are cleared on every resume, including the return from the code screen, so
		// the number must be typed again.
		phoneNumberEditText.setText("");
		phoneNumberEditText.setError(null);
		
		areaCodeEditText.setText("");
		areaCodeEditText.setError(null);
		areaCodeEditText.requestFocus();
		
		resetProgress();
	}
	
	
	@Background
	void beginSMSAuthentication()
	{
		boolean success = false;
		Exception ex = null;
		
		try
		{
			// Success stays false only when this call throws, so endSMSAuthentication always
			// receives an exception on failure.
			authenticationClient.start(phoneNumber);
			success = true;
		}
		catch (Exception e)
		{
			ex = e;
		}
		
		endSMSAuthentication(success, ex);
	}
	
	@UiThread
	void showEditTextNoConnectionError()
	{
		// TODO; Revise error description
		phoneNumberEditText.setError(getString(R.string.invalid_carrier));
	}
	
	
	@UiThread
	void endSMSAuthentication(boolean success, Exception e)
	{
		if (success)
		{
			hideKeyboard();
			// This activity is not finished, so back navigation returns here and onResume clears
			// the fields.
			AuthenticationCodeActivity_
					.intent(AuthenticationActivity.this)
					.extra("phoneNumber", phoneNumber)
					.extra("phoneNumberAuthDisplay", phoneNumberDisplay)
					.start();
		}
		else
		{
			Crashlytics.logException(e);
			resetProgress();
			displayToast(R.string.authentication_error);
			Log.e(TAG, "Failed to start sms authentication: " + e.toString());
		}
		
		// Cleared on both outcomes so a new attempt can start.
		isAuthenticating = false;
	}
	
	public boolean isNumber(String teststring) {
		try {
			// matches() requires the whole string to be 10 or 11 digits, so spaces, separators or
			// signs all fail.
			Pattern testPattern = Pattern.compile("\\d{10,11}");
			Matcher string = testPattern.matcher(teststring);
			return string.matches();
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	private void resetProgress()
	{
		sendSmsButton.setProgress(0);
	}
	
	
	private void hideKeyboard()
	{
		View view = this.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	
	public void marshmallow(){
		// Below API 23 permissions are granted at install and no dialog is shown.
		if (Build.VERSION.SDK_INT >= 23)
		{
			final net.ralnera.vivo_chat.services.PermissionManager pm = new PermissionManager();
			
			List<PermissionManager.PermissionType> perms = new ArrayList<>();
			
			perms.add(PermissionManager.PermissionType.READ_SMS);
			perms.add(PermissionManager.PermissionType.READ_PHONE_STATE);
			
			// Both permissions are requested in one dialog hosted by this activity.
			pm.requestMultiplePermissionsDialog(perms, this);
		}
	}
	
}
