/*
 * Adapts a Cursor to RecyclerView: the item count comes from the cursor, and the final
 * position-based bind moves the cursor, then hands it to the subclass's cursor-based bind.
 */
package com.welmenex.utils;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor: one item per row, and each row is bound with the cursor
 * moved to it.
 */
public abstract class CursorAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;

    public CursorAdapterBase(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Binds one row; the cursor is already moved to the holder's position.
     */
    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A row the cursor cannot reach is skipped, and the holder keeps its old content.
        if (cursor.moveToPosition(position)) {
            onBindViewHolder(holder, cursor);
        }
    }

    @Override
    public int getItemCount() {
        // A null cursor gives zero items, so RecyclerView asks for no bindings.
        return cursor == null ? 0 : cursor.getCount();
    }
}
