package app.feed2;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter initialized with a {@link android.database.Cursor} used to populate the views
 * bound by this adapter
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter {
    /** The Cursor bound to this adapter */
    private Cursor cursor;
    /** The index of the _id column in the cursor */
    private int rowIdColumn;
    /** Flag indicating whether data is valid **/
    private boolean dataValid;
    /** Observer to watch for changes to the cursor */
    private final DataSetObserver observer;
    /** The context */
    private final Context context;

    /**
     * Creates an adapter over the given cursor
     *
     * @param context the context
     * @param cursor the cursor
     */
    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        dataValid = cursor != null;
        // getColumnIndex gives -1 when the cursor has no _id column. swapCursor uses
        // getColumnIndexOrThrow instead and fails on such a cursor.
        rowIdColumn = dataValid ? this.cursor.getColumnIndex("_id") : -1;
        observer = new ChangeObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Return the cursor
     *
     * @return cursor
     */
    public Cursor getCursor() {
        return this.cursor;
    }

    /**
     * Swaps the cursor associated with this adapter
     *
     * @param cursor the new cursor
     * @return the old cursor
     */
    public Cursor swapCursor(Cursor cursor) {
        // Passing the current cursor returns null rather than the cursor itself, so a caller that
        // closes the returned cursor never closes the one still in use.
        if (cursor == this.cursor) {
            return null;
        }
        Cursor oldC = this.cursor;
        if (oldC != null && observer != null) {
            // Unregister from the old cursor so its later changes no longer flip dataValid or
            // refresh this adapter.
            oldC.unregisterDataSetObserver(observer);
        }
        this.cursor = cursor;
        if (cursor != null) {
            if (observer != null) {
                cursor.registerDataSetObserver(observer);
            }
            rowIdColumn = cursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        // The old cursor is returned without being closed; closing it is up to the caller.
        return oldC;
    }

    @Override
    public int getItemCount() {
        // Returns zero while invalidated or without a cursor, even if the cursor still reports
        // rows.
        if (dataValid && cursor != null) {
            return cursor.getCount();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Adapter positions go through getCursorPosition; a position with no matching row yields
        // id 0.
        if (dataValid && cursor != null && cursor.moveToPosition(getCursorPosition(position))) {
            // we're checking for valid cursor position above
            //noinspection ConstantConditions
            return cursor.getLong(rowIdColumn);
        }
        return 0;
    }

    /**
     * Maps an adapter position to the matching cursor row
     */
    public abstract int getCursorPosition(int position);

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only article holders move the cursor. Other holders get it at whatever row it was left
        // on. bindCursorRow always receives the adapter position, not the cursor row.
        if(holder instanceof FeedAdapter.ArticleHolder) {
            int cursorPosition = getCursorPosition(position);
            if (!dataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }

            if (!cursor.moveToPosition(cursorPosition)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        }
        bindCursorRow(holder, cursor, position);
    }

    /**
     * Called by bind method
     */
    public abstract void bindCursorRow(RecyclerView.ViewHolder holder, Cursor cursor, int pos);

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Every call turns stable ids on, whatever the argument.
        super.setHasStableIds(true);
    }

    /**
     * A change marks the data valid and an invalidation hides every row through getItemCount; both
     * trigger a full refresh.
     */
    private class ChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
