/*
 * Abstract chat-room screen that runs the message list, the text composer, the emoji popup, the
 * media pickers and a press-and-hold audio recorder. Entering a room, sending, blocking, flagging,
 * profiles and exit are left to subclasses through the abstract begin and open methods. Text goes
 * straight to beginSendMessage. Camera photos, videos and recordings are first uploaded to the
 * media bucket and their links formatted into the message text, while gallery images are sent with
 * the Uri returned by SendMediaActivity. currentChatMode picks each outgoing message type and
 * decides whether peerChatUser names a destination. Incoming private messages arrive by broadcast
 * and are classified by URL pattern. Recording state is shared by the mic touch handler, a Timer
 * that updates the elapsed-time label, and the sendAudio flag.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pnikosis.materialishprogress.ProgressWheel;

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
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.ralnera.vivo_chat.ChatApplication;
import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.RoomMessagesArrayAdapter;
import net.ralnera.vivo_chat.adapters.helpers.UsersOnRoom;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.adapters.models.RoomMessageType;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.FlagUserClient;
import net.ralnera.vivo_chat.fragments.dialogFragments.ContextMenuFragment;
import net.ralnera.vivo_chat.fragments.dialogFragments.ContextMenuFragmentListener;
import net.ralnera.vivo_chat.fragments.dialogFragments.ContextMenuWithIconsItems;
import net.ralnera.vivo_chat.mediabucket.Attachment;
import net.ralnera.vivo_chat.mediabucket.MediaBasic;
import net.ralnera.vivo_chat.mediabucket.MediaBucketAttachmentUploader;
import net.ralnera.vivo_chat.mediabucket.MediaBucketUploaderTask;
import net.ralnera.vivo_chat.mediabucket.MediaBucketUrlPatternUtil;
import net.ralnera.vivo_chat.mediahandlers.AudioManager;
import net.ralnera.vivo_chat.mediahandlers.ImageFormatter;
import net.ralnera.vivo_chat.mediahandlers.VideoManager;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.MediaType;
import net.ralnera.vivo_chat.models.Room;
import net.ralnera.vivo_chat.services.ChatManager;
import net.ralnera.vivo_chat.services.PermissionManager;
import net.ralnera.vivo_chat.services.SessionManager;
import net.ralnera.vivo_chat.services.SessionManagerImpl;
import net.ralnera.vivo_chat.services.SessionService;
import net.ralnera.vivo_chat.utils.DocumentHelper;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Base activity for room screens; it is built with the activity_room layout and menu_room menu,
 * and concrete subclasses supply the network side through the abstract methods declared below.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_room)
@OptionsMenu(R.menu.menu_room)
public abstract class RoomBaseActivity extends BaseActivity implements
		ContextMenuFragmentListener {

	/**
	 * Log tag chosen by the subclass through the constructor and used by endFlagUser.
	 */
	private final String TAG;
	
	@SystemService
	NotificationManager notificationManager;
	
	/**
	 * Room id passed in the launch intent and saved with instance state; setCurrentRoom keeps it
	 * in step with the room field.
	 */
	@Extra
	@InstanceState
	Integer roomId;
	
	/**
	 * Both preference fields have the same type: hasEnteredInRoom reads lastRoomId through
	 * chatPreferences, and onCloseIdleSession removes it through preferences.
	 */
	@Pref
	ChatPreferences_ preferences;

	@Pref
	ChatPreferences_ chatPreferences;

	@Extra
	@InstanceState
	Integer categoryId;
	
	@Extra
	@InstanceState
	Integer classificationId;

	protected static final int DISCLAIMER_CLASSIFICATION = 1;
	protected static final int DISCLAIMER_CATEGORY = 7;
	protected static final int UPDATE_ACCOUNT_REQUEST_CODE = 12312;

	@ViewById(R.id.emoji_btn)
	ImageView emoticonButton;

	@ViewById(R.id.emoji_btn_active)
	ImageView emoticonButtonActive;

	@ViewById(R.id.room_send_audio_cancel)
	ImageView sendAudioCancelXImg;

	@ViewById(R.id.container_frame)
	View containerFrame;

	@ViewById(R.id.loading_frame)
	View loadingFrame;
	
	@ViewById(R.id.room_message)
	EmojiconEditText messageEditText;

	@ViewById(R.id.root_view)
	View rootView;

	@ViewById(R.id.room_message_list)
	ListView roomMessagesListView;

	@ViewById(R.id.room_send_message_button)
	Button sendMessageButton;
	
	@ViewById(R.id.room_send_message_loading)
	ProgressWheel loadingSendMessage;
	
	@ViewById(R.id.room_chose_media_unselected)
	Button showChoseMediaButton;

	@ViewById(R.id.room_send_audio_mic)
	Button micUnactive;

	@ViewById(R.id.room_chose_media_selected)
	Button hideChoseMediaButton;

	@ViewById(R.id.room_media_to_chose)
	LinearLayout mediaToChoose;

	@ViewById(R.id.room_send_attachment_button)
	LinearLayout sendAttachmentButton;

	@ViewById(R.id.room_send_message_bar)
	LinearLayout sendMessageBar;

	@ViewById(R.id.room_send_audio_bar)
	LinearLayout sendAudioBar;
	
	@ViewById(R.id.room_send_photo_camera)
	LinearLayout sendPhotoButton;
	
	@ViewById(R.id.cancel_peer_conversation)
	ImageView cancelPeerConversationButton;

	@ViewById(R.id.peer_chat_notice)
	View peerChatNotice;
	
	@ViewById(R.id.peer_notice_text)
	TextView peerChatNoticeText;

	@ViewById(R.id.peer_chat_user_name)
	TextView peerChatNoticeUsername;
	
	@ViewById(R.id.room_send_audio_time_record)
	TextView recordTimeText;

	@Bean
	VideoManager videoManager;

	@Bean
	AudioManager audioManager;
	
	@Bean(SessionManagerImpl.class)
	SessionManager sessionManager;

	@InstanceState
	UUID sessionId;
	
	@Bean
	PermissionManager permissionManager;

	/**
	 * Conversation target: the whole room, a public message addressed to one user, or a private
	 * message; the getOutgoing…TypeForCurrentChatMode methods map each mode to a message type.
	 */
	enum ChatMode {
		Room, PublicToPeer, Private
	};

	/**
	 * Starts in Room mode, so outgoing messages carry no destination user until a subclass
	 * switches the mode.
	 */
	protected ChatMode currentChatMode = ChatMode.Room;

	@RestService
	FlagUserClient flagUserClient;

	protected Room room;
	/**
	 * User names the current user has blocked; buildContextMenu checks it to offer unblock instead
	 * of block, and enterRoom resets it to empty.
	 */
	protected ArrayList<String> blockedUsers;

	protected RoomMessagesArrayAdapter roomMessagesArrayAdapter;
	Account selectedUserContextMenu;
	/**
	 * Destination for PublicToPeer and Private sends; the send paths read its userName in those
	 * modes, so it must be set before a send in either mode.
	 */
	protected Account peerChatUser;
	
	@OptionsMenuItem(R.id.action_room_details)
	MenuItem roomDetailsMenuItem;

	@App
	ChatApplication chatApplication;
	
	private EmojiconsPopup popup;
	
	private Uri photoUri;
	
	private Timer timer;
	
	/**
	 * Browser link of the most recent camera photo upload, set in the upload callback of
	 * sendPhoto(Uri).
	 */
	private Uri uriRemote ; 
	
	long updatedTime = 0L;
	
	/**
	 * Recording clock: startTime is set when recording starts, each timer tick sets
	 * timeInMilliseconds to the time since then, and stopAudioRecord compares that value with 1200
	 * ms.
	 */
	private long timeInMilliseconds = 0L;
    private long timeSwapBuff = 0L;
    private long startTime = 0L;
	
    /**
     * Reused buffers for inViewInBounds, so the hit test on every move event allocates nothing.
     */
    Rect outRect = new Rect();
    int [] location = new int [2];
    
	/**
	 * Timer task that builds the mm:ss label. It runs on the Timer thread, so the TextView is
	 * updated through runOnUiThread.
	 */
	class UITimerTask extends TimerTask {
		@Override
		public void run() {
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;
			// Minutes and seconds both drop the larger units. For example, updatedTime 75,000 ms
			// gives 1 minute and 75 − 60 = 15 seconds, so the label reads "01:15".
			final String hms = String.format(
					"%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes(updatedTime)
							- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
									.toHours(updatedTime)),
					TimeUnit.MILLISECONDS.toSeconds(updatedTime)
							- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
									.toMinutes(updatedTime)));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The task can still fire while the activity is being torn down, so a missing
					// label or a failed update is skipped quietly.
					try {
						if (recordTimeText != null) {
							recordTimeText.setText(hms);
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * tagRoom is accepted but not stored; only tag becomes TAG.
	 */
	public RoomBaseActivity(String tag, String tagRoom) {
		super();
		this.TAG = tag;
	}

	@TextChange(R.id.room_message)
	void messageTextChanged() {
		// Clears the error that sendMessage sets for an empty message as soon as the user types.
		messageEditText.setError(null);
	}

	@Click(R.id.room_message)
	void clickedEditText() {
		restoreDefaultRoomLayout();
	}

	/**
	 * When the popup is closed and the soft keyboard is already open, the emoji panel is shown in
	 * the keyboard's place. When the keyboard is closed, the edit text is focused, the popup is
	 * queued with showAtBottomPending and the keyboard is opened, so the panel can appear at the
	 * keyboard's position. When the popup is open, dismissing it resets the icon through the
	 * dismiss listener.
	 */
	@Click({ R.id.emoji_btn, R.id.emoji_btn_active })
	void toggleEmoticonKeyboard() {
		restoreDefaultRoomLayout();
		if (!popup.isShowing()) {
			if (popup.isKeyBoardOpen()) {
				popup.showAtBottom();
				changeEmojiKeyboardIcon();
			} else {
				messageEditText.setFocusableInTouchMode(true);
				messageEditText.requestFocus();
				popup.showAtBottomPending();
				final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
				changeEmojiKeyboardIcon();
			}
		} else {
			popup.dismiss();
		}
	}

	/**
	 * Prepares the screen for a room: it blocks text selection, creates the emoji popup, clears
	 * the ChatManager cache and blocked list, attaches a new message adapter, and shows the
	 * loading frame while hiding the container.
	 */
	public void enterRoom() {
		setTitle(getString(R.string.entering_room));
		disableActionsOn(messageEditText);

		setupEmojiKeyboard();
		
		ChatManager.resetCache();
		
		blockedUsers = new ArrayList<String>();

		roomMessagesArrayAdapter = new RoomMessagesArrayAdapter(this,
				new RoomMessagesArrayAdapter.RoomMessagesAdapterListener() {

					// Avatar taps open the profile and are tracked; username taps open the profile
					// only when a model is present.
					@Override
					public void onAvatarImageClick(RoomMessageModel messageModel) {
						openProfileActivity(messageModel);
						AnalyticsHelper.trackEvent(AnalyticsConstants.Events.ROOM_MESSAGE_PHOTO_CLICK);
					}

					@Override
					public void onUsernameClick(RoomMessageModel messageModel) {
						if (messageModel != null) {
							openProfileActivity(messageModel);
						}
					}

				}, themeId);
		roomMessagesArrayAdapter.setNotifyOnChange(true);
		roomMessagesListView.setAdapter(roomMessagesArrayAdapter);
		
		if (currentChatMode == ChatMode.Room) {
			peerChatNotice.setVisibility(View.GONE);
		}
		containerFrame.setVisibility(View.INVISIBLE);
		loadingFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * esconde e mostra os layouts com o as opções de midia para o usuario
	 */
	@Click({ R.id.room_chose_media_selected, R.id.room_chose_media_unselected })
	void toggleMediaToChoose() {
		// Swaps the show and hide buttons with the media row. Opening the row first hides the soft
		// keyboard so both don't compete for the bottom of the screen.
		if (mediaToChoose.getVisibility() == View.VISIBLE) {
			mediaToChoose.setVisibility(View.GONE);
			showChoseMediaButton.setVisibility(View.VISIBLE);
			hideChoseMediaButton.setVisibility(View.GONE);
			showChoseMediaButton.setVisibility(View.VISIBLE);
		} else {
			hideSoftKeyboard(showChoseMediaButton);
			mediaToChoose.setVisibility(View.VISIBLE);
			showChoseMediaButton.setVisibility(View.GONE);
			hideChoseMediaButton.setVisibility(View.VISIBLE);
			mediaToChoose.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The room-details item and the camera check apply only after a room has been entered,
		// that is when the stored lastRoomId is above 0.
		if (hasEnteredInRoom()) {
			roomDetailsMenuItem.setVisible(true);
			if (!checkCameraHardware(this)) {
				sendPhotoButton.setVisibility(View.GONE);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Back goes through the subclass's confirmExit only while a room is set; with no room the
		// press is consumed and does nothing.
		if (room != null) {
			confirmExit();
		}
	}

	/**
	 * Returning from subscription: success retries entering the room, a cancel explains that the
	 * user cannot interact, and any other result code is ignored.
	 */
	@OnActivityResult(SubscriptionActivity.SUBSCRIBE_REQUEST_CODE)
	void onSubscribeResult(int resultCode) {
		if (resultCode == RESULT_OK) {
			beginEnterRoom();
		} else if (resultCode == RESULT_CANCELED) {
			displayToast(R.string.unsubscribe_user_cannot_interact_in_the_room);
		}

	}

	protected abstract void confirmExit();

	protected abstract void beginEnterRoom();

	protected abstract void beginSendMessage(String message,
			String destinationUserName, RoomMessageType roomMessageType);

	protected abstract void beginSendPeerMessage(String senderName,
			final ChatMode newChatMode);

	protected abstract void beginBlockUnblockUser(String senderName);

	protected abstract void beginFlagUser(final String userName,
			final String message);

	protected abstract void openProfileActivity(
			RoomMessageModel messageModel);

	protected abstract void displaymBanishedUserDialog();

	protected abstract void openRoomDetailsActivity();

	@Override
	public boolean onContextMenuFragmentItemSelected(int position, int itemId) {

		// position indexes the adapter, so it must be the list position of the long-pressed
		// message.
		RoomMessageModel roomMessageModel = roomMessagesArrayAdapter
				.getItem(position);
		String userName = roomMessageModel.getUserName();

		switch (itemId) {
		case R.id.menu_item_private_message:
			beginSendPeerMessage(userName, ChatMode.Private);
			break;
		case R.id.menu_item_to_user_message:
			beginSendPeerMessage(userName, ChatMode.PublicToPeer);
			break;
		// Block and unblock share one entry point; the subclass decides which applies from the
		// user's current state.
		case R.id.menu_item_unblock_user:
		case R.id.menu_item_block_user:
			beginBlockUnblockUser(userName);
			break;
		// Flagging is confirmed with a dialog first; the message text is passed along with the
		// user name.
		case R.id.menu_item_denunciate_user:
			displayConfirmFlagUserDialog(roomMessageModel.getUserName(),
					roomMessageModel.getMessage());
			break;
		}

		// Always reports the selection as handled, including item ids not listed in the switch.
		return true;
	}

	protected void displayConfirmFlagUserDialog(final String userName,
			final String message) {
		// Only the positive button starts beginFlagUser; the negative button cancels the dialog
		// with no other effect.
		AlertDialog confirmationDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.flag_user_title)
				.setMessage(R.string.flag_user_confirmation_message)
				.setPositiveButton(R.string.confirmation,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								beginFlagUser(userName, message);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create();
		confirmationDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			confirmExit();
			return true;
		case R.id.action_room_details:
			openRoomDetailsActivity();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Completion of a flag request, run on the UI thread: a null exception means success and shows
	 * a toast, while an error is only logged under TAG.
	 */
	@UiThread
	protected void endFlagUser(String userName, Exception exception) {
		if (exception == null) {
			AnalyticsHelper.trackEvent(AnalyticsConstants.Events.DENUNCIATE_USER);
			displayToast(R.string.message_user_flagged, userName);
		} else {
			Log.e(TAG, String.format("Failed to flag user %s: %s", userName,
					Log.getStackTraceString(exception)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Broadcasts a reset of notifications each time the room returns to the foreground, and
		// marks the room activity as foreground; onPause clears that flag.
		sendBroadcast(new Intent("net.ralnera.vivo_chat.ResetNotifications"));
		chatApplication.setRoomActivityForeground(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		chatApplication.setRoomActivityForeground(false);
		hideKeyboard();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);

	}

	@Override
	protected void onDestroy() {
		// Clears the shared room user list, stops the recording timer thread, and stops and
		// deletes audio. Audio failures go to Crashlytics so that teardown still reaches
		// super.onDestroy.
		UsersOnRoom.removeAll();
		if (timer != null) {
			timer.cancel();
		}
		try {
			audioManager.stopAllAudios();
			audioManager.removeAudioFiles();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		super.onDestroy();
	}

	/**
	 * Disables long-press and selection, and returning false from onCreateActionMode prevents the
	 * copy/paste action mode from starting on the message field.
	 */
	private void disableActionsOn(EditText editText) {
		editText.setLongClickable(false);
		editText.setTextIsSelectable(false);
		editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
		});
	}

	/**
	 * Sets the room and its id together, so a null room also clears roomId, then publishes the
	 * room to the application object.
	 */
	protected void setCurrentRoom(Room room) {
		this.room = room;
		if (room == null) {
			roomId = null;
		} else {
			roomId = room.idRoom;
		}
		chatApplication.setCurrentRoom(this.room);
	}

	protected boolean hasEnteredInRoom() {
		return chatPreferences.lastRoomId().get() > 0;
	}

	/**
	 * Adds a message stamped with the current roomId and scrolls. Without an adapter (before
	 * enterRoom) the message is dropped, but scrollDownList still runs and checks for null itself.
	 */
	@UiThread
	protected void displayRoomMessage(String userName, String message,
			RoomMessageType roomMessageType) {
		if (roomMessagesArrayAdapter != null) {
			roomMessagesArrayAdapter.add(new RoomMessageModel(roomId, userName,
					message, roomMessageType));
			// update list
			roomMessagesArrayAdapter.notifyDataSetChanged();
		}
		scrollDownList();
	}
	
	/**
	 * Variant carrying a destination user; it neither notifies nor scrolls, so callers follow it
	 * with scrollDownList.
	 */
	@UiThread
	protected void displayRoomMessage(String userName, String message,
			String destinationUsername, RoomMessageType roomMessageType) {
		if (roomMessagesArrayAdapter != null)
			roomMessagesArrayAdapter.add(new RoomMessageModel(roomId, userName,
					message, roomMessageType, destinationUsername));
	}

	/**
	 * Compares with the stored user name; userName must not be null.
	 */
	protected boolean isMyself(String userName) {
		return userName.equals(chatPreferences.userName().get());
	}

	private final static String DIALOG_FRAGMENT_TAG = "dialog";

	/**
	 * Builds the menu for the long-pressed message. Own messages produce a null menu, so no dialog
	 * is shown for them, although selectedUserContextMenu is still replaced.
	 */
	void showContextMenuDialogFragment(int selectedItemPosition) {
		ArrayList<ContextMenuWithIconsItems> menuItems = buildContextMenu(selectedItemPosition);
		selectedUserContextMenu = new Account();
		selectedUserContextMenu.userName = roomMessagesArrayAdapter
				.getItem(selectedItemPosition).getUserName();
		if (menuItems != null) {
			DialogFragment newFragment = ContextMenuFragment.newInstance(
					RoomBaseActivity.this, menuItems, selectedUserContextMenu,
					selectedItemPosition, false);
			newFragment.show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG);
		}
	}

	/**
	 * Returns null for the current user's own messages. For anyone else the list has two items:
	 * unblock or block, depending on blockedUsers, followed by flag.
	 */
	protected ArrayList<ContextMenuWithIconsItems> buildContextMenu(
			RoomMessageModel selectedMessageModel) {
		String selectedUserName = selectedMessageModel.getUserName();

		ArrayList<ContextMenuWithIconsItems> contextMenuItems;
		if (isMyself(selectedUserName)) {
			contextMenuItems = null;
		} else {
			boolean userIsBlocked = blockedUsers.contains(selectedUserName);

			contextMenuItems = new ArrayList<ContextMenuWithIconsItems>();

			ContextMenuWithIconsItems unblockItem = new ContextMenuWithIconsItems(
					R.id.menu_item_unblock_user, R.drawable.ic_unlock_gray,
					getString(R.string.menu_item_unblock_user));
			ContextMenuWithIconsItems flagUserItem = new ContextMenuWithIconsItems(
					R.id.menu_item_denunciate_user, R.drawable.ic_report_gray,
					getString(R.string.menu_item_denunciate_user));
			ContextMenuWithIconsItems blockItem = new ContextMenuWithIconsItems(
					R.id.menu_item_block_user, R.drawable.ic_block_gray,
					getString(R.string.menu_item_block_user));
			ContextMenuWithIconsItems banish = new ContextMenuWithIconsItems(
					R.id.menu_item_banish_user, R.drawable.ic_close,
					getString(R.string.menu_item_banish_user));

			if (userIsBlocked) {
				contextMenuItems.add(unblockItem);
			} else {
				contextMenuItems.add(blockItem);
			}

			contextMenuItems.add(flagUserItem);
		}

		return contextMenuItems;
	}
	
	protected ArrayList<ContextMenuWithIconsItems> buildContextMenu(int position) {
		RoomMessageModel selectedMessageModel = roomMessagesArrayAdapter.getItem(position);
		return buildContextMenu(selectedMessageModel);
	}
	
	/**
	 * Creates the emoji popup anchored to the root view and sized to the soft keyboard. Emoji taps
	 * append to the message field, and the backspace key sends a delete key event so the field
	 * removes one character as a hardware key would.
	 */
	private void setupEmojiKeyboard(){
		// Create the emoji inputmethod keyboard popup
		popup = new EmojiconsPopup(rootView, this);
		popup.setSizeForSoftKeyboard();

		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				messageEditText.append(emojicon.getEmoji());
			}
		});
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			public void onEmojiconBackspaceClicked(View v) {
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0,
						0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				messageEditText.dispatchKeyEvent(event);
			}
		});
		// On popup dismiss, change the icon back to the smiley face
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				dismissEmojiKeyboardIcon();
			}
		});
		// If the text keyboard closes, also dismiss the emoji popup
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
			}

			@Override
			public void onKeyboardClose() {
				if (popup.isShowing())
					popup.dismiss();
			}
		});

		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0,
						0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				messageEditText.dispatchKeyEvent(event);
			}
		});
	}
	
	/**
	 * Toggles between the plain and the active emoji icon; it is called only after the popup is
	 * shown.
	 */
	private void changeEmojiKeyboardIcon() {

		if (emoticonButton.getVisibility() == View.VISIBLE) {
			emoticonButton.setVisibility(View.GONE);
			emoticonButtonActive.setVisibility(View.VISIBLE);
		} else {
			emoticonButton.setVisibility(View.VISIBLE);
			emoticonButtonActive.setVisibility(View.GONE);
		}
	}

	private void dismissEmojiKeyboardIcon() {
		emoticonButton.setVisibility(View.VISIBLE);
		emoticonButtonActive.setVisibility(View.GONE);
	}
	
	/**
	 * Always closes the media row and focuses the message field. The show-media button returns
	 * only when the field is empty, since typed text brings up the send button in its place.
	 */
	public void restoreDefaultRoomLayout() {
		if (messageEditText.getText().length() > 0) {
			mediaToChoose.setVisibility(View.GONE);
			showChoseMediaButton.setVisibility(View.GONE);
			hideChoseMediaButton.setVisibility(View.GONE);
			messageEditText.requestFocus();
		} else {
			mediaToChoose.setVisibility(View.GONE);
			showChoseMediaButton.setVisibility(View.VISIBLE);
			hideChoseMediaButton.setVisibility(View.GONE);
			messageEditText.requestFocus();
		}
	}
		
	/**
	 * Builds the message adapter the same way enterRoom does, except that username taps open the
	 * profile without a null check, and resets the frames to the loading state.
	 */
	protected void setupArrayMessageAdapter() {
		roomMessagesArrayAdapter = new RoomMessagesArrayAdapter(this,
				new RoomMessagesArrayAdapter.RoomMessagesAdapterListener() {

					@Override
					public void onAvatarImageClick(
							RoomMessageModel messageModel) {
						openProfileActivity(messageModel);
						AnalyticsHelper.trackEvent(AnalyticsConstants.Events.ROOM_MESSAGE_PHOTO_CLICK);
					}

					@Override
					public void onUsernameClick(RoomMessageModel messageModel) {
						openProfileActivity(messageModel);
					}

				}, themeId);
		roomMessagesArrayAdapter.setNotifyOnChange(true);
		roomMessagesListView.setAdapter(roomMessagesArrayAdapter);
		
		if (currentChatMode == ChatMode.Room) {
			peerChatNotice.setVisibility(View.GONE);
		}
		containerFrame.setVisibility(View.INVISIBLE);
		loadingFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * metodo para direcionar a verificação de altenração de texto de acordo com
	 * sua mudança
	 */
	@TextChange(R.id.room_message)
	void onTextChangesOnEditText() {
		if (!messageEditText.getText().toString().isEmpty()) {
			sendMessageButton.setVisibility(View.VISIBLE);
			mediaToChoose.setVisibility(View.GONE);
			micUnactive.setVisibility(View.GONE);
			showChoseMediaButton.setVisibility(View.GONE);
			hideChoseMediaButton.setVisibility(View.GONE);
		} else {
			sendMessageButton.setVisibility(View.GONE);
			micUnactive.setVisibility(View.VISIBLE);
			showChoseMediaButton.setVisibility(View.VISIBLE);
			if (checkCameraHardware(this)) {
				sendPhotoButton.setVisibility(View.VISIBLE);
			} else {
				sendPhotoButton.setVisibility(View.GONE);
			}
		}
	}

	@Click({ R.id.room_send_message_button })
	public void sendMessage() {
		String messageToSend = messageEditText.getText().toString();
		// Whitespace-only input such as "   " trims to length 0 and is rejected with a field
		// error; the emoji popup is closed first so the error is visible.
		if (messageToSend.trim().length() == 0) {
			if (popup.isShowing()){
				popup.dismiss();
			}
			messageEditText
					.setError(getString(R.string.empty_message_error));
			messageEditText.requestFocus();
		} else {
			// While the send is in progress the send button is replaced by a progress wheel and
			// the field stops taking clicks. A room-mode message gets a null destination; the
			// other modes send to peerChatUser.
			sendMessageButton.setVisibility(View.GONE);
			loadingSendMessage.setVisibility(View.VISIBLE);
			messageEditText.setClickable(false);
			RoomMessageType roomMessageType = getOutgoingMessageTypeForCurrentChatMode();
			beginSendMessage(messageToSend,
					(RoomMessageType.OutgoingMessage == roomMessageType ? null
							: peerChatUser.userName), roomMessageType);
		}
	}

	/**
	 * The four mapping methods share one rule: PublicToPeer and Private map to their own types,
	 * and Room, the default, maps to the plain outgoing type.
	 */
	protected RoomMessageType getOutgoingMessageTypeForCurrentChatMode() {
		RoomMessageType msgType;
		switch (currentChatMode) {
		case PublicToPeer:
			msgType = RoomMessageType.OutgoingPublicMessage;
			break;
		case Private:
			msgType = RoomMessageType.OutgoingPrivateMessage;
			break;
		case Room:
		default:
			msgType = RoomMessageType.OutgoingMessage;
			break;
		}
		return msgType;
	}
	
	protected RoomMessageType getOutgoingImageTypeForCurrentChatMode() {
		RoomMessageType msgType;
		switch (currentChatMode) {
		case PublicToPeer:
			msgType = RoomMessageType.OutgoingPublicImage;
			break;
		case Private:
			msgType = RoomMessageType.OutgoingPrivateImage;
			break;
		case Room:
		default:
			msgType = RoomMessageType.OutgoingImage;
			break;
		}
		return msgType;
	}
	
	protected RoomMessageType getOutgoingVideoTypeForCurrentChatMode() {
		RoomMessageType msgType;
		switch (currentChatMode) {
		case PublicToPeer:
			msgType = RoomMessageType.OutgoingPublicVideo;
			break;
		case Private:
			msgType = RoomMessageType.OutgoingPrivateVideo;
			break;
		case Room:
		default:
			msgType = RoomMessageType.OutgoingVideo;
			break;
		}
		return msgType;
	}
	
	protected RoomMessageType getOutgoingAudioTypeForCurrentChatMode() {
		RoomMessageType msgType;
		switch (currentChatMode) {
		case PublicToPeer:
			msgType = RoomMessageType.OutgoingPublicAudio;
			break;
		case Private:
			msgType = RoomMessageType.OutgoingPrivateAudio;
			break;
		case Room:
		default:
			msgType = RoomMessageType.OutgoingAudio;
			break;
		}
		return msgType;
	}

	/**
	 * metodo para receber as mensagens privadas
	 */
	@Receiver(actions = "net.ralnera.vivo_chat.PrivateMessage")
	protected void onPrivateMessage(@Receiver.Extra String userName,
			@Receiver.Extra String accountDestinationUserName, @Receiver.Extra String text) {
		// The user's own messages echoed back are ignored. Others are classified by URL pattern:
		// images and videos are shown directly, audio is downloaded in the background before
		// display, and only plain text keeps the destination user name.
		if (!isMyself(userName)) {
				if (MediaBucketUrlPatternUtil.isImageUrl(text)) {
					displayRoomMessage(userName, text,
							RoomMessageType.IncomingPrivateImage);
				} else if (MediaBucketUrlPatternUtil.isAudioUrl(text)){
					downloadIncomingAudioAttachement(userName, text, RoomMessageType.IncomingPrivateAudio, RoomMessageType.IncomingPrivateMessage);
				} else if (MediaBucketUrlPatternUtil.isVideoUrl(text)) {
					displayRoomMessage(userName, text,
							RoomMessageType.IncomingPrivateVideo);
				} else {
					displayRoomMessage(userName, text,
							accountDestinationUserName,
							RoomMessageType.IncomingPrivateMessage);
				}
			scrollDownList();
		}
	}

	/**
	 * metodo chamado por broadcast ao exceder o tempo de sessão
	 */
	@Receiver(actions = "net.ralnera.vivo_chat.CloseIdleSession")
	protected void onCloseIdleSession() {

		// Clears lastRoomId so hasEnteredInRoom turns false, then restarts MainActivity with
		// NEW_TASK and CLEAR_TASK, which removes the existing task's activities.
		displayToast(R.string.session_closed_idle);
		finish();
		preferences.lastRoomId().remove();
		MainActivity_.intent(this)
				.flags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
	}

	/**
	 * exibe o aviso de entrada na sala
	 */
	protected void disclaimerRoom() {
		// Entry disclaimer that touches outside cannot dismiss. Yes enters the room. No clears the
		// current room and re-posts the session notification with SessionService's id, so it
		// replaces the existing one.
		AlertDialog confirmationDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.disclaimer_room_title).setMessage(R.string.disclaimer_room_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int id) {
						AnalyticsHelper.trackEvent(AnalyticsConstants.Events.POSITIVE_DISCLAIMER);
						dialog.cancel();
						beginEnterRoom();
					}
				})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int id) {
								AnalyticsHelper.trackEvent(AnalyticsConstants.Events.NEGATIVE_DISCLAIMER);
								setCurrentRoom(null);
								notificationManager.notify(SessionService.NOTIFICATION_ID,
										SessionService.getNotification(getApplicationContext()));
								dialog.cancel();
							}
						}).create();
		confirmationDialog.setCanceledOnTouchOutside(false);
		confirmationDialog.show();
	}

	/**
	 * metodo para selecionar e enviar um video da galeria
	 */
	@Click({ R.id.room_send_video_button })
	public void selectVideoFromGallery() {
		// From API 23 storage access is a runtime permission and is checked before opening the
		// gallery; a denial shows the permission dialog instead of the picker.
		if (Build.VERSION.SDK_INT >= 23) {
			boolean isPermissionAllowed = permissionManager.checkPermission(this,
					PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
			if (isPermissionAllowed) {
				chooseVideoFromGallery();
			} else {
				permissionManager.showDialogPermissionDenied(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
			}
		} else {
			chooseVideoFromGallery();
		}
	}

	/**
	 * Opens a picker for any video type; the result comes back to onVideoSelected.
	 */
	public void chooseVideoFromGallery() {
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, Constants.FILE_VIDEO_PICK);
	}

	@OnActivityResult(Constants.FILE_VIDEO_PICK)
	public void onVideoSelected(int resultCode, Intent data) {
		restoreDefaultRoomLayout();
		if (resultCode == RESULT_OK) {
			if (data != null) {
				// The picked content Uri is resolved to a file path so its size can be read. Files
				// of 15,000,000 bytes or more are refused; smaller ones go to SendMediaActivity
				// for preview, marked as video.
				String path = DocumentHelper.getPath(this, data.getData());
				File fileVideo = new File(path);
				double size = fileVideo.length();
				if (size < 15000000) {
					Uri uri = Uri.fromFile(fileVideo);
					openMediaSender(uri, true);
				} else {
					displayToast(R.string.room_video_upload_error_size_exceeded);
				}
			}
		}
	}

	@OnActivityResult(Constants.SEND_MEDIA_VIDEO_ACTIVITY_REQUEST_CODE)
	void onSendVideoResult(Intent data, int resultCode) {
		if (resultCode == RESULT_OK) {
			if (data != null) {
				// The send screen returns the file's Uri; its path is the file.
				File fileVideo = new File(data.getData().getPath());
				// The size limit is checked again on the file returned by the preview screen
				// before it is uploaded.
				double size = fileVideo.length();
				if (size < 15000000) {
					Uri uri = Uri.fromFile(fileVideo);
					// Cleared here, on the UI thread: from the upload it could clear a recording
					// started meanwhile.
					sendAudio = false;
					sendVideoSeleceted(uri);
					displayToast(R.string.room_video_upload_msg);
				} else {
					displayToast(R.string.room_video_upload_error_size_exceeded);
				}
			}
		}
	}

	/**
	 * Runs on a background thread because the upload blocks. On success the link is formatted into
	 * the video message text and sent with the destination rule used by sendMessage; a null link
	 * shows an error toast, and an IOException is only printed.
	 */
	@Background
	public void sendVideoSeleceted(Uri uri) {
		Uri videoLink = null;
		if (isOnline()) {
			File fileVideo = new File(uri.getPath());
			String filePath = fileVideo.getPath();
			String typeMedia = MediaType.getMimeTypeFromNameOrMediaType(filePath,
					MediaType.Video);
			Attachment attachment = new Attachment(null,
					Uri.parse(fileVideo.getPath()), null, typeMedia,
					MediaType.parseFromMimeType(typeMedia), null, null);
			MediaBucketAttachmentUploader uploader = new MediaBucketAttachmentUploader();
			try {
				videoLink = uploader.upload(attachment);
				if (videoLink != null) {
					RoomMessageType roomMessageType = getOutgoingVideoTypeForCurrentChatMode();
					String messageToSend = String.format(
							getString(R.string.message_send_media_video),
							videoLink);
					beginSendMessage(messageToSend,
							(RoomMessageType.OutgoingVideo == roomMessageType ? null
									: peerChatUser.userName), roomMessageType);
					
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

	@Click(R.id.room_send_attachment_button)
	public void onAttachmentClick() {
		// Same permission rule as video selection, then the image picker opens.
		if (Build.VERSION.SDK_INT >= 23) {
			boolean isPermissionAllowed = permissionManager.checkPermission(this,
					PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
			if (isPermissionAllowed) {
				pickImage();
			} else {
				permissionManager.showDialogPermissionDenied(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
			}
		} else {
			pickImage();
		}
	}

	@OnActivityResult(Constants.FILE_IMAGE_PICK)
	public void onImageSelected(Intent data) {
		restoreDefaultRoomLayout();
		if (data != null) {
			// The picked image is resolved to a path and reduced by ImageFormatter, and the Uri of
			// the reduced image goes to the preview screen as an image.
			String path = DocumentHelper.getPath(this, data.getData());
			Uri image = ImageFormatter.ReduceImage(path);
			openMediaSender(image, false);
		}
	}

	@UiThread
	public void scrollDownList() {
		// Auto-scrolls only when the last visible row is within three of the end. For example,
		// with 20 messages and row 17 visible, 20 − 3 == 17, so row 19 is selected; with row 10
		// visible the position is kept for a user reading older messages.
		if (roomMessagesArrayAdapter != null && roomMessagesListView != null) {
			if (roomMessagesArrayAdapter.getCount() == roomMessagesListView
					.getLastVisiblePosition()
					|| roomMessagesArrayAdapter.getCount() - 1 == roomMessagesListView
							.getLastVisiblePosition()
					|| roomMessagesArrayAdapter.getCount() - 2 == roomMessagesListView
							.getLastVisiblePosition()
					|| roomMessagesArrayAdapter.getCount() - 3 == roomMessagesListView
							.getLastVisiblePosition()) {
				roomMessagesListView
						.setSelection(roomMessagesArrayAdapter.getCount() - 1);
			}
			roomMessagesArrayAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The request code decides whether onSendVideoResult or onSendMediaResult handles the
	 * preview's result. The Uri always travels in the URI_IMAGE extra, and URI_VIDEO carries the
	 * video flag.
	 */
	public void openMediaSender(Uri uri, boolean stateVideo) {
		int code;
		if (stateVideo) {
			code = Constants.SEND_MEDIA_VIDEO_ACTIVITY_REQUEST_CODE;
		} else {
			code = Constants.SEND_MEDIA_IMAGE_ACTIVITY_REQUEST_CODE;
		}
		SendMediaActivity_.intent(RoomBaseActivity.this)
				.extra("URI_IMAGE", uri).extra("URI_VIDEO", stateVideo)
				.themeId(themeId).startForResult(code);
	}

	@OnActivityResult(Constants.SEND_MEDIA_IMAGE_ACTIVITY_REQUEST_CODE)
	void onSendMediaResult(Intent data, int resultCode) {
		if (resultCode == RESULT_OK) {
			if (data != null) {
				// The Uri returned by the preview is formatted into the image message as it is,
				// with no upload in this method.
				String uriImage = data.getData().toString();
				RoomMessageType roomMessageType = getOutgoingImageTypeForCurrentChatMode();
				String messageToSend = String.format(
						getString(R.string.message_send_media_image), uriImage);
				beginSendMessage(messageToSend,
						(RoomMessageType.OutgoingImage == roomMessageType ? null
								: peerChatUser.userName), roomMessageType);
			}
		}
	}

	private void pickImage() {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("image/*");
		startActivityForResult(i, Constants.FILE_IMAGE_PICK);
	}
	
	private boolean checkCameraHardware(Context context) {
	    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	        return true;
	    } else {
	        return false;
	    }
	}

	@Click({ R.id.room_send_photo_camera })
	public void sendPhoto() {
		if (Build.VERSION.SDK_INT >= 23) {
			boolean isPermissionAllowed = permissionManager.checkPermission(this,
					PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
			if (isPermissionAllowed) {
				openCamera();
			} else {
				permissionManager.showDialogPermissionDenied(this, PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
			}
		} else {
			openCamera();
		}
	}

	// open camer method
	public void openCamera() {
		// Writes the capture to a Camera folder under external storage, named "Vivo Chat" plus a
		// random number from 0 to 9999, for example "Vivo Chat42.jpg". EXTRA_OUTPUT tells the
		// camera app to save the photo there.
		restoreDefaultRoomLayout();
		// create an intent to capture the photo
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File dir = new File(Environment.getExternalStorageDirectory(), "Camera");
		dir.mkdirs();
		int random = new Random().nextInt(10000);
		File newFile = new File(dir, "Vivo Chat" + random + ".jpg");

		// Kept in a field because the camera result for request 100 carries no URI of its own.
		// onPhotoTaken reads it from here.
		photoUri = Uri.fromFile(newFile);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, Constants.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	// method to get the photos taken and send it to sendPhoto
	@OnActivityResult(Constants.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
	public void onPhotoTaken(int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			if (photoUri != null) {
				// photoUri is replaced by the reduced copy. The copy is scanned so the gallery
				// lists it, then uploaded. A cancelled capture is silent, and any other non-OK
				// result shows a camera error.
				photoUri = ImageFormatter.ReduceImage(photoUri.getPath());
				if (photoUri != null) {
					File resizedImage = new File(photoUri.getPath());
					MediaScannerConnection.scanFile(this, new String[] { resizedImage
							.toString() }, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									Log.i("ExternalStorage", "Scanned " + path
											+ ":");
									Log.i("ExternalStorage", "-> uri=" + uri);
								}
							});
					sendPhoto(photoUri);
				}
			}
		} else if (resultCode != RESULT_CANCELED) {
			displayToast(R.string.camera_error);
		}
	}

	/**
	 * Uploads the file through MediaBucketUploaderTask. On success the browser link becomes the
	 * image message, sent with the chat-mode destination rule and tracked; on failure a connection
	 * error toast is shown.
	 */
	public void sendPhoto(Uri data) {
		final File fileToUpload = new File(data.getPath());
		final MediaBucketUploaderTask uploaderTask = new MediaBucketUploaderTask(
				new MediaBucketUploaderTask.MediaBucketUploaderListener() {
					@Override
					public void onMediaUploaded(MediaBasic mediaBasic) {
						uriRemote = Uri.parse(mediaBasic.data.getBrowserLink());
						RoomMessageType roomMessageType = getOutgoingImageTypeForCurrentChatMode();
						String messageToSend = String.format(
								getString(R.string.message_send_media_image),
								uriRemote);

						beginSendMessage(messageToSend,
								(RoomMessageType.OutgoingImage == roomMessageType ? null
										: peerChatUser.userName), roomMessageType);
						
						AnalyticsHelper
								.trackEvent(AnalyticsConstants.Events.SEND_PHOTO);
					}

					@Override
					public void onMediaUploadFailed() {
						displayToast(R.string.connection_error_message2);
					}
				});
		uploaderTask.execute(fileToUpload);
	}

	/**
	 * True from the press on the mic until the recording is stopped or cancelled; the move handler
	 * and stopAudioRecord read it to decide whether a recording may still be sent.
	 */
	protected boolean sendAudio = false;

	@Touch({ R.id.room_send_audio_mic })
	public void onMicTouchUp(final View v, MotionEvent event) {
		// The permission is checked on every touch event, but the denial dialog appears only on
		// ACTION_DOWN, so moves and the release don't open it again.
		if (Build.VERSION.SDK_INT >= 23) {
			boolean isPermissionAllowed = permissionManager.checkPermission(this,
					PermissionManager.PermissionType.RECORD_AUDIO);
			if (isPermissionAllowed){
				onMicTouch(v, event);
			} else {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					permissionManager.showDialogPermissionDenied(this, PermissionManager.PermissionType.RECORD_AUDIO);
				}
			}
		} else {
			onMicTouch(v, event);
		}
	}
	
	public void onMicTouch (final View v, MotionEvent event) {
		restoreDefaultRoomLayout();
		// Press: closes the emoji popup, switches to the recording bar and starts recording.
		// Release: restores the text bar and cancels if the finger is over the X, otherwise sends.
		// After a cancel during a move the field is false, so a later release outside the X
		// reaches sendAudioRecord with false and uploads nothing.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (popup.isShowing()) {
				toggleEmoticonKeyboard();
			}
			// after touch mic show the layout audio record
			showAudioLayout();
			if (sendAudioBar.getVisibility() == View.GONE) {
				showAudioLayout();
			}
			startAudioRecord();
			sendAudio = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			
			showMessageLayout();
			if (inViewInBounds(sendAudioCancelXImg, (int) event.getRawX(), (int) event.getRawY())) {
				stopAudioRecord(false);
			} else {
				stopAudioRecord(true);
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Check if the record audio can to cancel, once: a cancelled recording has sendAudio false
			if (sendAudio && inViewInBounds(sendAudioCancelXImg, (int) event.getRawX(), (int) event.getRawY())){
				stopAudioRecord(false);
				displayToast(R.string.room_audio_cancel_text);
				showMessageLayout();
				sendAudio = false;
			}
		}
	}

	/**
	 * getDrawingRect is in the view's own coordinates; offsetting it by the view's screen position
	 * lets it be compared with the raw screen coordinates of the touch event.
	 */
	private boolean inViewInBounds(View view, int x, int y){
	    view.getDrawingRect(outRect);
	    view.getLocationOnScreen(location);
	    outRect.offset(location[0], location[1]);
	    return outRect.contains(x, y);
	}
	
	/**
	 * The first tick comes 1 s after the start and then every 1 s. timeInMilliseconds is reset to
	 * 0 here, so a press released before the first tick reads as 0 ms.
	 */
	public void startAudioRecord() {
		startTime = SystemClock.uptimeMillis();
		timeInMilliseconds = 0;
		// A touch the system cancelled never stopped the last recording's timer.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		UITimerTask timertask = new UITimerTask();
		timer.schedule(timertask, 1000, 1000);
		audioManager.startRecording();
	}

	/**
	 * The sendAudio parameter hides the field of the same name. Setting it to false below only
	 * changes this call's decision. sendAudioRecord gets the field as read here, on the UI thread,
	 * and the field is then cleared here, so an upload still running can't clear the next press's.
	 */
	public void stopAudioRecord(boolean sendAudio) {
		restoreDefaultRoomLayout();
		if (timer != null) {
			timer.cancel();
		}
		recordTimeText.setText("00:00");
		audioManager.stopRecording();
		// timeInMilliseconds holds the value at the last tick. A 1.5 s press therefore reads about
		// 1000 and counts as too short, and a press passes 1200 only after the tick near 2 s. A
		// short recording shows the time-limit toast only when it was meant to be sent.
		if (timeInMilliseconds < 1200) {
			if (sendAudio){
				displayToast(R.string.room_audio_time_limit);
				sendAudio = false;
			}
		}
		if (sendAudio){
			sendAudioRecord(this.sendAudio);
		}
		this.sendAudio = false;
	}

	/**
	 * Runs on a background thread for the upload. When online and asked to send, the recording is
	 * uploaded and its link is formatted into the audio message. Being offline shows a connection
	 * error even when nothing would be sent.
	 */
	@Background
	public void sendAudioRecord(boolean sendAudio) {
		Uri audioLink = null;
		if (isOnline()) {
			// The field as stopAudioRecord read it on the UI thread, not the parameter it was
			// given.
			if (sendAudio) {
				File fileAudio = new File(audioManager.getTempAudioFile().getPath());
				String filePath = fileAudio.getPath();
				String typeMedia = MediaType.getMimeTypeFromNameOrMediaType(filePath, MediaType.Audio);
				Attachment attachment = new Attachment(null, Uri.parse(fileAudio.getPath()), null, typeMedia, MediaType.parseFromMimeType(typeMedia), null, null);
				MediaBucketAttachmentUploader uploader = new MediaBucketAttachmentUploader();
				try {
					audioLink = uploader.upload(attachment);
					if (audioLink != null) {
						RoomMessageType roomMessageType = getOutgoingAudioTypeForCurrentChatMode();
						String destinationUser = (RoomMessageType.OutgoingAudio == roomMessageType ? null : peerChatUser.userName);
						String messageToSend = String.format(getString(R.string.message_send_media_audio), audioLink);
						// With storage permission, the own recording is downloaded locally before
						// the send, for playback in the list. Without it, the message is only
						// displayed locally with the text message type, beginSendMessage is not
						// called, and the permission dialog is requested.
						if (Build.VERSION.SDK_INT >= 23) {
							boolean isPermissionAllowed = permissionManager.checkPermission(this,
									PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
							if (isPermissionAllowed){
								downloadAudioAttachement(messageToSend);
								beginSendMessage(messageToSend, destinationUser, roomMessageType);
							} else {
								displayRoomMessage(destinationUser, messageToSend, getOutgoingMessageTypeForCurrentChatMode());
								callPermissionDialog(PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
							}
						} else {
							downloadAudioAttachement(messageToSend);
							beginSendMessage(messageToSend, destinationUser, roomMessageType);
						}
						AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SEND_AUDIO);
					} else {
						displayToast(R.string.room_audio_upload_error);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			displayToast(R.string.connection_error_message2);
		}
	}
	
	/**
	 * Variant with a destination name: it downloads and shows the audio type when storage is
	 * allowed, below API 23 or with permission. Otherwise it asks for the permission and shows the
	 * message with the fallback type incomingMessage.
	 */
	@Background
	protected void downloadIncomingAudioAttachement(String source, String message, String destinationUsername, RoomMessageType roomMessageType, RoomMessageType incomingMessage) {
		if (Build.VERSION.SDK_INT < 23) {
			downloadAudioAttachement(message);
			displayRoomMessage(source, message, destinationUsername, roomMessageType);
			scrollDownList();
		} else {
			boolean isPermissionAllowed = permissionManager.checkPermission(this,
					PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
			if (isPermissionAllowed){
				downloadAudioAttachement(message);
				displayRoomMessage(source, message, destinationUsername, roomMessageType);
				scrollDownList();
			} else {
				callPermissionDialog(PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
				displayRoomMessage(source, message, destinationUsername, incomingMessage);
				scrollDownList();
			}
		}
	}

	/**
	 * Used by onPrivateMessage: it delegates to the three-argument download when storage is
	 * allowed, and otherwise asks for the permission and shows the link as the fallback message
	 * type.
	 */
	@Background
	protected void downloadIncomingAudioAttachement(String source, String message, RoomMessageType incomingAudio, RoomMessageType incomingMessage) {
		if (Build.VERSION.SDK_INT < 23) {
			downloadIncomingAudioAttachement(source, message, incomingAudio);
		} else {
			boolean isPermissionAllowed = permissionManager.checkPermission(this,
					PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
			if (isPermissionAllowed){
				downloadIncomingAudioAttachement(source, message, incomingAudio);
			} else {
				// Ask the user to allow the permission
				callPermissionDialog(PermissionManager.PermissionType.WRITE_EXTERNAL_STORAGE);
				displayRoomMessage(source, message, incomingMessage);
				scrollDownList();
			}
		}
	}

	/**
	 * The download starts before the message is displayed, all on the background thread;
	 * displayRoomMessage and scrollDownList post to the UI thread.
	 */
	@Background
	protected void downloadIncomingAudioAttachement(String source, String message, RoomMessageType incomingAudio) {
		downloadAudioAttachement(message);
		displayRoomMessage(source, message, incomingAudio);
		scrollDownList();
	}

	/**
	 * Extracts the audio id and remote Uri from the message text and passes them to AudioManager
	 * as an audio attachment.
	 */
	protected void downloadAudioAttachement(String message) {
		Attachment attachment = new Attachment();
		attachment.setRemoteId(MediaBucketUrlPatternUtil.getIdAudioFromUrl(message));
		attachment.setRemoteUri(MediaBucketUrlPatternUtil.getAudioUriFromMessage(message));
		attachment.setMediaType(MediaType.Audio);
		audioManager.downloadAudio(attachment);
	}

	public void cancelAudioRecord() {
		Toast.makeText(this, "Cancel", Toast.LENGTH_LONG).show();
	}

	/**
	 * Always returns false; onMicTouch uses inViewInBounds for the cancel hit test.
	 */
	public boolean checkCancelAudioXTouch(float x, float y) {
		return false;
	}
	
	/**
	 * Hides the keyboard, swaps the text bar for the recording bar, and turns off the composer
	 * controls and the room-details item so nothing else starts during a recording.
	 * showMessageLayout reverses each of these steps.
	 */
	public void showAudioLayout() {
		hideKeyboard();
		sendAudioBar.setVisibility(View.VISIBLE);
		sendMessageBar.setVisibility(View.GONE);
		emoticonButton.setClickable(false);
		sendMessageButton.setClickable(false);
		showChoseMediaButton.setClickable(false);
		hideChoseMediaButton.setClickable(false);
		micUnactive.setClickable(false);
		messageEditText.setClickable(false);
		messageEditText.setEnabled(false);
		roomDetailsMenuItem.setEnabled(false);
	}

	public void showMessageLayout() {
		sendAudioBar.setVisibility(View.GONE);
		sendMessageBar.setVisibility(View.VISIBLE);
		emoticonButton.setClickable(true);
		messageEditText.setClickable(true);
		sendMessageButton.setClickable(true);
		showChoseMediaButton.setClickable(true);
		hideChoseMediaButton.setClickable(true);
		micUnactive.setClickable(true);
		messageEditText.setClickable(true);
		messageEditText.setEnabled(true);
		roomDetailsMenuItem.setEnabled(true);
	}
	
	/**
	 * Posts to the UI thread so the background upload and download methods can show the permission
	 * dialog.
	 */
	@UiThread
	public void callPermissionDialog(PermissionManager.PermissionType permission) {
		permissionManager.showDialogPermissionDenied(this, permission);
	}
	
	/**
	 * Hides the soft keyboard for the window that holds the given view.
	 */
	public void hideSoftKeyboard(View view) {
		InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
