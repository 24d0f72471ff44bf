/*
 * Shows the about screen. On layout it fills in the build date from BuildConfig and records a page
 * view, and the rate button opens the app's store listing.
 */
package net.ralnera.vivo_chat.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.ralnera.vivo_chat.BuildConfig;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_about)
public class AboutActivity extends BaseActivity {
	
	@ViewById(R.id.version_date)
	TextView versionDate;
	
	@ViewById(R.id.version_code_date)
	TextView version;

    @Click(R.id.rateGooglePlay)
    void rateGooglePlay() {
        launchMarket();
    }
	
	@AfterViews
	void init() {
		Date buildDate = BuildConfig.buildTime;
		// Day first, then month, then a four-digit year, with day and month padded to two digits.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		versionDate.setText(sdf.format(buildDate));
		
		AnalyticsHelper.trackPageView("Sobre");
	}

    private void launchMarket() {
	    Uri uri = Uri.parse("market://details?id=net.ralnera.vivo_chat");
	    Intent vivoChatGooglePlay = new Intent(Intent.ACTION_VIEW, uri);
		// When no installed app handles market: URIs, startActivity throws, and a toast is shown
		// instead of the activity crashing.
		try {
			startActivity(vivoChatGooglePlay);
		} catch (ActivityNotFoundException e) {
			displayToast(R.string.app_didnt_found);
		}
	}
}
