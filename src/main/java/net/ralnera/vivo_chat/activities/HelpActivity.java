/*
 * Help screen that sets its title once views are ready, opens the tour screen from the tour
 * button, and records a page view each time it resumes.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@SuppressLint("Registered")
@EActivity(R.layout.activity_help)
public class HelpActivity extends BaseActivity {

    @AfterViews
    void setupSupportActionBar() {
        setTitle(getString(R.string.help_activity_title));
    }

    @Click(R.id.tour_button)
    void showTour() {
        TourActivity_.intent(this).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the tour records another page view.
        AnalyticsHelper.trackPageView("Ajuda");
    }
}
