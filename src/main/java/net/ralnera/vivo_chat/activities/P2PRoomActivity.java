/*
 * Runs a one-to-one chat screen with the single user named by peerUsername. The screen starts with
 * input locked until the invitation is accepted, either through the alreadyAccepted extra or an
 * ACCEPT broadcast, and then it enables composing. Text, image, video and audio messages leave
 * through irisChatManager.sendMessageAsync. Incoming broadcasts are filtered to the current peer
 * and sorted by URL pattern. Audio follows the mic touch gesture: DOWN starts recording and a
 * Timer, MOVE over the cancel X abandons it, and UP stops it and hands it to a background upload,
 * with the sendAudio flag shared between these steps. Leaving through confirmExit or
 * finishConversation clears the current peer from the application and from preferences.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.ralnera.vivo_chat.ChatApplication;
import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.activities.results.UserSelectionResult;
import net.ralnera.vivo_chat.adapters.RoomMessagesArrayAdapter;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.adapters.models.RoomMessageType;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.FlagUserClient;
import net.ralnera.vivo_chat.clients.models.PeerConversation;
import net.ralnera.vivo_chat.fragments.dialogFragments.ContextMenuWithIconsItems;
import net.ralnera.vivo_chat.mediabucket.Attachment;
import net.ralnera.vivo_chat.mediabucket.MediaBucketAttachmentUploader;
import net.ralnera.vivo_chat.mediabucket.MediaBucketUrlPatternUtil;
import net.ralnera.vivo_chat.mediahandlers.AudioManager;
import net.ralnera.vivo_chat.mediahandlers.ImageFormatter;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.FlagUserModel;
import net.ralnera.vivo_chat.models.MediaType;
import net.ralnera.vivo_chat.models.Profile;
import net.ralnera.vivo_chat.models.Room;
import net.ralnera.vivo_chat.services.ChatManager;
import net.ralnera.vivo_chat.services.IrisChatManager;
import net.ralnera.vivo_chat.services.MessageCallBackListener;
import net.ralnera.vivo_chat.services.PermissionManager;
import net.ralnera.vivo_chat.utils.DocumentHelper;
import net.ralnera.vivo_chat.utils.TagFormat;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.limeprotocol.Message;

/**
 * Manages a room activity
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_room)
public class P2PRoomActivity extends BaseActivity implements MessageCallBackListener {

    /**
     * Log tag used when reporting a failed flag request in endFlagUser.
     */
    private static final String TAG = P2PRoomActivity.class.getSimpleName();
     
    /**
     * Serves as the name of the room built by getP2pRoom and as the room label in the talk and
     * leave analytics events.
     */
    public static final String ROOM_NAME = "Próximo a mim";

    /**
     * Holds lastP2PUsername, which setCurrentP2PConversation writes and
     * removeCurrentP2PConversation removes.
     */
    @Pref
    public ChatPreferences_ preferences;

    /**
     * The only user this screen talks to. It is used as the title, as the destination of every
     * send and leave call, and as the filter that messageIsFromCurrentPeer applies to incoming
     * broadcasts.
     */
    @Extra
    String peerUsername;

    /**
     * When true, init unlocks the input controls at once. When false, they stay disabled until an
     * ACCEPT broadcast for this peer arrives.
     */
    @Extra
    boolean alreadyAccepted;

    /* Views */
    @ViewById(R.id.root_view)
    View rootView;
    /**
     * Its text length decides whether restoreDefaultRoomLayout and onTextChangesOnEditText show
     * the send button or the media and mic buttons.
     */
    @ViewById(R.id.room_message)
    EmojiconEditText messageEditText;
    @ViewById(R.id.room_message_list)
    ListView roomMessagesListView;
    @ViewById(R.id.cancel_peer_conversation)
    View cancelPeerConversation;
    @ViewById(R.id.room_chose_media_unselected)
    Button showChoseMediaButton;
    @ViewById(R.id.room_chose_media_selected)
    Button hideChoseMediaButton;
    @ViewById(R.id.room_media_to_chose)
    LinearLayout mediaToChoose;
    @ViewById(R.id.room_send_message_button)
    Button sendMessageButton;
    @ViewById(R.id.room_send_attachment_button)
    LinearLayout sendAttachmentButton;
    @ViewById(R.id.room_send_photo_camera)
    LinearLayout sendPhotoButton;
    @ViewById(R.id.room_send_audio_mic)
    Button micUnactive;
    @ViewById(R.id.emoji_btn)
    ImageView emoticonButton;
    @ViewById(R.id.peer_chat_notice)
    LinearLayout layoutChatNotice;
    @ViewById(R.id.peer_chat_user_name)
    TextView peerChatUserName;
    @ViewById(R.id.peer_notice_text)
    TextView peerNoticeText;
    @ViewById(R.id.room_send_audio_bar)
    LinearLayout sendAudioBar;
    @ViewById(R.id.room_send_message_bar)
    LinearLayout sendMessageBar;
    /**
     * Bound to the same view id as layoutChatNotice, so both fields point at the notice.
     * setStateForAcceptedInvitation hides it through this one, and cancelPeerChatNotice through
     * the other.
     */
    @ViewById(R.id.peer_chat_notice)
    View peerChatNotice;
    /**
     * Shows elapsed recording time as mm:ss. UITimerTask updates it each second, and
     * stopAudioRecord resets it to 00:00.
     */
    @ViewById(R.id.room_send_audio_time_record)
    TextView recordTimeText;
    /**
     * The cancel target of the mic gesture. Its on-screen rectangle is tested by inViewInBounds on
     * MOVE and UP events.
     */
    @ViewById(R.id.room_send_audio_cancel)
    ImageView sendAudioCancelXImg;


    // Audio properties
    long updatedTime = 0L;
    /**
     * Elapsed recording time as of the last timer tick, not the live time. The first tick comes
     * after 1000 ms, so a release before it leaves this at 0, and stopAudioRecord then rejects the
     * recording as too short.
     */
    private long timeInMilliseconds = 0L;
    /**
     * Nothing in this class assigns it after initialization, so updatedTime always equals
     * timeInMilliseconds.
     */
    private long timeSwapBuff = 0L;
    /**
     * Uptime captured by startAudioRecord. Each tick subtracts it from the current uptime.
     */
    private long startTime = 0L;
    /**
     * Reused by inViewInBounds on every MOVE event so that no new Rect or array is allocated per
     * touch sample.
     */
    Rect outRect = new Rect();
    int[] location = new int[2];
    /**
     * True from ACTION_DOWN until stopAudioRecord, a cancel over the X, confirmExit or a video
     * send clears it.
     */
    protected boolean sendAudio = false;

    /**
     * Created by startAudioRecord and cancelled by stopAudioRecord, by the next startAudioRecord
     * and by onDestroy.
     */
    private Timer timer;

    /**
     * Application object that holds the P2P foreground flag, the current P2P username and the
     * current room for this screen.
     */
    @App
    ChatApplication chatApplication;

    /**
     * Used in the background to fetch the peer's Account and a Profile when flagging.
     */
    @Bean
    ChatManager chatManager;

    /**
     * Carries every outgoing message and the leave request for this peer conversation.
     */
    @Bean
    IrisChatManager irisChatManager;

    @RestService
    FlagUserClient flagUserClient;

    @Bean
    AudioManager audioManager;

    @Bean
    PermissionManager permissionManager;

    /* Fields */
    private RoomMessagesArrayAdapter roomMessagesArrayAdapter;

    /**
     * Created by setupEmojiKeyboard, which init calls, so toggleEmoticonKeyboard and onMicTouch
     * can use it after views are bound.
     */
    private EmojiconsPopup popup;

    /**
     * Filled in the background by getUserOnRoom. If it is still null when a profile is opened,
     * openProfileActivity substitutes an Account built from the message's username.
     */
    Account peerAccount;

    /* Defines the theme */
    @AfterInject
    void setThemeWithoutId() {
        // Runs during creation before views are bound, so the theme applies to the inflated
        // layout. themeId is later passed to the adapter and to the profile and media activities.
        setTheme(R.style.BlueCategoryTheme);
        themeId = R.style.BlueCategoryTheme;
    }

    /**
     * Built lazily by getP2pRoom and then reused, so the same Room instance is registered as
     * current each time.
     */
    private Room p2pRoom;

    /**
     * Method that defines user that we are talking to and populates the list of messages
     */
    @AfterViews
    public void init() {
     
        // The account fetch runs on a background thread, so peerAccount may still be null when the
        // first profile click arrives.
        setTitle(peerUsername);
        getUserOnRoom(peerUsername);

        // Get the emojicon popups and settings the views
        setupEmojiKeyboard();
        hostUserName = "";

        // Setup the room messages source
        roomMessagesArrayAdapter = new RoomMessagesArrayAdapter(this, new RoomMessagesArrayAdapter.RoomMessagesAdapterListener() {
            @Override
            public void onAvatarImageClick(RoomMessageModel messageModel) {
                // Avatar and username clicks both open the profile menu, but only the avatar click
                // records an analytics event.
                openProfileActivity(messageModel);
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.ROOM_MESSAGE_PHOTO_CLICK);
            }

            @Override
            public void onUsernameClick(RoomMessageModel messageModel) {
                openProfileActivity(messageModel);
            }
        }, themeId);
        // With notify-on-change enabled, every add refreshes the list even where a caller does not
        // call notifyDataSetChanged.
        roomMessagesArrayAdapter.setNotifyOnChange(true);
        roomMessagesListView.setAdapter(roomMessagesArrayAdapter);

        // Hide cancel room button
        cancelPeerConversation.setVisibility(View.INVISIBLE);

        // Set enter room is already accepted
        if (alreadyAccepted) {
            // An already-accepted entry goes straight to the accepted state, which also posts the
            // enter message.
            setStateForAcceptedInvitation();
        } else {
            // Unable fields to send message if still waiting for accept invitation
            sendMessageButton.setEnabled(false);
            // All seven input controls are disabled while the invitation is pending, and
            // setStateForAcceptedInvitation re-enables the same seven.
            messageEditText.setEnabled(false);
            showChoseMediaButton.setEnabled(false);
            micUnactive.setEnabled(false);
            sendAttachmentButton.setEnabled(false);
            sendPhotoButton.setEnabled(false);
            emoticonButton.setEnabled(false);

            // The notice shows that the invitation is pending and names the peer until the state
            // changes.
            peerNoticeText.setText(getString(R.string.invitation_sent));
            peerChatUserName.setText(peerUsername);
        }
    }

    /**
     * Handles clicks on the message field. Opens the on-screen keyboard for the user to type the message
     */
    @Click(R.id.room_message)
    void clickedEditText() {
        // Tapping the field collapses the media panel and shows either the mic and media buttons
        // or the send button, depending on whether text is present.
        restoreDefaultRoomLayout();
    }

    /**
     * Removes the peer chat notification
     */
    @Click(R.id.cancel_peer_conversation)
    public void cancelPeerChatNotice() {
        // Only hides the notice. It does not change the invitation state or the enabled controls.
        layoutChatNotice.setVisibility(View.GONE);
    }

    /**
     * Sends a message, if it's valid.
     */
    @Click(R.id.room_send_message_button)
    public void sendMessage() {
        // Blank input is detected with trim, so "   " gets the error, while accepted content is
        // sent with its original spaces.
        String content = messageEditText.getText().toString();
        if (content.trim().length() == 0) {
            messageEditText.setError(getString(R.string.empty_message_error));
            messageEditText.requestFocus();
        } else {
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.TALK_GEO_ROOM);
            // Clearing the field fires onTextChangesOnEditText, which swaps the send button back
            // to the mic and media buttons. The message is shown locally before the send. A failed
            // send only raises a toast and leaves the local entry in place.
            messageEditText.setText("");
            displayRoomMessage("", content, RoomMessageType.OutgoingMessage);

            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getRoomTalkEvent(ROOM_NAME));

            // Passing this as the listener routes the result to processMessageSent or
            // processMessageFailure on the UI thread.
            irisChatManager.sendMessageAsync(peerUsername, content, this);
        }
    }

    /**
     * Manage the click for showing or hiding the emoji keboard
     */
    @Click(R.id.emoji_btn)
    void toggleEmoticonKeyboard() {
        restoreDefaultRoomLayout();

        // A second press while the popup shows just dismisses it, and the dismiss listener
        // restores the smiley icon.
        if (!popup.isShowing()) {
            // If keyboard is visible, simply show the emoji popup
            if (popup.isKeyBoardOpen()) {
                popup.showAtBottom();
                changeEmojiKeyboardIcon(emoticonButton, R.drawable.ic_msg_panel_kb);

            }
            // else, open the text keyboard first and immediately after that show the emoji popup
            else {
                messageEditText.setFocusableInTouchMode(true);
                messageEditText.requestFocus();
                // The popup is queued to show once the soft keyboard reports itself open, because
                // it sizes itself from the keyboard.
                popup.showAtBottomPending();
                final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
                changeEmojiKeyboardIcon(emoticonButton, R.drawable.ic_msg_panel_kb);
            }
        } else {
            popup.dismiss();
        }
    }

    @UiThread
    @Override
    public void processMessageFailure(Message request, Exception exception) {
        // Only a toast is shown. The message already added to the list stays.
        displayToast(R.string.message_could_not_send);
    }

    @UiThread
    @Override
    public void processMessageSent(Message message) {
        // Make sure the room message list is selected to the bottom (last message visible)
        if (messageEditText.hasFocus()) {
            // The list jumps to the last row only while the text field has focus, which keeps the
            // user's own message in view after typing.
            roomMessagesListView.setSelection(roomMessagesArrayAdapter.getCount() - 1);
        }
    }

    /**
     * Triggers when a message is received from a geo or p2p room, showing the message this
     * converstation
     */
    @Receiver(actions = "net.ralnera.vivo_chat.MultimediaTextMessage")
    protected void onRoomMessage(@Receiver.Extra String userName, @Receiver.Extra String text) {
        // Messages from any other user are ignored, although the list may still scroll. Checks run
        // in order: image, audio, video, then plain text, so the first matching URL pattern
        // decides the type.
        if (messageIsFromCurrentPeer(userName)) {
            if (MediaBucketUrlPatternUtil.isImageUrl(text)) {
                displayRoomMessage(userName, text, RoomMessageType.IncomingImage);
            } else if (MediaBucketUrlPatternUtil.isAudioUrl(text)) {
                // Audio takes the background path: the file is downloaded and then the row is
                // added, unlike the other types, which are added directly.
                downloadIncomingAudioAttachement(userName, text, RoomMessageType.IncomingAudio);
            }  else if (MediaBucketUrlPatternUtil.isVideoUrl(text)) {
                displayRoomMessage(userName, text, RoomMessageType.IncomingVideo);
            } else {
                displayRoomMessage(userName, text, RoomMessageType.IncomingMessage);
            }
        }
        // Runs even for ignored senders, and scrolls only if the list was already at or next to
        // the bottom.
        scrollDownList();
    }

    /**
     * Show message of a P2P converstation when user accepts or refuses to chat
     */
    @Receiver(actions = "net.ralnera.vivo_chat.MultimediaPeerConversation")
    protected void onPeerConversationMessage(@Receiver.Extra String userName, @Receiver.Extra PeerConversation.EventType peerConversationType) {
        if (messageIsFromCurrentPeer(userName)) {
            // LEAVE posts an exit notice, disables the send and media controls, and opens the
            // dialog that ends this screen.
            if (peerConversationType.equals(PeerConversation.EventType.LEAVE)) {
                displayRoomMessage(userName, getString(R.string.exit_room_message), RoomMessageType.RoomInformation);
                sendMessageButton.setEnabled(false);
                sendAttachmentButton.setEnabled(false);
                sendPhotoButton.setEnabled(false);
                showChoseMediaButton.setEnabled(false);
                micUnactive.setEnabled(false);
                finishConversation(PeerConversation.EventType.LEAVE);
            } else if (peerConversationType.equals(PeerConversation.EventType.ACCEPT)) {
                // ACCEPT runs the same unlock path that init uses for an already accepted
                // invitation.
                setStateForAcceptedInvitation();
            } else if (peerConversationType.equals(PeerConversation.EventType.DENY)) {
                // DENY rewrites the notice text, disables the send and media controls, and opens
                // the finishing dialog with the deny title.
                peerNoticeText.setText(getString(R.string.invitation_denied));
                sendMessageButton.setEnabled(false);
                sendAttachmentButton.setEnabled(false);
                sendPhotoButton.setEnabled(false);
                showChoseMediaButton.setEnabled(false);
                micUnactive.setEnabled(false);
                finishConversation(PeerConversation.EventType.DENY);
            }

            scrollDownList();
        }
    }

    /**
     * Sets the current room to be the foreground application
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Set the current room as foreground used as a control variable
        // to displaying incoming message notification
        chatApplication.setP2PActivityForeground(true);
        // The page is tracked on every resume, including a return from the picker, camera or
        // profile screens.
        AnalyticsHelper.trackPageView("Sala_Geolocalizada");
    }

    /**
     * Sets the current room to "not be the foreground application"
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Paired with onResume, so the flag is true only while this screen is in front.
        chatApplication.setP2PActivityForeground(false);

        // Hide the keyboard
        hideKeyboard();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The toolbar up button and the back key both route to confirmExit, so leaving always asks
        // for confirmation first.
        switch (item.getItemId()) {
            case android.R.id.home:
                confirmExit();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles a click on the back key, leaving the room confirmation.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Displays a room message
     */
    @UiThread
    protected void displayRoomMessage(String username, String content, RoomMessageType roomMessageType) {
        // Each row gets id -1, the same id getP2pRoom gives this room. Outgoing rows pass an empty
        // username.
        if (roomMessagesArrayAdapter != null) {
            roomMessagesArrayAdapter.add(new RoomMessageModel(-1, username, content, roomMessageType));
        }
        roomMessagesArrayAdapter.notifyDataSetChanged();

        scrollDownList();
    }

    @UiThread
    protected void displayRoomMessage(String username, String previewMessageBody, final String destinationUsername, RoomMessageType roomMessageType) {
        // Adds without an explicit notify or scroll. Callers follow it with scrollDownList, and
        // notify-on-change refreshes the list.
        if (roomMessagesArrayAdapter != null) {
            roomMessagesArrayAdapter.add(new RoomMessageModel(-1, username, previewMessageBody, roomMessageType, destinationUsername));
        }
    }


    /**
     * Hides the virtual keyboard
     */
    private void hideKeyboard() {
        // Uses the message field's window token to close whatever soft keyboard the window shows.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }

    /**
     * Set the room state for the accept invitation flow
     */
    private void setStateForAcceptedInvitation() {
        // Records the peer in the application and preferences, registers the synthetic room as
        // current, resets notifications, posts the enter notice, re-enables input and hides the
        // notice. onPeerConversationMessage and init both rely on this sequence.
        setCurrentP2PConversation(peerUsername);
        chatApplication.setCurrentRoom(getP2pRoom());

        sendBroadcast(new Intent("net.ralnera.vivo_chat.ResetNotifications"));

        displayRoomMessage(peerUsername, getString(R.string.enter_room_message), RoomMessageType.RoomInformation);

        sendMessageButton.setEnabled(true);
        messageEditText.setEnabled(true);
        showChoseMediaButton.setEnabled(true);
        micUnactive.setEnabled(true);
        sendAttachmentButton.setEnabled(true);
        sendPhotoButton.setEnabled(true);
        emoticonButton.setEnabled(true);
        peerChatNotice.setVisibility(View.GONE);
    }

    /**
     * Check if the message is from the same peer
     *
     * @param username
     * @return
     */
    private boolean messageIsFromCurrentPeer(String username) {
        // An exact, case-sensitive match against the peer name from the extra.
        return username.equals(peerUsername);
    }

    /**
     * Setup the emoji keyboard
     */
    private void setupEmojiKeyboard() {
        // The popup is anchored on the root view so that it can sit where the soft keyboard
        // appears.
        popup = new EmojiconsPopup(rootView, this);

        //Will automatically set size according to the soft keyboard size
        popup.setSizeForSoftKeyboard();

        //If the emoji popup is dismissed, change emojiButton to smiley icon
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal, whether by button or keyboard close, resets the icon here
                // rather than at each call site.
                changeEmojiKeyboardIcon(emoticonButton, R.drawable.ic_msg_panel_smiles);
            }
        });

        //If the text keyboard closes, also dismiss the emoji popup
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                // Keeps the emoji panel from floating on its own once the text keyboard is gone.
                if (popup.isShowing())
                    popup.dismiss();
            }
        });

        //On emoji clicked, add it to editText
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                // The emoji is appended at the end of the text, not inserted at the cursor.
                messageEditText.append(emojicon.getEmoji());
            }
        });

        //On backspace clicked, emulate the KEYCODE_DEL key event
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Action 0 is ACTION_DOWN, so dispatching this event makes the field delete as a
                // hardware delete key would.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                messageEditText.dispatchKeyEvent(event);
            }
        });

    }

    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId) {
        // Swaps the emoji button image between the keyboard and smiley drawables.
        iconToBeChanged.setImageResource(drawableResourceId);
    }

    /**
     * Opens up an leaving the room confirmation dialog.
     */
    private void confirmExit() {
        // Leaving cancels a recording still held: stopAudioRecord hands this flag to sendAudioRecord.
        sendAudio = false;
        // Cancelling the dialog keeps the conversation. Only the positive button leaves it.
        AlertDialog confirmationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.room_exit_confirmation_title)
                .setMessage(R.string.room_exit_confirmation_message)
                .setPositiveButton(R.string.room_exit_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getRoomLeaveEvent(ROOM_NAME));

                        // The leave request goes out with no callback, and the screen clears its
                        // state and finishes without waiting for a result.
                        irisChatManager.leaveP2PConversationAsync(peerUsername, null);

                        removeCurrentP2PConversation();
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.room_exit_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        confirmationDialog.show();
    }

    /**
     * Opens up a dialog for short message of finishing the conversation
     */
    private void finishConversation(PeerConversation.EventType eventType) {
        // Only LEAVE and DENY set a title, and those are the only two types the callers pass. Any
        // other type would leave the title empty.
        String title = "";
        switch (eventType) {
            case LEAVE:
                final String notificationLeaveRooom = getString(R.string.notification_leave_room);
                // TagFormat fills the userName tag in the resource string with the peer's name.
                title = TagFormat.from(notificationLeaveRooom)
                        .with("userName", peerUsername)
                        .format();
                break;
            case DENY:
                final String notificationDenyInvitation = getString(R.string.notification_invitation_deny);
                title = TagFormat.from(notificationDenyInvitation)
                        .with("userName", peerUsername)
                        .format();
                break;
        }

        ChatManager.resetCache();
        // The dialog's only button clears the current conversation and finishes the screen.
        AlertDialog confirmationDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(R.string.finishing_p2p_conversation_message)
                .setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeCurrentP2PConversation();
                        dialog.dismiss();

                        finish();
                    }
                })
                .create();
        confirmationDialog.show();
    }

    /**
     * Opens the profile of the message author with the user context menu
     * @param messageModel
     */
    private void openProfileActivity(RoomMessageModel messageModel) {
        // The menu is built before the recording check, and peerAccount is filled in lazily so
        // that the profile screen always gets an account.
        ArrayList<ContextMenuWithIconsItems> menuItems = buildContextMenu(messageModel);
        if (peerAccount == null) peerAccount = new Account(messageModel.getUserName());
        // While a recording is in progress, avatar and name taps do nothing, so the profile cannot
        // open in the middle of the mic gesture. The result comes back through
        // onProfileContextResult.
        if (!sendAudio)
            ProfileActivity_
                    .intent(this)
                    .userName(messageModel.getUserName())
                    .account(peerAccount)
                    .menuItems(menuItems)
                    .themeId(themeId)
                    .roomId(-1)
                    .startForResult(ProfileActivity.USER_CONTEXT_REQUEST_CODE);
    }

    /**
     * Create a arraylist of menu user context actions
     *
     * @param selectedMessageModel
     * @return
     */
    protected ArrayList<ContextMenuWithIconsItems> buildContextMenu(RoomMessageModel selectedMessageModel) {
        String username = selectedMessageModel.getUserName();
        ArrayList<ContextMenuWithIconsItems> contextMenuItems = new ArrayList<ContextMenuWithIconsItems>();

        // The menu has a single entry, the flag-user action. Choosing it returns
        // USER_CONTEXT_RESULT_EXTRA to onProfileContextResult.
        ContextMenuWithIconsItems flagUserItem = new ContextMenuWithIconsItems(R.id.menu_item_denunciate_user, R.drawable.ic_report_gray, getString(R.string.menu_item_denunciate_user));
        contextMenuItems.add(flagUserItem);

        return contextMenuItems;
    }

    /**
     * Called when the activity is being destroyed, stops and removes the audios and resets the notifications
     */
    @Override
    protected void onDestroy() {
        // Stops timer ticks that would otherwise keep posting updates to the views after
        // destruction.
        if (timer != null) {
            timer.cancel();
        }
        // Any exception from stopping or deleting audio is caught and dropped, so the broadcast
        // and super.onDestroy still run.
        try {
            audioManager.stopAllAudios();
            audioManager.removeAudioFiles();
        } catch (Exception e) {

        }
        sendBroadcast(new Intent("net.ralnera.vivo_chat.ResetNotifications"));

        super.onDestroy();
    }

    /**
     * Set the Current Peer Username
     *
     * @param username
     */
    private void setCurrentP2PConversation(String username) {
        // The username is kept in memory and in preferences, and removeCurrentP2PConversation
        // clears both.
        chatApplication.setCurrentP2PUsername(username);
        preferences.lastP2PUsername().put(username);
    }

    /**
     * Release cached Peer username saved on the room activity
     */
    private void removeCurrentP2PConversation() {
        // Clears the username from the application and preferences and unsets the current room
        // registered by setStateForAcceptedInvitation.
        chatApplication.setCurrentP2PUsername(null);
        preferences.lastP2PUsername().remove();
        chatApplication.setCurrentRoom(null);
    }

    /**
     * Return a room instance for the application P2pRoomActivity
     *
     * @return
     */
    public Room getP2pRoom()
    {
        // Built on first use with id -1 and ROOM_NAME, then returned unchanged on every later
        // call.
        if (p2pRoom == null) {
            p2pRoom = new Room();
            p2pRoom.idRoom = -1;
            p2pRoom.name = ROOM_NAME;
        }
        return p2pRoom;
    }

    // ***************************************
    // External Media Features
    // ***************************************

    /**
     * Check text changes in the message edit field
     */
    @TextChange(R.id.room_message)
    void onTextChangesOnEditText() {
        // Any text, even spaces, shows the send button and hides the media panel, media buttons
        // and mic. An empty field shows the mic and media buttons instead.
        if (!messageEditText.getText().toString().isEmpty()) {
            sendMessageButton.setVisibility(View.VISIBLE);
            mediaToChoose.setVisibility(View.GONE);
            showChoseMediaButton.setVisibility(View.GONE);
            hideChoseMediaButton.setVisibility(View.GONE);
            micUnactive.setVisibility(View.GONE);
        } else {
            sendMessageButton.setVisibility(View.GONE);
            showChoseMediaButton.setVisibility(View.VISIBLE);
            micUnactive.setVisibility(View.VISIBLE);

            // sendPhotoButton is shown only when a camera feature is reported.
            if (checkCameraHardware(this)) {
                sendPhotoButton.setVisibility(View.VISIBLE);
            } else {
                sendPhotoButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When attachment is clicked it opens the image picker
     */
    @Click(R.id.room_send_attachment_button)
    public void onAttachmentClick() {

        // From API 23 storage access is a runtime permission, so the picker opens only after
        // checkPermission succeeds. Otherwise the denial dialog is shown.
        if (Build.VERSION.SDK_INT >= 23) {

            if (permissionManager.checkPermission(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                pickImage();
            } else  {
                permissionManager.showDialogPermissionDenied(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
            }

        } else {
            pickImage();
        }
    }

    private void pickImage() {
        // Opens any app that can pick an image. The result arrives at onImageSelected.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, Constants.FILE_IMAGE_PICK);
    }

    @OnActivityResult(Constants.FILE_IMAGE_PICK)
    public void onImageSelected(Intent intent) {
        // Only a null intent is checked. The picked image's path is resolved, reduced by
        // ImageFormatter, and passed to SendMediaActivity.
        if (intent != null) {
            // Get Uri from Gallery
            Uri selectedImageUri = intent.getData();

            // Get Real Path from Constant Uri
            String mediaUrlString = DocumentHelper.getPath(this, selectedImageUri);

            // Compress the image
            Uri mediaUri = ImageFormatter.ReduceImage(mediaUrlString);

            openMediaSender(mediaUri);
        }
    }

    /**
     * Add the URI of attachment or media to send to SendMediaActivity
     *
     * @param mediaUri
     */
    public void openMediaSender(Uri mediaUri) {
        // The image-only form. Its result comes back to onSendMediaResult.
        SendMediaActivity_
                .intent(this)
                .extra("URI_IMAGE", mediaUri)
                .themeId(themeId)
                .startForResult(Constants.SEND_MEDIA_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Open Media Sender depending if is a media or video.
     *
     * @param mediaUri
     * @param isVideo
     */
    public void openMediaSender(Uri mediaUri, boolean isVideo) {
        // A video flag switches the request code, so the result lands in onSendVideoResult instead
        // of onSendMediaResult. The flag travels to SendMediaActivity as URI_VIDEO.
        int requestCode = Constants.SEND_MEDIA_IMAGE_ACTIVITY_REQUEST_CODE;
        if (isVideo)
            requestCode = Constants.SEND_MEDIA_VIDEO_ACTIVITY_REQUEST_CODE;

        SendMediaActivity_
                .intent(this)
                .extra("URI_IMAGE", mediaUri)
                .extra("URI_VIDEO", isVideo)
                .themeId(themeId)
                .startForResult(requestCode);
    }

    /**
     * Results Media Sender to add an image message
     *
     * @param intent
     * @param resultCode
     */
    @OnActivityResult(Constants.SEND_MEDIA_IMAGE_ACTIVITY_REQUEST_CODE)
    void onSendMediaResult(Intent intent, int resultCode) {
        // The URI string returned by the media screen is both shown as an OutgoingImage row and
        // sent as the message text.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            String content = intent.getData().toString();
            displayRoomMessage("", content, RoomMessageType.OutgoingImage);
            irisChatManager.sendMessageAsync(peerUsername, content, this);
        }
    }

    /**
     * Results from User Profile Activity
     *
     * @param result
     */
    @OnActivityResult(ProfileActivity.USER_CONTEXT_REQUEST_CODE)
    void onProfileContextResult(int resultCode, @OnActivityResult.Extra("USER_CONTEXT_RESULT_EXTRA") UserSelectionResult result) {
        // Forwards to processUserSelectionMenu, which checks the result code.
        processUserSelectionMenu(resultCode, result);
    }

    /**
     * Process result from a flag User selected from User Context Menu
     *
     * @param result
     */
    void processUserSelectionMenu(int resultCode, UserSelectionResult result) {
        // Ignored unless the result is OK and carries an account.
        if (resultCode == Activity.RESULT_OK && result != null && result.account != null) {
            // Only FlagUser is handled, and any other action code falls through silently.
            switch (result.actionCode) {
                case FlagUser:
                    displayConfirmFlagUserDialog(result.account.userName, getString(R.string.flag_user_confirmation_message));
                    break;
            }
        }
    }

    /***
     * Confirms user if user want to flag a User in the chat
     *
     */
    protected void displayConfirmFlagUserDialog(final String userName, final String message) {
        // The dialog shows the fixed confirmation resource. The message argument is only forwarded
        // to the flag request.
        AlertDialog confirmationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.flag_user_title)
                .setMessage(R.string.flag_user_confirmation_message)
                .setPositiveButton(R.string.confirmation, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // beginFlagUser runs on a background thread, so the dialog closes at once.
                        beginFlagUser(userName, message);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        confirmationDialog.show();
    }

    /**
     * Open the internal process of flag User
     *
     * @param userName
     * @param message
     */
    @Background
    protected void beginFlagUser(String userName, String message) {
        // The peer's profile is fetched with -1, the flag is posted with the profile identifier,
        // and endFlagUser reports back on the UI thread. If the profile is null, nothing is
        // reported.
        try {

            //Flag the user using the Iris API
            Profile profile = chatManager.fetchProfileOf(userName, -1);
            if (profile != null) {
                // Set the model to post and make the request
                FlagUserModel flagUserModel = new FlagUserModel(profile.profileIdentifier, message);
                flagUserClient.flagUser(flagUserModel);
                endFlagUser(userName, null);
            }
        } catch (Exception exception) {
            // Any exception from the fetch or the post becomes a logged failure with no
            // user-facing message.
            endFlagUser(userName, exception);
        }
    }

    /**
     * End the internal process of flag User
     *
     * @param userName
     * @param exception
     */
    @UiThread
    protected void endFlagUser(String userName, Exception exception) {

        // Success tracks the analytics event and shows a toast naming the flagged user.
        if (exception == null) {
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.DENUNCIATE_USER);
            displayToast(R.string.message_user_flagged, userName);
        } else {
            Log.e(TAG, String.format("Failed to flag user %s: %s", userName, Log.getStackTraceString(exception)));
        }
    }

    @Background
    public void getUserOnRoom(String username) {
        // Assigned from the background thread, and openProfileActivity reads it on the UI thread.
        peerAccount = chatManager.fetchAccountOf(username);
    }

    /**
     * Scrolls to the last message when the list is already near the bottom
     */
    @UiThread
    public void scrollDownList() {
        if (roomMessagesArrayAdapter != null && roomMessagesListView != null) {
            // Scrolls only when the last or second-to-last row is visible. With 10 rows and the
            // last visible position at 9 or 8, the list moves to row 9. If the user has scrolled
            // up so that position 5 is last, it stays put. The count already includes any
            // just-added row.
            if ((roomMessagesArrayAdapter.getCount() - 1 == roomMessagesListView.getLastVisiblePosition()) ||
                    (roomMessagesArrayAdapter.getCount() - 2 == roomMessagesListView.getLastVisiblePosition()))
                roomMessagesListView.setSelection(roomMessagesArrayAdapter.getCount() - 1);
        }
    }

    /**
     * Check if the device has a camera for the photo capture feature
     *
     * @param context
     * @return
     */
    private boolean checkCameraHardware(Context context) {
        // Checks only that the device reports a camera feature, which decides whether the photo
        // button appears.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    // ***************************************
    // Photo Capture  Features
    // ***************************************

    private Uri photoUri;

    @Click(R.id.room_send_photo_camera)
    public void sendPhoto() {
        // The camera writes to a file on external storage, so the storage permission is checked
        // rather than the camera permission.
        if (Build.VERSION.SDK_INT >= 23) {

            if (permissionManager.checkPermission(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                openCamera();
            } else {
                permissionManager.showDialogPermissionDenied(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
            }

        } else {
            openCamera();
        }
    }


    public void openCamera() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The photo is saved in a Camera folder at the root of external storage, created if it is
        // missing.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Camera");
        mediaStorageDir.mkdirs();
        Random generator = new Random();
        int n = 10000;
        // n is in 0 to 9999, so n = 42 gives the fixed prefix followed by 42.jpg. A repeated n
        // reuses the same file name.
        n = generator.nextInt(n);
        File image = new File(mediaStorageDir, "Vivo Chat" + n + ".jpg");

        // Kept in a field because the camera result carries no URI when EXTRA_OUTPUT is set.
        // openSendMediaActivity reads it.
        photoUri = Uri.fromFile(image);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(takePhotoIntent, Constants.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @OnActivityResult(Constants.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
    public void openSendMediaActivity(int resultCode, Intent data) {

        // Only RESULT_OK continues, and it then needs a stored photoUri and a non-null reduced
        // image.
        if (resultCode == Activity.RESULT_OK) {
            if (photoUri != null) {
                // The reduced image replaces the original URI, and a null result stops the flow
                // silently.
                photoUri = ImageFormatter.ReduceImage(photoUri.getPath());
                if (photoUri != null) {
                    File file = new File(photoUri.getPath());
                    // Scanning makes the saved photo visible to other media apps. The callback
                    // only logs the path and URI.
                    MediaScannerConnection.scanFile(this,
                            new String[]{file.toString()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });

                    openMediaSender(photoUri);
                }
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            // Codes other than OK or CANCELED show a camera error. A plain cancel shows nothing.
            displayToast(R.string.camera_error);
            // Something went wrong
        }
    }

    // -------------------------
    // -- Show/Hide Media Layout
    // -------------------------

    @Click({R.id.room_chose_media_unselected, R.id.room_chose_media_selected,})
    void toggleMediaToChoose() {
        // Both media buttons share this handler. The panel's visibility decides the direction, and
        // opening it also closes the soft keyboard.
        if (mediaToChoose.getVisibility() == View.VISIBLE) {
            mediaToChoose.setVisibility(View.GONE);
            showChoseMediaButton.setVisibility(View.VISIBLE);
            hideChoseMediaButton.setVisibility(View.GONE);
        } else {
            hideSoftKeyboard(showChoseMediaButton);
            mediaToChoose.setVisibility(View.VISIBLE);
            showChoseMediaButton.setVisibility(View.GONE);
            hideChoseMediaButton.setVisibility(View.VISIBLE);
            mediaToChoose.setVisibility(View.VISIBLE);
        }
    }


    // ***************************************
    // MIC Audio Features
    // ***************************************


    @Touch(R.id.room_send_audio_mic)
    public void onMicTouchUp(View v, MotionEvent m) {

        // The permission is checked on every touch event. Without it only ACTION_DOWN opens the
        // dialog, so MOVE and UP do not repeat it.
        if (Build.VERSION.SDK_INT >= 23) {

            if (permissionManager.checkPermission(this, PermissionManager.PermissionType.RECORD_AUDIO)) {
                onMicTouch(v, m);
            } else {
                if (m.getAction() == MotionEvent.ACTION_DOWN) {
                    permissionManager.showDialogPermissionDenied(this, PermissionManager.PermissionType.RECORD_AUDIO);
                }
            }

        } else {
            onMicTouch(v, m);
        }
    }


    public void onMicTouch(View v, MotionEvent m) {

        // Each event first resets the text bar's buttons before the gesture phase is handled.
        restoreDefaultRoomLayout();
        if (m.getAction() == MotionEvent.ACTION_DOWN) {

            // An open emoji popup is dismissed through toggleEmoticonKeyboard before the audio bar
            // replaces the message bar.
            if (popup.isShowing()) {
                toggleEmoticonKeyboard();
            }
            //Hide the text mesage and show the 'sendAudioBar'
            showAudioLayout();
            if (sendAudioBar.getVisibility() == View.GONE) {
                showAudioLayout();
            }

            // Recording starts before sendAudio is set, and onMicTouchUp only receives touches on
            // the mic.
            startAudioRecord();
            // sendAudio marks a recording in progress. sendAudioRecord uploads only if it is still
            // true on release, and openProfileActivity ignores avatar clicks while it is true.
            sendAudio = true;
        } else if (m.getAction() == MotionEvent.ACTION_UP) {
            // Releasing over the X stops without sending, and releasing anywhere else tries to
            // send. showMessageLayout hides the mic, but stopAudioRecord then calls
            // restoreDefaultRoomLayout, which shows it again when the field is empty.
            showMessageLayout();
            if (inViewInBounds(sendAudioCancelXImg, (int) m.getRawX(), (int) m.getRawY())) {
                stopAudioRecord(false);
            } else {
                stopAudioRecord(true);
            }
        } else if (m.getAction() == MotionEvent.ACTION_MOVE) {

            // Raw coordinates are screen coordinates, which match the screen rectangle that
            // inViewInBounds builds.
            int x = (int) m.getRawX();
            int y = (int) m.getRawY();

            // Only once: a cancelled recording has sendAudio false.
            if (sendAudio && inViewInBounds(sendAudioCancelXImg, x, y)) {
                // cancel
                stopAudioRecord(false);
                // The toast and layout swap happen once, on the first MOVE that reaches the X.
                displayToast(R.string.room_audio_cancel_text);
                showMessageLayout();
                // Clearing sendAudio is what stops the later ACTION_UP from sending. Its
                // stopAudioRecord(true) hands sendAudio to sendAudioRecord, which does nothing
                // while it is false.
                sendAudio = false;
            }
        }
    }

    /**
     * Check if an X,Y coordinate is inside a view
     *
     * @param view
     * @param x
     * @param y
     * @return
     */
    private boolean inViewInBounds(View view, int x, int y) {
        // The drawing rect is in the view's own coordinates, and offsetting it by its screen
        // location gives a screen rectangle. A view at (600,1500) sized 80×80 becomes
        // (600,1500)-(680,1580), so (630,1520) is inside.
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }


    /**
     * Start the audio record definition
     */
    public void startAudioRecord() {
        // Define if record time is shown
        startTime = SystemClock.uptimeMillis();
        // Reset so the length check in stopAudioRecord never sees the previous recording's length.
        timeInMilliseconds = 0;
        // Each recording gets a fresh Timer. stopAudioRecord cancels it, and a cancelled Timer
        // cannot be scheduled again. A touch the system cancelled never stopped the last one.
        if (timer != null) {
            // Cancelling the old Timer stops it from ticking alongside the new one.
            timer.cancel();
        }
        timer = new Timer();
        // A fresh task is needed each time, because a TimerTask can be scheduled only once.
        UITimerTask timerTask = new UITimerTask();
        // The first tick comes 1000 ms after start, then one every 1000 ms.
        timer.schedule(timerTask, 1000, 1000);

        // Recording starts after the timer is scheduled, and stopAudioRecord stops both.
        audioManager.startRecording();
    }

    /**
     * Restores the keyboard to default position
     */
    public void restoreDefaultRoomLayout() {
        // Both branches collapse the media panel and focus the field. Text present hides the media
        // and mic buttons, and an empty field shows the open-media and mic buttons.
        if ((messageEditText.getText().length()) > 0) {
            mediaToChoose.setVisibility(View.GONE);
            showChoseMediaButton.setVisibility(View.GONE);
            hideChoseMediaButton.setVisibility(View.GONE);
            micUnactive.setVisibility(View.GONE);
            messageEditText.requestFocus();
        } else {
            mediaToChoose.setVisibility(View.GONE);
            showChoseMediaButton.setVisibility(View.VISIBLE);
            micUnactive.setVisibility(View.VISIBLE);
            hideChoseMediaButton.setVisibility(View.GONE);
            messageEditText.requestFocus();
        }
    }

    /**
     * Ends the audio recording and determines the type of attachment to send with the message
     *
     * @param send
     */
    public void stopAudioRecord(boolean send) {
        // The timer is cancelled before the length check, so timeInMilliseconds holds the last
        // tick's value.
        restoreDefaultRoomLayout();
        if (timer != null) {
            timer.cancel();
        }
        recordTimeText.setText("00:00");

        // Recording is stopped whether or not the clip is sent.
        audioManager.stopRecording();

        // A release at 900 ms saw no tick, so the value is 0 and the clip is rejected with a
        // toast. A release at 2500 ms saw the 2000 ms tick, so the clip goes on.
        if (timeInMilliseconds < 1000) {
            displayToast(R.string.room_audio_time_limit);
            send = false;
        }

        if (send) {
            // The flag is passed by value because the background method runs later, after
            // sendAudio has been cleared below.
            sendAudioRecord(sendAudio);
        }
        // Cleared here, on the UI thread, so an upload still running can't clear the next press's.
        sendAudio = false;
    }

    /**
     * Send audio record
     */
    @Background
    public void sendAudioRecord(boolean sendAudio) {

        // When isOnline() is false, only a connection toast is shown, and the recorded file is not
        // uploaded.
        if (isOnline()) {
            // The field as stopAudioRecord read it: false after a MOVE over the cancel X or after
            // confirmExit.
            if (sendAudio) {
                // The upload reads audioManager's temporary recording file, the one stopRecording
                // just closed.
                File file = new File(audioManager.getTempAudioFile().getPath());
                String filePath = file.getPath();
                // The MIME type comes from the file name, with Audio as the fallback media type,
                // and the attachment's media type is derived from it.
                String mimeType = MediaType.getMimeTypeFromNameOrMediaType(filePath, MediaType.Audio);
                Attachment attachment = new Attachment(null, Uri.parse(file.getPath()), null, mimeType, MediaType.parseFromMimeType(mimeType), null, null);
                MediaBucketAttachmentUploader bucketUploader = new MediaBucketAttachmentUploader();
                try {
                    // The upload blocks this background thread and returns the URL that is sent as
                    // the message body.
                    Uri tempUrl = bucketUploader.upload(attachment);
                    RoomMessageType roomMessageType = RoomMessageType.OutgoingAudio;
                    // The formatted preview goes into the username slot of displayRoomMessage, and
                    // the URL goes into content.
                    String previewMessageBody = String.format(getString(R.string.message_send_media_audio), tempUrl);
                    if (Build.VERSION.SDK_INT >= 23) {
                        // With the storage permission, the uploaded audio is downloaded, sent and
                        // shown. Without it, the row is shown and the permission dialog opens, but
                        // the URL is not sent.
                        if (permissionManager.checkPermission(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                            downloadAudioAttachement(previewMessageBody);
                            irisChatManager.sendMessageAsync(peerUsername, tempUrl.toString(), this);
                            displayRoomMessage(previewMessageBody, tempUrl.toString(), RoomMessageType.OutgoingAudio);
                        } else {
                            displayRoomMessage(previewMessageBody, tempUrl.toString(), RoomMessageType.OutgoingAudio);
                            callPermissionDialog(PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
                        }
                    } else {
                        // Anything below 23, but above or equal to API 1 goes here
                        downloadAudioAttachement(previewMessageBody);
                        irisChatManager.sendMessageAsync(peerUsername, tempUrl.toString(), this);
                        displayRoomMessage(previewMessageBody, tempUrl.toString(), RoomMessageType.OutgoingAudio);
                    }
                } catch (IOException e) {
                    // An upload failure is only logged.
                    e.printStackTrace();
                }
            }
        } else {
            displayToast(R.string.connection_error_message2);
        }
    }


    @UiThread
    public void callPermissionDialog(PermissionManager.PermissionType type) {
        // Marked UiThread so that background methods can open the dialog on the main thread.
        permissionManager.showDialogPermissionDenied(this, type);
    }

    @Background
    protected void downloadIncomingAudioAttachement(String username, String message, String destinationUsername, RoomMessageType roomMessageType, RoomMessageType incomingMessage) {

        // Below API 23 the download runs without a permission check. From 23 on it needs storage
        // access, and without it the row is added with the fallback type and the permission dialog
        // opens.
        if (Build.VERSION.SDK_INT < 23) {
            downloadAudioAttachement(message);
            displayRoomMessage(username, message, destinationUsername, roomMessageType);
            scrollDownList();
        } else {
            if (permissionManager.checkPermission(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                // Checked permission
                downloadAudioAttachement(message);
                displayRoomMessage(username, message, destinationUsername, roomMessageType);
                scrollDownList();
            } else {
                callPermissionDialog(PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
                displayRoomMessage(username, message, destinationUsername, incomingMessage);
                scrollDownList();
            }
        }
    }

    @Background
    protected void downloadIncomingAudioAttachement(String username, String message, RoomMessageType incomingAudio, RoomMessageType incomingMessage) {

        if (Build.VERSION.SDK_INT < 23) {

            // Calls the three-argument overload, which is also a background method, so the
            // download runs as a separate background task.
            downloadIncomingAudioAttachement(username, message, incomingAudio);

        } else {
            if (permissionManager.checkPermission(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                // Checked permission
                downloadIncomingAudioAttachement(username, message, incomingAudio);
            } else {
                // Without storage access, the row is added with the fallback type and no file is
                // downloaded.
                callPermissionDialog(PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
                displayRoomMessage(username, message, incomingMessage);
                scrollDownList();
            }
        }
    }

    @Background
    protected void downloadIncomingAudioAttachement(String username, String message, RoomMessageType incomingAudio) {
        // onRoomMessage calls this overload directly, so incoming audio is downloaded with no
        // permission check before its row is added.
        downloadAudioAttachement(message);
        displayRoomMessage(username, message, incomingAudio);
        scrollDownList();
    }

    protected void downloadAudioAttachement(String message) {
        // The remote id and URI are both parsed out of the message URL, and the media type is
        // fixed to Audio.
        Attachment attachment = new Attachment();
        attachment.setRemoteId(MediaBucketUrlPatternUtil.getIdAudioFromUrl(message));
        attachment.setRemoteUri(MediaBucketUrlPatternUtil.getAudioUriFromMessage(message));
        attachment.setMediaType(MediaType.Audio);

        audioManager.downloadAudio(attachment);
    }

    /**
     * cancel Audio Record
     */
    public void cancelAudioRecord() {
        // Shows a fixed toast and touches neither the recorder nor the timer.
        Toast.makeText(this, "Cancel", Toast.LENGTH_LONG).show();
    }

    /**
     * @param x
     * @param y
     * @return
     */
    public boolean checkCancelAudioXTouch(float x, float y) {
        // Always returns false, whatever the coordinates.
        return false;
    }


    public void showAudioLayout() {
        // The keyboard is hidden and the audio bar replaces the message bar for the length of the
        // gesture.
        hideKeyboard();

        sendAudioBar.setVisibility(View.VISIBLE);

        sendMessageBar.setVisibility(View.GONE);

        // The text-bar controls are made unclickable, and the field is disabled, so no other input
        // runs while recording. showMessageLayout reverses these settings.
        emoticonButton.setClickable(false);
        sendMessageButton.setClickable(false);
        showChoseMediaButton.setClickable(false);
        hideChoseMediaButton.setClickable(false);
        micUnactive.setClickable(false);
        messageEditText.setClickable(false);
        messageEditText.setEnabled(false);

    }

    public void showMessageLayout() {
        sendAudioBar.setVisibility(View.GONE);


        // The mic is hidden here, and a later restoreDefaultRoomLayout decides whether it comes
        // back.
        micUnactive.setVisibility(View.GONE);

        sendMessageBar.setVisibility(View.VISIBLE);

        // Restores exactly the clickable and enabled settings that showAudioLayout removed.
        emoticonButton.setClickable(true);
        sendMessageButton.setClickable(true);
        showChoseMediaButton.setClickable(true);
        hideChoseMediaButton.setClickable(true);
        micUnactive.setClickable(true);
        messageEditText.setClickable(true);
        messageEditText.setEnabled(true);
    }

    public void hideSoftKeyboard(View view) {
        // Closes the soft keyboard for the window that holds the given view.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    // *********************************
    // Section Video Features
    // *********************************

    @Click(R.id.room_send_video_append)
    public void selectVideoFromGallery() {

        // Same permission gate as the image picker and the camera: API 23 and above needs storage
        // access first.
        if (Build.VERSION.SDK_INT >= 23) {

            if (permissionManager.checkPermission(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                chooseVideoFromGallery();
            } else {
                permissionManager.showDialogPermissionDenied(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
            }

        } else {
            chooseVideoFromGallery();
        }
    }


    /**
     * Opens any app that can pick a video. The result arrives at onVideoSelected.
     */
    public void chooseVideoFromGallery() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(intent, Constants.FILE_VIDEO_PICK);

    }
    @OnActivityResult(Constants.FILE_VIDEO_PICK)
    public void onVideoSelected(int resultCode, Intent data) {
        // The text bar is reset before the result code is checked, so a cancelled pick also
        // collapses the media panel.
        restoreDefaultRoomLayout();
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The picked URI is resolved to a file path and turned into a file URI for
                // SendMediaActivity.
                String mediaUrlString = DocumentHelper.getPath(this, data.getData());
                File file = new File(mediaUrlString);
                Uri mediaUri = Uri.fromFile(file);

                openMediaSender(mediaUri, true);
            }
        }

    }

    @OnActivityResult(Constants.SEND_MEDIA_VIDEO_ACTIVITY_REQUEST_CODE)
    void onSendVideoResult(Intent intent, int resultCode) {
        if (resultCode == Activity.RESULT_OK && intent != null) {
            File file = new File(intent.getData().getPath());
            // file.length() is in bytes, so 15,000,000 bytes or more is refused with a size toast.
            // A 14,999,999-byte file is accepted.
            if (file.length() < 15000000) {
                Uri mediaUri = Uri.fromFile(file);
                // The video path also clears sendAudio, the same flag the mic gesture uses. It does
                // so here, on the UI thread: from the upload it could clear a recording started
                // meanwhile.
                sendAudio = false;
                // The upload runs in the background. The toast appears at once, before the upload
                // finishes.
                sendVideoSeleceted(mediaUri);
                displayToast(R.string.room_video_upload_msg);
            } else {
                displayToast(R.string.room_video_upload_error_size_exceeded);
            }
        }
    }

    @Background
    public void sendVideoSeleceted(Uri selectedVideoUri) {
        // When isOnline() is false, only a connection toast is shown.
        if (isOnline()) {
            File file = new File(selectedVideoUri.getPath());
            String filePath = file.getPath();
            String mimeType = MediaType.getMimeTypeFromNameOrMediaType(filePath, MediaType.Video);
            Attachment attachment = new Attachment(null, Uri.parse(file.getPath()), null, mimeType, MediaType.parseFromMimeType(mimeType), null, null);
            MediaBucketAttachmentUploader bucketUploader = new MediaBucketAttachmentUploader();
            try {
                // A null URL shows an upload error toast. An IOException only prints its stack
                // trace.
                Uri tempUrl = bucketUploader.upload(attachment);
                if (tempUrl != null) {
                    RoomMessageType roomMessageType = RoomMessageType.OutgoingVideo;
                    String previewMessageBody = String.format(getString(R.string.message_send_media_video), tempUrl);
                    // The row is added before the send call, with the preview in the username slot
                    // and the URL as content.
                    displayRoomMessage(previewMessageBody, tempUrl.toString(), roomMessageType);
                    irisChatManager.sendMessageAsync(peerUsername, tempUrl.toString(), this);
                    AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SEND_VIDEO);
                } else {
                    displayToast(R.string.room_video_upload_error);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            displayToast(R.string.connection_error_message2);
        }
    }

    // ***************************************
    // Timer to handle audio messages
    // ***************************************

    /**
     * Create a timer to inspect recording time
     */
    class UITimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's thread each second, measuring from startTime with the uptime
            // clock.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Minutes are taken modulo the hour, then seconds modulo the minute. 75000 ms gives
            // 01:15, and 3,700,000 ms gives 61−60=1 minute and 3700−3660=40 seconds, shown as
            // 01:40.
            final String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(updatedTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(updatedTime)), TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(updatedTime)));
            // Views must be changed on the main thread, so the formatted text is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The null check and empty catch let a tick that arrives during teardown
                        // pass without effect.
                        if (recordTimeText != null) {
                            recordTimeText.setText(hms);
                        }
                    } catch (Exception e) {
                    }


                }
            });
        }
    }
}
