/*
 * Collects a rank from five clickable labels, optional contact fields and free text, then posts
 * them through InterestedUsersClient on a background thread. It answers with a thank-you dialog or
 * an error toast. init builds the ranks list and pre-selects "good" with rank 1. Each label click
 * repaints all the labels and stores a value from -2 to 2 in the shared suggestion object. Sending
 * shows a progress wheel in place of the content and copies the fields into suggestion; the
 * background call swaps the content back once it has a result. The dialog's message, the analytics
 * event and an optional store-rating button all depend on the rank.
 */
package net.ralnera.vivo_chat.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.InterestedUsersClient;
import net.ralnera.vivo_chat.models.Suggestion;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

@EActivity(R.layout.activity_talk_to_us)
public class TalkToUsActivity extends BaseActivity {

    /**
     * Background color used to highlight the selected rank label.
     */
    @ColorRes(R.color.primaryPurple)
    int purple;

    @RestService
    InterestedUsersClient interestedUsersClient;

    @ViewById(R.id.suggestion_screen_content)
    ScrollView content;

    @ViewById(R.id.progressWheel)
    ProgressWheel progressWheel;

    @ViewById(R.id.rank_worse)
    TextView rankWorse;

    @ViewById(R.id.rank_bad)
    TextView rankBad;

    @ViewById(R.id.rank_so_so)
    TextView rankSoSo;

    @ViewById(R.id.rank_good)
    TextView rankGood;

    @ViewById(R.id.rank_great)
    TextView rankGreat;

    @ViewById(R.id.contact_check_box)
    CheckBox contactCheckBox;

    @ViewById(R.id.name_talk_to_us)
    EditText contactName;

    @ViewById(R.id.email_talk_to_us)
    EditText contactEmail;

    @ViewById(R.id.phonenumber_talk_to_us)
    EditText contactPhone;

    @ViewById(R.id.suggestion_edit_text)
    EditText suggestionEditText;

    /**
     * Holds the five rank labels in order from worst to great, so cleanRankSelection can reset
     * them all.
     */
    ArrayList<TextView> ranks;
    /**
     * A single Suggestion shared by the whole screen. Rank clicks write its rank, fillSuggestion
     * writes its text fields at send time, and showUserFeedback reads the rank again after the
     * response.
     */
    Suggestion suggestion;

    @AfterViews
    public void init() {
        initRankTextView();
        suggestion = new Suggestion();
        // Rank 1 matches the "good" label that initRankTextView highlights, so sending without
        // clicking any label reports good.
        suggestion.rank = 1;
    }

    @Click({R.id.rank_bad,
            R.id.rank_so_so,
            R.id.rank_good,
            R.id.rank_great,
            R.id.rank_worse})
    void rankApp(View clickedView) {
        // Clearing every label first leaves only the clicked one highlighted.
        cleanRankSelection();
        TextView clieckTextView = (TextView) clickedView;
        clieckTextView.setTextColor(Color.WHITE);
        clieckTextView.setBackgroundColor(purple);
        rankSuggestion(clickedView);
    }

    @Click(R.id.suggestion_send_rank)
    void sendSugestion() {
        // The fields are copied on the UI thread before the background call reads suggestion.
        toggleLoadingScreen();
        fillSuggestion();
        sendSuggestion(suggestion);
    }

    /**
     * Switches between content and wheel based on the wheel's current visibility. Each send calls
     * it once before the request and once after, so the calls must stay paired or the screen ends
     * up inverted.
     */
    @UiThread
    public void toggleLoadingScreen() {
        if (progressWheel.getVisibility() == View.GONE) {
            content.setVisibility(View.GONE);
            progressWheel.setVisibility(View.VISIBLE);
        } else {
            content.setVisibility(View.VISIBLE);
            progressWheel.setVisibility(View.GONE);
        }
    }

    @Background
    void sendSuggestion(Suggestion suggestion) {
        if (isOnline()) {
            ResponseEntity<String> response;
            try {
                response = interestedUsersClient.SaveUsersSuggestion(suggestion);
            } catch (HttpStatusCodeException e) {
                // An HTTP error status is turned into a response carrying that status, so the
                // checks below treat it like any other reply.
                response = new ResponseEntity<>(e.getStatusCode());
            } catch (RestClientException e) {
                // No answer at all, such as a network failure mid-request, is shown as an error.
                response = new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
            }
            toggleLoadingScreen();
            // Only 200 opens the dialog and only 500 shows the error toast. Any other status, such
            // as 404, just restores the content without a message.
            if (response.getStatusCode() == HttpStatus.OK)
                showUserFeedback();
            else if (response.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
                showErrorMessage();
            }
        } else {
            // When offline, no request is made; the content is restored and a connection toast is
            // shown.
            toggleLoadingScreen();
            displayToast(R.string.no_connection_error);
        }
    }

