// Stand-in for the Emojicon library's github.ankushsachdeva.emojicon.EmojiconsPopup: a small emoji keyboard.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * A popup over the soft keyboard's area holding a grid of a few emoji and a backspace key.
 */
public class EmojiconsPopup extends PopupWindow {
    /**
     * These nine emoji sit on one fixed grid, while the library's popup pages through emoji
     * categories and has a recent-emoji tab.
     */
    private static final int[] EMOJI = {
            0x1F600, 0x1F602, 0x1F60D, 0x1F609, 0x1F622,
            0x1F621, 0x1F44D, 0x2764, 0x1F389
    };
    private static final int COLUMNS = 5;
    // A visible-area loss larger than this is taken as an open soft keyboard.
    private static final int MIN_KEYBOARD_HEIGHT_DP = 100;

    private final View rootView;
    private boolean isOpened;
    private boolean pendingOpen;

    private EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
    private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
    private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        setContentView(createGrid(context));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private View createGrid(Context context) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        grid.setBackgroundColor(Color.WHITE);
        for (int codePoint : EMOJI) {
            final Emojicon emojicon = new Emojicon(codePoint);
            TextView key = createKey(context, emojicon.getEmoji());
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEmojiconClickedListener != null) {
                        onEmojiconClickedListener.onEmojiconClicked(emojicon);
                    }
                }
            });
            grid.addView(key);
        }
        TextView backspace = createKey(context, "\u232B");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEmojiconBackspaceClickedListener != null) {
                    onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        grid.addView(backspace);
        return grid;
    }

    private TextView createKey(Context context, String text) {
        TextView key = new TextView(context);
        key.setText(text);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        key.setGravity(Gravity.CENTER);
        int padding = dpToPx(12);
        key.setPadding(padding, padding, padding, padding);
        return key;
    }

    private int dpToPx(int dp) {
        return Math.round(dp * rootView.getResources().getDisplayMetrics().density);
    }

    /**
     * Watches the root view's visible area: when the soft keyboard takes part of it, the popup
     * takes the keyboard's height and a pending popup is shown.
     */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int keyboardHeight = rootView.getRootView().getHeight() - visible.bottom;
                if (keyboardHeight > dpToPx(MIN_KEYBOARD_HEIGHT_DP)) {
                    setHeight(keyboardHeight);
                    if (!isOpened) {
                        isOpened = true;
                        if (onSoftKeyboardOpenCloseListener != null) {
                            onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyboardHeight);
                        }
                    }
                    if (pendingOpen) {
                        pendingOpen = false;
                        showAtBottom();
                    }
                } else if (isOpened) {
                    isOpened = false;
                    if (onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener.onKeyboardClose();
                    }
                }
            }
        });
    }

    public boolean isKeyBoardOpen() {
        return isOpened;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the popup now if the keyboard is open, otherwise as soon as it opens.
     */
    public void showAtBottomPending() {
        if (isKeyBoardOpen()) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        this.onEmojiconClickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        this.onEmojiconBackspaceClickedListener = listener;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        this.onSoftKeyboardOpenCloseListener = listener;
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }
}
