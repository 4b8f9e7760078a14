/*
 * Shows the album's saved images one at a time in a zoomable view, with next/previous, delete,
 * wallpaper and share buttons. The image paths are read off the main thread by LoadImagePathsTask.
 * When that task finishes, navigate(-2) shows the image at the position passed in the arguments.
 * The fields imagePaths, currentPosition and currentImagePath are shared by the navigation,
 * loading and action code, and a single progress dialog serves both the path load and each image
 * load. Deleting a file reloads the whole path list, and wallpaper and share requests are passed
 * on to the host AlbumActivity.
 */
package com.welralio.tattoodesigns.album;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;

import com.android.progressview.ProgressDialogThread;
import com.welralio.tattoodesigns.AlbumActivity;
import com.welralio.tattoodesigns.R;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

public class AlbumImageDetailsFragment extends Fragment {
    /**
     * Album file paths. The list is cleared before each LoadImagePathsTask run and filled by its
     * doInBackground, so it is empty until the first run finishes.
     */
    private ArrayList<String> imagePaths = new ArrayList();
    private ImageView imageView;
    private ImageLoader imageLoader;
    private PhotoViewAttacher zoomAttacher;
    private FrameLayout nextButton;
    private FrameLayout previousButton;
    private FrameLayout shareButton;
    private FrameLayout deleteButton;
    private FrameLayout wallpaperButton;
    private TextView emptyView;
    /**
     * Index into imagePaths of the image on screen. It starts from the "image_position" argument,
     * or 0 when that is absent.
     */
    private int currentPosition = 0;
    /**
     * Stays null until navigate first finds a path in range, and the action buttons ignore taps
     * while it is null.
     */
    private String currentImagePath;
    private String logTag = getClass().getSimpleName();
    /**
     * Created on the first showProgress(true) and reused after that, so the path task and the
     * image loader show and hide the same dialog.
     */
    private ProgressDialogThread progressDialog;
    /**
     * Holds at most one delete confirmation, because showDeleteDialog closes any earlier one
     * before building a new one.
     */
    private AlertDialog alertDialog;
    private DialogHelper messageHelper = new DialogHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The option items are un-hidden only when the host is an AlbumActivity; any other host
        // skips this step.
        if (getActivity() instanceof AlbumActivity) {
            AlbumActivity activity = (AlbumActivity) getActivity();
            if (activity != null) {
                activity.setOptionItemHidden(false);
            }
        }

        if (getArguments() != null) {
            if (getArguments().containsKey("image_position")) {
                currentPosition = getArguments().getInt("image_position", 0);
                Logger.debug(logTag, "image_position::" + currentPosition);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_image_details, container, false);

        // loadImage and resetImageView both use imageLoader, so it is fetched before any
        // navigation can run.
        initImageLoader();

        emptyView = (TextView) view.findViewById(R.id.txtEmptyFavorites);
        emptyView.setText(R.string.no_created_images);
        emptyView.setVisibility(View.GONE);

        nextButton = (FrameLayout) view.findViewById(R.id.btNext);
        nextButton.setOnClickListener(navigationClickListener);
        previousButton = (FrameLayout) view.findViewById(R.id.btPrevious);
        previousButton.setOnClickListener(navigationClickListener);

        shareButton = (FrameLayout) view.findViewById(R.id.btShare);
        shareButton.setOnClickListener(actionClickListener);

        TextView txtShare = (TextView) view.findViewById(R.id.txtShare);
        txtShare.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_share_white_24dp, 0, 0);
        txtShare.setText(R.string.whatsapp);

        deleteButton = (FrameLayout) view.findViewById(R.id.btDelete);
        deleteButton.setOnClickListener(actionClickListener);

        wallpaperButton = (FrameLayout) view.findViewById(R.id.btWallpaper);
        wallpaperButton.setOnClickListener(actionClickListener);

        imageView = (ImageView) view.findViewById(R.id.image);
        zoomAttacher = new PhotoViewAttacher(imageView);
        zoomAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The preference defaults to true, so the arrows are shown unless the stored value is
        // false.
        if (AppUtils.getBoolean(getActivity(), "set_dashboard_next_previous", true)) {
            nextButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
        }

