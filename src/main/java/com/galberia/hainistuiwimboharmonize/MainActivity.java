/*
 * Fills the dashboard's RecyclerView in a two-column grid, with one row per entry of
 * getDashboardActivityNames, titled from the parallel dashboard_activity_labels array.
 */
package com.galberia.hainistuiwimboharmonize;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: the dashboard, a grid of the player screens. A tap opens that screen.
 */
public class MainActivity extends DashboardActivity {
    @Override
    protected boolean shouldShowAds() {
        return false;
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arrays are indexed by adapter position, so labels must have at least as many
        // entries as names.
        final String[] names = getDashboardActivityNames();
        final String[] labels = getResources().getStringArray(R.array.dashboard_activity_labels);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(new RowAdapter() {
            @Override
            void bind(Row row, int position) {
                row.title.setText(labels[position]);
            }

            @Override
            void onClick(View view, int position) {
                // Each name is a class name relative to the package, resolved by prefixing
                // getPackageName() and a dot.
                startActivity(new Intent().setClassName(MainActivity.this, getPackageName() + "." + names[position]));
            }

            @Override
            public int getItemCount() {
                return names.length;
            }
        });
    }
}
