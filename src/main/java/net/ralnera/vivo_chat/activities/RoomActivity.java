/*
 * Joins a chat room on a worker thread and hands the outcome to the UI thread, then keeps the
 * screen in step with broadcast events for messages, joins, leaves, bans and idle notices.
 * Outgoing messages go to one of three endpoints, chosen by the current chat mode: room, private,
 * or public-to-peer. Results from the room-details and profile screens feed a single dispatcher
 * that switches conversations, toggles blocking, flags or banishes users. Each @Background "begin"
 * method reports to a @UiThread "end" method. The room, roomId, currentChatMode, peerChatUser and
 * blockedUsers fields are shared along the way, as is the user list reached through UsersOnRoom's
 * static methods.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.activities.results.UserSelectionResult;
import net.ralnera.vivo_chat.adapters.helpers.UsersOnRoom;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.adapters.models.RoomMessageType;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.ChatClient;
import net.ralnera.vivo_chat.fragments.dialogFragments.ContextMenuWithIconsItems;
import net.ralnera.vivo_chat.mediabucket.MediaBucketUrlPatternUtil;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.BlacklistAccountRoom;
import net.ralnera.vivo_chat.models.FlagUserModel;
import net.ralnera.vivo_chat.models.MuteAccount;
import net.ralnera.vivo_chat.models.PrivateMessage;
import net.ralnera.vivo_chat.models.Profile;
import net.ralnera.vivo_chat.models.ProfileMetadata;
import net.ralnera.vivo_chat.models.PublicMessage;
import net.ralnera.vivo_chat.models.Room;
import net.ralnera.vivo_chat.models.RoomMessage;
import net.ralnera.vivo_chat.models.SessionRoom;
import net.ralnera.vivo_chat.services.ChatManager;
import net.ralnera.vivo_chat.services.IrisChatManager;
import net.ralnera.vivo_chat.services.SessionService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

@EActivity(R.layout.activity_room)
@SuppressLint("Registered")
public class RoomActivity extends RoomBaseActivity {

    /**
     * TAG tags log lines and is passed with the analytics label to the base constructor.
     */
    public static final String TAG = RoomActivity.class.getSimpleName();
    public static final String ANALYTICS_TAG_ROOM = "Sala";
    @Bean
    ChatManager chatManager;
    @Bean
    IrisChatManager irisChatManager;
    @RestService
    ChatClient chatClient;

    public RoomActivity() {
        super(TAG, ANALYTICS_TAG_ROOM);
    }

    @AfterViews
    public void init() {
        // When the account information is not kept, the profile screen runs first for a result,
        // and onUpdateAccountActivity enters the room only if it returns RESULT_OK.
        if (!preferences.keepAccountInformation().get())
            MyProfileActivity_.intent(this).themeId(themeId).isUpdateAccount(true).startForResult(UPDATE_ACCOUNT_REQUEST_CODE);
        else
            enterRoom();
    }

    @Override
    public void enterRoom() {
        super.enterRoom();
        // The null check runs before the comparison, so a missing classification always takes the
        // normal join path instead of the disclaimer.
        if (classificationId != null && classificationId == DISCLAIMER_CLASSIFICATION)
            disclaimerRoom();
        else
            beginEnterRoom();
    }

    @Override
    @Background
    protected void beginEnterRoom() {
        try {
            // The session header is set on chatClient before joinRoom, so the join request carries
            // the current session id.
            sessionId = sessionManager.getSessionId();
            chatClient.setHeader(Constants.SESSION_ID_HEADER, sessionId.toString());
            Room room = chatManager.fetchRoom(roomId);
            setCurrentRoom(room);
            SessionRoom roomSession = SessionRoom.create(sessionId, room.idRoom);
            chatClient.joinRoom(room.idRoom, roomSession);
            endEnterRoom(null);
        } catch (HttpClientErrorException httpEx) {
            // A 409 CONFLICT counts as a successful entry only when the room field is already
            // non-null. Every other client error, and a 409 with no room, is passed on as a
            // failure.
            if (!(httpEx.getStatusCode().value() == HttpStatus.CONFLICT.value() && room != null)) {
                endEnterRoom(httpEx);
            } else {
                endEnterRoom(null);
            }
        } catch (Exception ex) {
            // Any other failure, including a null session or room, ends up in the generic-error
            // branch of endEnterRoom.
            endEnterRoom(ex);
        }
    }

    /**
     * Runs after the user accepts another room in the same category. It reuses the sessionId
     * obtained by beginEnterRoom and reports through endEnterRoom exactly like a direct join.
     */
    @Background
    protected void beginTryEnterRoomWithTheSameCategory() {
        try {
            // tryCount is sent as the third request argument. With the post-increment in the while
            // test, the body runs for tryCount 0 through 15: 16 requests at most, unless a join
            // stops it earlier.
            int tryCount = 0;
            boolean joined = false;
            // Page through the category's rooms until one with free slots is joined
            do {
                List<Room> rooms = chatClient.getRoomsByIdCategory(categoryId, 15, tryCount);
                Log.e("TESTE", "RoomsSize " + rooms.size());
                Log.e("TESTE", "tryCount " + tryCount);
                if (rooms.size() > 0) {
                    for (int i = 0; i < rooms.size(); i++) {
                        // The room field is reassigned for every candidate, including full ones,
                        // so it holds the last room examined until it is cleared below.
                        room = rooms.get(i);
                        Log.e("TESTE", "Room Chosen " + room.idRoom);
                        Log.e("TESTE", "Users on Room " + room.activeSessionsCount);
                        // A room is joinable only while its active session count is strictly below
                        // its limit; for example, 14 of 15 qualifies and 15 of 15 does not.
                        if (room.activeSessionsCount < room.globalSessionCountLimit) {
                            setCurrentRoom(room);
                            SessionRoom roomSession = SessionRoom.create(sessionId, room.idRoom);
                            chatClient.joinRoom(room.idRoom, roomSession);
                            joined = true;
                            endEnterRoom(null);
                            // Forcing tryCount to 15 makes the while test 15 < 15 false, so no
                            // further request is made after a successful join.
                            tryCount = 15;
                            break;
                        }
                    }
                }
            } while (tryCount++ < 15);
            // No room had a free slot: the last full room examined is dropped, and endEnterRoom
            // reports the failure.
            if (!joined) {
                room = null;
                endEnterRoom(null);
            }
        } catch (Exception ex) {
            // Any exception during paging or joining goes to endEnterRoom as a failure. The room
            // field may then still hold the last candidate examined.
            endEnterRoom(ex);
        }
    }

    /**
     * Runs on the UI thread and always reveals the content frame and hides the loader before
     * looking at the outcome. Success needs no exception, a non-null room and non-null
     * chatPreferences.
     */
    @UiThread
    public void endEnterRoom(Exception exception) {
        containerFrame.setVisibility(View.VISIBLE);
        loadingFrame.setVisibility(View.INVISIBLE);
        // On success, the room id and theme are stored as the last room, the member list is loaded
        // in the background, and the title is set to the room name.
        if (exception == null && room != null && chatPreferences != null) {
            chatPreferences.lastRoomId().put(room.idRoom);
            chatPreferences.lastRoomThemeId().put(themeId);
            getUsersOnRoom(roomId);
            setTitle(room.name);
            invalidateOptionsMenu();
        } else if (exception != null && exception instanceof HttpClientErrorException) {
            HttpClientErrorException httpEx = (HttpClientErrorException) exception;
            if (httpEx.getStatusCode() == HttpStatus.PRECONDITION_FAILED) {
                displayToast(R.string.room_full_to_join);
                confirmEnterAvailableRoom();
            } else if (httpEx.getStatusCode() == HttpStatus.PAYMENT_REQUIRED) {
                SubscriptionActivity_.intent(this).startForResult(SubscriptionActivity.SUBSCRIBE_REQUEST_CODE);
            }
        } else {
            displayToast(R.string.room_join_generic_error);
            finish();
        }
        // Tracked on every outcome, so room can be null here.
        AnalyticsHelper.trackRoomView(TAG, room);
    }

    /**
     * Reloads the room's online accounts and takes the first one whose userName equals
     * withUserName exactly. If there is no match, the user is null, and the UI side treats that as
     * a failure.
     */
    @Override
    @Background
    protected void beginSendPeerMessage(String withUserName, ChatMode newChatMode) {
        try {
            List<Account> roomPeers = chatClient.getOnlineAccountsByRoom(room.idRoom);
            Account newChatUser = null;
            for (int i = 0; i < roomPeers.size(); i++) {
                Account user = roomPeers.get(i);
                if (user.userName.equals(withUserName)) {
                    newChatUser = user;
                    break;
                }
            }
            endSendPeerMessage(newChatUser, newChatMode, null);
        } catch (Exception ex) {
            endSendPeerMessage(null, null, ex);
        }
    }

    @UiThread
    public void endSendPeerMessage(Account newChatUser, ChatMode newChatMode, Exception ex) {
        // A failed lookup and a user who is no longer online are handled the same way: the screen
        // drops back to room mode.
        if (ex != null || newChatUser == null) {
            resetPeerConversation();
            Log.e(TAG, "Could not create a private conversation inside room", ex);
            displayToast(R.string.private_user_chat_could_not_created);
        } else
            setConversation(newChatMode, newChatUser);
    }


    /**
     * The endpoint depends on currentChatMode. The last branch covers PublicToPeer and any other
     * non-Room, non-Private mode. Both peer modes need peerChatUser to be non-null.
     */
    @Override
    @Background
    protected void beginSendMessage(String message, String userName, RoomMessageType messageType) {
        try {
            if (currentChatMode == ChatMode.Room) {
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getRoomTalkEvent(room.name));
                RoomMessage roomMessage = new RoomMessage(room.idRoom, message);
                chatClient.sendRoomMessage(room.idRoom, roomMessage);
            } else if (currentChatMode == ChatMode.Private) {
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getRoomPrivateTalkEvent(room.name));
                PrivateMessage privateMessage = new PrivateMessage(peerChatUser.idAccount, message);
                chatClient.sendPrivateMessage(peerChatUser.idAccount, privateMessage);
            } else {
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getRoomPublicTalkEvent(room.name));
                PublicMessage publicMessage = new PublicMessage(room.idRoom, peerChatUser.idAccount, message);
                chatClient.sendPublicMessage(room.idRoom, peerChatUser.idAccount, publicMessage);
            }
            endSendMessage(null, message, userName, messageType);
        } catch (Exception ex) {
            // On failure, the destination name and message type are not used, so an empty name and
            // null are passed.
            endSendMessage(ex, message, "", null);
        }
    }

    /**
     * On success, the outgoing message is shown with an empty sender name and the input is
     * cleared. The list jumps to its last row only if the input still has focus.
     */
    @UiThread
    public void endSendMessage(Exception ex, String messageText, String accountDestinationUserName, RoomMessageType messageType) {
        try {
            if (ex == null) {
                super.displayRoomMessage("", messageText, accountDestinationUserName, messageType);
                messageEditText.setText("");
                if (messageEditText.hasFocus())
                    roomMessagesListView.setSelection(roomMessagesArrayAdapter.getCount() - 1);
                return;
            } else if (ex instanceof HttpClientErrorException) {
                HttpClientErrorException httpEx = (HttpClientErrorException) ex;
                // The 405 and 402 branches return early, but the finally block still runs, so the
                // send controls are re-enabled on every path.
                if (httpEx.getStatusCode() == HttpStatus.METHOD_NOT_ALLOWED) {
                    displayToast(R.string.message_could_not_send_when_blocked);
                    return;
                } else if (httpEx.getStatusCode() == HttpStatus.PAYMENT_REQUIRED) {
                    SubscriptionActivity_.intent(this).startForResult(SubscriptionActivity.SUBSCRIBE_REQUEST_CODE);
                    return;
                } else if (httpEx.getStatusCode() == HttpStatus.NOT_FOUND) { //ERRO 404
                    displaymBanishedUserDialog();
                }
            } else if (ex instanceof HttpServerErrorException) {
                HttpServerErrorException httpServerEx = (HttpServerErrorException) ex;
                Log.e(TAG, "Could not send message in the room\n error = " + httpServerEx.getResponseBodyAsString(), ex);
            } else {
                Log.e(TAG, "Could not send message in the room", ex);
            }
            displayToast(R.string.message_could_not_send);
        } catch (Exception e) {
            Log.e(TAG, "Show message by HttpClientException in endSendMessage", e);
        } finally {
            // Re-enables sending and hides the progress view whichever branch ran, including the
            // early returns and a failure inside this method.
            loadingSendMessage.setVisibility(View.GONE);
            sendMessageButton.setClickable(true);
            messageEditText.setClickable(true);
        }
    }

    /**
     * Whether to mute or unmute is decided from blockedUsers before any network call. Blocked
     * means unmute; otherwise mute. If the account cannot be found, no result is reported at all.
     */
    @Override
    @Background
    protected void beginBlockUnblockUser(String userName) {
        boolean isBlocked = blockedUsers.contains(userName);
        try {
            Account accountToMute = chatManager.fetchAccountOf(userName, roomId);
            if (accountToMute != null) {
                if (isBlocked)
                    chatClient.unMuteAccount(accountToMute.idAccount);
                else {
                    MuteAccount muteAccount = MuteAccount.create(accountToMute.idAccount);
                    chatClient.muteAccount(muteAccount);
                }
                // Passes the new state: true after muting, false after unmuting.
                endBlockUser(userName, !isBlocked, null);
            }
        } catch (Exception ex) {
            endBlockUser(userName, isBlocked, ex);
        }
    }

    /**
     * On success, updates the local blockedUsers set and shows a confirmation. Blocking also ends
     * any conversation with that user. A failure is only logged, and the set is left as it was.
     */
    @UiThread
    protected void endBlockUser(String userName, boolean block, Exception ex) {
        if (ex == null) {
            int confirmationString;
            if (block) {
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.BLOCK_USER);
                confirmationString = R.string.message_user_blocked;
                blockedUsers.add(userName);
                removeFromPrivateMessageIfExist(userName);
            } else {
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.UNBLOCK_USER);
                confirmationString = R.string.message_user_unblocked;
                blockedUsers.remove(userName);
            }
            Toast.makeText(this, getString(confirmationString, userName), Toast.LENGTH_SHORT).show();
        } else {
            Log.e(TAG, String.format("Failed to block/unblock user %s: %s", userName, Log.getStackTraceString(ex)));
        }
    }

    /**
     * Looks up the profile to obtain its identifier for the report. A null profile ends silently,
     * without calling endFlagUser.
     */
    @Override
    @Background
    protected void beginFlagUser(String userName, String message) {
        try {
            Profile profile = chatManager.fetchProfileOf(userName, roomId);
            if (profile != null) {
                FlagUserModel flagUserModel = new FlagUserModel(profile.profileIdentifier, message);
                flagUserClient.flagUser(flagUserModel);
                endFlagUser(userName, null);
            }
        } catch (Exception ex) {
            endFlagUser(userName, ex);
        }
    }

    /**
     * Both request codes lead to processUserSelectionMenu. They differ only in the extra key that
     * carries the selection.
     */
    @OnActivityResult(RoomDetailsActivity.REQUEST_CODE)
    void onRoomDetailsResult(int resultCode,
                             @OnActivityResult.Extra("RESULT_EXTRA") UserSelectionResult userSelectionResult,
                             @OnActivityResult.Extra("USER_DENUNCIATED_MESSAGE") String denunciationMessage) {
        processUserSelectionMenu(resultCode, userSelectionResult, denunciationMessage);
    }

    @OnActivityResult(ProfileActivity.USER_CONTEXT_REQUEST_CODE)
    void onProfileContextResult(int resultCode,
                                @OnActivityResult.Extra("USER_CONTEXT_RESULT_EXTRA") UserSelectionResult userSelectionResult,
                                @OnActivityResult.Extra("USER_DENUNCIATED_MESSAGE") String denunciationMessage) {
        processUserSelectionMenu(resultCode, userSelectionResult, denunciationMessage);
    }

    /**
     * Acts only on RESULT_OK with a selection that carries an account.
     */
    void processUserSelectionMenu(int resultCode, UserSelectionResult userSelectionResult, String denunciationMessage) {
        if (resultCode == Activity.RESULT_OK && userSelectionResult != null && userSelectionResult.account != null) {
            switch (userSelectionResult.actionCode) {
                case PrivateToUser:
                    setConversation(ChatMode.Private, userSelectionResult.account);
                    break;
                case PublicToUser:
                    setConversation(ChatMode.PublicToPeer, userSelectionResult.account);
                    break;
                // BlockUser and UnBlockUser call the same toggle, so the direction comes from
                // blockedUsers, not from the action code.
                case BlockUser:
                    beginBlockUnblockUser(userSelectionResult.account.userName);
                    break;
                case UnBlockUser:
                    beginBlockUnblockUser(userSelectionResult.account.userName);
                    break;
                // Flagging and banishing each wait for a confirmation dialog before anything is
                // sent.
                case FlagUser:
                    displayConfirmFlagUserDialog(userSelectionResult.account.userName, denunciationMessage);
                    break;
                case BanishUserFromRoom:
                    displayConfirmBanishUserDialog(userSelectionResult.account.userName);
                    break;
            }
        }
    }

    @OnActivityResult(UPDATE_ACCOUNT_REQUEST_CODE)
    void onUpdateAccountActivity(int resultCode) {
        // Result codes other than OK and CANCELED leave the activity as it is.
        if (resultCode == Activity.RESULT_OK)
            enterRoom();
        else if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * The adapter is created lazily, because broadcasts can arrive before setup. Messages from
     * other rooms, and the user's own messages (already shown by endSendMessage), are ignored.
     */
    @Receiver(actions = "net.ralnera.vivo_chat.RoomMessage")
    protected void onRoomMessage(@Receiver.Extra String userName,
                                 @Receiver.Extra String text,
                                 @Receiver.Extra Integer idRoom) {
        if (roomMessagesArrayAdapter == null)
            setupArrayMessageAdapter();
        roomMessagesArrayAdapter.notifyDataSetChanged();
        if (messageIsForCurrentRoom(idRoom) && !isMyself(userName)) {
            // Classification order is image, audio, video, then plain text, so the first URL
            // pattern that matches decides the type. Audio goes through a download with both the
            // audio and plain message types.
            if(MediaBucketUrlPatternUtil.isImageUrl(text)){
                displayRoomMessage(userName, text, RoomMessageType.IncomingImage);
            } else if(MediaBucketUrlPatternUtil.isAudioUrl(text)){
                downloadIncomingAudioAttachement(userName, text, RoomMessageType.IncomingAudio, RoomMessageType.IncomingMessage);
            } else if(MediaBucketUrlPatternUtil.isVideoUrl(text)){
                displayRoomMessage(userName, text, RoomMessageType.IncomingVideo);
            } else {
                displayRoomMessage(userName, text, RoomMessageType.IncomingMessage);
            }
            scrollDownList();
        }
    }

    @Receiver(actions = "net.ralnera.vivo_chat.PublicMessage")
    protected void onPublicMessage(@Receiver.Extra String userName,
                                   @Receiver.Extra String accountDestinationUserName,
                                   @Receiver.Extra String text,
                                   @Receiver.Extra Integer idRoom) {
        if (roomMessagesArrayAdapter == null)
            setupArrayMessageAdapter();
        // A null text drops the whole event: no refresh, no display, no scroll.
        if(text != null) {
            roomMessagesArrayAdapter.notifyDataSetChanged();

            if (messageIsForCurrentRoom(idRoom) && !isMyself(userName)) {
                // When the current user is the addressee, the "ToMyself" message types are used.
                // Otherwise the message is shown as public traffic between two other users.
                if (isMyself(accountDestinationUserName)) {
                    if(MediaBucketUrlPatternUtil.isImageUrl(text)){
                        displayRoomMessage(userName, text, accountDestinationUserName, RoomMessageType.IncomingPublicToMyselfImage);
                    } else if(MediaBucketUrlPatternUtil.isAudioUrl(text)){
                        downloadIncomingAudioAttachement(userName, text, accountDestinationUserName, RoomMessageType.IncomingPublicToMyselfAudio, RoomMessageType.IncomingPublicToMyselfMessage);
                    } else if(MediaBucketUrlPatternUtil.isVideoUrl(text)){
                        displayRoomMessage(userName, text, accountDestinationUserName, RoomMessageType.IncomingPublicToMyselfVideo);
                    } else {
                        displayRoomMessage(userName, text, accountDestinationUserName, RoomMessageType.IncomingPublicToMyselfMessage);
                    }
                } else {
                    if(MediaBucketUrlPatternUtil.isImageUrl(text)){
                        displayRoomMessage(userName, text, accountDestinationUserName, RoomMessageType.IncomingPublicImage);
                    } else if(MediaBucketUrlPatternUtil.isAudioUrl(text)){
                        downloadIncomingAudioAttachement(userName, text, accountDestinationUserName, RoomMessageType.IncomingPublicAudio, RoomMessageType.IncomingPublicMessage);
                    } else if(MediaBucketUrlPatternUtil.isVideoUrl(text)){
                        displayRoomMessage(userName, text, accountDestinationUserName, RoomMessageType.IncomingPublicVideo);
                    } else {
                        displayRoomMessage(userName, text, accountDestinationUserName, RoomMessageType.IncomingPublicMessage);
                    }
                }
            }
            // Scrolls for every non-null text, even when the message was filtered out above.
            scrollDownList();
        }
    }

    @Receiver(actions = "net.ralnera.vivo_chat.JoinRoom")
    protected void onJoinRoom(@Receiver.Extra String userName,
                              @Receiver.Extra Integer idRoom) {
        if (roomMessagesArrayAdapter == null)
            setupArrayMessageAdapter();
        roomMessagesArrayAdapter.notifyDataSetChanged();
        // The join notice is shown for every join in this room, the user's own included. Only the
        // member list update in joinUserInRoom skips the current user.
        if (messageIsForCurrentRoom(idRoom)) {
            joinUserInRoom(userName, roomId);
            displayRoomMessage(userName, getString(R.string.enter_room_message), RoomMessageType.RoomInformation);
            scrollDownList();
        }
    }

    @Receiver(actions = "net.ralnera.vivo_chat.LeaveRoom")
    protected void onLeaveRoom(@Receiver.Extra String userName,
                               @Receiver.Extra Integer idRoom) {
        if (roomMessagesArrayAdapter == null)
            setupArrayMessageAdapter();
        roomMessagesArrayAdapter.notifyDataSetChanged();
        if (messageIsForCurrentRoom(idRoom)) {
            // If the leaver is the current user, the activity closes; the isFinishing check stops
            // a second finish call.
            if (isMyself(userName)) {
                if (!isFinishing())
                    finish();
            } else {
                removeUserFromRoom(userName);
                scrollDownList();
                // A private or peer conversation with someone who has left is reset to room mode.
                if (hasPrivateConversationWith(userName))
                    resetPeerConversation();
            }
        }
    }

    @Receiver(actions = "net.ralnera.vivo_chat.BanAccount")
    protected void onBanAccount(@Receiver.Extra String userName,
                                @Receiver.Extra String accountDestinationUserName,
                                @Receiver.Extra Integer idRoom) {
        if (roomMessagesArrayAdapter == null)
            setupArrayMessageAdapter();
        roomMessagesArrayAdapter.notifyDataSetChanged();
        if (messageIsForCurrentRoom(idRoom)) {
            // The removed user is the destination account, not the sender.
            removeUserFromRoom(accountDestinationUserName);
            scrollDownList();
            if (hasPrivateConversationWith(accountDestinationUserName))
                resetPeerConversation();
        }
    }

    @Receiver(actions = "net.ralnera.vivo_chat.RoomIdleIncentive")
    protected void onRoomIdleIncentive(@Receiver.Extra Integer idRoom) {
        if (roomMessagesArrayAdapter == null)
            setupArrayMessageAdapter();
        roomMessagesArrayAdapter.notifyDataSetChanged();
        // Shows an idle notice and removes the stored last room id from preferences.
        if (messageIsForCurrentRoom(idRoom)) {
            displayRoomMessage("", getString(R.string.idle_room_message), RoomMessageType.RoomInformation);
            preferences.lastRoomId().remove();
            scrollDownList();
        }
    }

    /**
     * Sends the details screen a fresh ArrayList copy of the shared member list, along with the
     * block list and the current peer state. Its result comes back through onRoomDetailsResult.
     */
    @Override
    protected void openRoomDetailsActivity() {
        RoomDetailsActivity_
                .intent(this)
                .room(room)
                .themeId(themeId)
                .usersRoom(new ArrayList<>(UsersOnRoom.getUsersInRoom()))
                .blockedUsers(blockedUsers)
                .isPeerChatPrivate(currentChatMode == ChatMode.Private)
                .selectedPrivateUser(peerChatUser)
                .startForResult(RoomDetailsActivity.REQUEST_CODE);
    }

    @Override
    protected void onDestroy() {
        // Uses an empty name when no room was ever set, then empties the shared member list so the
        // next room starts with none.
        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getRoomLeaveEvent(room == null ? "" : room.name));
        UsersOnRoom.removeAll();
        super.onDestroy();
    }

    @Override
    protected void confirmExit() {
        // Stops audio mode and restores the text input before the dialog opens.
        sendAudio = false;
        showMessageLayout();
        AlertDialog confirmationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.room_exit_confirmation_title)
                .setMessage(R.string.room_exit_confirmation_message)
                .setPositiveButton(R.string.room_exit_ok, new DialogInterface.OnClickListener() {
                    // Leaves the room, clears the current room, re-posts the session service
                    // notification, then closes the screen.
                    public void onClick(DialogInterface dialog, int id) {
                        exitRoom();
                        setCurrentRoom(null);
                        notificationManager.notify(SessionService.NOTIFICATION_ID, SessionService.getNotification(getApplicationContext()));
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.room_exit_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        confirmationDialog.show();
    }


    /**
     * Runs on a worker thread. A failed ban is printed and reported with a toast; success gives no
     * feedback.
     */
    @Background
    public void banishUser(final int roomId, BlacklistAccountRoom blacklistAccountRoom) {
        try {
            chatClient.banAccount(roomId, blacklistAccountRoom);
        } catch (Exception e) {
            e.printStackTrace();
            displayToast(R.string.ban_generic_error);
        }
    }

    /**
     * Fills the blacklist entry from the member list. There is no break, so the last matching
     * account wins. If nothing matches, idRoom and idAccount keep their default values.
     */
    protected void displayConfirmBanishUserDialog(String userName) {
        final BlacklistAccountRoom blacklistAccountRoom = new BlacklistAccountRoom();
        CopyOnWriteArrayList<Account> usersRoom = UsersOnRoom.getUsersInRoom();
        for (Account users : usersRoom) {
            if (users.userName.equals(userName)) {
                blacklistAccountRoom.idRoom = this.roomId;
                blacklistAccountRoom.idAccount = users.idAccount;
            }
        }
        AlertDialog confirmationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.banish_user_title)
                .setMessage(String.format(getString(R.string.banish_user_confirmation_message), userName) + "?")
                .setPositiveButton(R.string.confirmation, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // roomId is the outer field, read when the button is clicked, not when the
                        // dialog was built.
                        banishUser(roomId, blacklistAccountRoom);
                        dialog.dismiss();
                        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.BANISH_USER);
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
     * Has only a confirm button, and it runs the same exit steps as confirmExit.
     */
    @Override
    protected void displaymBanishedUserDialog() {
        AlertDialog confirmationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.banished_user_confirmation_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitRoom();
                        setCurrentRoom(null);
                        notificationManager.notify(SessionService.NOTIFICATION_ID, SessionService.getNotification(getApplicationContext()));
                        dialog.dismiss();
                        finish();
                    }
                }).create();
        confirmationDialog.show();
    }

    /**
     * Starts the asynchronous exit. When the member list holds exactly one account and the room's
     * category id is 1, the geo location entry, keyed by room id and title, is removed too. This
     * reads room, so room must be non-null here.
     */
    protected void exitRoom() {
        chatManager.exitRoomAsync();
        if (UsersOnRoom.getUsersInRoom().size() == 1 && room.idCategory == 1) {
            irisChatManager.removeGeoRoomLocation(roomId.toString(), getTitle().toString());
        }
    }

    @Click(R.id.room_cancel_private_conversation)
    public void cancelPeerConversation() {
        resetPeerConversation();
    }

    /**
     * Offered after a 412 on joining. Accepting clears roomId and starts the category search;
     * declining closes the screen.
     */
    protected void confirmEnterAvailableRoom() {
        final AlertDialog confirmationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.full_room_title)
                .setMessage(R.string.full_room_message)
                .setPositiveButton(R.string.change_room, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.ENTER_ON_FIRST_AVAILABLE_ROOM);
                        roomId = null;
                        beginTryEnterRoomWithTheSameCategory();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                })
                .create();
        // If the dialog cannot be shown, the exception is logged to Crashlytics and the user gets
        // the generic join error, and the room is exited.
        try {
            confirmationDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
            displayToast(R.string.room_join_generic_error);
            exitRoom();
        }
    }

    /**
     * True in any non-Room mode, public-to-peer included, when the peer's name matches. Relies on
     * peerChatUser being set whenever the mode is not Room.
     */
    private boolean hasPrivateConversationWith(String userName) {
        return currentChatMode != ChatMode.Room && peerChatUser.userName.equals(userName);
    }

    /**
     * A toast appears only when leaving Private or PublicToPeer for a different mode. Switching
     * between two peers in the same mode shows none.
     */
    private void setConversation(ChatMode newChatMode, Account newChatUser) {
        if (currentChatMode == ChatMode.Private && newChatMode != ChatMode.Private) {
            displayToast(R.string.quitting_private_chat);
        } else if (currentChatMode == ChatMode.PublicToPeer && newChatMode != ChatMode.PublicToPeer) {
            displayToast(R.string.quitting_peer_chat);
        }
        currentChatMode = newChatMode;
        peerChatUser = newChatUser;

        // Room mode hides the peer notice. Any other mode needs a non-null newChatUser, whose name
        // is shown after a leading space.
        if (currentChatMode == ChatMode.Room) {
            peerChatNotice.setVisibility(View.GONE);
        } else {
            peerChatNotice.setVisibility(View.VISIBLE);
            peerChatNoticeUsername.setText(" " + newChatUser.userName);
            int noticeString = currentChatMode == ChatMode.Private ?
                    R.string.private_chat_with : R.string.public_chat_with;
            peerChatNoticeText.setText(getString(noticeString));
        }
    }

    private void resetPeerConversation() {
        setConversation(ChatMode.Room, null);
    }

    /**
     * Unlike hasPrivateConversationWith, this checks for a null peer first, so it is safe to call
     * while in room mode.
     */
    private void removeFromPrivateMessageIfExist(String userName) {
        if (peerChatUser != null && peerChatUser.userName.equals(userName))
            resetPeerConversation();
    }

    /**
     * Uses Integer.equals, so values are compared, not references, and a missing room id in a
     * broadcast never matches.
     */
    private boolean messageIsForCurrentRoom(Integer idRoom) {
        return idRoom != null && idRoom.equals(this.roomId);
    }


    /**
     * New items are inserted at index 0, ahead of the base menu. In the last branch,
     * privateMessageItem goes in first and privateChatItem is then put in front of it, giving
     * privateChatItem, privateMessageItem, then the base items.
     */
    @Override
    protected ArrayList<ContextMenuWithIconsItems> buildContextMenu(RoomMessageModel messageModel) {
        String userName = messageModel.getUserName();
        ArrayList<ContextMenuWithIconsItems> menuItems = super.buildContextMenu(messageModel);
        ContextMenuWithIconsItems privateChatItem = new ContextMenuWithIconsItems
                (R.id.menu_item_to_user_message, R.drawable.ic_directed_gray,
                        getString(R.string.menu_item_to_user_message));
        ContextMenuWithIconsItems privateMessageItem = new ContextMenuWithIconsItems
                (R.id.menu_item_private_message, R.drawable.ic_reserved_gray,
                        getString(R.string.menu_item_private_message));
        // When a conversation with this user is already under way in one mode, only the item for
        // the other mode is offered.
        if (currentChatMode == ChatMode.Private && peerChatUser.userName.equals(userName)) {
            menuItems.add(0, privateChatItem);
        } else if (currentChatMode == ChatMode.PublicToPeer && peerChatUser.userName.equals(userName)) {
            menuItems.add(0, privateMessageItem);
        } else {
            menuItems.add(0, privateMessageItem);
            menuItems.add(0, privateChatItem);
        }
        return menuItems;

    }

    /**
     * Runs on a worker thread. It first checks the list size, then skips the current user and
     * anyone already listed, so a repeated join broadcast adds no duplicate.
     */
    @Background
    public void joinUserInRoom(String userName, int roomId) {
        manageUsersOnRoom();
        if (!userName.equals(chatPreferences.userName().get())) {
            for (Account user : UsersOnRoom.getUsersInRoom()) {
                if (user != null && user.userName.equals(userName))
                    return;
            }
            Account account = chatManager.fetchAccountOf(userName, roomId);
            getUserAvatarLink(roomId, account);
            UsersOnRoom.addUserOnList(account);
        }
    }

    /**
     * If the local list has grown past the room's session limit, for example 16 entries against a
     * limit of 15, it is emptied and reloaded from the server in the background.
     */
    public void manageUsersOnRoom() {
        if (room != null && UsersOnRoom.getUsersInRoom().size() > room.globalSessionCountLimit) {
            UsersOnRoom.removeAll();
            getUsersOnRoom(roomId);
        }
    }

    /**
     * Removes only the first account with a matching name and posts its exit notice.
     * getUsersInRoom returns a CopyOnWriteArrayList, whose iterator works on a snapshot, so
     * removing inside the loop does not throw.
     */
    public void removeUserFromRoom(String userName) {
        manageUsersOnRoom();
        if (UsersOnRoom.getUsersInRoom() != null && userName != null) {
            for (Account user : UsersOnRoom.getUsersInRoom()) {
                if (user == null || !user.userName.equals(userName))
                    continue;
                UsersOnRoom.removeUser(user);
                displayRoomMessage(userName, getString(R.string.exit_room_message), RoomMessageType.RoomInformation);
                scrollDownList();
                break;
            }
        }
    }

    /**
     * If the first response is larger than the room limit, it asks once more and keeps the second
     * answer whatever its size. Failures are logged to Crashlytics only.
     */
    @Background
    public void getUsersOnRoom(int roomId) {
        try {
            List<Account> users = chatClient.getOnlineAccountsByRoom(roomId);
            if (room != null && users.size() > room.globalSessionCountLimit) {
                users.clear();
                users = chatClient.getOnlineAccountsByRoom(roomId);
            }
            UsersOnRoom.addUsersOnList(users);
            getUsersAvatarLink(roomId);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Loads avatars one account at a time on a single worker thread, after the list has been
     * filled.
     */
    @Background
    public void getUsersAvatarLink(int roomId) {
        for (Account user : UsersOnRoom.getUsersInRoom()) {
            getUserAvatarLink(roomId, user);
        }
    }

    /**
     * Sets the avatar only when cached or fetched metadata has a small photo. Errors are caught
     * per account, so one failure does not stop the others.
     */
    public void getUserAvatarLink(int roomId, Account user) {
        try {
            ProfileMetadata profile = chatManager.getProfileMetadataFromCacheOrFetch(user.userName, roomId);
            if (profile != null && profile.facebookPhotoSmall != null)
                user.setAvatarLink(profile.facebookPhotoSmall);
            Log.e(TAG, "avatar Link loaded " + user.userName + " " + user.getAvatarLink());
        } catch (Exception e) {
            Log.e(TAG, "Failed to load small avatar while loading users on room", e);
        }
    }

    /**
     * Starts with a bare Account built from the message's name, then replaces it with the full
     * account whenever a listed user has the same name.
     */
    @Override
    protected void openProfileActivity(RoomMessageModel messageModel) {
        ArrayList<ContextMenuWithIconsItems> menuItems = buildContextMenu(messageModel);
        selectedUserContextMenu = new Account(messageModel.getUserName());
        for (Account user : UsersOnRoom.getUsersInRoom()) {
            if (user != null && selectedUserContextMenu.userName != null && user.userName != null && selectedUserContextMenu.userName.equals(user.userName)) {
                selectedUserContextMenu = user;
            }
        }
        // Does nothing while audio mode is on. Otherwise the profile screen's result returns
        // through onProfileContextResult.
        if (!sendAudio)
            ProfileActivity_
                    .intent(this)
                    .userName(messageModel.getUserName())
                    .account(selectedUserContextMenu)
                    .menuItems(menuItems)
                    .themeId(themeId)
                    .roomId(roomId)
                    .message(messageModel.getMessage())
                    .startForResult(ProfileActivity.USER_CONTEXT_REQUEST_CODE);
    }

}
