package net.ralnera.vivo_chat;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import net.ralnera.vivo_chat.activities.FacebookAlbumPhotosActivity_;
import net.ralnera.vivo_chat.activities.FacebookAlbumsActivity_;
import net.ralnera.vivo_chat.activities.FacebookPhotoActivity_;
import net.ralnera.vivo_chat.activities.MyProfileActivity_;
import net.ralnera.vivo_chat.activities.ImageViewerActivity_;
import net.ralnera.vivo_chat.activities.SendMediaActivity_;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.adapters.models.RoomMessageType;
import net.ralnera.vivo_chat.mediabucket.MediaBucketUrlPatternUtil;
import net.ralnera.vivo_chat.activities.VideoViewerActivity_;
import net.ralnera.vivo_chat.mediahandlers.AudioManager_;
import net.ralnera.vivo_chat.mediahandlers.AudioPlayer;
import net.ralnera.vivo_chat.models.AvatarEnum;

import org.junit.Before;
import org.junit.Test;
import org.limeprotocol.messaging.contents.PlainText;
import org.junit.runner.RunWith;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Pictures, videos and voice notes; photos from Facebook albums. */
@RunWith(StandInRunner.class)
public class MediaTest {
    private final ChatPreferences_ preferences = new ChatPreferences_(RuntimeEnvironment.getApplication());
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    /** The main screen of a user who signed in with that number earlier. */
    private Activity mainScreen(String phoneNumber) {
        preferences.phoneNumber().put(phoneNumber);
        return Screens.launch();
    }

    /** Taps the item at the position of a list or grid and returns the screen it opened. */
    private static Activity tap(Activity screen, int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
        Screens.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(null, position, position);
        return Screens.next(screen);
    }

    @Test
    public void pictureInAConversation() throws Exception {
        IrisPeer peer = new IrisPeer("Fotografa1");
        Activity p2p = IrisTest.conversation(Users.signedIn(server, "11955550001", true), peer, -15.0, -47.0);

        // From the gallery, through the preview.
        p2p.findViewById(R.id.room_send_attachment_button).performClick();
        Intent gallery = Screens.nextIntent();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Screens.activity(p2p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(IrisPeer.picture("praia.jpg"))));
        Activity preview = Users.next();
        assertTrue(preview instanceof SendMediaActivity_);
        preview.findViewById(R.id.bt_confirm).performClick();
        Screens.waitUntil(preview::isFinishing);
        Users.returnResult(p2p, preview);
        PlainText[] sent = new PlainText[1];
        Screens.waitUntil(() -> (sent[0] = peer.content(PlainText.class)) != null);
        MediaBucketApi.Stored stored = server.media.files.get(Uri.parse(sent[0].getText()).getLastPathSegment());
        assertEquals("image/jpeg", stored.media.mimetype);

