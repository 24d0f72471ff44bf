/*
 * Shown when there is no connection; it routes the user back to MainActivity_ and signals it
 * through its static exitHandler with message 0 or 1.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.Button;

import net.ralnera.vivo_chat.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@SuppressLint("Registered")
@EActivity(R.layout.activity_no_connection)
public class NoConnectionActivity extends BaseActivity {

    @ViewById(R.id.close_app_btn)
    Button closeAppButton;

    @ViewById(R.id.try_again_btn)
    Button tryAgainButton;

    /**
     * Brings MainActivity_ to the top with clear-top and single-top flags, then sends message 0 to
     * its handler.
     */
    @Click(R.id.close_app_btn)
    public void closeApp() {
        Intent exitIntent = new Intent(this, MainActivity_.class);
        exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(exitIntent);
        MainActivity_.exitHandler.sendEmptyMessage(0);
    }

    @Click(R.id.try_again_btn)
    public void tryConnectionAgain() {
        // Only when online does it close this screen, return to MainActivity_ and send message 1;
        // otherwise it stays open and shows a toast.
        if (isOnline()) {
            finish();
            Intent exitIntent = new Intent(this, MainActivity_.class);
            exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(exitIntent);
            if(MainActivity_.exitHandler != null)
                MainActivity_.exitHandler.sendEmptyMessage(1);
        } else
            displayToast(R.string.no_connection);
    }

    /**
     * Back acts like a successful retry, but it starts MainActivity_ with only the new-task flag.
     */
    @Override
    public void onBackPressed() {
        finish();
        Intent exitIntent = new Intent(this, MainActivity_.class);
        exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(exitIntent);
        MainActivity_.exitHandler.sendEmptyMessage(1);
    }
}
