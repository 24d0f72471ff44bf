/*
 * Shows who is in a chat room, with the users in one section and, when any are given, the blocked
 * names in a second, and opens a profile screen for a tapped user. init hides the content behind a
 * loading frame and starts beginFetchUsers on a background thread. That method may replace the
 * passed-in list with one fetched from the server, reorders it and drops blocked names.
 * endFetchUsers then builds the adapters on the UI thread. The usersRoom field is shared state:
 * the row-to-account mapping in showContextMenuDialogFragment indexes into it, so it must keep
 * matching the list handed to the adapter. A selection made on the profile screen is passed back
 * to the caller under RESULT_EXTRA.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.ralnera.vivo_chat.ChatApplication;
import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.activities.results.UserSelectionResult;
import net.ralnera.vivo_chat.adapters.BlockedUsersAdapter;
import net.ralnera.vivo_chat.adapters.BlockedUsersAdapter_;
import net.ralnera.vivo_chat.adapters.RoomUsersAdapter;
import net.ralnera.vivo_chat.adapters.RoomUsersAdapter_;
import net.ralnera.vivo_chat.adapters.SeparatedListAdapter;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.ChatClient;
import net.ralnera.vivo_chat.fragments.dialogFragments.ContextMenuWithIconsItems;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.Room;
import net.ralnera.vivo_chat.services.SessionManager;
import net.ralnera.vivo_chat.services.SessionManagerImpl;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_room_details)
@SuppressLint("Registered")
public class RoomDetailsActivity extends BaseActivity {

    /**
     * Public request code for starting this screen for a result.
     */
    public final static int REQUEST_CODE = 7830;
    private static final String TAG = RoomDetailsActivity.class.getSimpleName();
    /**
     * Key under which onUserContextResult puts the UserSelectionResult in the returned intent.
     */
    public static final String RESULT_EXTRA = "RESULT_EXTRA";


    @RestService
    ChatClient chatClient;

    @Pref
    ChatPreferences_ chatPreferences;

    @Bean(SessionManagerImpl.class)
    SessionManager sessionManager;

    /**
     * Also kept in instance state. init finishes at once when it is null, since the title, the
     * fetch and the menu all read from it.
     */
    @Extra
    @InstanceState
    Room room;

    /**
     * Users passed in by the caller. beginFetchUsers may replace this list with a fresh server
     * list and reorders it in place, and the click mapping indexes into it.
     */
    @Extra
    ArrayList<Account> usersRoom;

    @Extra
    boolean isPeerChatPrivate;

    /**
     * Blocked user names. They are removed from the user section and shown, in this order, in a
     * separate section whose positions showContextMenuDialogFragment derives from this list.
     */
    @Extra
    ArrayList<String> blockedUsers;

    /**
     * Peer of the current private chat, if any. It is placed second in the user list and gets a
     * reduced menu.
     */
    @Extra
    Account selectedPrivateUser;

    /**
     * Built only in endFetchUsers, and the click listener reads it.
     */
    SeparatedListAdapter usersRoomSeparatedListAdapter;

    @ViewById(R.id.list_view)
    ListView listView;

    @ViewById(R.id.userCount)
    TextView userCountTextView;

    @ViewById(R.id.userText)
    TextView userTextView;

    @ViewById(R.id.loading_frame)
    View loadingFrame;

    @ViewById(R.id.container_frame)
    View containerFrame;

    @AfterViews
    public void init() {
        if (room == null){
            Log.v(TAG, "Room is null. Finishing to get back.");
            finish();
            return;
        }

        setTitle(room.name);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Only a click that opened the profile is tracked; a tap on your own row returns
                // false and is not counted.
                if ( showContextMenuDialogFragment(position) ){
                    AnalyticsHelper.trackEvent(AnalyticsConstants.Events.ROOM_DETAILS_ITEM_CLICK);

                }

            }
        });

        // The list stays hidden until endFetchUsers swaps the two frames back.
        containerFrame.setVisibility(View.INVISIBLE);
        loadingFrame.setVisibility(View.VISIBLE);

        beginFetchUsers();
    }

    @Background
    void beginFetchUsers(){
        try {

            UUID sessionId = sessionManager.getSessionId();
            // The session id goes into a request header before the possible fetch below.
            chatClient.setHeader(Constants.SESSION_ID_HEADER, sessionId.toString());

            // The passed list is refetched when it is empty or when it holds the current user more
            // than once, e.g. [me, a, me]. Otherwise it is used as given.
            if (usersRoom.size() == 0 || checkDuplicated(usersRoom))
                usersRoom = new ArrayList<>(chatClient.getOnlineAccountsByRoom(room.idRoom));

            // Works in place, so the returned list is not needed here.
            moveMyselfToTop(usersRoom);

            // List.remove matches through Account equality, so the peer is taken out before being
            // reinserted. Example: [me, a, peer] becomes [me, a] and then [me, peer, a]; in an
            // empty list the peer goes to index 0.
            if (selectedPrivateUser != null){
                usersRoom.remove(selectedPrivateUser);
                usersRoom.add(Math.min(1, usersRoom.size()), selectedPrivateUser); //'1' is the second element of a list. My self is the
                // first; an empty list takes the peer as its first.
            }

            // Each blocked name is wrapped in a throwaway Account so that remove can match it
            // through Account equality. Names not in the list leave it unchanged.
            if (blockedUsers != null) {
                for (String user : blockedUsers) {
                    Account account = new Account();
                    account.userName = user;
                    usersRoom.remove(account);
                }
            }

            endFetchUsers(usersRoom, null);

        }
        catch (Exception e) {
            // Any exception, including one from the fetch, reaches endFetchUsers with null users,
            // which shows an error toast and closes the screen.
            Log.e(TAG, "Failed fetching users", e);
            endFetchUsers(null, e);
        }

    }

    @UiThread
    void endFetchUsers(List<Account> users, Exception exception) {
        // The frames are swapped back on both paths.
        containerFrame.setVisibility(View.VISIBLE);
        loadingFrame.setVisibility(View.INVISIBLE);

        // null marks the failure path from beginFetchUsers; the exception argument is not read
        // here.
        if ( users == null ){
            displayToast(R.string.can_not_list_room_users);
            finish();
        } else {
            usersRoomSeparatedListAdapter = new SeparatedListAdapter(this);
            //Creates a fictional account to put "me" on the top of the list
            Account me = new Account();
            me.userName = chatPreferences.userName().get();

            RoomUsersAdapter othersAdapter = RoomUsersAdapter_.getInstance_(this);
            othersAdapter.setUsers(users);
            othersAdapter.setPeerChatUser(selectedPrivateUser);
            othersAdapter.setMe(me);
            othersAdapter.setIsPrivatePeerChat(isPeerChatPrivate);
            othersAdapter.setRoomId(room.idRoom);

            // The user section is added first, so blocked rows always follow it. The index
            // arithmetic in showContextMenuDialogFragment depends on this order.
            usersRoomSeparatedListAdapter.addSection(getResources().getString(R.string
                    .users_in_the_room), othersAdapter);

            // The blocked section is added only when there is at least one name.
            if (blockedUsers != null && !blockedUsers.isEmpty()) {

                //Creates a list of accounts from the list of blocked Users in order to pass
                // it to the adapter
                List<Account> blockedUsersAccount = new ArrayList<Account>();
                for (int i = 0; i < blockedUsers.size(); i++) {
                    Account account = new Account();
                    account.userName = blockedUsers.get(i);
                    blockedUsersAccount.add(i, account);
                }
                BlockedUsersAdapter blockedUsersAdapter = BlockedUsersAdapter_.getInstance_(this);
                blockedUsersAdapter.setUsers(blockedUsersAccount);
                blockedUsersAdapter.setRoomId(room.idRoom);
                usersRoomSeparatedListAdapter.addSection(getResources().getString(R.string
                        .blocked), blockedUsersAdapter);
            }

            // The count covers only the user section, after blocked names were removed. For
            // example, 5 users with 1 of them blocked shows 4.
            int usersCount = users.size();

            listView.setAdapter(usersRoomSeparatedListAdapter);

            userCountTextView.setText(Integer.toString(usersCount));
            // The plural resource picks the wording for the count and also formats the number into
            // it.
            String userText = getResources().getQuantityString(R.plurals.people, usersCount, usersCount);
            userTextView.setText(userText);
        }

    }

    boolean showContextMenuDialogFragment(int selectedItemPosition) {

        // The item at the raw position supplies the name used for the self check and the menu. The
        // Account passed to the profile is looked up separately below.
        Account user = (Account) usersRoomSeparatedListAdapter.getItem(selectedItemPosition);
        String username = user.userName;
        Account selectedAccount;

        // (selectedItemPosition-1) by the position 0 of the list is skipped.
        // if at the moment the user select in the list is greater than the size of the users in the
        // room
        // then the adapter is the blocked users
        if ((selectedItemPosition - 1) > usersRoom.size()){
            // Worked example with 3 users: header at 0, users at 1 to 3, blocked header at 4 and
            // first blocked name at 5, so 5 - 3 - 2 = 0 picks blockedUsers[0].
            selectedAccount = new Account(blockedUsers.get((selectedItemPosition - usersRoom.size()) - 2));
        }
        else {
            // Position 1 is the first user row, so position p maps to usersRoom[p - 1].
            selectedAccount = usersRoom.get(selectedItemPosition - 1);
        }

        // Tapping your own row opens nothing, though the lookups above have already run.
        if (isMyself(username))
            return false;

        ArrayList<ContextMenuWithIconsItems> menuItems = buildContextMenu(username);

        // The profile screen shows the built menu and answers through onUserContextResult.
        ProfileActivity_.intent(this)
                .userName(username).account(selectedAccount)
                .menuItems(menuItems)
                .themeId(themeId)
                .roomId(room.idRoom)
                .startForResult(ProfileActivity.USER_CONTEXT_REQUEST_CODE);

        return true;
    }

    @OnActivityResult(ProfileActivity.USER_CONTEXT_REQUEST_CODE)
    void onUserContextResult(int resultCode,
            @OnActivityResult.Extra("USER_CONTEXT_RESULT_EXTRA") UserSelectionResult result){
        // Only RESULT_OK forwards the selection and closes this screen as well; any other result
        // leaves the list open.
        if (resultCode == RESULT_OK) {
            Intent result_intent = new Intent();
            result_intent.putExtra(RESULT_EXTRA, result);
            setResult(resultCode, result_intent);
            finish();
        }
    }

    @Click(R.id.invite_friends_button)
    void inviteFriendsToChat() {
        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.INVITE_FRIENDS);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string
                .invite_friends_subject));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string
                .invite_friends_text));
        Intent i = Intent.createChooser(shareIntent, getString(R.string.invite_friends_title));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * While this screen is in the foreground the application holds a flag for it, which onPause
     * clears.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ((ChatApplication)getApplication()).setRoomDetailsActivityForeground(true);

        AnalyticsHelper.trackPageView("Sala_Pessoas");
    }

    @Override
    protected void onPause() {
        super.onPause();

        ((ChatApplication)getApplication()).setRoomDetailsActivityForeground(false);
    }

    /**
     * Swaps rather than shifts: [a, b, me] becomes [me, b, a]. Only the first match moves, and if
     * the current user is absent the order is unchanged.
     */
    private List<Account> moveMyselfToTop(List<Account> users) {
        //No list of users was received, so an empty one is used.
        if (users == null) {
            users = new ArrayList<Account>();
        } else {
            //In case the user gets moved we save his previous location in the list.
            int previousPosition = 0;

            //lets see if he is on the room and if so, find his previous position!
            for (int i = 0; i < users.size(); i++) {
                Account user = users.get(i);
                if (user.userName.equals(chatPreferences.userName().get())) {
                    previousPosition = i;
                    Collections.swap(users, 0, previousPosition);
                    break;
                }
            }
        }

        return users;
    }

    /**
     * A blocked user gets only unblock. The private-chat peer gets the directed message option
     * when the private chat is on and private message otherwise, and any other user gets both.
     * Every user who is not blocked also gets block. Report is added for everyone, and banish only
     * when the current account owns the room.
     */
    private ArrayList<ContextMenuWithIconsItems> buildContextMenu(String selectedUsername) {

        /**
         * Return TRUE if the selected user is in the blocked list, otherwise return FALSE.
         */
        boolean userIsBlocked = blockedUsers != null && blockedUsers.contains(selectedUsername);

        ArrayList<ContextMenuWithIconsItems> contextMenuItems = new ArrayList<ContextMenuWithIconsItems>();

        ContextMenuWithIconsItems unblockMenuItem = new ContextMenuWithIconsItems(R.id
                .menu_item_unblock_user, R.drawable.ic_unlock_gray, getString(R.string
                .menu_item_unblock_user ));

        ContextMenuWithIconsItems blockMenuItem = new ContextMenuWithIconsItems(R.id
                .menu_item_block_user, R.drawable.ic_block_gray, getString(R.string
                .menu_item_block_user));

        ContextMenuWithIconsItems toUserMessageMenuItem = new ContextMenuWithIconsItems(R.id
                .menu_item_to_user_message, R.drawable.ic_directed_gray, getString(R.string
                .menu_item_to_user_message));

        ContextMenuWithIconsItems privateMessageMenuItem = new ContextMenuWithIconsItems(R.id
                .menu_item_private_message, R.drawable.ic_reserved_gray, getString(R.string
                .menu_item_private_message));

        ContextMenuWithIconsItems flagUserMenuItem = new ContextMenuWithIconsItems(R.id
                .menu_item_denunciate_user, R.drawable.ic_report_gray, getString(R.string
                .menu_item_denunciate_user));

        ContextMenuWithIconsItems banishUserMenuItem = new ContextMenuWithIconsItems(R.id
                .menu_item_banish_user, R.drawable.ic_close, getString(R.string
                .menu_item_banish_user));

        //Clauses below decide which options will appear to the user according to the role of the
        // user selected
        if (userIsBlocked) {
            contextMenuItems.add(unblockMenuItem);

        } else {
            if (selectedPrivateUser != null && selectedPrivateUser.userName.equals
                    (selectedUsername)) {
                if (isPeerChatPrivate)
                    contextMenuItems.add(toUserMessageMenuItem);
                else
                    contextMenuItems.add(privateMessageMenuItem);

            } else {
                contextMenuItems.add(toUserMessageMenuItem);
                contextMenuItems.add(privateMessageMenuItem);
            }

            contextMenuItems.add(blockMenuItem);

        }
        //Clause below to always display this option no matter what's the role of the user selected
        contextMenuItems.add(flagUserMenuItem);

        //Clause below is to display this item only to the room Onwer
        if (room.idAccountOwner == chatPreferences.accountId().get()){
            // Ownership is decided by comparing the room's owner id with the account id stored in
            // preferences.
            contextMenuItems.add(banishUserMenuItem);
        }

        return contextMenuItems;
    }

    /**
     * Verifies if the received list is duplicated, that is, if it contains the current user
     * more than once.
     *
     * @return If the list is duplicated, return TRUE, otherwise return FALSE.
     */
    private boolean checkDuplicated(List<Account> users) {
        // Returns true as soon as the second match is seen, so the scan stops early; e.g. [me, a,
        // me, b] stops at index 2. Zero or one match gives false, as does an empty list.
        boolean isDuplicated = true;
        int count = 0;
        for (Account user : users){
            if (isMyself(user.userName))
                count++;

            if (count > 1)
                return isDuplicated;
        }
        return !isDuplicated;
    }

    protected boolean isMyself(String userName){
        // Compares against the user name stored in preferences, read afresh on each call.
        return userName.equals(chatPreferences.userName().get());
    }
}