        // The other user's picture: its size, then the picture, then full screen.
        String theirs = IrisPeer.upload(java.nio.file.Files.readAllBytes(IrisPeer.picture("sol.jpg").toPath()), "image/jpeg");
        peer.send(preferences.userName().get(), new PlainText(theirs));
        ListView messages = (ListView) p2p.findViewById(R.id.room_message_list);
        Screens.waitUntil(() -> messages.findViewById(R.id.image_size) != null && messages.findViewById(R.id.image_size).isShown());
        View image = messages.findViewById(R.id.incomming_image_message);
        image.performClick();
        String id = Uri.parse(theirs).getLastPathSegment();
        Screens.waitUntil(() -> new File(Environment.getExternalStorageDirectory(), "download/" + id + ".jpg").exists());
        image.performClick();
        Activity viewer = Screens.next(p2p);
        assertTrue(viewer instanceof ImageViewerActivity_);
        assertNotNull(((ImageView) viewer.findViewById(R.id.photoView)).getDrawable());
    }

    /** A file of the device's storage that the gallery offers, as it would pick it. */
    private static void pick(Activity screen, int button, File file) {
        screen.findViewById(button).performClick();
        Intent gallery = Screens.nextIntent();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Screens.activity(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static File file(String name, byte[] bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The text the peer received, once it has. */
    private static String received(IrisPeer peer) {
        PlainText[] text = new PlainText[1];
        Screens.waitUntil(() -> (text[0] = peer.content(PlainText.class)) != null);
        return text[0].getText();
    }

    private static void waitForToast(Activity screen, int text) {
        Screens.waitUntil(() -> screen.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void videoInAConversation() throws Exception {
        IrisPeer peer = new IrisPeer("Cineasta1");
        Activity p2p = IrisTest.conversation(Users.signedIn(server, "11955550002", true), peer, -16.0, -48.0);
        byte[] clip = "ftypmp42 um video".getBytes(StandardCharsets.UTF_8);

        pick(p2p, R.id.room_send_video_append, file("ferias.mp4", clip));
        Activity preview = Users.next();
        assertTrue(preview instanceof SendMediaActivity_);
        preview.findViewById(R.id.bt_confirm).performClick();
        Users.returnResult(p2p, preview);
        waitForToast(p2p, R.string.room_video_upload_msg);
        MediaBucketApi.Stored stored = server.media.files.get(Uri.parse(received(peer)).getLastPathSegment());
        assertEquals("video/mp4", stored.media.mimetype);
        assertTrue(Arrays.equals(clip, stored.bytes));

        // The other user's video: downloaded on the first tap, played on the next.
        String theirs = IrisPeer.upload(clip, "video/mp4");
        peer.send(preferences.userName().get(), new PlainText(theirs));
        ListView messages = (ListView) p2p.findViewById(R.id.room_message_list);
        try { Screens.waitUntil(() -> messages.findViewById(R.id.incoming_video_play_button) != null);
        } catch (AssertionError e) { System.out.println("DBG count " + messages.getAdapter().getCount() + " children " + messages.getChildCount() + " h " + messages.getHeight()); for (int i = 0; i < messages.getAdapter().getCount(); i++) System.out.println("DBG " + ((net.ralnera.vivo_chat.adapters.models.RoomMessageModel) messages.getAdapter().getItem(i)).getType()); throw e; }
        View play = messages.findViewById(R.id.incoming_video_play_button);
        String id = Uri.parse(theirs).getLastPathSegment();
        File downloaded = new File(Environment.getExternalStorageDirectory(), "download/Media/Videos/" + id + ".mp4");
        Screens.waitUntil(() -> {
            play.performClick();
            return downloaded.exists() && play.isShown();
        });
        Intent[] viewer = new Intent[1];
        Screens.waitUntil(() -> {
            play.performClick();
            return (viewer[0] = Screens.nextIntent()) != null;
        });
        assertEquals(downloaded.getPath(), viewer[0].getStringExtra("URI_VIDEO"));
        Activity player = Screens.start(viewer[0]);
        assertTrue(player instanceof VideoViewerActivity_);
        assertTrue(player.findViewById(R.id.video_player).isShown());
    }

    @Test
    public void voiceNoteInAConversation() throws Exception {
        // The device plays what it is given: three seconds of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IrisPeer peer = new IrisPeer("Cantora1");
        Activity p2p = IrisTest.conversation(Users.signedIn(server, "11955550003", true), peer, -17.0, -49.0);

        // Two seconds pressing the microphone, let go away from the cancel mark.
        View mic = p2p.findViewById(R.id.room_send_audio_mic);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -500, -500, 0));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Thread.sleep(1500);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -500, -500, 0));
        String link = received(peer);
        assertEquals("audio/mp4", server.media.files.get(Uri.parse(link).getLastPathSegment()).media.mimetype);

        // Played back from the message.
        ListView messages = (ListView) p2p.findViewById(R.id.room_message_list);
        Screens.waitUntil(() -> messages.findViewById(R.id.play_pause_button) != null);
        messages.findViewById(R.id.play_pause_button).performClick();
        AudioPlayer player = AudioManager_.getInstance_(p2p).getAudioPlayerById(Uri.parse(link).getLastPathSegment());
        assertTrue(player.isPlaying());
    }

    @Test
    public void mediaThatCannotBeSent() throws Exception {
        IrisPeer peer = new IrisPeer("Amigo9");
        Activity p2p = IrisTest.conversation(Users.signedIn(server, "11955550004", true), peer, -18.0, -50.0);

        // A text file as a video: the bucket refuses it.
        int stored = server.media.files.size();
        pick(p2p, R.id.room_send_video_append, file("nota.txt", "uma nota".getBytes(StandardCharsets.UTF_8)));
        Activity preview = Users.next();
        preview.findViewById(R.id.bt_confirm).performClick();
        Users.returnResult(p2p, preview);
        waitForToast(p2p, R.string.room_video_upload_error);

        // A video gone from the storage before it is sent.
        File gone = file("apagado.mp4", "ftypmp42".getBytes(StandardCharsets.UTF_8));
        pick(p2p, R.id.room_send_video_append, gone);
        preview = Users.next();
        assertTrue(gone.delete());
        ShadowToast.reset();
        preview.findViewById(R.id.bt_confirm).performClick();
        Users.returnResult(p2p, preview);
        waitForToast(p2p, R.string.room_video_upload_error);
        assertEquals(stored, server.media.files.size());
        assertNull(peer.content(PlainText.class));

        // A link to a file the bucket does not have.
        peer.send(preferences.userName().get(), new PlainText("http://mediabucket.example/iSumiu123"));
        ListView messages = (ListView) p2p.findViewById(R.id.room_message_list);
        Screens.waitUntil(() -> messages.findViewById(R.id.incomming_image_message) != null);
        ImageView image = (ImageView) messages.findViewById(R.id.incomming_image_message);
        Screens.waitUntil(() -> image.getDrawable() != null && Shadow.<ShadowDrawable>extract(image.getDrawable()).getCreatedFromResId() == R.drawable.error_image_download);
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
    @Config(qualifiers = "h1200dp")
    public void picturesAndVideosInARoom() throws Exception {
        Activity main = Users.signedIn(server, "11955550005", true);
        IrisTest.locatedAt(main, -19.0, -44.0);
        Intent roomIntent = IrisTest.createRoom(IrisTest.nearby(main), "Galeria");
        Activity room = IrisTest.enter(roomIntent);
        int roomId = roomIntent.getIntExtra("roomId", 0);
        UUID ana = roomUser("AnaFoto", "11955550006", roomId);
        roomUser("BiaFoto", "11955550007", roomId);
        int me = server.chat.accountNamed(preferences.userName().get()).idAccount;
        int bia = server.chat.accountNamed("BiaFoto").idAccount;

        // Ana's picture, to the user in public and in private, and her video to Bia.
        String picture = IrisPeer.upload(Files.readAllBytes(IrisPeer.picture("festa.jpg").toPath()), "image/jpeg");
        String video = IrisPeer.upload("ftypmp42 festa".getBytes(StandardCharsets.UTF_8), "video/mp4");
        assertEquals(200, server.chat.sendPublicMessage(ana, roomId, me, room.getString(R.string.message_send_media_image, picture)));
        assertEquals(200, server.chat.sendPrivateMessage(ana, me, picture));
        assertEquals(200, server.chat.sendPublicMessage(ana, roomId, bia, room.getString(R.string.message_send_media_video, video)));
        ListView messages = (ListView) room.findViewById(R.id.room_message_list);
        Screens.waitUntil(() -> messages.findViewById(R.id.video_size) != null && messages.findViewById(R.id.video_size).isShown()
                && messages.findViewById(R.id.image_size) != null && messages.findViewById(R.id.image_size).isShown());
        List<RoomMessageType> shown = new ArrayList<>();
        for (int i = 0; i < messages.getChildCount(); i++) {
            shown.add(((RoomMessageModel) messages.getItemAtPosition(messages.getFirstVisiblePosition() + i)).getType());
        }
        assertTrue(shown.containsAll(Arrays.asList(RoomMessageType.IncomingPublicToMyselfImage,
                RoomMessageType.IncomingPrivateImage, RoomMessageType.IncomingPublicVideo)));

        // The user's picture goes to the room.
        pick(room, R.id.room_send_attachment_button, IrisPeer.picture("selfie.jpg"));
        Activity preview = Users.next();
        preview.findViewById(R.id.bt_confirm).performClick();
        Screens.waitUntil(preview::isFinishing);
        Users.returnResult(room, preview);
        String sent = room.getString(R.string.message_send_media_image, "");
        Screens.waitUntil(() -> {
            synchronized (server.chat) {
                ChatApi.Message last = server.chat.messages.get(server.chat.messages.size() - 1);
                return last.kind.equals("room") && last.text.startsWith(sent) && MediaBucketUrlPatternUtil.isImageUrl(last.text);
            }
        });
    }

    @Test
    public void facebookAlbumPhotoBecomesTheAvatar() {
        preferences.facebookId().put("100001");
        Activity profile = Users.profile(mainScreen("11977770001"));

        Activity albums = tap(profile, R.id.my_profile_avatar_grid, AvatarEnum.FACEBOOK_AVATAR.ordinal());
        assertTrue(albums instanceof FacebookAlbumsActivity_);
        Screens.waitUntil(() -> Screens.texts(albums).contains("Praia") && Screens.texts(albums).contains("2 fotos"));

        Activity photos = tap(albums, R.id.album_list, 0);
        assertTrue(photos instanceof FacebookAlbumPhotosActivity_);
        Activity photo = tap(photos, R.id.photo_grid, 1);
        assertTrue(photo instanceof FacebookPhotoActivity_);
        ImageView image = (ImageView) photo.findViewById(R.id.photo_image);
        Screens.waitUntil(() -> image.getDrawable() != null);

        photo.findViewById(R.id.use_photo_button).performClick();
        Users.returnResult(photos, photo);
        Users.returnResult(albums, photos);
        Users.returnResult(profile, albums);
        assertEquals("300002", preferences.facebookAvatarPhotoId().get());
    }

    @Test
    public void facebookWithoutAlbums() {
        // A Facebook user who gave no access to the photos.
        preferences.facebookId().put("100002");
        Activity profile = Users.profile(mainScreen("11977770002"));
        Activity albums = tap(profile, R.id.my_profile_avatar_grid, AvatarEnum.FACEBOOK_AVATAR.ordinal());
        Screens.waitUntil(albums::isFinishing);
        assertEquals(albums.getString(R.string.no_facebook_permission_photos), ShadowToast.getTextOfLatestToast());

    }
}
