/*
 * Feeds a RecyclerView drawer from a list of NavigationItem entries. Row 0 is a nickname row with
 * an avatar picture chosen from stored preferences: a Facebook photo when a Facebook id is saved,
 * otherwise a built-in avatar through InnerAvatarLoader. Every other row shows its item text with
 * the item's drawable on the left. Touches update a tracked touched position and refresh the
 * affected rows. Clicks go, by position, to whatever NavigationDrawerCallbacks was set through
 * setNavigationDrawerCallbacks.
 */
package net.ralnera.vivo_chat.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.NavigationItem;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.clients.FacebookClient;
import net.ralnera.vivo_chat.fragments.NavigationDrawerCallbacks;

import org.limeprotocol.util.StringUtils;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {

    private List<NavigationItem> mData;
    private NavigationDrawerCallbacks mNavigationDrawerCallbacks;
    private final FacebookClient facebookClient;

    /**
     * Position of the row under the finger, or -1 once the touch ends; it starts at 0.
     */
    private int mTouchedPosition;
    private int mSelectedPosition = 0;
    private static final int STANDARD_TYPE = 0;
    private static final int NICK_TYPE = 1;
    /**
     * Only this position uses the nickname layout. getItemViewType and onBindViewHolder both test
     * it, so the two must stay in step.
     */
    private static final int NICK_POSITION = 0;
    private final ChatPreferences_ preferences;
    private final InnerAvatarLoader innerAvatarLoader;

    public NavigationDrawerAdapter(List<NavigationItem> data, FacebookClient facebookClient, InnerAvatarLoader innerAvatarLoader, ChatPreferences_ preferences) {
        mData = data;
        this.facebookClient = facebookClient;
        this.preferences = preferences;

        this.innerAvatarLoader = innerAvatarLoader;
    }

    public void setNavigationDrawerCallbacks(NavigationDrawerCallbacks navigationDrawerCallbacks) {
        mNavigationDrawerCallbacks = navigationDrawerCallbacks;
    }

    @Override
    public int getItemViewType(int position) {

        int viewType = STANDARD_TYPE;

        if (position == NICK_POSITION) {
            viewType = NICK_TYPE;
        }

        return viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v;

        ViewHolder holder;

        // NICK_TYPE rows get a NickViewHolder so that binding can reach the avatar ImageView; all
        // other rows use the plain holder.
        if (viewType == NICK_TYPE)
        {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_nickname_row, viewGroup, false);

            holder = new NickViewHolder(v);
        }
        else
        {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_row, viewGroup, false);
            holder = new ViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        viewHolder.textView.setText(mData.get(position).getText());

        final NickViewHolder nickViewHolder;

        if (position == NICK_POSITION)
        {
            // The cast holds because getItemViewType gives position 0 NICK_TYPE, and
            // onCreateViewHolder builds that type as a NickViewHolder.
            nickViewHolder = (NickViewHolder) viewHolder;

            // Facebook takes priority over the built-in avatar. With a Facebook id stored, a saved
            // photo id loads that photo, and an empty one loads the account's profile photo. With
            // neither a Facebook id nor an inner avatar stored, no image is set here.
            if (userIsConnectedToFacebook())
            {
                if (StringUtils.isNullOrEmpty(preferences.facebookAvatarPhotoId().get())) {
                    facebookClient.loadProfilePhotoAsync(preferences.facebookId().get(), nickViewHolder.nickImageView);
                }
                else
                {
                    facebookClient.loadPhotoAsync(preferences.facebookAvatarPhotoId().get(), nickViewHolder.nickImageView);
                }
            }
            else if (userIsUsingInnerAvatar())
            {
                innerAvatarLoader.load(preferences.innerAvatar().get(), nickViewHolder.nickImageView);
            }
        }
        else
        {
            // Non-nickname rows put the item's drawable at the start of the text and nothing on
            // the other sides.
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(mData.get(position).getDrawable(), null, null, null);
        }

        viewHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down, up, cancel and move return false, so the view goes on handling the touch
                // and the click listener still fires. Any other action returns true and is
                // consumed here.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Uses the position captured when the row was bound.
                        touchPosition(position);
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        touchPosition(-1);
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        return false;
                }
                return true;
            }
        });
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNavigationDrawerCallbacks != null) {
                    mNavigationDrawerCallbacks.onNavigationDrawerItemSelected(position);
                }
            }
        });
    }

    /**
     * Refreshes both the row leaving the touched state and the row entering it, and skips -1,
     * which means none. For example, touchPosition(-1) after touching row 3 refreshes only row 3.
     */
    private void touchPosition(int position) {
        int lastPosition = mTouchedPosition;
        mTouchedPosition = position;
        if (lastPosition >= 0)
            notifyItemChanged(lastPosition);
        if (position >= 0)
            notifyItemChanged(position);
    }

    /**
     * Unlike touchPosition, this notifies both the old and the new position without checking for
     * negative values.
     */
    public void selectPosition(int position) {
        int lastPosition = mSelectedPosition;
        mSelectedPosition = position;
        notifyItemChanged(lastPosition);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as an empty one.
        return (mData != null ? mData.size() : 0);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.item_name);
        }
    }

    public static class NickViewHolder extends ViewHolder
    {
        public ImageView nickImageView;

        public NickViewHolder(View itemView)
        {
            super(itemView);

            nickImageView = (ImageView) itemView.findViewById(R.id.profile_avatar);
        }
    }

    /**
     * The user counts as connected when a non-null, non-empty Facebook id is stored.
     */
    private boolean userIsConnectedToFacebook()
    {
        return !StringUtils.isNullOrEmpty(preferences.facebookId().get());
    }

    private boolean userIsUsingInnerAvatar()
    {
        return !StringUtils.isNullOrEmpty(preferences.innerAvatar().get());
    }
}
