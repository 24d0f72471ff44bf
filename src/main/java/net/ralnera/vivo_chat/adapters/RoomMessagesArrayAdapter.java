/*
 * Turns chat room messages into ListView rows, with one view class per RoomMessageType.
 * getItemViewType reports each message's type value, so the list only hands back a recycled row of
 * the same kind. getView either builds a new row through buildViewFor or reuses that recycled row,
 * then binds the message into it. Rows for incoming text, image, audio and video also get avatar
 * and username click handlers that call the RoomMessagesAdapterListener. Image, audio and video
 * rows are built with the theme id; text rows are built from the context alone.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.adapters.models.RoomMessageType;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomAudioView;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomAudioView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomImageView;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomImageView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomMessageView;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomMessageView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomPrivateAudioView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomPrivateImageView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomPrivateMessageView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomPrivateVideoView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomPublicAudioView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomPublicImageView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomPublicMessageView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomPublicToMyselfAudioView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomPublicToMyselfImageView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomPublicToMyselfMessageView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomPublicToMyselfVideoView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomPublicVideoView_;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomVideoView;
import net.ralnera.vivo_chat.adapters.views.IncomingRoomVideoView_;
import net.ralnera.vivo_chat.adapters.views.InformationRoomMessageView_;
import net.ralnera.vivo_chat.adapters.views.OutGoingRoomAudioView_;
import net.ralnera.vivo_chat.adapters.views.OutGoingRoomPrivateAudioView_;
import net.ralnera.vivo_chat.adapters.views.OutGoingRoomPublicAudioView_;
import net.ralnera.vivo_chat.adapters.views.OutgoingRoomImageView_;
import net.ralnera.vivo_chat.adapters.views.OutgoingRoomMessageView_;
import net.ralnera.vivo_chat.adapters.views.OutgoingRoomPrivateImageView_;
import net.ralnera.vivo_chat.adapters.views.OutgoingRoomPrivateMessageView_;
import net.ralnera.vivo_chat.adapters.views.OutgoingRoomPrivateVideoView_;
import net.ralnera.vivo_chat.adapters.views.OutgoingRoomPublicImageView_;
import net.ralnera.vivo_chat.adapters.views.OutgoingRoomPublicMessageView_;
import net.ralnera.vivo_chat.adapters.views.OutgoingRoomPublicVideoView_;
import net.ralnera.vivo_chat.adapters.views.OutgoingRoomVideoView_;
import net.ralnera.vivo_chat.adapters.views.RoomMessageView;

public class RoomMessagesArrayAdapter extends ArrayAdapter<RoomMessageModel> {

    /**
     * Callbacks for taps on an incoming row's avatar image or username; each is given the message
     * shown in that row.
     */
    public interface RoomMessagesAdapterListener {
        void onAvatarImageClick(RoomMessageModel message);

        void onUsernameClick(RoomMessageModel message);
    }

    private RoomMessagesAdapterListener listener;
    /**
     * Passed to every image, audio and video view builder. It is boxed, so it may be null.
     */
    private Integer themeId;

    public RoomMessagesArrayAdapter(Context context, RoomMessagesAdapterListener listener, Integer themeId) {

        // The layout id given to ArrayAdapter is never inflated by this class's getView, which
        // builds every row through buildViewFor.
        super(context, R.layout.list_item_incoming_peer_msg);

        this.listener = listener;
        this.themeId = themeId;
    }

    /**
     * One view type per RoomMessageType constant, so the list keeps a separate recycle pool for
     * each kind of row.
     */
    @Override
    public int getViewTypeCount() {
        return RoomMessageType.values().length;
    }

    /**
     * The value must be between 0 and the number of RoomMessageType constants minus 1, because the
     * list uses it to pick a recycle pool.
     */
    @Override
    public int getItemViewType(int position) {

        RoomMessageModel message = getItem(position);

        return message.getType().getValue();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RoomMessageModel message = getItem(position);

        RoomMessageView view;

        // A recycled convertView comes from the pool for this position's type. Every row in that
        // pool was built by buildViewFor, so the cast to RoomMessageView holds.
        if (convertView == null) {

            view = buildViewFor(message);
        } else {
            view = (RoomMessageView) convertView;
        }

        // With a null item nothing is bound and no click handlers are attached.
        if (message != null) {
            // bind runs before the click wiring so that the row shows the current message before
            // its handlers are replaced.
            view.bind(message);
            // Each predicate below must accept only types whose view from buildViewFor extends the
            // class it is cast to, or a ClassCastException follows. The checks are separate ifs
            // rather than else-ifs, so a type accepted by two predicates gets both bindings.
            if (message.getType().isIncomingMessage()) {
                ((IncomingRoomMessageView) view).bindClicks(listener, message);
            }
            if (message.getType().isIncomingImage()) {
                ((IncomingRoomImageView) view).bindClicks(listener, message);
            }
            if (message.getType().isIncomingAudio()) {
                ((IncomingRoomAudioView) view).bindClicks(listener, message);
            }

            // Click handlers are attached again on every getView, so a recycled row's handlers
            // always refer to the message it now shows rather than the one it showed before.
            if (message.getType().isIncomingVideo()) {
                ((IncomingRoomVideoView) view).bindClicks(listener, message);
            }

        }

        return view;
    }


    /**
     * Builds the row view for one message type. The message and its type must be non-null, because
     * switching on a null enum throws NullPointerException.
     */
    private RoomMessageView buildViewFor(RoomMessageModel message) {

        RoomMessageView view;

        switch (message.getType()) {

            // Text-message views take only the context, so themeId has no effect on them.
            case IncomingMessage:
                view = IncomingRoomMessageView_.build(getContext());
                break;
            case IncomingPrivateMessage:
                view = IncomingRoomPrivateMessageView_.build(getContext());
                break;
            case IncomingPublicMessage:
                view = IncomingRoomPublicMessageView_.build(getContext());
                break;
            case IncomingPublicToMyselfMessage:
                view = IncomingRoomPublicToMyselfMessageView_.build(getContext());
                break;

            case OutgoingMessage:
                view = OutgoingRoomMessageView_.build(getContext());
                break;

            case OutgoingPrivateMessage:
                view = OutgoingRoomPrivateMessageView_.build(getContext());
                break;
            case OutgoingPublicMessage:
                view = OutgoingRoomPublicMessageView_.build(getContext());
                break;
            // From here on, image, audio and video views also receive themeId, which may be null.
            case OutgoingImage:
                view = OutgoingRoomImageView_.build(getContext(), themeId);
                break;
            case OutgoingPublicImage:
                view = OutgoingRoomPublicImageView_.build(getContext(), themeId);
                break;
            case OutgoingPrivateImage:
                view = OutgoingRoomPrivateImageView_.build(getContext(), themeId);
                break;
            case IncomingImage:
                view = IncomingRoomImageView_.build(getContext(), themeId);
                break;
            case IncomingPrivateImage:
                view = IncomingRoomPrivateImageView_.build(getContext(), themeId);
                break;
            case IncomingPublicImage:
                view = IncomingRoomPublicImageView_.build(getContext(), themeId);
                break;
            case IncomingPublicToMyselfImage:
                view = IncomingRoomPublicToMyselfImageView_.build(getContext(), themeId);
                break;

            case OutgoingAudio:
                view = OutGoingRoomAudioView_.build(getContext(), themeId);
                break;
            case OutgoingPublicAudio:
                view = OutGoingRoomPublicAudioView_.build(getContext(), themeId);
                break;
            case OutgoingPrivateAudio:
                view = OutGoingRoomPrivateAudioView_.build(getContext(), themeId);
                break;
            case IncomingAudio:
                view = IncomingRoomAudioView_.build(getContext(), themeId);
                break;
            case IncomingPrivateAudio:
                view = IncomingRoomPrivateAudioView_.build(getContext(), themeId);
                break;
            case IncomingPublicAudio:
                view = IncomingRoomPublicAudioView_.build(getContext(), themeId);
                break;
            case IncomingPublicToMyselfAudio:
                view = IncomingRoomPublicToMyselfAudioView_.build(getContext(), themeId);
                break;

            case OutgoingVideo:
                view = OutgoingRoomVideoView_.build(getContext(), themeId);
                break;
            case OutgoingPublicVideo:
                view = OutgoingRoomPublicVideoView_.build(getContext(), themeId);
                break;
            case OutgoingPrivateVideo:
                view = OutgoingRoomPrivateVideoView_.build(getContext(), themeId);
                break;
            case IncomingVideo:
                view = IncomingRoomVideoView_.build(getContext(), themeId);
                break;
            case IncomingPrivateVideo:
                view = IncomingRoomPrivateVideoView_.build(getContext(), themeId);
                break;
            case IncomingPublicVideo:
                view = IncomingRoomPublicVideoView_.build(getContext(), themeId);
                break;
            case IncomingPublicToMyselfVideo:
                view = IncomingRoomPublicToMyselfVideoView_.build(getContext(), themeId);
                break;

            // Any type without its own case, including any RoomMessageType constant added later,
            // gets the information view, which has no click wiring in getView.
            default:
                view = InformationRoomMessageView_.build(getContext());
                break;
        }

        return view;
    }
}
