// Stand-in for the Emojicon library's github.ankushsachdeva.emojicon.EmojiconGridView: its click listener.
package github.ankushsachdeva.emojicon;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