    @UiThread
    public void showErrorMessage() {
        displayToast(R.string.suggestion_send_error);
    }

    @UiThread
    public void showUserFeedback() {
        AlertDialog.Builder suggestionSentConfirmation = new AlertDialog.Builder(this);
        suggestionSentConfirmation.setTitle(R.string.thank_you);
        suggestionSentConfirmation.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        // Ranks -2 and -1 log the bad event and 0 logs the indifferent one, and both get the same
        // message. Ranks 1 and 2 get the good message plus a store button. Any other value gets
        // only the title and the OK button.
        switch (suggestion.rank) {
            case -2:
            case -1:
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SEND_BAD_SUGGESTION);
                suggestionSentConfirmation.setMessage(R.string.suggestion_bad_worse_indifferent_received);
                break;
            case 0:
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SEND_INDIFFERENT_SUGGESTION);
                suggestionSentConfirmation.setMessage(R.string.suggestion_bad_worse_indifferent_received);
                break;
            case 1:
            case 2:
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SEND_GOOD_SUGGESTION);
                suggestionSentConfirmation.setMessage(R.string.suggestion_good_great_received);

                // Tries the store app's URI first; if no activity handles it,
                // ActivityNotFoundException sends the user to the web page instead. Either way the
                // screen then finishes.
                suggestionSentConfirmation.setPositiveButton(R.string.suggestion_evaluate_google_play, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getPackageName();

                        try {
                            // prefer to open the app page in the market
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.ralnera.vivo_chat"));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            // if google play app not found open the app page in the web browser
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=net.ralnera.vivo_chat"));
                            startActivity(intent);
                        }
                        finish();
                    }
                });
                break;
        }
        suggestionSentConfirmation.show();
    }

    @Click(R.id.contact_check_box)
    void checkToSendContact() {
        // Shows the contact fields only while the box is checked. fillSuggestion still copies them
        // when they are hidden.
        if (contactCheckBox.isChecked()) {
            contactName.setVisibility(View.VISIBLE);
            contactEmail.setVisibility(View.VISIBLE);
            contactPhone.setVisibility(View.VISIBLE);
        } else {
            contactName.setVisibility(View.GONE);
            contactEmail.setVisibility(View.GONE);
            contactPhone.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the labels in the same worst-to-great order used by rankSuggestion, and highlights
     * "good" to match the default rank set in init.
     */
    public void initRankTextView() {
        ranks = new ArrayList<>();
        ranks.add(rankWorse);
        ranks.add(rankBad);
        ranks.add(rankSoSo);
        ranks.add(rankGood);
        ranks.add(rankGreat);
        rankGood.setTextColor(Color.WHITE);
        rankGood.setBackgroundColor(purple);
    }

    public void cleanRankSelection() {
        for (TextView rank : ranks) {
            rank.setBackgroundColor(Color.TRANSPARENT);
            rank.setTextColor(Color.BLACK);
        }
    }

    public void rankSuggestion(View clickedView) {
        // Maps the clicked view's id to a rank from -2 (worse) to 2 (great); any other id leaves
        // the rank unchanged.
        switch (clickedView.getId()) {
            case R.id.rank_worse:
                suggestion.rank = -2;
                break;
            case R.id.rank_bad:
                suggestion.rank = -1;
                break;
            case R.id.rank_so_so:
                suggestion.rank = 0;
                break;
            case R.id.rank_good:
                suggestion.rank = 1;
                break;

            case R.id.rank_great:
                suggestion.rank = 2;
                break;
        }
    }

    public void fillSuggestion() {
        // Copies every field whether it is visible or not, so an untouched field is sent as an
        // empty string.
        suggestion.name = contactName.getText().toString();
        suggestion.email = contactEmail.getText().toString();
        suggestion.phoneNumber = contactPhone.getText().toString();
        suggestion.suggestion = suggestionEditText.getText().toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's home arrow closes the screen; other items fall through to the base
            // class.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // A null netInfo means there is no active network. Otherwise all three checks must pass
        // for the request to be attempted.
        return (netInfo != null && netInfo.isConnected() && netInfo.isAvailable());
    }
}
