/*
 * Maps a stored avatar name to one of the built-in avatar drawables and puts it on an ImageView,
 * in a normal or a large size; a missing or unknown name leaves the view as it was.
 */
package net.ralnera.vivo_chat.adapters;

import android.util.Log;
import android.widget.ImageView;

import net.ralnera.vivo_chat.models.AvatarEnum;

import org.androidannotations.annotations.EBean;

@EBean
public class InnerAvatarLoader {

    /**
     * The name goes through AvatarEnum.valueOf. A null name throws NullPointerException and an
     * unmatched one throws IllegalArgumentException; both are only logged at debug level, and the
     * view keeps its current image.
     */
    public void load(String innerAvatar, ImageView avatarImage)
    {
        try {
            AvatarEnum avatar = AvatarEnum.valueOf(innerAvatar);

            avatarImage.setImageResource(avatar.getAvatarId());
        } catch (NullPointerException e) {

            Log.d(InnerAvatarLoader.class.getSimpleName(), "Avatar default applied.");
        } catch (IllegalArgumentException e) {

            Log.d(InnerAvatarLoader.class.getSimpleName(), "Avatar default applied.");
        } catch (Exception e) {
            Log.e(InnerAvatarLoader.class.getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Any failure, including a null or unknown name, is logged as an error, and the view keeps
     * whatever image it already had.
     */
    public void loadLarge(String innerAvatar, ImageView avatarImage)
    {
        try {
            AvatarEnum avatar = AvatarEnum.valueOf(innerAvatar);

            avatarImage.setImageResource(avatar.getAvatarLarge());
        } catch (Exception e) {
            Log.e(InnerAvatarLoader.class.getSimpleName(), e.getMessage(), e);
        }
    }
}
