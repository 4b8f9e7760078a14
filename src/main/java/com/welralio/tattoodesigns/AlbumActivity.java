package com.welralio.tattoodesigns;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.welralio.tattoodesigns.album.AlbumImageDetailsFragment;
import com.welralio.tattoodesigns.album.AlbumImageListFragment;

/**
 * The album of saved pictures: the pages of the list, then one picture's details, whose share
 * item sits in the menu.
 */
public class AlbumActivity extends LocalBaseActivity {

    private Menu optionsMenu;
    private boolean isListShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.home_album);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            replaceFragment(new AlbumImageListFragment(), AlbumImageListFragment.getFragmentName());
        }
    }

    @Override
    public void onBackPressed() {
        setOptionItemVisible(true);
        super.onBackPressed();
        // The list is on the back stack too: once it is popped the screen closes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album, menu);
        optionsMenu = menu;
        setOptionItemVisible(isListShown);
        return true;
    }

    /**
     * true (the list) hides the share item and false (the details) shows it; the flag is kept
     * for a menu that is made later.
     */
    public void setOptionItemVisible(boolean isFromBack) {
        isListShown = isFromBack;
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.menu_share).setVisible(!isFromBack);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.menu_share) {
            AlbumImageDetailsFragment detailsFragment = (AlbumImageDetailsFragment) getSupportFragmentManager()
                    .findFragmentByTag(AlbumImageDetailsFragment.getFragmentTag());
            if (detailsFragment != null) {
                detailsFragment.openCurrentImage();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * position indexes AppUtils.getAlbumImagePaths(), the list both fragments read.
     */
    public void onImageSelected(final int position) {
        runAction(() -> {
            AlbumImageDetailsFragment detailsFragment = new AlbumImageDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("image_position", position);
            detailsFragment.setArguments(bundle);
            replaceFragment(detailsFragment, AlbumImageDetailsFragment.getFragmentTag());
        }, 1);
    }
}
