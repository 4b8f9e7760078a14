/*
 * Starts on the album list and swaps in the details screen when a picture is chosen. The menu's
 * share item reaches the details fragment through the tag under which it was added.
 */
package com.welralio.tattoodesigns;

import android.os.Bundle;

import com.welralio.tattoodesigns.album.AlbumImageDetailsFragment;
import com.welralio.tattoodesigns.album.AlbumImageListFragment;

/**
 * The album of saved pictures: the pages of the list, then one picture's details, whose share
 * item sits in the menu.
 */
public class AlbumActivity extends PictureHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.home_album);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            // This runs only on a fresh start, because after recreation the fragment manager
            // restores the screens itself and adding the list again would stack a second copy.
            replaceFragment(new AlbumImageListFragment(), AlbumImageListFragment.getFragmentName());
        }
    }

    @Override
    protected void shareDetails() {
        // Looked up by the same tag that replaceFragment stored; it is null while the list is
        // showing, so sharing does nothing there.
        AlbumImageDetailsFragment detailsFragment = (AlbumImageDetailsFragment) getSupportFragmentManager()
                .findFragmentByTag(AlbumImageDetailsFragment.getFragmentTag());
        if (detailsFragment != null) {
            detailsFragment.shareCurrentImage();
        }
    }

    /**
     * position indexes AppUtils.getAlbumImagePaths(), the list both fragments read.
     */
    public void onImageSelected(final int position) {
        // Slot 1 is passed for the interstitial hook; runAction as shown runs the action at once.
        runAction(() -> {
            AlbumImageDetailsFragment detailsFragment = new AlbumImageDetailsFragment();
            Bundle bundle = new Bundle();
            // The chosen index travels to the details screen in its arguments under
            // image_position.
            bundle.putInt("image_position", position);
            detailsFragment.setArguments(bundle);
            replaceFragment(detailsFragment, AlbumImageDetailsFragment.getFragmentTag());
        }, 1);
    }
}
