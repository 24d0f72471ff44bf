/*
 * Creates and wires a FacebookAlbumView. The constructor injects the client, build() inflates the
 * album row layout into the view, and that inflation notifies onViewChanged, which looks up the
 * three child views. Until this has happened the child view fields are null, so instances meant
 * for bind should come from build().
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.clients.FacebookClient_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FacebookAlbumView_
    extends FacebookAlbumView
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate, so a later call, whether from build() or from the
     * framework, does not add the layout's children a second time.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FacebookAlbumView_(Context context) {
        super(context);
        init_();
    }

    public static FacebookAlbumView build(Context context) {
        FacebookAlbumView_ instance = new FacebookAlbumView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_facebook_album, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The view's own notifier is installed only while the view registers as a listener and the
        // client is injected. The previous notifier is then put back, so the registration lands on
        // this view's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        facebookClient = FacebookClient_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        albumSamplePhoto = ((ImageView) hasViews.findViewById(R.id.album_sample_photo));
        albumNameTextView = ((TextView) hasViews.findViewById(R.id.album_name));
        albumPhotoCountTextView = ((TextView) hasViews.findViewById(R.id.album_photo_count));
    }
}
