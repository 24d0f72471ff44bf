/*
 * Turns each ChatListener callback into an Android broadcast. Each callback logs the event, builds
 * an Intent whose action is a package-qualified name for that event, copies its arguments into
 * extras under fixed keys, and sends the intent with the app's own package set. Receivers tell
 * events apart by action and read extras by these key names, so changing an action or key string
 * here breaks them. The single Context given to the constructor performs every send.
 */
package net.ralnera.vivo_chat.clients;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastChatListener implements ChatListener {

    public static final String TAG = BroadcastChatListener.class.getSimpleName();

    /**
     * Supplies both sendBroadcast and the package name that each intent is limited to.
     */
    private final Context context;

    public BroadcastChatListener(Context context) {
        this.context = context;
    }

    @Override
    public void onRoomMessage(String userName, String text, Integer idRoom) {
        Log.d(TAG, "onRoomMessage - userName: " + userName + " - text: " + text + " - idRoom: " + idRoom);
        Intent intent = new Intent("net.ralnera.vivo_chat.RoomMessage");
        intent.putExtra("userName", userName);
        intent.putExtra("text", text);
        // idRoom is an Integer, so it goes through the Serializable overload of putExtra, and a
        // null idRoom is stored as a null extra rather than left out.
        intent.putExtra("idRoom", idRoom);
        // The intent names this app's package, so only this app's receivers get it.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @Override
    public void onPublicMessage(String userName, String accountDestinationUserName, String text, Integer idRoom) {
        Log.d(TAG, "onPublicMessage - userName: " + userName + " - accountDestinationUserName: " + accountDestinationUserName + " - text: " + text + " - idRoom: " + idRoom);
        Intent intent = new Intent("net.ralnera.vivo_chat.PublicMessage");
        intent.putExtra("userName", userName);
        intent.putExtra("accountDestinationUserName", accountDestinationUserName);
        intent.putExtra("text", text);
        intent.putExtra("idRoom", idRoom);
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @Override
    public void onPrivateMessage(String userName, String accountDestinationUserName, String text) {
        Log.d(TAG, "onPublicMessage - userName: " + userName + " - accountDestinationUserName: " + accountDestinationUserName + " - text: " + text);
        Intent intent = new Intent("net.ralnera.vivo_chat.PrivateMessage");
        intent.putExtra("userName", userName);
        intent.putExtra("accountDestinationUserName", accountDestinationUserName);
        intent.putExtra("text", text);
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @Override
    public void onRoomIdleIncentive(Integer idRoom) {
        Log.d(TAG, "onRoomIdleIncentive - idRoom: " + idRoom);
        Intent intent = new Intent("net.ralnera.vivo_chat.RoomIdleIncentive");
        intent.putExtra("idRoom", idRoom);
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @Override
    public void onJoinRoom(String userName, Integer idRoom) {
        Log.d(TAG, "onJoinRoom - userName: " + userName + " - idRoom: " + idRoom);
        Intent intent = new Intent("net.ralnera.vivo_chat.JoinRoom");
        intent.putExtra("userName", userName);
        intent.putExtra("idRoom", idRoom);
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @Override
    public void onLeaveRoom(String userName, Integer idRoom) {
        Log.d(TAG, "onLeaveRoom - userName: " + userName + " - idRoom: " + idRoom);

        Intent intent = new Intent("net.ralnera.vivo_chat.LeaveRoom");
        intent.putExtra("userName", userName);
        intent.putExtra("idRoom", idRoom);
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @Override
    public void onCloseIdleSession() {
        Log.d(TAG, "onCloseIdleSession");

        Intent intent = new Intent("net.ralnera.vivo_chat.CloseIdleSession");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @Override
    public void onCloseSession() {
        Log.d(TAG, "onCloseSession");

        Intent intent = new Intent("net.ralnera.vivo_chat.CloseSession");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @Override
    public void onBanAccount(String userName, String accountDestinationUserName, Integer idRoom) {
        Log.d(TAG, "onBanAccount - userName: " + accountDestinationUserName + " - idRoom: " + idRoom);
        Intent intent = new Intent("net.ralnera.vivo_chat.BanAccount");
        intent.putExtra("userName", userName);
        intent.putExtra("accountDestinationUserName", accountDestinationUserName);
        intent.putExtra("idRoom", idRoom);
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
