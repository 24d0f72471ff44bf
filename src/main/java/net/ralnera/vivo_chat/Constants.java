/*
 * Holds the shared string keys and numeric codes that the app's components agree on: broadcast
 * intent actions, intent extra keys, HTTP header names, a request timeout, activity request codes
 * and a few carrier and error values. A sender and its receiver only match when both read the same
 * constant, so changing a value here changes both sides at once. Any data stored under an old
 * string will no longer be found after it changes.
 */
package net.ralnera.vivo_chat;

public class Constants {

	public static final String NOTIFICATION_INTENT_ACTION = "net.ralnera.notification.NOTIFY";
	public static final String PUSH_NOTIFICATION_INTENT_ACTION = "net.ralnera.notification.PUSH_NOTIFY";
	/**
	 * Matches the action string that the platform's cloud messaging service uses for delivered
	 * pushes, so it must stay exactly as written.
	 */
	public static final String GCM_PUSH_NOTIFICATION = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Intent actions for app-level broadcasts. Receivers match them by exact string equality with
	 * the sender.
	 */
	public static final String ACTION_CLOSE_SESSION = "net.ralnera.vivo_chat.CloseSession";
	public static final String ACTION_CLOSE_IDLE_SESSION = "net.ralnera.vivo_chat.CloseIdleSession";
	public static final String ACTION_BAN_USER_ACCOUNT = "net.ralnera.vivo_chat.BanAccount";
	public static final String ACTION_PRIVATE_MESSAGE = "net.ralnera.vivo_chat.PrivateMessage";
	public static final String ACTION_PUBLIC_MESSAGE = "net.ralnera.vivo_chat.PublicMessage";
	public static final String ACTION_ROOM_MESSAGE = "net.ralnera.vivo_chat.RoomMessage";
	public static final String ACTION_ROOM_IDLE_INCENTIVE = "net.ralnera.vivo_chat.RoomIdleIncentive";
	public static final String ACTION_MM_TEXT_MESSAGE = "net.ralnera.vivo_chat.MultimediaTextMessage";
	public static final String ACTION_MM_PEERCONVERSATION = "net.ralnera.vivo_chat.MultimediaPeerConversation";
	public static final String ACTION_MM_PEERCONVERSATION_STARTING = "net.ralnera.vivo_chat.MultimediaPeerConversationStarting";
	public static final String ACTION_MM_GEOCONVERSATION = "net.ralnera.vivo_chat.MultimediaGeoConversation";
	public static final String ACTION_MM_GEOROOMCONVERSATION_STARTING = "net.ralnera.vivo_chat.MultimediaGeoRoomConversationStarting";
	public static final String ACTION_MM_ROOM_EVENT = "net.ralnera.vivo_chat.MultimediaRoomEvent";
	public static final String ACTION_JOIN_ROOM = "net.ralnera.vivo_chat.JoinRoom";
	public static final String ACTION_LEAVE_ROOM = "net.ralnera.vivo_chat.LeaveRoom";
	public static final String ACTION_RESET_NOTIFICATIONS = "net.ralnera.vivo_chat.ResetNotifications";
	public static final String ACTION_DISCONNECT = "net.ralnera.vivo_chat.services.SesssionService.disconnect";

	/**
	 * Keys for values put into and read from intent extras. The writer and the reader must use the
	 * same key, or the reader finds nothing under it.
	 */
	public static final String EXTRA_ROOM_EVENT = "roomEvent";
	public static final String EXTRA_ACCOUNT_DESTINATION_USER_NAME = "accountDestinationUserName";
	public static final String EXTRA_PEERCONVERSATION_TYPE = "peerConversationType";
	public static final String EXTRA_PEERCONVERSATION_ACCEPTED = "peerConversationAccepted";
	public static final String EXTRA_GEOCONVERSATION_TYPE = "geoConversationType";

	public static final int CARRIER_ID = 25;
	/**
	 * Negative sentinels with different values, so a caller can tell a bad carrier id from a bad
	 * phone number.
	 */
	public static final int INVALID_CARRIER_ID = -1;
	public static final int INVALID_MSISDN = -2;

	/**
	 * HTTP header names. AllCategoriesActivity sets SESSION_ID_HEADER on the chat client before
	 * each category request.
	 */
	public static final String STORE_ID_HEADER = "X-Store-id";
	public static final String SESSION_ID_HEADER = "X-Session-Id";
	public static final int REQUEST_TIMEOUT = 30;

	//Intent extras
	public static final String EXTRA_PHONE_NUMBER_AUTH_DISPLAY = "phoneNumberAuthDisplay";
	public static final String EXTRA_PHONE_NUMBER = "phoneNumber";

	public static final String EXTRA_TEXT = "text";

	public static final String INVITE_GEO_ROOM_CONVERSARTION ="INVITE_GEO_ROOM_CONVERSARTION";
	public static final String INVITE_P2P_CONVERSARTION="INVITE_P2P_CONVERSARTION";
	public static final String URI_MEDIA_BUCKET = "http://mediabucket.example";
	
	public static final String EXTERNAL_STORAGE_IMAGE_ID = "externalStorageImageId";
    public static final String EXTERNAL_STORAGE_VIDEO_ID = "externalStorageVideoId";
	/**
	 * Request codes tell onActivityResult which launched activity is returning a result, so each
	 * caller compares against the same constant it launched with.
	 */
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	public static final String EXTRA_USER_NAME = "userName";
	public static final String EXTRA_ROOM_NAME = "roomName";
	public static final String EXTRA_ID_ROOM ="idRoom";
	public static final String EXTRA_URI_IMAGE = "URI_IMAGE";
	public static final String EXTRA_URI_VIDEO = "URI_VIDEO";
	public static final int SEND_MEDIA_IMAGE_ACTIVITY_REQUEST_CODE = 201;
	public static final int SEND_MEDIA_AUDIO_ACTIVITY_REQUEST_CODE = 202;
	public static final int SEND_MEDIA_VIDEO_ACTIVITY_REQUEST_CODE = 203;
	public static final int AUTHENTICATION_CODE_ACTIVITY_PERMISSION_REQUEST = 100000001;

    public static final String URL_WEB_RECHARGE_VIVO_SITE = "https://www.carrier.example/celular/recarga";

	public static final String USER_DENUNCIATED_MESSAGE = "USER_DENUNCIATED_MESSAGE";
	public static final String URI_VIVO_RECARGA_PACKAGENAME = "br.com.m4u.recarga.vivo";

	//PICKER
	public static final int FILE_IMAGE_PICK = 1001;
	public static final int FILE_VIDEO_PICK = 1002;
	public static final int SEND_MEDIA_ACTIVITY_REQUEST_CODE = 201;

    public static final int PHONE_NUMBER_ERROR_CODE = 0;
}
