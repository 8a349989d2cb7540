/*
 * Base screen for list-based activities: it inflates the recycler layout and keeps its
 * RecyclerView in a protected field for subclasses to give a layout manager and an adapter. The
 * field is null until onCreate has run, so subclasses must call super.onCreate first.
 */
package com.galberia.hainistuiwimboharmonize;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * An activity that shows a RecyclerView, with the ad slot below it.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    protected RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, which otherwise finds no view and leaves
        // recyclerView null.
        setContentView(R.layout.activity_recycler);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    /**
     * The simple class names of the dashboard's screens, in dashboard order.
     */
    String[] getDashboardActivityNames() {
        return getResources().getStringArray(R.array.dashboard_activity_names);
    }
}
