/*
 * Shows the terms layout and, once the views are bound, sets the screen title to the terms string.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;

import net.ralnera.vivo_chat.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@SuppressLint("Registered")
@EActivity(R.layout.activity_terms)
public class TermsActivity extends BaseActivity {

    @AfterViews
    void setupSupportActionBar() {
        setTitle(getString(R.string.terms));
    }
}