        try {
            // The list is cleared before the task appends to it, so creating the view again does
            // not duplicate the paths.
            imagePaths.clear();
            new LoadImagePathsTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    private void initImageLoader() {
        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void showNextImage() {
        // The last valid index is size - 1. For example, with 5 paths and position 4 nothing
        // happens, and with an empty list the bound is -1, so the position never moves.
        if (currentPosition < imagePaths.size() - 1) {
            navigate(1);
        }
    }

    private void showPreviousImage() {
        if (currentPosition > 0) {
            navigate(-1);
        }
    }

    // 1 = next, -1 = previous, 0 = first; any other value reloads the current position
    private void navigate(int direction) {
        try {
            // Resetting first cancels any pending load and shows the placeholder, so the old image
            // never stays up while the new one loads.
            resetImageView();
            if (direction == 1) {
                currentPosition++;
            } else if (direction == -1) {
                currentPosition--;
            } else if (direction == 0) {
                currentPosition = 0;
            }

            Logger.debug(logTag, "current startPos is " + currentPosition);
            // If the position is out of range, the else branch undoes the step. For example,
            // position 7 with 5 paths under -2 stays at 7 and only the message is shown.
            if (imagePaths.size() > currentPosition) {
                currentImagePath = imagePaths.get(currentPosition);

                loadImage();
            } else {
                if (direction == 1) {
                    currentPosition--;
                } else if (direction == -1) {
                    currentPosition++;
                } else if (direction == 0) {
                    currentPosition = 0;
                }

                messageHelper.showMessage(getActivity(), getString(R.string.no_next_prev_image_msg));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void loadImage() {
        // The absolute path is turned into a file URI for the image loader, and the old bitmap is
        // cleared before loading starts.
        imageView.setImageBitmap(null);
        imageLoader.displayImage("file:///" + currentImagePath, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                showProgress(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    showProgress(false);

                    // The attacher re-measures for the new drawable and then zooms to its minimum
                    // scale, so each image opens fully fitted instead of keeping the previous
                    // image's zoom.
                    zoomAttacher.update();
                    zoomAttacher.setScale(zoomAttacher.getMinimumScale());
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                try {
                    // The failure details only go to the log; the user sees only the generic
                    // internal error message.
                    Logger.debug(logTag, "failReason getCause:" + failReason.getCause());
                    Logger.debug(logTag, "failReason getType:" + failReason.getType());

                    showProgress(false);
                    messageHelper.showMessage(getActivity(), AlbumImageDetailsFragment.this.getString(R.string.internal_error));
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                showProgress(true);
            }
        });
    }

    /**
     * Passing true creates the dialog if needed and runs it; passing false dismisses it only if it
     * was ever created. Any failure in either case is logged and not rethrown.
     */
    private void showProgress(boolean show) {
        if (show) {
            try {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialogThread(getActivity());
                }
                progressDialog.run();
            } catch (Exception e) {
                try {
                    Logger.error(e);
                } catch (Exception e2) {
                    Logger.error(e2);
                }
            }
        } else {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                try {
                    Logger.error(e);
                } catch (Exception e2) {
                    Logger.error(e2);
                }
            }
        }
    }

    private void setWallpaper(String srcPath) {
        // On a device that cannot set wallpaper, an alert is shown and nothing is passed to the
        // activity.
        if (!AppUtils.canSetWallpaper(getActivity())) {
            messageHelper.showAlert(getActivity(), getString(R.string.main_menu_setwallpaper), getString(R.string.no_wallpaper_message), false);
            return;
        }

        if (getActivity() instanceof AlbumActivity) {
            AlbumActivity activity = (AlbumActivity) getActivity();
            if (activity != null) {
                activity.handleImageAction(getActivity(), srcPath, "set_wallpaper");
            }
        }
    }

    /**
     * The dialog is dismissed if showing, then cancelled and dropped, so the next confirmation
     * starts from a new builder.
     */
    private void dismissAlertDialog() {
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog.cancel();
                alertDialog = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void showDeleteDialog(final String imagePath) {
        try {
            dismissAlertDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.delete_image_title);// Setting Dialog Title
            builder.setMessage(R.string.delete_image_message);
            builder.setCancelable(true);
            // Delete and cancel buttons
            builder.setPositiveButton(R.string.delete, (dialog, id) -> deleteImage(imagePath, dialog, id));
            builder.setNegativeButton(R.string.cancel, (dialog, id) -> dismissDialog(dialog, id));
            // Showing Alert Message
            alertDialog = builder.create();
            alertDialog.show();

            // The buttons are coloured only after show(): the delete and cancel buttons above.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(AlbumImageDetailsFragment.this.getResources().getColor(R.color.colorAccent3));
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(AlbumImageDetailsFragment.this.getResources().getColor(R.color.colorAccent3));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The confirmation is closed first. If the file no longer exists, nothing else happens and the
     * list is not reloaded.
     */
    private void deleteImage(final String imagePath, DialogInterface dialog, int id) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }

            if (AppUtils.fileExists(imagePath)) {
                File fileToDelete = new File(imagePath);
                AppUtils.deleteFile(getActivity(), fileToDelete);
                try {
                    // The position steps back one, with 0 as the floor, and the reload then shows
                    // it via navigate(-2). For example, deleting index 3 of 5 shows index 2 of the
                    // remaining 4, and deleting index 0 stays at 0, which now holds the former
                    // second image.
                    currentPosition--;
                    if (currentPosition < 0) {
                        currentPosition = 0;
                    }

                    imagePaths.clear();
                    new LoadImagePathsTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Static because it needs nothing from the fragment; it only closes the dialog, and a failure
     * is logged.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every action needs a shown image, so taps before the first successful navigate are
            // ignored.
            if (currentImagePath == null) return;

            if (v == deleteButton) {
                showDeleteDialog(currentImagePath);
            } else if (v == wallpaperButton) {
                setWallpaper(currentImagePath);
            } else if (v == shareButton) {
                // This button shares only through the WhatsApp package; when that app is absent, a
                // message is shown instead. The general share goes through shareCurrentImage.
                if (AppUtils.isAppInstalled(getActivity(), "com.whatsapp")) {// Check if installed
                    if (getActivity() instanceof AlbumActivity) {
                        AlbumActivity activity = (AlbumActivity) getActivity();
                        if (activity != null) {
                            activity.handleImageAction(getActivity(), currentImagePath, "com.whatsapp");
                        }
                    }
                } else {
                    messageHelper.showMessage(getActivity(), getString(R.string.connect_wts));
                }
            }
        }
    };

    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == nextButton) {
                showNextImage();
            } else if (v == previousButton) {
                showPreviousImage();
            }
        }
    };

    /**
     * Being an inner class, the task keeps a reference to the fragment and reads and writes its
     * imagePaths and emptyView directly; the lint warning about this is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadImagePathsTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog appears on the main thread before the background read begins.
            showProgress(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // If the read throws, the error is logged and the list keeps whatever was added,
                // possibly nothing, which onPostExecute then shows as the empty view.
                imagePaths.addAll(AppUtils.getAlbumImagePaths());
                Logger.debug(logTag, "albumImageDatas size:" + imagePaths.size());
            } catch (Exception e) {
                Logger.error(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            showProgress(false);

            // With paths present, the empty text is hidden and navigate(-2) shows currentPosition
            // unchanged. With no paths, only the empty text is shown and currentImagePath keeps
            // its last value.
            if (imagePaths.size() > 0) {
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }

                navigate(-2);
            } else {
                if (emptyView.getVisibility() == View.GONE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Public, so it can be called from outside the fragment. It does nothing while no image has
     * been shown or when the host is not an AlbumActivity.
     */
    public void shareCurrentImage() {
        if (currentImagePath != null) {
            if (getActivity() instanceof AlbumActivity) {
                AlbumActivity activity = (AlbumActivity) getActivity();
                if (activity != null) {
                    activity.shareImage(getActivity(), currentImagePath);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any display still pending for imageView and puts back the placeholder before the
        // fragment is torn down.
        try {
            resetImageView();
        } catch (Exception e) {
            Logger.error(e);
        }

        super.onDestroy();
    }

    /**
     * Shows the placeholder, clears the view's tag and cancels the loader's task for this view.
     * Exceptions are printed and not rethrown, for instance when the view was never inflated.
     */
    private void resetImageView() {
        try {
            imageView.invalidate();
            imageView.setImageResource(R.drawable.placeholder_new);
            imageView.setTag(null);
            imageLoader.cancelDisplayTask(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fixed tag string, separate from the simple class name stored in logTag for logging.
     */
    public static String getFragmentTag() {
        return "AlbumImgDetailsFragment";
    }
}
