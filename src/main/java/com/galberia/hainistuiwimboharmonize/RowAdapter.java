/*
 * Builds list rows from R.layout.list_item and leaves row content and tap handling to subclasses.
 * onCreateViewHolder inflates a Row, which looks up its three TextViews once, and attaches a click
 * listener that reports the row's position at the moment of the click. onBindViewHolder only
 * forwards to bind.
 */
package com.galberia.hainistuiwimboharmonize;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of R.layout.list_item (title, description, status) for a RecyclerView.
 */
abstract class RowAdapter extends RecyclerView.Adapter<RowAdapter.Row> {
    static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            status = (TextView) view.findViewById(R.id.status);
        }
    }

    abstract void bind(Row row, int position);

    abstract void onClick(View view, int position);

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        final Row row = new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not captured when the row is
                // created, because a recycled holder shows different items over its life.
                int position = row.getAdapterPosition();
                // NO_POSITION means the row is being removed or the data changed without a new
                // layout yet, so the click is dropped rather than reported for a stale position.
                if (position != RecyclerView.NO_POSITION)
                    RowAdapter.this.onClick(v, position);
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        bind(row, position);
    }
}
