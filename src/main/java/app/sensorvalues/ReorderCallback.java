/*
 * Drag-to-reorder behaviour for a RecyclerView of sensor value rows. Rows move only up or down,
 * and the held row is highlighted until it is released. Each step of a move is reported to the
 * listener as a pair of adapter positions.
 */
package app.sensorvalues;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ReorderCallback extends ItemTouchHelper.Callback {

    public interface ItemMoveListener {
        public void onItemMove(int fromPos, int toPos);
    }

    private final ItemMoveListener listener;

    public ReorderCallback(ItemMoveListener listener){
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // When a drag ends, the holder passed in is null and fails this test, so only the start of
        // a drag highlights.
        if (viewHolder instanceof SensorValueViewHolder) {
            SensorValueViewHolder holder = (SensorValueViewHolder) viewHolder;
            holder.highlight();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof SensorValueViewHolder) {
            SensorValueViewHolder holder = (SensorValueViewHolder) viewHolder;
            holder.clearHighlight();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // No swipe directions are given, so rows cannot be swiped even though swiping is reported
        // as enabled.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long press does not start a drag; it has to be started explicitly through the
        // ItemTouchHelper.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move was accepted, so dragging continues from
        // the target position.
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Not implemented
    }
}
