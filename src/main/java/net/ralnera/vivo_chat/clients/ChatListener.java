package net.ralnera.vivo_chat.clients;

/**
 * Receives chat events, one method per event kind. Room-related events pass the room name together
 * with its id.
 */
public interface ChatListener {
	public void onPublicMessage(String roomName, String userName, String message,Integer messageId);
	public void onPrivateMessage(String userName, String senderName, String message);
	public void onRoomMessage(String userName, String message, Integer idRoom);
	public void onCloseSession();
	public void onCloseIdleSession();
	public void onRoomIdleIncentive(Integer idRoom);
	public void onBanAccount(String roomName,String userName,Integer idRoom);
	public void onJoinRoom(String roomName, Integer idRoom);
	public void onLeaveRoom(String roomName, Integer idRoom);
}
