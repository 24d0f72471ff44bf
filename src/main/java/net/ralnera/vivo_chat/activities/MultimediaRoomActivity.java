/*
 * Joins one named group chat room over a LIME client channel and sends, receives and shows its
 * messages. enterRoom binds the session service; onServiceConnected takes the channel of the first
 * LimeConnection and then either opens the profile screen to update the account or starts the
 * join. The join itself has two halves: beginEnterRoom registers the alias as a group member and
 * sends a JOINED event on a background thread, then endEnterRoom updates the UI on the main
 * thread. Incoming room traffic arrives as broadcasts and is shown only when its roomName matches
 * roomIdentity. clientChannel, roomIdentity, aliasNode, peerNode and the inherited currentChatMode
 * are shared by all these steps, and a null roomIdentity means the screen is not in a room.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.adapters.models.RoomMessageType;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.Connection;
import net.ralnera.vivo_chat.clients.LimeConnection;
import net.ralnera.vivo_chat.clients.models.RoomEvent;
import net.ralnera.vivo_chat.fragments.dialogFragments.ContextMenuWithIconsItems;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.services.ChatManager;
import net.ralnera.vivo_chat.services.IrisChatManager;
import net.ralnera.vivo_chat.services.SessionService;
import net.ralnera.vivo_chat.services.SessionService_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.limeprotocol.EnvelopeId;
import org.limeprotocol.Identity;
import org.limeprotocol.LimeUri;
import org.limeprotocol.Message;
import org.limeprotocol.Node;
import org.limeprotocol.client.ClientChannel;
import org.limeprotocol.messaging.contents.PlainText;
import org.limeprotocol.messaging.resources.GroupMember;
import org.limeprotocol.network.ChannelExtensions;

@SuppressLint("Registered")
@EActivity(R.layout.activity_room)
public class MultimediaRoomActivity
        extends RoomBaseActivity {

    public static final String TAG = MultimediaRoomActivity.class.getSimpleName();
    public static final String ANALYTICS_TAG_ROOM = "Sala_Iris";

    /**
     * Group name of the room, read from the launch intent and kept across recreation; it builds
     * roomIdentity and is matched against the roomName extra of every broadcast.
     */
    @Extra
    @InstanceState
    String roomName;

    @Bean
    ChatManager chatManager;
    @Bean
    IrisChatManager irisChatManager;

    /**
     * User of the current private or public-to-peer conversation; resetPeerConversation sets it
     * back to null.
     */
    private Node peerNode;
    /**
     * Set by beginEnterRoom and set back to null after a failed join, on exit and when the
     * disclaimer is refused; messageIsForCurrentRoom and exitRoom both depend on it.
     */
    private Identity roomIdentity;
    /**
     * Parsed from the stored user name; it is the sender of every outgoing envelope and the
     * address registered as a group member.
     */
    private Node aliasNode;

    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected, so enterRoom binds only
     * while no channel is held.
     */
    private ClientChannel clientChannel;


    /**
     * TAG doubles as the log tag; both values go to the base class.
     */
    public MultimediaRoomActivity() {
        super(TAG, ANALYTICS_TAG_ROOM);
    }

    @AfterViews
    void init() {
        // Runs once the layout views are injected, so the join starts only after the UI fields it
        // touches exist.
        enterRoom();
    }

    @Override
    public void enterRoom() {

        // With flags 0 the bind does not create the service; the callback fires only if the
        // session service is already running or starts later.
        if(clientChannel == null) {
            bindService(SessionService_.intent(this).get(),
                    serviceConnection, 0);
        }

        super.enterRoom();
    }

    private static final int SELECT_PRIVATE_USER_REQUEST_CODE = 4561;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            SessionService sessionService = ((SessionService.SessionBinder) service).getService();
            // Takes the first LimeConnection only; the break stops the loop, so any later LIME
            // connections are ignored.
            for(Connection connection:sessionService.getConnections()) {
                if(connection instanceof LimeConnection){
                    clientChannel = ((LimeConnection)connection).getClientChannel();

                    // Without saved account information the join waits for the profile screen;
                    // onUpdateAccountActivity resumes it.
                    if(!preferences.keepAccountInformation().get()){
                        MyProfileActivity_.intent(MultimediaRoomActivity.this)
                                .themeId(themeId)
                                .isUpdateAccount(true)
                                .startForResult(UPDATE_ACCOUNT_REQUEST_CODE);
                    }else {
                        beginEnterRoom();
                    }
                    break;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the channel lets a later enterRoom bind again.
            clientChannel = null;
        }
    };

    @Override
    protected void onDestroy() {
        // The binding made by enterRoom when the screen started.
        unbindService(serviceConnection);
        super.onDestroy();
    }


    /**
     * RESULT_OK resumes the join and RESULT_CANCELED closes the screen; any other result code
     * leaves the screen as it is.
     */
    @OnActivityResult(UPDATE_ACCOUNT_REQUEST_CODE)
    void onUpdateAccountActivity(int resultCode) {
        if(resultCode == RESULT_OK) {
            beginEnterRoom();
        } else if (resultCode == RESULT_CANCELED){
            finish();
        }
    }
    @Override
    @Background
    public void beginEnterRoom() {

        try {

            aliasNode = Node.parse(chatPreferences.userName().get());

            //Register the alias as a member of the room group
            final GroupMember groupMember = new GroupMember(){{
                setAddress(aliasNode);
            }};
            // The room lives on a domain derived from the server's. For example, roomName "lobby"
            // with a remote domain of "example.net" gives name "lobby" and domain
            // "groups.example.net".
            roomIdentity = new Node(roomName,
                    "groups." + clientChannel.getRemoteNode().getDomain());

            // Membership is written before the JOINED event is sent, so other members receive the
            // event only after the alias is listed in the group.
            ChannelExtensions.setResource(
                    clientChannel,
                    new LimeUri(String.format("/groups/%s/members", roomIdentity)),
                    aliasNode,
                    groupMember);


            // The event goes to a node built from the room identity, from the alias.
            clientChannel.sendMessage(new Message() {{
                setId(EnvelopeId.newId());
                setFrom(aliasNode);
                setTo(new Node(roomIdentity));
                setContent(new RoomEvent(){{
                    setEvent(Event.JOINED);
                }});
            }});

            // Any exception from parsing, setResource or sendMessage takes the catch branch
            // instead. That branch clears roomIdentity, so broadcasts are ignored and exitRoom
            // does nothing, and endEnterRoom then closes the screen.
            endEnterRoom(null);
        } catch (Exception e) {
            roomIdentity = null;
            endEnterRoom(e);
        }
    }


    @UiThread
    public void endEnterRoom(Exception exception) {

        // The loading frame is swapped for the content in both outcomes, before the error check.
        containerFrame.setVisibility(View.VISIBLE);
        loadingFrame.setVisibility(View.INVISIBLE);

        if (exception == null) {
            setTitle("Iris");
            invalidateOptionsMenu();
        } else {
            Log.e(TAG, "An error occurred while joining the room", exception);
            displayToast(R.string.room_join_generic_error);
            finish();
            return;
        }

        // Shows the local "entered room" notice under the alias's own instance name.
        displayRoomMessage(aliasNode.getInstance(),
                getString(R.string.enter_room_message),
                RoomMessageType.RoomInformation);
    }


    @Override
    @Background
    protected void beginSendPeerMessage(String userName, ChatMode newChatMode) {

        // Not implemented
    }

    /**
     * Any exception or a null target falls back to Room mode and shows a toast; only a non-null
     * target with no error switches the conversation.
     */
    @UiThread
    public void endSendPeerMessage(Node targetPeerUser, ChatMode newChatMode, Exception exception) {

        if (exception == null && targetPeerUser != null) {

            setConversation(newChatMode, targetPeerUser);

        } else {

            resetPeerConversation();
            Log.e(TAG,
                    "Could not create a private conversation inside room",
                    exception);
            displayToast(R.string.private_user_chat_could_not_created);
        }
    }

    @Override
    @Background
    public void beginSendMessage(final String text, String destinationUsername,
                                 RoomMessageType roomMessageType) {

        try {
            Message message = null;
            RoomMessageModel roomMessageModel = null;

            // Only Room mode builds an envelope and a list model. In Private and PublicToPeer
            // modes only analytics runs, so message and roomMessageModel stay null and nothing is
            // sent over the channel.
            if (currentChatMode == ChatMode.Room) {
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getRoomTalkEvent(roomName));
                message = new Message() {{
                    setId(EnvelopeId.newId());
                    setFrom(aliasNode);
                    setTo(new Node(roomIdentity));
                    setContent(new PlainText(text));
                }};

                // The model labels the text as outgoing under the alias's instance name.
                roomMessageModel =
                        new RoomMessageModel(
                                -1,
                                aliasNode.getInstance(),
                                text,
                                RoomMessageType.OutgoingMessage);


            } else if (currentChatMode == ChatMode.Private) {
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getRoomPrivateTalkEvent(roomName));
            } else {
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.getRoomPublicTalkEvent(roomName));
            }

            if (message != null) {
                clientChannel.sendMessage(message);
            }

            // Runs in every chat mode, after any channel send.
            super.displayRoomMessage("", text, destinationUsername, roomMessageType);

            endSendMessage(roomMessageModel, null);
        } catch (Exception e) {
            endSendMessage(null, e);
        }
    }

    /**
     * Re-enables the send button and text field and hides the send spinner whether or not the send
     * worked.
     */
    @UiThread
    public void endSendMessage(RoomMessageModel roomMessageModel, Exception exception) {

        if (roomMessageModel != null) {
            roomMessagesArrayAdapter.add(roomMessageModel);
            messageEditText.setText("");
            if (messageEditText.hasFocus()) {
                // Scrolls to the newest row only while typing; for example, with 5 rows it selects
                // index 4.
                roomMessagesListView.setSelection(roomMessagesArrayAdapter.getCount() - 1);
            }
        } else {
            Log.e(TAG, "Could not send message in the room", exception);
            displayToast(R.string.message_could_not_send);
        }
        loadingSendMessage.setVisibility(View.GONE);
        sendMessageButton.setClickable(true);
        messageEditText.setClickable(true);
    }

    @Override
    @Background
    protected void beginBlockUnblockUser(String userName) {

        // Toggles: a name already in blockedUsers is unblocked, and any other name is blocked.
        boolean userIsBlocked = blockedUsers.contains(userName);
        boolean blockUser = !userIsBlocked;


        try {
            endBlockUser(userName, blockUser, null);
        } catch (Exception e) {
            endBlockUser(userName, userIsBlocked, e);
        }
    }

    @Override
    @Background
    protected void beginFlagUser(String userName, String message){
        // Completes at once by reporting no error to endFlagUser.
        endFlagUser(userName,null);
    }

    /**
     * block true means "block now": the name is added to blockedUsers and any peer
     * conversation with it ends. False removes the name.
     */
    @UiThread
    protected void endBlockUser(String userName, boolean block, Exception exception) {

        // On an exception it only logs; blockedUsers is unchanged and no toast is shown.
        if (exception == null) {

            int messageResId;

            if (block) {
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.BLOCK_USER);
                blockedUsers.add(userName);
                // Blocking the current peer also drops back to Room mode.
                removeFromPrivateMessageIfExist(userName);
                messageResId = R.string.message_user_blocked;
            } else {
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.UNBLOCK_USER);
                blockedUsers.remove(userName);
                messageResId = R.string.message_user_unblocked;
            }

            displayToast(messageResId, userName);
        } else {
            Log.e(TAG,
                    String.format("Failed to block/unblock user %s: %s",
                            userName, Log.getStackTraceString(exception)));
        }
    }

    @Receiver(actions = "net.ralnera.vivo_chat.MultimediaTextMessage")
    protected void onRoomMessage(@Receiver.Extra String userName, @Receiver.Extra String text,
                                 @Receiver.Extra String roomName) {

        // Messages that echo back from the user's own alias are shown as outgoing.
        if (messageIsForCurrentRoom(roomName)) {
            displayRoomMessage(userName, text,
                    (isMyself(userName) ?
                            RoomMessageType.OutgoingMessage :
                            RoomMessageType.IncomingMessage));
        }
    }

    @Receiver(actions = "net.ralnera.vivo_chat.PublicMessage")
    protected void onPublicMessage(@Receiver.Extra String userName, @Receiver.Extra String destinationUserName,
                                   @Receiver.Extra String text, @Receiver.Extra String roomName) {


        if (messageIsForCurrentRoom(roomName)) {

            RoomMessageType type;
            // Order matters: the sender is checked first, so a message the user sent to themself
            // counts as OutgoingPublicMessage.
            if (isMyself(userName)) {
                type = RoomMessageType.OutgoingPublicMessage;
            } else if (isMyself(destinationUserName)) {
                type = RoomMessageType.IncomingPublicToMyselfMessage;
            } else {
                type = RoomMessageType.IncomingPublicMessage;
            }

            displayRoomMessage(userName, text, destinationUserName, type);
        }
    }

    @Receiver(actions = "net.ralnera.vivo_chat.MultimediaRoomEvent")
    protected void onRoomEvent(@Receiver.Extra String userName, @Receiver.Extra String roomName,
                               @Receiver.Extra RoomEvent.Event roomEvent) {

        if (messageIsForCurrentRoom(roomName)) {
            switch (roomEvent) {
                case JOINED:
                    displayRoomMessage(userName,
                            getString(R.string.enter_room_message),
                            RoomMessageType.RoomInformation);
                    break;
                case LEFT:
                    // Our own LEFT event means the membership is gone, so the screen closes.
                    if (isMyself(userName)) {
                        // Skips finish when the screen is already closing, for example after the
                        // OK button of confirmExit.
                        if (!isFinishing()) {
                            finish();
                        }
                    } else {
                        displayRoomMessage(userName,
                                getString(R.string.exit_room_message),
                                RoomMessageType.RoomInformation);

                        // Only drops back to Room mode when the leaving user is the current peer.
                        if (hasPrivateConversationWith(userName)) {
                            resetPeerConversation();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * Removes the alias from the group at /groups/<room>/members/<alias>. The values come in as
     * arguments because confirmExit clears the roomIdentity field right after scheduling this
     * background call.
     */
    @Background
    protected void exitRoom(Identity roomIdentity, Node aliasNode) {
        if (roomIdentity != null) {
            try {
                ChannelExtensions.deleteResource(
                        clientChannel,
                        new LimeUri(String.format("/groups/%s/members/%s", roomIdentity, aliasNode)),
                        aliasNode);
            } catch (Exception ex) {
                // Failures are only logged; the screen closes anyway.
                Log.d(getClass().getSimpleName(), "Failure leaving room " + roomIdentity + ". Exception: " + Log.getStackTraceString(ex));
            }
        } else {
            Log.e(TAG, "Trying to exit a not defined room");
        }
    }


    //region Box actions

    @Click(R.id.cancel_peer_conversation_button)
    public void cancelPeerConversation(){
        // Returns to Room mode and hides the peer notice.
        resetPeerConversation();
    }


    //endregion

    @Override
    protected void openRoomDetailsActivity() {
        //do nothing
    }


    @Override
    protected void confirmExit() {

        // OK leaves the room and closes the screen; Cancel keeps the user in the room.
        AlertDialog confirmationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.room_exit_confirmation_title)
                .setMessage(R.string.room_exit_confirmation_message)
                .setPositiveButton(R.string.room_exit_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // User clicked OK button

                                AnalyticsHelper
                                        .trackEvent(AnalyticsConstants.Events
                                                .getRoomLeaveEvent(roomName));

                                exitRoom(roomIdentity, aliasNode);
                                // Cleared at once so broadcasts still in flight are ignored before
                                // the screen finishes.
                                roomIdentity = null;

                                // Re-posts the session service notification under its own id,
                                // replacing the one shown.
                                notificationManager.notify(
                                        SessionService.NOTIFICATION_ID,
                                        SessionService.getNotification(getApplicationContext()));


                                dialog.dismiss();
                                finish();
                            }
                        })
                .setNegativeButton(R.string.room_exit_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                                dialog.cancel();
                            }
                        }
                ).create();

        confirmationDialog.show();
    }


    @Override
    protected void disclaimerRoom() {

        // YES continues the join; NO closes the screen without joining.
        AlertDialog confirmationDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.disclaimer_room_title)
                .setMessage(R.string.disclaimer_room_message)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked YES button
                                AnalyticsHelper
                                        .trackEvent(AnalyticsConstants.Events
                                                .POSITIVE_DISCLAIMER);

                                dialog.cancel();
                                // Runs in the background and then finishes through endEnterRoom.
                                beginEnterRoom();
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked NO button
                                AnalyticsHelper
                                        .trackEvent(AnalyticsConstants.Events
                                                .NEGATIVE_DISCLAIMER);

                                // Marks the screen as not in a room, so broadcasts are ignored
                                // while it closes.
                                roomIdentity = null;

                                notificationManager.notify(
                                        SessionService.NOTIFICATION_ID,
                                        SessionService.getNotification(getApplicationContext()));

                                dialog.cancel();
                                finish();
                            }
                        }
                ).create();

        // Tapping outside does not dismiss it, so an answer comes through one of the two buttons.
        confirmationDialog.setCanceledOnTouchOutside(false);
        confirmationDialog.show();

    }

    @Override
    protected void displaymBanishedUserDialog() {
        //do nothing
    }

    private void setCurrentRoom(Identity roomIdentity) {

        this.roomIdentity = roomIdentity;
    }

    private boolean hasPrivateConversationWith(String userName) {
        // Any mode other than Room counts, whether private or public-to-peer.
        return currentChatMode != ChatMode.Room && peerNode.getInstance().equals(userName);
    }

    private void setConversation(ChatMode newChatMode, Node node) {

        // A toast appears only when leaving Private or PublicToPeer for another mode. For example,
        // Private to PublicToPeer shows the "quitting private chat" toast, and Room to Private
        // shows none.
        if (currentChatMode == ChatMode.Private && newChatMode != ChatMode.Private) {
            displayToast(R.string.quitting_private_chat);
        } else if (currentChatMode == ChatMode.PublicToPeer && newChatMode != ChatMode.PublicToPeer) {
            displayToast(R.string.quitting_peer_chat);
        }

        currentChatMode = newChatMode;
        peerNode = node;

        if (currentChatMode == ChatMode.Room) {
            peerChatNotice.setVisibility(View.GONE);
        } else {
            peerChatNotice.setVisibility(View.VISIBLE);
            // The leading space separates the name from the notice text beside it.
            peerChatNoticeUsername.setText(" " + node.getInstance());
            int noticeTextResId = (currentChatMode == ChatMode.Private ?
                    R.string.private_chat_with :
                    R.string.public_chat_with);
            peerChatNoticeText.setText(getString(noticeTextResId));
        }
    }

    private void resetPeerConversation() {

        // Room mode with no peer; this hides the peer notice.
        setConversation(ChatMode.Room, null);
    }

    /**
     * Resets the peer conversation if it is with the given user.
     * @param userName The username to check.
     */
    private void removeFromPrivateMessageIfExist(String userName) {
        // The null check lets this run in Room mode, where there is no peer.
        if (
                peerNode != null
                && peerNode.getInstance().equals(userName)) {

            resetPeerConversation();
        }
    }

    /**
     * Broadcasts are compared by room name only, against the name part of the identity.
     */
    private boolean messageIsForCurrentRoom(String roomName) {
        // No room identity before the join ends, after a failed join or after leaving.
        return this.roomIdentity != null && this.roomIdentity.getName().equals(roomName);
    }

    private Node getNodeOf(String userName) {
        return new Node(roomIdentity){{setInstance(userName);}};
    }
    @Override
    protected ArrayList<ContextMenuWithIconsItems> buildContextMenu(int position) {

        // Items are added to the base class menu depending on the chat mode.
        ArrayList<ContextMenuWithIconsItems> superMenuItems = super.buildContextMenu(position);

        RoomMessageModel selectedMessageModel = roomMessagesArrayAdapter.getItem(position);
        String selectedUserName = selectedMessageModel.getUserName();


        ContextMenuWithIconsItems toUserMessageItem = new ContextMenuWithIconsItems(R.id.menu_item_to_user_message,
                R.drawable.ic_directed_gray, getString(R.string.menu_item_to_user_message));

        ContextMenuWithIconsItems privateMessageItem = new ContextMenuWithIconsItems(R.id.menu_item_private_message,
                R.drawable.ic_reserved_gray, getString(R.string.menu_item_private_message));

        // Talking privately with the selected user offers a directed message to them; with a
        // public-to-peer partner, a private message is offered instead. Other users get neither
        // while a peer conversation is active.
        if(currentChatMode == ChatMode.Private
                && peerNode.getInstance().equals(selectedUserName)) {
            superMenuItems.add(toUserMessageItem);
        }

        if(currentChatMode == ChatMode.PublicToPeer
                && peerNode.getInstance().equals(selectedUserName)) {
            superMenuItems.add(privateMessageItem);
        }

        // In Room mode both peer options are offered for any user.
        if (currentChatMode == ChatMode.Room) {
            superMenuItems.add(privateMessageItem);
            superMenuItems.add(toUserMessageItem);
        }

        return superMenuItems;
    }


    @Override
    protected void openProfileActivity(RoomMessageModel messageModel) {

        // The menu built for this message is handed to the profile screen along with the selected
        // account.
        ArrayList<ContextMenuWithIconsItems> menuItems = buildContextMenu(messageModel);
        selectedUserContextMenu = new Account(messageModel.getUserName());

        ProfileActivity_.intent(this)
                .userName(messageModel.getUserName())
                .account(selectedUserContextMenu)
                .menuItems(menuItems)
                .themeId(themeId)
                .roomId(this.roomId)
                .startForResult(ProfileActivity.USER_CONTEXT_REQUEST_CODE);
    }
}
