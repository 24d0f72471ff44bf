/*
 * Drives a row of page-indicator dots, one per child view of the given ViewFlipper, and highlights
 * the dot of the current page. Whatever flips the pages calls onFlip with the new index. The
 * adapter remembers the index and asks RecyclerView to rebind just the old and new dots.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.ContextWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.utils.OnFlipListener;

public class TourCountAdapter
        extends RecyclerView.Adapter<TourCountAdapter.TourItemViewHolder>
        implements OnFlipListener
{

    private final ContextWrapper context;
    private final ViewFlipper tourFlipper;
    /**
     * Starts at 0, so the first dot is highlighted before any flip.
     */
    private int currentPosition;

    public TourCountAdapter(ContextWrapper context, ViewFlipper tourFlipper) {
        this.context = context;
        this.tourFlipper = tourFlipper;
        this.currentPosition = 0;
    }

    @Override
    public TourItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.tour_page_item, parent, false);
        return new TourItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TourItemViewHolder holder, int position) {
        holder.bind(position == currentPosition);
    }

    /**
     * Read live from the flipper, so adding or removing pages changes the dot count without any
     * extra state here.
     */
    @Override
    public int getItemCount() {
        return tourFlipper.getChildCount();
    }

    /**
     * The previous index must be saved before it is overwritten, or the old dot would keep its
     * highlight. Flipping from 0 to 2 rebinds item 0 with page_indicator_background and item 2
     * with page_indicator_background_horver. Flipping to the same index notifies one item twice.
     */
    @Override
    public void onFlip(int newPosition) {
        int previousPosition = currentPosition;
        currentPosition = newPosition;
        notifyItemChanged(previousPosition);
        notifyItemChanged(currentPosition);
    }

    static class TourItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView indicator;

        public TourItemViewHolder(View view) {
            super(view);
            indicator = (ImageView) view.findViewById(R.id.page_number);
        }

        /**
         * Only the background drawable changes; the ImageView content is left as it is.
         */
        void bind(boolean isCurrentItem) {
            int backgroundResource = (isCurrentItem) ? R.drawable.page_indicator_background_horver
                                  : R.drawable.page_indicator_background;
            indicator.setBackgroundResource(backgroundResource);
        }

    }

}
