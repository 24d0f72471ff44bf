package net.ralnera.vivo_chat;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import net.ralnera.vivo_chat.activities.FacebookAlbumPhotosActivity_;
import net.ralnera.vivo_chat.activities.FacebookAlbumsActivity_;
import net.ralnera.vivo_chat.activities.FacebookPhotoActivity_;
import net.ralnera.vivo_chat.activities.MyProfileActivity_;
import net.ralnera.vivo_chat.activities.ImageViewerActivity_;
import net.ralnera.vivo_chat.activities.SendMediaActivity_;
import net.ralnera.vivo_chat.models.AvatarEnum;

import org.junit.Before;
import org.junit.Test;
import org.limeprotocol.messaging.contents.PlainText;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.MediaBucketApi;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Pictures, videos and voice notes; photos from Facebook albums. */
@RunWith(StandInRunner.class)
public class MediaTest {
    private final ChatPreferences_ preferences = new ChatPreferences_(RuntimeEnvironment.getApplication());
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Users.newProcess();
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
