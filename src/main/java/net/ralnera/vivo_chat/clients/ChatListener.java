package net.ralnera.vivo_chat.clients;

/**
 * Receives chat events, one method per event kind. Room-related events pass the user name together
 * with the room id.
 */
public interface ChatListener {
	public void onPublicMessage(String userName, String accountDestinationUserName, String message,Integer idRoom);
	public void onPrivateMessage(String userName, String accountDestinationUserName, String message);
	public void onRoomMessage(String userName, String message, Integer idRoom);
	public void onCloseSession();
	public void onCloseIdleSession();
	public void onRoomIdleIncentive(Integer idRoom);
	public void onBanAccount(String userName,String accountDestinationUserName,Integer idRoom);
	public void onJoinRoom(String userName, Integer idRoom);
	public void onLeaveRoom(String userName, Integer idRoom);
}
