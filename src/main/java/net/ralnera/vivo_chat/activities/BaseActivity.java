/*
 * Base screen for the app's activities: it applies an optional theme passed in as an extra, styles
 * the action bar and status bar, and gives subclasses shared helpers for toasts, dialogs,
 * connectivity checks and showing the keyboard. It listens for broadcasts that close the screen on
 * disconnect or offer geo-room and private-chat invitations. The inForeground flag, set in
 * onPostResume and cleared in onStop, decides whether an invitation dialog may appear. The
 * hostUserName and refused fields are shared by the private-chat dialog callbacks to suppress
 * repeat invites from the same user.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.services.InvitationManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressLint("Registered")
@EActivity
public class BaseActivity extends AppCompatActivity {

    /**
     * User name of the private-chat invite being shown or last refused; an incoming invite from
     * this same name is ignored. The empty string means none.
     */
    protected String hostUserName = "";

    /**
     * Set by the refuse button so the dismiss listener keeps hostUserName; reset to false on every
     * new private-chat invite.
     */
    private boolean refused = false;

    // Extras
    @Extra
    @InstanceState
    Integer themeId;

    // SharedPreferences
    @Pref
    public ChatPreferences_ preferences;

    /**
     * Single toast reused by displayToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    public boolean inForeground;
	private long timeToInvite = 0;

    @Bean
    InvitationManager invitationManager;

    @Override
    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied only when the launching intent or saved state supplied one;
        // otherwise the manifest theme stays.
        if (themeId != null) {
            setTheme(themeId);
        }

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Reads colorPrimaryDark from the active theme, falling back to the current status
                // bar color when the attribute is missing; the TypedArray is recycled after use.
                TypedArray typedArray = obtainStyledAttributes(new int[] { R.attr.colorPrimaryDark });
                int color = typedArray.getColor(0, getWindow().getStatusBarColor());
                changeStatusBarColor(color);
                typedArray.recycle();
            }
            // Zero elevation removes the action bar's drop shadow.
            getSupportActionBar().setElevation(0);
        }

        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    @TargetApi(21)
    private void changeStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy font wrapper is applied only below Lollipop; newer versions get the
        // plain context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    protected void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen rather than navigating to a parent
            // activity.
            case android.R.id.home: {
                finish();
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @UiThread
    protected void displayToast(@StringRes int messageResId) {
        // The empty string is passed only to fill the varargs; getString ignores format arguments
        // that the message has no placeholder for.
        displayToast(messageResId, "");
    }

    @UiThread
    protected void displayToast(@StringRes int messageResId, Object... args) {
        // Falls back to creating the toast if onCreate has not yet made it.
        if (toast == null) {
            toast = Toast.makeText(this, messageResId, Toast.LENGTH_SHORT);
        }
        toast.setText(getString(messageResId, args));
        toast.show();
    }

    @UiThread
    protected void displayDialogBoxOkButton(@StringRes int messageResId, @StringRes int titleResId,
                                         Object... args) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(titleResId);
        alert.setMessage(messageResId);
        alert.setNeutralButton("OK", null);
        alert.show();
    }

    protected boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // Online only when there is an active network that is both connected and available; no
        // active network gives false.
        return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
    }

    protected void requestFocus(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a non-forced request after the field takes focus.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    // =============================================================================================
    // Connection Receivers and Callbacks

    @Receiver(actions = "net.ralnera.vivo_chat.services.SesssionService.disconnect")
    void onDisconnect() {

        // Any disconnect broadcast closes the screen.
        finish();
    }

    // =============================================================================================
    // Geo Invite Dialogs

    @Receiver(actions = "INVITE_GEO_ROOM_CONVERSARTION")
    void onGeoRoomInviteReceived(@Receiver.Extra String userName, @Receiver.Extra int idRoom){

        //if new invitation from the room we're already in, ignore
        if(!inForeground || ((preferences != null) && (idRoom == preferences.lastRoomId().get()))){
            // Skipped while the screen is stopped, or when the invite is for the room saved as the
            // last room, for example idRoom 42 with lastRoomId 42.
            return;
        }

        AlertDialog.Builder geoInviteAlert = new AlertDialog.Builder(this);

        geoInviteAlert.setTitle(userName);
        geoInviteAlert.setMessage(userName + " te convidou para uma sala geolocalizada");
        geoInviteAlert.setPositiveButton(R.string.accept_button_dialog,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        invitationManager.acceptGeoRoomInvite(
                                userName,
                                getApplicationContext(),
                                idRoom);

                        // Clears any pending private-chat host once a geo invite is accepted;
                        // refusing a geo invite only closes the dialog.
                        hostUserName = "";
                    }
                });

        geoInviteAlert.setNegativeButton(R.string.refuse_button_dialog, null);

        geoInviteAlert.show();

    }

    // =============================================================================================
    // P2P Invite Dialogs

    @Receiver(actions = "INVITE_P2P_CONVERSARTION")
    void onP2PRoomInviteReceived(@Receiver.Extra String userName){

        // Reset before the duplicate check, so the dismiss listener of the previous dialog no
        // longer treats it as refused.
        refused = false;

        // Ignores a repeat invite from the user whose dialog is open or who was last refused, and
        // all invites while the screen is stopped.
        if (hostUserName.equals(userName) || !inForeground) {

            return;
        }
        hostUserName = userName;

        AlertDialog.Builder p2pInviteAlert = new AlertDialog.Builder(this);

        p2pInviteAlert.setTitle(userName);
        p2pInviteAlert.setMessage(userName + " te convidou para uma conversa particular");
        p2pInviteAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // Accepting or dismissing clears the host so the same user can invite again; after
                // a refusal the name is kept and that user's later invites stay ignored until
                // another user invites.
                if (!refused) {
                    hostUserName = "";
                }
            }
        });
        p2pInviteAlert.setPositiveButton(R.string.accept_button_dialog,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        invitationManager.acceptP2PInvite(
                                userName,
                                getApplicationContext());
                    }
                });

        p2pInviteAlert.setNegativeButton(R.string.refuse_button_dialog,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        invitationManager.refuseP2PInvite(userName);
                        // The click handler runs before the dismiss listener, so setting refused
                        // here keeps hostUserName from being cleared.
                        refused = true;
                        hostUserName = userName;
                    }
                });

        p2pInviteAlert.show();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Invitation dialogs are suppressed from here until the screen resumes.
        inForeground = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        inForeground = true;
    }


}
