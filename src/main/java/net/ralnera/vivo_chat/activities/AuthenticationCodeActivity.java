/*
 * Takes the number to verify from intent extras, shows its display form, and waits for a six-digit
 * code that is typed or filled in from an incoming SMS. validateCode checks the input and starts
 * beginValidateCode in the background, whose result goes to endValidateCode on the UI thread. A
 * returned key is saved with the number in preferences before the main screen opens, while an HTTP
 * error status picks the message shown. Resending reuses the same number and ignores failures.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import java.util.UUID;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.AuthenticationClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.BooleanRes;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

@SuppressLint("Registered")
@EActivity(R.layout.activity_authentication_code)
public class AuthenticationCodeActivity extends BaseActivity
{
	/**
	 * Only SMS from this originating address are read as authentication codes.
	 */
	public static final String VIVO_LA_ADDRESS = "2428";
	
	
	@Pref
	ChatPreferences_ preferences;
	
	@RestService
	AuthenticationClient authenticationClient;
	
	@BooleanRes(R.bool.enable_fake_number)
	boolean enableFakeNumber;
	
	@ViewById(R.id.resend_code)
	TextView resendCode;
	@ViewById(R.id.enter_terms)
	TextView enterTerms;
	@ViewById(R.id.authentication_code_edit_text)
	EditText authenticationCodeEditText;
	@ViewById(R.id.validate_code_button)
	CircularProgressButton validateCodeButton;
	@ViewById(R.id.phone_number_text_view)
	TextView phoneNumberTextView;
	
	/**
	 * Sent to the server for start and validate and saved after success; may differ from
	 * phoneNumberAuthDisplay by an inserted 9.
	 */
	@Extra("phoneNumber")
	String phoneNumber;
	@Extra("phoneNumberAuthDisplay")
	String phoneNumberAuthDisplay;
	String authenticationCode;
	
	
	@AfterViews
	void setupSupportActionBar()
	{
		setTitle(getString(R.string.authentication));
		
		phoneNumberTextView.setText(phoneNumberAuthDisplay);
	}
	
	
	@Receiver(actions = "android.provider.Telephony.SMS_RECEIVED")
	void checkSMS(Intent intent)
	{
		Bundle extras = intent.getExtras();
		
		if (extras != null)
		{
			try
			{
				// A missing pdus extra makes the loop throw, which the catch below logs; each PDU
				// is decoded separately.
				Object[] pdusObj = (Object[]) extras.get("pdus");
				
				for (Object aPdusObj : pdusObj)
				{
					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) aPdusObj);
					
					String message = currentMessage.getDisplayMessageBody();
					
					String phoneNumber = currentMessage.getDisplayOriginatingAddress();
					
					if (phoneNumber.equals(VIVO_LA_ADDRESS))
					{
						// The code is taken as the last six characters of the body; a shorter body
						// throws and is logged, and each matching PDU triggers its own validation.
						authenticationCodeEditText.setText(message.substring(message.length() - 6));
						
						validateCode();
					}
					
				}
			}
			catch (Exception e)
			{
				Log.e("SmsReceiver", "Exception smsReceiver" + e);
			}
		}
	}
	
	
	@Click(R.id.validate_code_button)
	void validateCode()
	{
		// Any length of six or more passes; the server decides whether the code is correct.
		if (authenticationCodeEditText.length() < 6)
		{
			authenticationCodeEditText.setError(getString(R.string.invalid_code));
		}
		else
		{
			authenticationCode = authenticationCodeEditText.getText().toString();
			
			validateCodeButton.setIndeterminateProgressMode(true);
			validateCodeButton.setProgress(50);
			
			// Test shortcut: with the resource flag on, this code and number get a random key
			// without contacting the server.
			if (authenticationCode.equals("000000") && enableFakeNumber
					&& phoneNumber.equals("99900000000"))
			{
				endValidateCode(UUID.randomUUID(), null);
				return;
			}
			
			beginValidateCode();
		}
	}
	
	
	@Click(R.id.resend_code)
	void resendCode()
	{
		// The toast appears at once, before the background request finishes and even if it fails.
		beginSMSAuthentication();
		displayToast(R.string.resend_code_toast);
	}
	
	@Click(R.id.enter_terms)
	void enterTermsClicked()
	{
		TermsActivity_.intent(this).start();
	}
	
	
	@Background
	void beginSMSAuthentication()
	{
		try
		{
			authenticationClient.start(phoneNumber);
		}
		catch (Exception e)
		{
			// Resend failures are ignored.
		}
	}
	
	
	@Background
	void beginValidateCode()
	{
		try
		{
			// Any failure, including HTTP errors, reaches endValidateCode as an exception with a
			// null key.
			UUID authenticationKey = authenticationClient.validate(phoneNumber, authenticationCode);
			
			endValidateCode(authenticationKey, null);
		}
		catch (Exception ex)
		{
			endValidateCode(null, ex);
		}
	}
	
	
	@UiThread
	void endValidateCode(UUID authenticationKey, Exception e)
	{
		if (authenticationKey != null)
		{
			validateCodeButton.setProgress(100);
			
			// Key and number are written in one edit and applied together.
			preferences
					.edit()
					.authenticationKey()
					.put(authenticationKey.toString())
					.phoneNumber()
					.put(phoneNumber)
					.apply();
			
			AnalyticsHelper.trackLogin(phoneNumber);
			
			hideKeyboard();
			// NEW_TASK with CLEAR_TASK below removes both authentication screens from the back
			// stack.
			finish();
			
			MainActivity_
					.intent(this)
					.flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
					.start();
		}
		else
		{
			validateCodeButton.setProgress(0);
			
			if (e instanceof HttpClientErrorException)
			{
				HttpClientErrorException httpClientErrorException = (HttpClientErrorException) e;
				
				// 410 means the code expired and 401 that it was wrong; any other client error,
				// and any non-HTTP failure, shows the generic message.
				if (httpClientErrorException.getStatusCode() == HttpStatus.GONE)
				{
					displayToast(R.string.authentication_code_validation_expiration_error);
				}
				else if (httpClientErrorException.getStatusCode() == HttpStatus.UNAUTHORIZED)
				{
					displayToast(R.string.authentication_code_validation_invalid_error);
				}
				else
				{
					displayToast(R.string.authentication_code_validation_error);
				}
			}
			else
			{
				displayToast(R.string.authentication_code_validation_error);
			}
		}
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		AnalyticsHelper.trackPageView("Autenticacao_Codigo");
	}
	
	
	private void hideKeyboard()
	{
		// Nothing is hidden when no view has focus.
		View view = this.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
