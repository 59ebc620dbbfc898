/*
 * Drag-to-reorder for a RecyclerView built on ItemTouchHelper. Rows move only up and down; each
 * step of a drag is reported to the adapter, which must implement OnItemMoveListener. Rows that
 * implement DraggableViewHolder are told when a drag starts and ends, and swiping is switched off.
 */
package net.alromex.android.util;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the user reorder a list's rows by long-press and drag. The adapter implements
 * OnItemMoveListener, the rows may implement DraggableViewHolder to show the drag.
 */
public class ReorderTouchHelper extends ItemTouchHelper {

    public interface OnItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);
    }

    public interface DraggableViewHolder {
        void setDragging(boolean dragging);
    }

    public ReorderTouchHelper() {
        // Up and down drag directions with no swipe directions, so onSwiped is never reached.
        super(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from,
                                  RecyclerView.ViewHolder to) {
                // The listener takes the position to insert before, counted before the removal
                // (StorageLocationsViewModel.moveLocation): one row down is before the row after it.
                int src = from.getAdapterPosition(), dst = to.getAdapterPosition();
                ((OnItemMoveListener) recyclerView.getAdapter()).onItemMove(src, dst > src ? dst + 1 : dst);
                // Returning true tells ItemTouchHelper the move happened, so dragging goes on from
                // the new position.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Only the start of a drag is flagged here; clearView clears it when the drag or
                // its animation ends.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof DraggableViewHolder)
                    ((DraggableViewHolder) viewHolder).setDragging(true);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (viewHolder instanceof DraggableViewHolder)
                    ((DraggableViewHolder) viewHolder).setDragging(false);
            }
        });
    }
}
