package net.alromex.android.util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag to reorder the rows of a RecyclerView: a long press lifts a row, moving it hands the
 * positions to the adapter, if it is an {@link OnItemMoveListener}.
 */
public class ReorderTouchHelper extends ItemTouchHelper {

    public interface OnItemMoveListener {
        void onItemMove(int fromPosition, int toPosition);
    }

    public interface DraggableViewHolder {
        void setDragging(boolean dragging);
    }

    public ReorderTouchHelper() {
        super(new SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from,
                                  @NonNull RecyclerView.ViewHolder to) {
                if (recyclerView.getAdapter() instanceof OnItemMoveListener) {
                    ((OnItemMoveListener) recyclerView.getAdapter())
                            .onItemMove(from.getBindingAdapterPosition(), to.getBindingAdapterPosition());
                    return true;
                }
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
                super.onSelectedChanged(holder, actionState);
                if (actionState == ACTION_STATE_DRAG && holder instanceof DraggableViewHolder) {
                    ((DraggableViewHolder) holder).setDragging(true);
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder) {
                super.clearView(recyclerView, holder);
                if (holder instanceof DraggableViewHolder) {
                    ((DraggableViewHolder) holder).setDragging(false);
                }
            }
        });
    }
}
