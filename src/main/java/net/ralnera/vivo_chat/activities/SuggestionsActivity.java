/*
 * Shows a radio group whose button labels come from a string set saved in preferences. When the
 * user sends, it logs the chosen label as an analytics event and closes with RESULT_OK. After the
 * views are bound, init collects the group's RadioButton children into radioButtons and copies the
 * suggestions onto them in the set's iteration order. sendSuggestion reads the checked button's
 * index in the group and uses it as an index into radioButtons, so the two orders have to line up.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dd.CircularProgressButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.analytics.TrackedEvent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@SuppressLint("Registered")
@EActivity(R.layout.activity_suggestions)
public class SuggestionsActivity extends BaseActivity {

    @ViewById(R.id.suggestion_list)
    RadioGroup suggestionGroup;

    @ViewById(R.id.suggestion_send)
    CircularProgressButton sendSuggestionButton;

    @Pref
    ChatPreferences_ preferences;

    private List<RadioButton> radioButtons;

    @AfterViews
    public void init() {
        // getOr(null) yields null when nothing has been stored, which is the case the null check
        // below covers.
        Set<String> suggestions = preferences.appSuggestions().getOr(null);

        // radioButtons has to be filled before the loop, because the loop reads its size and
        // indexes into it.
        findRadioButtons();

        //Needed coz we dont know the exact number of suggestion. Maybe could be only 1 or 2.
        if (suggestions != null && !suggestions.isEmpty()) {
            // i counts the buttons already labelled; once it reaches radioButtons.size() any
            // remaining suggestions are skipped. With 5 suggestions and 3 buttons, only buttons 0
            // to 2 get text, and buttons beyond the number of suggestions keep their layout text.
            int i = 0;
            for (String suggestion : suggestions) {
                if(i < radioButtons.size()){
                    radioButtons.get(i).setText(suggestion);
                    ++i;
                }
            }
        }
    }

    /**
     * Rebuilds the list from scratch in layout order, keeping only RadioButton children and
     * skipping any other view in the group.
     */
    void findRadioButtons() {
        int count = suggestionGroup.getChildCount();
        radioButtons = new ArrayList<>();
        for (int i=0; i<count; i++) {
            View o = suggestionGroup.getChildAt(i);
            if (o instanceof RadioButton) {
                radioButtons.add((RadioButton)o);
            }
        }
    }

    @Click(R.id.suggestion_send)
    public void sendSuggestion() {
        if(hasSuggestionSelected()) {
            sendSuggestionButton.setIndeterminateProgressMode(true); // turn on indeterminate progress
            sendSuggestionButton.setProgress(50);
            // This is the child's position among all the group's children, so it matches an entry
            // in radioButtons only while every child of the group is a RadioButton.
            int selectedPosition = getSelectedSuggestion();

            TrackedEvent event = new TrackedEvent("Sugestões", radioButtons.get(selectedPosition).getText().toString());
            AnalyticsHelper.trackEvent(event);

            // The selection is cleared and RESULT_OK is set before finish so the caller sees a
            // completed send.
            suggestionGroup.clearCheck();
            setResult(RESULT_OK);

            sendSuggestionButton.setProgress(0);
            finish();
        } else {
            displayToast(R.string.no_suggestion_choosen);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackPageView("Sugestões");
    }

    private boolean hasSuggestionSelected() {
        // getCheckedRadioButtonId returns -1 when nothing is checked, so a positive id means some
        // button is selected.
        return suggestionGroup.getCheckedRadioButtonId() > 0;
    }

    private int getSelectedSuggestion(){
        // Turns the checked id into its view, then into that view's child index within the group.
        return suggestionGroup.indexOfChild(suggestionGroup.findViewById(suggestionGroup.getCheckedRadioButtonId()));
    }
}
