package adapters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter that refreshes cards by position, ignoring positions past the list.
 */
public abstract class RecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Refreshes the cards from start up to, not including, end.
     */
    public void refreshRange(int start, int end) {
        // End is clamped to the item count, so a range running past the list refreshes only the
        // part that exists; a start outside the list notifies nothing.
        int last = Math.min(end, getItemCount());
        if (start >= 0 && start < last) {
            notifyItemRangeChanged(start, last - start);
        }
    }

    public void refreshCard(int position) {
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }
}
