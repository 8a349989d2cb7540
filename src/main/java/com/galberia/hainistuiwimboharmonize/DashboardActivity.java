/*
 * Base for dashboard screens. In onCreate it either hides the action bar or works out once which
 * entry of getDashboardActivityNames this activity is, then attaches a content ad when the
 * subclass asks for one and refreshes ads. Its options menu adds a share action that is always
 * shown. Other items go to MenuActions before the superclass. Ad image drawables are released on
 * destroy.
 */
package com.galberia.hainistuiwimboharmonize;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Base class to add common dashboard behaviour (action bar, ads and share menu) to activities
 */
public abstract class DashboardActivity
        extends AndromoRecyclerActivity {
    /**
     * Subclass hook. When true, onCreate attaches a content ad to the view with id
     * contentAdLayout, so that view must exist by then.
     */
    protected abstract boolean shouldShowAds();

    /**
     * Subclass hook. When true, the action bar is hidden and dashboardIndex is not computed.
     */
    protected abstract boolean shouldHideActionBar();

    private ImageView adImage;
    /**
     * Zero-based position of this activity in getDashboardActivityNames. It stays -1 when no entry
     * matches.
     */
    int dashboardIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideActionBar()) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
        } else {
            // The search runs only while the index is unset. The listed names are relative, so
            // each one is prefixed with the package name and a dot before it is compared with the
            // runtime class name.
            if (dashboardIndex == -1) {
                int index = -1;
                String[] dashboardActivityClassNames = getDashboardActivityNames();
                String currentActivityClassName = this.getClass().getName();
                String dashboardClassPrefix = this.getPackageName() + ".";
                String fullClassName = null;
                for (int k = 0; k < dashboardActivityClassNames.length; k++) {
                    fullClassName = dashboardClassPrefix + dashboardActivityClassNames[k];
                    if (currentActivityClassName.equals(fullClassName)){
                        index = k;
                        break;
                    }
                }
                dashboardIndex = index;
            }
        }
        if (shouldShowAds()) {
            AdManager.attachContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
        // Runs whether or not an ad was attached.
        AdManager.update();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Added in code after the inflated menu, so the share item comes after the inflated items
        // unless their order values say otherwise.
        MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adImage != null) {
            adImage.setImageDrawable(null);
            adImage.setBackgroundDrawable(null);
            adImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            startActivity(ShareIntents.createShareIntent(this));
            return true;
        }
        // Items that MenuActions does not handle fall through to the superclass.
        return MenuActions.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
}
