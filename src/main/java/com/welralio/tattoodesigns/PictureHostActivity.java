/*
 * Keeps the share item's visibility in a field so it can be set before the menu exists, and
 * applies it both in setOptionItemHidden and when onCreateOptionsMenu inflates the menu. The up
 * arrow and the share item are routed to back and to the subclass's shareDetails. Back also pops
 * the fragment back stack.
 */
package com.welralio.tattoodesigns;

import android.view.Menu;
import android.view.MenuItem;

/**
 * A screen of picture lists that opens one picture's details, whose share item sits in the menu:
 * the album and the dashboard. Every screen, the first included, is on the back stack.
 */
public abstract class PictureHostActivity extends LocalBaseActivity {

    /**
     * Null until onCreateOptionsMenu runs; this tells setOptionItemHidden whether to apply the
     * visibility now or leave it for menu creation.
     */
    private Menu optionsMenu;
    /**
     * Starts false, so the share item stays hidden until a subclass calls
     * setOptionItemHidden(false).
     */
    private boolean shareVisible;

    /**
     * Shares the picture that the details screen shows, when it is there.
     */
    protected abstract void shareDetails();

    /**
     * true (a list screen, or back) hides the share item of the details screen; false shows it.
     * The screens call this from onCreate, before the menu may exist, so the state is kept.
     */
    public void setOptionItemHidden(boolean hidden) {
        shareVisible = !hidden;
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.menu_share).setVisible(shareVisible);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        optionsMenu = menu;
        menu.findItem(R.id.menu_share).setVisible(shareVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.menu_share) {
            shareDetails();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Once the back stack is empty the screen closes.
     */
    @Override
    public void onBackPressed() {
        setOptionItemHidden(true);
        // The first call pops the top back-stack entry. If that leaves the stack empty, the second
        // call finishes the activity. Example: with only the list on the stack, 1 becomes 0 and
        // the screen closes instead of showing an empty container.
        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }
    }
}
