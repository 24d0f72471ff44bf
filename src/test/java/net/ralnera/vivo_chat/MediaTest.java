package net.ralnera.vivo_chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.ralnera.vivo_chat.activities.FacebookPhotoActivity_;
import net.ralnera.vivo_chat.activities.ImageViewerActivity_;
import net.ralnera.vivo_chat.activities.ProfileActivity_;
import net.ralnera.vivo_chat.activities.VideoViewerActivity_;
import net.ralnera.vivo_chat.adapters.helpers.UsersOnRoom;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.adapters.models.RoomMessageType;
import net.ralnera.vivo_chat.mediabucket.MediaBucketUrlPatternUtil;
import net.ralnera.vivo_chat.mediahandlers.AudioManager_;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.AvatarEnum;
import net.ralnera.vivo_chat.models.MediaType;
import net.ralnera.vivo_chat.utils.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.limeprotocol.messaging.contents.PlainText;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.ChatApi;
import standin.MediaBucketApi;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Pictures, videos and voice notes in conversations and rooms; photos from Facebook albums. */
@RunWith(StandInRunner.class)
@Config(qualifiers = "h1200dp")
public class MediaTest {
    private final ChatPreferences_ preferences = new ChatPreferences_(RuntimeEnvironment.getApplication());
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // The app makes its media folders when StorageHelper loads, once per process; each test's
        // storage is new, so they are made as a new process would.
        for (MediaType type : new MediaType[]{MediaType.Audio, MediaType.Video, MediaType.Image}) {
            StorageHelper.createDirectory(type);
        }
    }

    /** The gallery returns that file, as the user picks it. */
    private static void pick(Activity screen, int button, File file) {
        screen.findViewById(button).performClick();
        Intent gallery = Screens.nextIntent();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Screens.activity(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The preview after a pick, confirmed, and its result handed back. */
    private static void confirm(Activity screen) {
        Activity preview = Users.next();
        // A picture shows before it is confirmed.
        ImageView picture = (ImageView) preview.findViewById(R.id.img_preview);
        Screens.waitUntil(() -> !picture.isShown() || picture.getDrawable() != null);
        preview.findViewById(R.id.bt_confirm).performClick();
        Users.returnResult(screen, preview);
    }

    private static File file(String name, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /** What the bucket holds for the link. */
    private MediaBucketApi.Stored stored(String link) {
        return server.media.files.get(Uri.parse(link).getLastPathSegment());
    }

    /** The app's own copy of what the bucket told it about the link's file. */
    private static File details(String link) {
        return new File(Environment.getExternalStorageDirectory(), "download/Media/.Details/." + Uri.parse(link).getLastPathSegment());
    }

    private static boolean shows(View image, int drawable) {
        Drawable shown = ((ImageView) image).getDrawable();
        return shown != null && Shadow.<ShadowDrawable>extract(shown).getCreatedFromResId() == drawable;
    }

    private static View row(Activity screen, int id) {
        ListView messages = (ListView) screen.findViewById(R.id.room_message_list);
        Screens.waitUntil(() -> messages.findViewById(id) != null && messages.findViewById(id).isShown());
        return messages.findViewById(id);
    }

    /** The list's position of the message with that text. */
    private static int position(ListView messages, String text) {
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            if (text.equals(((RoomMessageModel) messages.getAdapter().getItem(i)).getMessage())) {
                return i;
            }
        }
        throw new AssertionError("no message " + text);
    }

    /** The list row holding the view is bound to the first link's message and back to the second's, as scrolling does. */
    private static View rebind(ListView messages, View view, String first, String back) {
        View row = view;
        while (row.getParent() != messages) {
            row = (View) row.getParent();
        }
        messages.getAdapter().getView(position(messages, first), row, messages);
        messages.getAdapter().getView(position(messages, back), row, messages);
        return row;
    }

    private static void toast(Activity screen, int text) {
        Screens.waitUntil(() -> screen.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private Activity conversationWith(IrisPeer peer, String phoneNumber, double latitude) throws Exception {
        return IrisTest.conversation(Users.signedIn(server, phoneNumber, true), peer, latitude, -47.0);
    }

    @Test
    public void pictureInAConversation() throws Exception {
        IrisPeer peer = new IrisPeer("Fotografa1");
        Activity p2p = conversationWith(peer, "11955550001", -15.0);
        pick(p2p, R.id.room_send_attachment_button, IrisPeer.picture("praia.jpg"));
        confirm(p2p);
        assertEquals("image/jpeg", stored(peer.await(PlainText.class).getText()).media.mimetype);

        // The other user's picture: its size first, the picture on a tap, then full screen.
        String theirs = IrisPeer.upload(Files.readAllBytes(IrisPeer.picture("sol.jpg").toPath()), "image/jpeg");
        peer.send(preferences.userName().get(), new PlainText(theirs));
        View image = row(p2p, R.id.incomming_image_message);
        Screens.waitUntil(details(theirs)::exists);
        image.performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "download/" + Uri.parse(theirs).getLastPathSegment() + ".jpg");
        Screens.waitUntil(saved::exists);

        // Another picture; as the user scrolls, the row shows it and then the saved one again
        // before the other's details come back, and keeps the saved one.
        String more = IrisPeer.upload(Files.readAllBytes(IrisPeer.picture("lua.jpg").toPath()), "image/jpeg");
        peer.send(preferences.userName().get(), new PlainText(more));
        Screens.waitUntil(details(more)::exists);
        ListView messages = (ListView) p2p.findViewById(R.id.room_message_list);
        View shown = rebind(messages, image, more, theirs);
        View other = messages.getAdapter().getView(position(messages, more), null, messages);
        Screens.waitUntil(() -> ((TextView) other.findViewById(R.id.image_size)).getText().toString().endsWith("MB"));
        assertEquals(View.GONE, shown.findViewById(R.id.image_size).getVisibility());
        image.performClick();
        Activity viewer = Screens.next(p2p);
        assertTrue(viewer instanceof ImageViewerActivity_);
        assertNotNull(((ImageView) viewer.findViewById(R.id.photoView)).getDrawable());
    }

    @Test
    public void videoInAConversation() throws Exception {
        IrisPeer peer = new IrisPeer("Cineasta1");
        Activity p2p = conversationWith(peer, "11955550002", -16.0);
        pick(p2p, R.id.room_send_video_append, file("ferias.mp4", "ftypmp42 ferias"));
        confirm(p2p);
        toast(p2p, R.string.room_video_upload_msg);
        MediaBucketApi.Stored sent = stored(peer.await(PlainText.class).getText());
        assertEquals("video/mp4", sent.media.mimetype);
        assertArrayEquals("ftypmp42 ferias".getBytes(StandardCharsets.UTF_8), sent.bytes);

        // The other user's video: downloaded on the first tap, played on the next.
        String theirs = IrisPeer.upload(sent.bytes, "video/mp4");
        peer.send(preferences.userName().get(), new PlainText(theirs));
        File saved = new File(Environment.getExternalStorageDirectory(), "download/Media/Videos/" + Uri.parse(theirs).getLastPathSegment() + ".mp4");
        Screens.waitUntil(details(theirs)::exists);
        row(p2p, R.id.incoming_video_play_button).performClick();
        Screens.waitUntil(() -> shows(row(p2p, R.id.incoming_video_play_button), R.drawable.ic_play_arrow_white_24dp));

        // Another video; as the user scrolls, the row shows it and then the saved one again
        // before the other's details come back, and keeps the saved one's.
        String more = IrisPeer.upload(sent.bytes, "video/mp4");
        peer.send(preferences.userName().get(), new PlainText(more));
        Screens.waitUntil(details(more)::exists);
        ListView messages = (ListView) p2p.findViewById(R.id.room_message_list);
        rebind(messages, row(p2p, R.id.incoming_video_play_button), more, theirs);
        View other = messages.getAdapter().getView(position(messages, more), null, messages);
        Screens.waitUntil(() -> ((TextView) other.findViewById(R.id.video_size)).getText().toString().endsWith("MB"));
        row(p2p, R.id.incoming_video_play_button).performClick();
        Intent[] viewer = new Intent[1];
        Screens.waitUntil(() -> (viewer[0] = Screens.nextIntent()) != null);
        assertEquals(saved.getPath(), viewer[0].getStringExtra("URI_VIDEO"));
        assertEquals(Uri.parse(theirs).getLastPathSegment(), viewer[0].getStringExtra("externalStorageVideoId"));
        Activity player = Screens.start(viewer[0]);
        assertTrue(player instanceof VideoViewerActivity_ && player.findViewById(R.id.video_player).isShown());
    }

    @Test
    public void voiceNoteInAConversation() throws Exception {
        // The device's player knows every recording as three seconds of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IrisPeer peer = new IrisPeer("Cantora1");
        Activity p2p = conversationWith(peer, "11955550003", -17.0);

        // Two seconds on the microphone, let go away from the cancel mark.
        View mic = p2p.findViewById(R.id.room_send_audio_mic);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -500, -500, 0));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Thread.sleep(1500);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -500, -500, 0));
        String link = peer.await(PlainText.class).getText();
        assertEquals("audio/mp4", stored(link).media.mimetype);

        // A quick tap after it is too short to send.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -500, -500, 0));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -500, -500, 0));
        toast(p2p, R.string.room_audio_time_limit);

        row(p2p, R.id.play_pause_button).performClick();
        assertTrue(AudioManager_.getInstance_(p2p).getAudioPlayerById(Uri.parse(link).getLastPathSegment()).isPlaying());
        // A row made anew for the playing note measures the bar in the note's milliseconds.
        ListView messages = (ListView) p2p.findViewById(R.id.room_message_list);
        View again = messages.getAdapter().getView(position(messages, link), null, messages);
        assertEquals(3000, ((SeekBar) again.findViewById(R.id.audio_seek_bar)).getMax());
    }

    @Test
    public void voiceNotesOneAfterAnotherInARoom() throws Exception {
        // The device's player knows every recording as three seconds of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        RoomsTest.paid("11955550008");
        RoomsTest.mainScreen("11955550008");
        Activity room = RoomsTest.entered("Estudantes 1", 11);
        View mic = room.findViewById(R.id.room_send_audio_mic);
        String audio = room.getString(R.string.message_send_media_audio, "");

        // Two seconds each; the second press comes while the first note is still uploading.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -500, -500, 0));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Thread.sleep(1500);
        synchronized (server.media) {
            mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -500, -500, 0));
            mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -500, -500, 0));
        }
        Screens.waitUntil(() -> sent(audio) == 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Thread.sleep(1500);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -500, -500, 0));
        Screens.waitUntil(() -> sent(audio) == 2);
    }

    /** How many messages the chat server took that start so. */
    private long sent(String start) {
        synchronized (server.chat) {
            return server.chat.messages.stream().filter(m -> String.valueOf(m.text).startsWith(start)).count();
        }
    }

    @Test
    public void mediaThatCannotBeSent() throws Exception {
        IrisPeer peer = new IrisPeer("Amigo9");
        Activity p2p = conversationWith(peer, "11955550004", -18.0);
        int stored = server.media.files.size();

        // A text file as a video: the bucket refuses it, and nothing is sent.
        pick(p2p, R.id.room_send_video_append, file("nota.txt", "uma nota"));
        confirm(p2p);
        toast(p2p, R.string.room_video_upload_error);

        assertEquals(stored, server.media.files.size());
        assertNull(peer.content(PlainText.class));

        // A link to a file the bucket does not have.
        peer.send(preferences.userName().get(), new PlainText("http://mediabucket.example/iSumiu123"));
        View image = row(p2p, R.id.incomming_image_message);
        Screens.waitUntil(() -> shows(image, R.drawable.error_image_download));
        image.performClick();
        assertTrue(shows(image, R.drawable.error_image_download));
    }

    /** Another user of the room, on the server's side, with a paid line. */
    private UUID roomUser(String name, String phoneNumber, int roomId) {
        Users.paid(server, phoneNumber);
        server.chat.createAccount(name, "senha", 1);
        UUID session = server.chat.createSession(name, "senha", "55" + phoneNumber);
        assertEquals(200, server.chat.joinRoom(session, roomId));
        return session;
    }

    @Test
    public void picturesAndVideosInARoom() throws Exception {
        Activity main = Users.signedIn(server, "11955550005", true);
        IrisTest.locatedAt(main, -19.0, -44.0);
        Intent roomIntent = IrisTest.opened(IrisTest.createRoom(IrisTest.nearby(main), "Galeria"));
        Activity room = IrisTest.enter(roomIntent);
        int roomId = roomIntent.getIntExtra("roomId", 0);
        UUID ana = roomUser("AnaFoto", "11955550006", roomId);
        roomUser("BiaFoto", "11955550007", roomId);
        int me = server.chat.accountNamed(preferences.userName().get()).idAccount;

        // Ana's picture to the user, in public and in private, and her video to Bia.
        String picture = IrisPeer.upload(Files.readAllBytes(IrisPeer.picture("festa.jpg").toPath()), "image/jpeg");
        String video = IrisPeer.upload(new byte[]{1, 2, 3}, "video/mp4");
        server.chat.sendPublicMessage(ana, roomId, me, room.getString(R.string.message_send_media_image, picture));
        server.chat.sendPrivateMessage(ana, me, picture);
        server.chat.sendPublicMessage(ana, roomId, server.chat.accountNamed("BiaFoto").idAccount,
                room.getString(R.string.message_send_media_video, video));
        row(room, R.id.video_size);
        ListView messages = (ListView) room.findViewById(R.id.room_message_list);
        List<RoomMessageType> shown = new ArrayList<>();
        for (int i = 0; i < messages.getChildCount(); i++) {
            shown.add(((RoomMessageModel) messages.getItemAtPosition(messages.getFirstVisiblePosition() + i)).getType());
        }
        assertTrue(shown.containsAll(Arrays.asList(RoomMessageType.IncomingPublicToMyselfImage,
                RoomMessageType.IncomingPrivateImage, RoomMessageType.IncomingPublicVideo)));

        // The user's picture goes to the room.
        pick(room, R.id.room_send_attachment_button, IrisPeer.picture("selfie.jpg"));
        confirm(room);
        String sent = room.getString(R.string.message_send_media_image, "");
        Screens.waitUntil(() -> {
            synchronized (server.chat) {
                ChatApi.Message last = server.chat.messages.get(server.chat.messages.size() - 1);
                return last.kind.equals("room") && last.text.startsWith(sent) && MediaBucketUrlPatternUtil.isImageUrl(last.text);
            }
        });
    }

    /** Taps the item at the position of a list or grid and returns the screen it opened. */
    private static Activity tap(Activity screen, int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
        Screens.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(null, position, position);
        return Users.next();
    }

    /**
     * The main screen, the profile screen from its drawer, and the albums screen that the
     * profile's Facebook avatar opens once it has connected the user signed in on Facebook.
     */
    private Activity[] facebookAlbums(String facebookId, String phoneNumber) {
        server.facebook.signedIn = facebookId;
        preferences.phoneNumber().put(phoneNumber);
        Activity main = Screens.launch();
        Activity profile = Users.profile(main);
        return new Activity[]{main, profile, tap(profile, R.id.my_profile_avatar_grid, AvatarEnum.FACEBOOK_AVATAR.ordinal())};
    }

    /** The ProfileData that the chat server hands to anyone who asks for the user's profile. */
    private String profileData(String userName) {
        synchronized (server.chat) {
            return String.valueOf(server.chat.accountNamed(userName).profileData);
        }
    }

    @Test
    public void facebookAlbumPhotoBecomesTheAvatarOthersSee() throws Exception {
        Users.paid(server, "11977770001");
        Activity[] screens = facebookAlbums("100001", "11977770001");
        assertEquals("100001", preferences.facebookId().get());
        Activity albums = screens[2];
        Screens.waitUntil(() -> Screens.texts(albums).containsAll(Arrays.asList("Praia", "2 fotos", "Fotos do perfil", "1 foto")));
        Activity photos = tap(albums, R.id.album_list, 0);
        Activity photo = tap(photos, R.id.photo_grid, 1);
        assertTrue(photo instanceof FacebookPhotoActivity_);
        Screens.waitUntil(() -> ((ImageView) photo.findViewById(R.id.photo_image)).getDrawable() != null);

        photo.findViewById(R.id.use_photo_button).performClick();
        Users.returnResult(photos, photo);
        Users.returnResult(albums, photos);
        Activity profile = screens[1];
        Users.returnResult(profile, albums);
        assertEquals("300002", preferences.facebookAvatarPhotoId().get());
        profile.findViewById(R.id.my_profile_confirm).performClick();
        String me = preferences.userName().get();
        Screens.waitUntil(() -> profileData(me).contains("300002"));

        // In a room, the avatar link and the photo count come from the profile that the server
        // hands to every user there.
        Activity room = RoomsTest.entered("Amizade 1", 3);
        Account seen = UsersOnRoom.getUsersInRoom().stream().filter(a -> a.userName.equals(me)).findFirst().get();
        Screens.waitUntil(() -> seen.getAvatarLink() != null);
        assertEquals("https://graph.facebook.com/v2.8/300002/picture?type=small", seen.getAvatarLink());
        Activity seenProfile = Screens.start(ProfileActivity_.intent(room).userName(me).account(seen)
                .roomId(RoomsTest.roomNamed("Amizade 1")).menuItems(new ArrayList<>()).get());
        TextView photoCount = (TextView) seenProfile.findViewById(R.id.album_photo_count);
        Screens.waitUntil(() -> "3".equals(photoCount.getText().toString()));

        // Disconnected, the profile no longer holds the Facebook account or its photo.
        Activity again = Users.profile(screens[0]);
        again.findViewById(R.id.my_profile_facebook_disconnect).performClick();
        assertEquals("", preferences.facebookId().get());
        assertEquals("", preferences.facebookAvatarPhotoId().get());
        Screens.waitUntil(() -> !profileData(me).contains("facebookId") && !profileData(me).contains("facebookPhotoSmall"));
    }

    @Test
    public void facebookWithoutAccessToPhotos() {
        Activity albums = facebookAlbums("100002", "11977770002")[2];
        Screens.waitUntil(albums::isFinishing);
        assertEquals(albums.getString(R.string.no_facebook_permission_photos), ShadowToast.getTextOfLatestToast());
    }
}
