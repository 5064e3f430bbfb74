/*
 * Feeds ItemTouchHelper drag events to a contract that the setlist adapter implements. A long
 * press starts a drag limited to up and down. Each step of the drag reports the old and new
 * adapter positions through onRowMoved, the start of a drag reports the row through onRowSelected,
 * and clearView reports its end through onRowClear, so the adapter can restyle the row and react
 * to the move.
 */
package bravotro.chubbyclick.setlist;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Long-press drag of setlist rows up and down, handed on to the adapter; swiping is off.
 */
public class SetlistTouchHelper extends ItemTouchHelper.Callback {

    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);
        void onRowSelected(SetlistAdapter.MyViewHolder myViewHolder);
        void onRowClear(SetlistAdapter.MyViewHolder myViewHolder);
        void onSwiped(int position);
    }

    private final ItemTouchHelperContract adapter;

    public SetlistTouchHelper(ItemTouchHelperContract adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Zero swipe flags, together with isItemViewSwipeEnabled returning false, keep rows from
        // being swiped.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper that the adapter moved the row, so it carries the
        // drag on from the new position.
        adapter.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The view holder is null when a drag ends; clearView reports that end.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof SetlistAdapter.MyViewHolder) {
            adapter.onRowSelected((SetlistAdapter.MyViewHolder) viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The library's own cleanup of the dragged view runs first, then the adapter restyles the
        // row.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SetlistAdapter.MyViewHolder) {
            adapter.onRowClear((SetlistAdapter.MyViewHolder) viewHolder);
        }
    }
}
