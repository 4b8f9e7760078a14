/*
 * Shows one image of a category full screen with pinch zoom and lets the user page through the
 * category or download, wallpaper or share the current item. The item list and total count are
 * held by MyApplication and copied into imageDataList when the view is built. navigate moves
 * imagePosition and either shows an item already in the list or posts a request;
 * ImagesResponseHandler keeps the body in responseBody, and ImagesLoadTask parses it, stores it in
 * CategoryDatabase and publishes it back. An action on an item without a saved file goes through
 * prepareShare, ImageSaveTask and handleSavedImage, which branches on share_type. onFailure rolls
 * the position back and clears pendingDirection, so the load task that onFinish still starts does
 * not undo the move a second time.
 */
package com.welralio.tattoodesigns.dashboard;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.objects.ImageDataQueue;
import com.android.progressview.ProgressDialogThread;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.welralio.tattoodesigns.DashboardActivity;
import com.welralio.tattoodesigns.MyApplication;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.api.ApiRequests;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.welralio.tattoodesigns.ai.CategoryDatabase;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.google.gson.reflect.TypeToken;
import com.welralio.tattoodesigns.utils.AppConstants;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;
import uk.co.senab.photoview.PhotoViewAttacher;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class DashboardDetailsFragment extends androidx.fragment.app.Fragment {
    private String logTag = getClass().getSimpleName();
    /**
     * Shows the no-network, failure and result messages for every path in this fragment.
     */
    private DialogHelper messageDialog = new DialogHelper();
    /**
     * Working copy of the list held by MyApplication; ImagesLoadTask appends pages to it, writes
     * it back with storeImageList and reloads it with restoreImageList.
     */
    private ArrayList<ImageData> imageDataList = new ArrayList<>();
    /**
     * Index into imageDataList of the item on screen; it is also passed as a string to
     * ApiRequests.createImagesParams when more items are requested.
     */
    private int imagePosition = 0;
    /**
     * Size of the whole category, from MyApplication or CategoryDatabase. goNext, navigate and
     * loadCurrentOrNext all stop at totalCount - 1, so while it is 0 nothing loads: position 0 is
     * already greater than -1.
     */
    private int totalCount = 0;
    /**
     * Replaced on every request; the previous client's requests are cancelled first, and onDestroy
     * cancels the last one.
     */
    private AsyncHttpClient httpClient;
    /**
     * Last ImagesLoadTask started, kept only so onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Boolean> loadTask;
    private String parentId;
    private String categoryId;
    /**
     * Raw body of the last successful response, written by ImagesResponseHandler.onSuccess and
     * read on the background thread of ImagesLoadTask.
     */
    private String responseBody;
    private Type categoryType;
    private Category category;
    /**
     * Blocking spinner shown while an image is fetched for saving; progressView below covers page
     * and display loads.
     */
    private ProgressDialog progressDialog;
    private ProgressDialogThread progressView;
    private ImageLoader imageLoader;
    private PhotoViewAttacher photoAttacher;
    private ImageView imageView;
    /**
     * Item on screen and the target of every action; actionClickListener ignores clicks while it
     * is null.
     */
    private ImageData currentImage;
    private TextView emptyText;
    private TextView actionText;
    private FrameLayout downloadButton;
    private FrameLayout wallpaperButton;
    private FrameLayout shareButton;
    private FrameLayout nextButton;
    private FrameLayout prevButton;
    /**
     * Set by the presence of notify_open; with currentImage it makes onCreateView show only that
     * item and hide paging.
     */
    private boolean fromNotification = false;
    /**
     * Routes the download, wallpaper and share buttons; the next and previous buttons use
     * navClickListener instead.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (currentImage != null) {
                if (v == downloadButton) {
                    // An item that AppUtils.isImageSaved reports as saved is not fetched again: its saved
                    // file goes to AppUtils.scanFile and the label is refreshed instead.
                    if (AppUtils.isImageSaved(getActivity(), currentImage)) {
                        String sdcardPath = AppUtils.getSavedImagePath(currentImage);
                        if (sdcardPath != null && sdcardPath.length() > 0) {
                            File sdcardFile = new File(sdcardPath);
                            AppUtils.scanFile(getActivity(), sdcardFile);
                        }
                        updateActionText();
                        return;
                    }
                    downloadImage();
                } else if (v == wallpaperButton) {
                    setAsWallpaper();
                } else if (v == shareButton) {
                    shareToWhatsapp();
                }
            }
        }
    };
    /**
     * Paging clicks; goNext and goPrevious bound the position, so a tap at either end does
     * nothing.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (v == nextButton) {
                goNext();
            } else if (v == prevButton) {
                goPrevious();
            }

        }
    };
    /**
     * Direction of the request in flight, read by ImagesLoadTask.onPostExecute to undo the move on
     * failure; -2 matches none of 1, -1 or 0, so nothing is undone.
     */
    private int pendingDirection = -2;
    /**
     * Default only; replaced from AppConstants.getScreenWidth when the view is built, and passed to
     * ApiRequests.getImageUrl to pick the displayed image's path.
     */
    private int imageWidth = 720;

    /**
     * The public no-argument constructor lets the framework recreate the fragment; all input comes
     * from the arguments bundle.
     */
    public DashboardDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the host's option items again whenever this fragment is created inside a
        // DashboardActivity.
        if (this.getActivity() instanceof DashboardActivity) {
            DashboardActivity dashboardActivity = (DashboardActivity) this.getActivity();
            if (dashboardActivity != null) {
                dashboardActivity.setOptionItemHidden(false);
            }
        }

        // Every argument is optional; parent_id and category_id fall back to AppConstants.getDefaultId when
        // missing or when there are no arguments at all.
        if (this.getArguments() != null && this.getArguments().containsKey("parent_id")) {
            this.parentId = this.getArguments().getString("parent_id");
        } else {
            this.parentId = AppConstants.getDefaultId(this.getActivity());
        }

        if (this.getArguments() != null && this.getArguments().containsKey("category_id")) {
            this.categoryId = this.getArguments().getString("category_id");
        } else {
            this.categoryId = AppConstants.getDefaultId(this.getActivity());
        }

        // image_data holds the item as JSON.
        if (this.getArguments() != null && this.getArguments().containsKey("image_data")) {
            // Gson rebuilds the item from its JSON; onCreateView shows it directly only when
            // notify_open is also present, otherwise the list position decides the item.
            String image_data = this.getArguments().getString("image_data");
            Gson parser = new Gson();
            this.currentImage = parser.fromJson(image_data, ImageData.class);
        }

        // A missing value leaves imagePosition at 0, the first item.
        if (this.getArguments() != null && this.getArguments().containsKey("image_position")) {
            this.imagePosition = this.getArguments().getInt("image_position", 0);
            Logger.debug(this.logTag, "image_position::" + this.imagePosition);
        }

        if (this.getArguments() != null && this.getArguments().containsKey("notify_open")) {
            // Only the key's presence matters; the string value is just logged.
            String notify_open = this.getArguments().getString("notify_open");
            Logger.debug(this.logTag, "notify_open::" + notify_open);
            this.fromNotification = true;
            if (this.getActivity() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = (DashboardActivity) this.getActivity();
                if (dashboardActivity != null) {
                    dashboardActivity.trackEvent("notify_open", "Image Details");
                }
            }
        }

        Logger.debug(this.logTag, "is_from_notification::" + this.fromNotification);

        // The flag is written before logAchievement is called, so the achievement is sent at most
        // once while the stored preference survives, and never from a host that is not a
        // DashboardActivity.
        boolean mobileLevelAchieved = AppUtils.getBoolean(this.getActivity(), "mobile_level_achieved", false);
        if (!mobileLevelAchieved) {
            AppUtils.putBoolean(this.getActivity(), "mobile_level_achieved", true);
            if (this.getActivity() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = (DashboardActivity) this.getActivity();
                if (dashboardActivity != null) {
                    dashboardActivity.logAchievement("Image Details");
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashbaord_details, container, false);
        // Must be set before displayImage or prepareShare use imageLoader; if ImageLoader.getInstance()
        // throws, the field stays null.
        this.initImageLoader();
        // Filling the list before loadCurrentOrNext runs lets imagePosition index the list shared
        // through MyApplication.
        this.restoreImageList(this.getActivity());
        // The screen width replaces the 720 default before any displayImage call builds an image
        // path.
        this.imageWidth = AppConstants.getScreenWidth(this.getActivity());
        this.emptyText = (TextView) rootView.findViewById(R.id.empty_text);
        this.emptyText.setText(R.string.text_no_content_available);
        // Hidden at start; ImagesLoadTask.onPostExecute shows it only after a failed load with an
        // empty list.
        this.emptyText.setVisibility(View.GONE);
        this.nextButton = (FrameLayout) rootView.findViewById(R.id.next_button);
        this.nextButton.setOnClickListener(this.navClickListener);
        this.prevButton = (FrameLayout) rootView.findViewById(R.id.previous_button);
        this.prevButton.setOnClickListener(this.navClickListener);
        this.shareButton = (FrameLayout) rootView.findViewById(R.id.share_button);
        this.shareButton.setOnClickListener(this.actionClickListener);
        this.actionText = (TextView) rootView.findViewById(R.id.action_text);
        this.downloadButton = (FrameLayout) rootView.findViewById(R.id.download_button);
        this.downloadButton.setOnClickListener(this.actionClickListener);
        this.wallpaperButton = (FrameLayout) rootView.findViewById(R.id.wallpaper_button);
        this.wallpaperButton.setOnClickListener(this.actionClickListener);
        this.imageView = (ImageView) rootView.findViewById(R.id.image);
        // The attacher adds pinch zoom to imageView; displayImage resets its scale after each
        // load.
        this.photoAttacher = new PhotoViewAttacher(this.imageView);
        this.photoAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A notification item is shown on its own with paging hidden, since it has no place in the
        // loaded list.
        if (this.currentImage != null && this.fromNotification) {
            this.nextButton.setVisibility(View.GONE);
            this.prevButton.setVisibility(View.GONE);
            this.displayImage();
        } else {
            // Paging buttons default to visible when the preference was never stored.
            boolean dashboardNext = AppUtils.getBoolean(this.getActivity(), "set_dashboard_next_previous", true);
            if (dashboardNext) {
                this.nextButton.setVisibility(View.VISIBLE);
                this.prevButton.setVisibility(View.VISIBLE);
            } else {
                this.nextButton.setVisibility(View.GONE);
                this.prevButton.setVisibility(View.GONE);
            }
            this.loadCurrentOrNext();
        }


        return rootView;
    }


    /**
     * Shares through DashboardActivity.shareImage when a saved file path exists; an item saved
     * without a path, or not saved at all, is fetched and saved with share_type 3, and
     * handleSavedImage then calls shareImage with the new path.
     */
    public void shareCurrentImage() {
        if (this.currentImage != null) {
            if (AppUtils.isImageSaved(this.getActivity(), this.currentImage)) {
                String sdcardPath = AppUtils.getSavedImagePath(this.currentImage);
                if (sdcardPath == null || sdcardPath.length() <= 0) {
                    ImageDataQueue queue = new ImageDataQueue();
                    queue.photo = this.currentImage;
                    queue.share_type = 3;
                    try {
                        String value = AppUtils.getAlbumDirectory(this.getActivity(), true);
                        // prepareShare runs only when AppUtils.getAlbumDirectory(getActivity(), true) returns a non-empty
                        // string; null or empty ends the action with no message.
                        if (value != null && value.length() != 0) {
                            this.prepareShare(queue);
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                    return;
                }

                if (this.getActivity() instanceof DashboardActivity) {
                    DashboardActivity dashboardActivity = (DashboardActivity) this.getActivity();
                    if (dashboardActivity != null) {
                        dashboardActivity.shareImage(this.getActivity(), sdcardPath);
                    }
                }
                return;
            }
        }

        // Reached for an unsaved item or a null currentImage; the null check makes the null case
        // do nothing.
        if (this.currentImage != null) {
            ImageDataQueue queue = new ImageDataQueue();
            queue.photo = this.currentImage;
            queue.share_type = 3;
            try {
                String value = AppUtils.getAlbumDirectory(this.getActivity(), true);
                if (value != null && value.length() != 0) {
                    this.prepareShare(queue);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

    }

    private void initImageLoader() {

        try {
            // A failure is only logged, leaving imageLoader null, so later displayImage and
            // prepareShare calls throw on it.
            this.imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * With totalCount 10 and imagePosition 9 the tap is ignored, since 9 < 9 is false.
     */
    private void goNext() {
        if (this.imagePosition < this.totalCount - 1) {
            this.navigate(1);
        }

    }

    /**
     * At position 0 the tap is ignored, so the position never goes negative here.
     */
    private void goPrevious() {
        if (this.imagePosition > 0) {
            this.navigate(-1);
        }

    }

    private void loadCurrentOrNext() {
        try {

            // With totalCount 0 this returns at once, as position 0 is greater than -1.
            if (this.imagePosition > this.totalCount - 1) {
                return;
            }

            // An item already in the list is shown with no request; otherwise navigate(1) takes
            // over and may ask the server for more.
            if (this.imageDataList.size() > this.imagePosition) {
                this.currentImage = this.imageDataList.get(this.imagePosition);
                this.displayImage();
            } else {
                this.navigate(1);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Shows the item at imagePosition; an index past the list's end does nothing.
     */
    private void showImageFromList() {
        try {
            if (this.imageDataList.size() > this.imagePosition) {
                this.currentImage = this.imageDataList.get(this.imagePosition);
                this.displayImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // direction: 1 = next, -1 = previous, 0 = back to the start
    private void navigate(int direction) {
        try {

            // The position moves before the bound check, so requestImages sends the new index and
            // a failure must move it back.
            if (direction == 1) {
                ++this.imagePosition;
            } else if (direction == -1) {
                --this.imagePosition;
            } else if (direction == 0) {
                this.imagePosition = 0;
            }

            if (this.imagePosition > this.totalCount - 1) {
                return;
            }

            // An index already in the list is shown at once; otherwise a request goes out and the
            // direction is kept for a rollback.
            if (this.imageDataList.size() > this.imagePosition) {
                this.showImageFromList();
            } else {
                this.requestImages(direction);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    private void requestImages(int direction) {
        // Stored before the network check; ImagesLoadTask reads it to undo the move when the load
        // fails.
        this.pendingDirection = direction;
        if (AppUtils.isNetworkAvailable(this.getActivity())) {
            try {
                RequestParams params = ApiRequests.createImagesParams(this.getActivity(), this.categoryId, String.valueOf(this.imagePosition));
                Logger.debug(this.logTag, "params:" + params);
                // Cancels the earlier request so only the newest handler writes responseBody.
                if (this.httpClient != null) {
                    this.httpClient.cancelRequests(this.getActivity(), true);
                }

                // In the loopj client false turns off the no-response retry fix, and 80 and 443
                // are the HTTP and HTTPS ports.
                this.httpClient = new AsyncHttpClient(false, 80, 443);
                AppUtils.configureClient(this.getActivity(), this.httpClient, true);
                // The handler gets the direction too, since onFailure undoes the move itself.
                this.httpClient.post(this.getActivity(), ApiRequests.getImagesEndpoint(), params, new DashboardDetailsFragment.ImagesResponseHandler(direction));
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            this.messageDialog.showAlert(this.getActivity(), this.getString(R.string.title_no_network), this.getString(R.string.message_no_network), false);
        }

    }

    private void storeImageList(Context context, ArrayList<ImageData> imageDataList, int totalCount) {
        try {
            // The cast assumes the application class is MyApplication; any failure is only logged
            // and nothing is stored.
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.setImageList(imageDataList);
            application.setTotalCount(totalCount);
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    private void restoreImageList(Context context) {
        try {
            MyApplication application = (MyApplication) context.getApplicationContext();
            // Clears first so the local list mirrors the application list rather than adding to
            // it; if the cast or getImageList fails, the list may be left empty.
            this.imageDataList.clear();
            this.imageDataList.addAll(application.getImageList());
            this.totalCount = application.getTotalCount();
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    private void displayImage() {
        // Clears the old bitmap so the previous item is not shown while the new one loads.
        this.imageView.setImageBitmap(null);
        Logger.debug(this.logTag, "required_height:" + this.imageWidth);
        // The width-sized URL is for display only; prepareShare fetches the path built without a
        // width for saving.
        String imagePath = ApiRequests.getImageUrl(this.currentImage, this.imageWidth);
        this.imageLoader.displayImage(imagePath, this.imageView, new ImageLoadingListener() {
            public void onLoadingStarted(String imageUri, View view) {
                DashboardDetailsFragment.this.showProgress(true);
                // Actions stay disabled until onLoadingComplete; after a cancel or failure they
                // stay disabled until another load completes.
                DashboardDetailsFragment.this.disableButtons();
            }

            public void onLoadingCancelled(String imageUri, View view) {
                DashboardDetailsFragment.this.showProgress(false);
            }

            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    DashboardDetailsFragment.this.showProgress(false);
                    // update makes the attacher read the new drawable, and the minimum scale shows
                    // the new image fully zoomed out.
                    DashboardDetailsFragment.this.photoAttacher.update();
                    DashboardDetailsFragment.this.photoAttacher.setScale(DashboardDetailsFragment.this.photoAttacher.getMinimumScale());
                    DashboardDetailsFragment.this.enableButtons();
                    updateActionText();
                } catch (Exception e) {
                    Logger.error(e);
                }

            }

            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                try {
                    Logger.debug(logTag, "failReason getCause:" + failReason.getCause());
                    Logger.debug(logTag, "failReason getType:" + failReason.getType());
                    showProgress(false);
                    // Buttons are not enabled again here, so no action can run on an image that
                    // did not load.
                    messageDialog.showMessage(getActivity(), DashboardDetailsFragment.this.getString(R.string.message_image_load_failed));
                } catch (Exception e) {
                    Logger.error(e);
                }

            }
        });
    }

    /**
     * Sets the download button's icon and label from AppUtils.isImageSaved for currentImage;
     * called after each display, save and rescan.
     */
    private void updateActionText() {
        this.actionText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.download_normal, 0, 0);
        this.actionText.setText(R.string.action_item_download);
        if (AppUtils.isImageSaved(this.getActivity(), this.currentImage)) {
            this.actionText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.download_selected, 0, 0);
            this.actionText.setText(R.string.action_item_downloaded);
        } else {
            this.actionText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.download_normal, 0, 0);
            this.actionText.setText(R.string.action_item_download);
        }
    }

    /**
     * Only the three action buttons change; the paging buttons stay usable during loads.
     */
    private void enableButtons() {
        this.downloadButton.setEnabled(true);
        this.wallpaperButton.setEnabled(true);
        this.shareButton.setEnabled(true);
    }

    private void disableButtons() {
        this.downloadButton.setEnabled(false);
        this.wallpaperButton.setEnabled(false);
        this.shareButton.setEnabled(false);
    }

    /**
     * The progress view is built once on first use; a failure is logged.
     */
    private void showProgress(boolean visibility) {
        try {

            if (visibility) {
                if (this.progressView == null) {
                    this.progressView = new ProgressDialogThread(this.getActivity());
                }

                // Runs the progress view each time it is shown; dismiss hides it without dropping
                // the instance, so it is reused.
                this.progressView.run();
            } else if (this.progressView != null) {
                this.progressView.dismiss();
            }
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    private void shareToWhatsapp() {
        // Offline comes first, so even a saved file is not shared without a network.
        if (!AppUtils.isNetworkAvailable(this.getActivity())) {
            this.messageDialog.showAlert(this.getActivity(), this.getString(R.string.title_no_network), this.getString(R.string.message_no_network), false);
        } else if (AppUtils.isImageSaved(this.getActivity(), this.currentImage)) {
            String sdcardPath = AppUtils.getSavedImagePath(this.currentImage);
            // A saved item with an empty path does nothing at all: no share and no message.
            if (sdcardPath != null && sdcardPath.length() > 0) {
                // The saved file goes to the com.whatsapp package through
                // DashboardActivity.handleImageAction; if the package is missing, only a message
                // is shown.
                if (AppUtils.isAppInstalled(this.getActivity(), "com.whatsapp")) {
                    if (this.getActivity() instanceof DashboardActivity) {
                        DashboardActivity dashboardActivity = (DashboardActivity) this.getActivity();
                        if (dashboardActivity != null) {
                            dashboardActivity.handleImageAction(this.getActivity(), sdcardPath, "com.whatsapp");
                        }
                    }
                } else {
                    this.messageDialog.showMessage(this.getActivity(), this.getString(R.string.message_whatsapp_not_installed));
                }
            }
        } else {
            // An unsaved item is fetched and saved first with share_type 2, and handleSavedImage
            // later does the same package check.
            ImageDataQueue queue = new ImageDataQueue();
            queue.photo = this.currentImage;
            queue.share_type = 2;
            try {
                String value = AppUtils.getAlbumDirectory(this.getActivity(), true);
                if (value != null && value.length() != 0) {
                    this.prepareShare(queue);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

    }

    private void setAsWallpaper() {
        // Same order as shareToWhatsapp: network check, then the saved file, else fetch and save
        // with share_type 1.
        if (!AppUtils.isNetworkAvailable(this.getActivity())) {
            this.messageDialog.showAlert(this.getActivity(), this.getString(R.string.title_no_network), this.getString(R.string.message_no_network), false);
        } else if (AppUtils.isImageSaved(this.getActivity(), this.currentImage)) {
            String sdcardPath = AppUtils.getSavedImagePath(this.currentImage);
            // As with sharing, a saved item whose path is empty gets no action and no message.
            if (sdcardPath != null && sdcardPath.length() > 0) {
                if (this.getActivity() instanceof DashboardActivity) {
                    DashboardActivity dashboardActivity = (DashboardActivity) this.getActivity();
                    if (dashboardActivity != null) {
                        dashboardActivity.handleImageAction(this.getActivity(), sdcardPath, "set_wallpaper");
                    }
                }
            }
        } else {
            ImageDataQueue queue = new ImageDataQueue();
            queue.photo = this.currentImage;
            queue.share_type = 1;
            try {
                String value = AppUtils.getAlbumDirectory(this.getActivity(), true);
                if (value != null && value.length() != 0) {
                    this.prepareShare(queue);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

    }

    private void downloadImage() {
        // This path always fetches and saves again; actionClickListener already handles items that
        // are saved.
        if (!AppUtils.isNetworkAvailable(this.getActivity())) {
            this.messageDialog.showAlert(this.getActivity(), this.getString(R.string.title_no_network), this.getString(R.string.message_no_network), false);
        } else {
            ImageDataQueue queue = new ImageDataQueue();
            queue.photo = this.currentImage;
            // share_type 0 picks the download loading message in prepareShare and the success
            // message in handleSavedImage.
            queue.share_type = 0;
            try {
                String value = AppUtils.getAlbumDirectory(this.getActivity(), true);
                if (value != null && value.length() != 0) {
                    this.prepareShare(queue);
                }
            } catch (Exception e) {
                Logger.error(e);
            }

        }
    }

    /**
     * Drops the parsed response state and resets the image view before super.onDestroy().
     */
    @Override
    public void onDestroy() {
        try {
            if (this.httpClient != null) {
                // Cancels the request so the response handler does not start a load task after the
                // fragment is gone.
                this.httpClient.cancelRequests(this.getActivity(), true);
            }
            if (this.loadTask != null) {
                // With cancel(false) a running doInBackground finishes, but AsyncTask then calls
                // onCancelled instead of onPostExecute, so the result is not shown.
                this.loadTask.cancel(false);
            }
            this.responseBody = null;
            this.categoryType = null;
            this.category = null;
            this.releaseImage();
        } catch (Exception e) {
            Logger.error(e);
        }

        super.onDestroy();
    }

    /**
     * Resets the view to the placeholder and clears its tag before passing it to imageLoader.cancelDisplayTask.
     */
    private void releaseImage() {
        try {
            this.imageView.invalidate();
            this.imageView.setImageResource(R.drawable.image_place_holder);
            this.imageView.setTag(null);
            this.imageLoader.cancelDisplayTask(this.imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String getFragmentTag() {
        // A fixed string, the same for every instance.
        return "DashboardDetailsFragment";
    }

    /**
     * The message is set only when the dialog is first built; later calls reuse that first
     * message. It is a spinner, and neither back nor an outside touch dismisses it.
     */
    private void showProgressDialog(boolean visibility, String message) {
        // A dialog already on screen is not shown again, and hiding one never created or not
        // showing does nothing.
        if (visibility) {
            try {

                if (this.progressDialog == null) {
                    // Built against the current activity once; the same dialog is reused for every
                    // later save.
                    this.progressDialog = new ProgressDialog(this.getActivity());
                    this.progressDialog.setCancelable(false);
                    this.progressDialog.setCanceledOnTouchOutside(false);
                    this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    this.progressDialog.setMessage(message);
                }

                if (this.progressDialog != null && !this.progressDialog.isShowing()) {
                    this.progressDialog.show();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        } else {
            try {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

    }

    /**
     * The path comes from ApiRequests.getImageUrl without the width used in displayImage; the save task
     * starts only when a non-null bitmap arrives.
     */
    private void prepareShare(final ImageDataQueue queue) {
        String imageUri = ApiRequests.getImageUrl(queue.photo);
        Logger.debug(this.logTag, "url_path:" + imageUri);
        // Dropping the cached copies from memory and disk makes loadImage fetch again rather than
        // serve a cached bitmap.
        MemoryCacheUtils.removeFromCache(imageUri, this.imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(imageUri, this.imageLoader.getDiskCache());
        this.imageLoader.loadImage(imageUri, new ImageLoadingListener() {
            public void onLoadingStarted(String imageUri, View view) {
                // Every share_type except 0 (download) shows the share loading message.
                String message = queue.share_type != 0
                        ? DashboardDetailsFragment.this.getString(R.string.message_loading_share)
                        : DashboardDetailsFragment.this.getString(R.string.message_loading_download);
                showProgressDialog(true, message);
            }

            // Clears both the progress view and the dialog, since either may be on screen.
            public void onLoadingCancelled(String imageUri, View view) {
                DashboardDetailsFragment.this.showProgress(false);
                showProgressDialog(false, "");
            }

            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    // The bitmap is written on a background thread; ImageSaveTask dismisses the
                    // dialog when it finishes.
                    DashboardDetailsFragment.ImageSaveTask task = new DashboardDetailsFragment.ImageSaveTask(queue, loadedImage);
                    task.execute();
                } else {
                    showProgressDialog(false, "");
                    messageDialog.showMessage(getActivity(), DashboardDetailsFragment.this.getString(R.string.message_image_load_failed));
                }

            }

            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showProgressDialog(false, "");
                messageDialog.showMessage(getActivity(), DashboardDetailsFragment.this.getString(R.string.message_image_load_failed));
            }
        });
    }

    /**
     * Runs on the main thread after a save: rescans the file, refreshes the download label, then
     * does the action the queue asked for.
     */
    private void handleSavedImage(ImageDataQueue queue) {
        String sdcardPath = AppUtils.getSavedImagePath(queue.photo);
        // An empty path ends here silently; the dialog was already dismissed by
        // ImageSaveTask.handleResult.
        if (sdcardPath != null && sdcardPath.length() > 0) {
            Logger.debug("sdcardPath", sdcardPath);
            File sdcardFile = new File(sdcardPath);
            AppUtils.scanFile(this.getActivity(), sdcardFile);
            this.updateActionText();
            if (this.getActivity() instanceof DashboardActivity) {
                DashboardActivity dashboardActivity = (DashboardActivity) this.getActivity();
                if (dashboardActivity != null) {
                    // share_type: 0 = download, 1 = wallpaper, 2 = WhatsApp, 3 = share
                    if (queue.share_type == 1) {
                        dashboardActivity.handleImageAction(this.getActivity(), sdcardPath, "set_wallpaper");
                    } else if (queue.share_type == 2) {
                        if (AppUtils.isAppInstalled(this.getActivity(), "com.whatsapp")) {
                            dashboardActivity.handleImageAction(this.getActivity(), sdcardPath, "com.whatsapp");
                        } else {
                            this.messageDialog.showMessage(this.getActivity(), this.getString(R.string.message_whatsapp_not_installed));
                        }
                    } else if (queue.share_type == 3) {
                        dashboardActivity.shareImage(this.getActivity(), sdcardPath);
                    } else {
                        // Any other share_type, including 0 from downloadImage, shows
                        // message_wallpaper_set_success.
                        this.messageDialog.showMessage(this.getActivity(), this.getString(R.string.message_wallpaper_set_success));
                    }
                }
            }
        }

    }

    /**
     * Parses responseBody on a background thread and writes to the fragment's fields from there;
     * onPostExecute on the main thread shows the result or rolls back.
     */
    @SuppressLint({"StaticFieldLeak"})
    private class ImagesLoadTask extends AsyncTask<Void, Void, Boolean> {
        private ImagesLoadTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress view before parsing; onPostExecute hides it again.
            DashboardDetailsFragment.this.showProgress(true);
        }

        // Returns false for a missing or unparsed body, statuscode 0 or any exception. With
        // statuscode 1 the result is true when items came, and for an empty page only while the
        // list size differs from the count read back from the database.
        protected Boolean doInBackground(Void... params) {
            try {
                // Built on each run with the fragment's activity; items and the total count are
                // stored under the pair categoryId and parentId.
                CategoryDatabase database = new CategoryDatabase(DashboardDetailsFragment.this.getActivity());
                if (DashboardDetailsFragment.this.responseBody != null && DashboardDetailsFragment.this.responseBody.length() > 0) {
                    Logger.debug(DashboardDetailsFragment.this.logTag, "response:" + DashboardDetailsFragment.this.responseBody);
                    // Gson needs this Type to build a Category from the JSON.
                    DashboardDetailsFragment.this.categoryType = new TypeToken<Category>() {
                    }.getType();
                    Gson parser = new Gson();
                    DashboardDetailsFragment.this.category = parser.fromJson(DashboardDetailsFragment.this.responseBody, DashboardDetailsFragment.this.categoryType);
                    // statuscode 0 fails at once, before any item or count is stored.
                    if (DashboardDetailsFragment.this.category != null && DashboardDetailsFragment.this.category.statuscode == 0) {
                        return false;
                    }

                    if (DashboardDetailsFragment.this.category != null && DashboardDetailsFragment.this.category.statuscode == 1 && DashboardDetailsFragment.this.category.imageData != null && !DashboardDetailsFragment.this.category.imageData.isEmpty()) {

                        // Each item is stored in the database and appended to the list, so the
                        // list grows by one page per successful request.
                        for (int i = 0; i < DashboardDetailsFragment.this.category.imageData.size(); ++i) {
                            database.saveImage(DashboardDetailsFragment.this.category.imageData.get(i), DashboardDetailsFragment.this.categoryId, DashboardDetailsFragment.this.parentId);
                            DashboardDetailsFragment.this.imageDataList.add(DashboardDetailsFragment.this.category.imageData.get(i));
                        }

                        // A missing or empty total_count keeps the count already in the database,
                        // which is read back on the next line.
                        if (DashboardDetailsFragment.this.category.total_count != null && DashboardDetailsFragment.this.category.total_count.length() != 0) {
                            Logger.debug(DashboardDetailsFragment.this.logTag, "wallPhoto.total_count:" + DashboardDetailsFragment.this.category.total_count);
                            database.saveTotalCount(DashboardDetailsFragment.this.categoryId, DashboardDetailsFragment.this.parentId, DashboardDetailsFragment.this.category.total_count);
                        }

                        DashboardDetailsFragment.this.totalCount = database.getTotalCount(DashboardDetailsFragment.this.categoryId, DashboardDetailsFragment.this.parentId);
                        Logger.debug(DashboardDetailsFragment.this.logTag, "wallPhoto.total:" + DashboardDetailsFragment.this.totalCount);
                        // Writes the grown list to MyApplication, then reloads it, so local and
                        // shared lists match.
                        DashboardDetailsFragment.this.storeImageList(getActivity(), DashboardDetailsFragment.this.imageDataList, DashboardDetailsFragment.this.totalCount);
                        DashboardDetailsFragment.this.restoreImageList(getActivity());
                        Logger.debug(DashboardDetailsFragment.this.logTag, "dashboardImageDatas.size():" + DashboardDetailsFragment.this.imageDataList.size());
                        return true;
                    }
                    // A page with no items still refreshes the stored total count.
                    if (DashboardDetailsFragment.this.category != null && DashboardDetailsFragment.this.category.statuscode == 1 && DashboardDetailsFragment.this.category.imageData != null) {

                        if (DashboardDetailsFragment.this.category.total_count != null && DashboardDetailsFragment.this.category.total_count.length() != 0) {
                            Logger.debug(DashboardDetailsFragment.this.logTag, "wallPhoto.total_count:" + DashboardDetailsFragment.this.category.total_count);
                            database.saveTotalCount(DashboardDetailsFragment.this.categoryId, DashboardDetailsFragment.this.parentId, DashboardDetailsFragment.this.category.total_count);
                        }

                        DashboardDetailsFragment.this.totalCount = database.getTotalCount(DashboardDetailsFragment.this.categoryId, DashboardDetailsFragment.this.parentId);
                        Logger.debug(DashboardDetailsFragment.this.logTag, "wallPhoto.total:" + DashboardDetailsFragment.this.totalCount);
                        DashboardDetailsFragment.this.storeImageList(DashboardDetailsFragment.this.getActivity(), DashboardDetailsFragment.this.imageDataList, DashboardDetailsFragment.this.totalCount);
                        DashboardDetailsFragment.this.restoreImageList(DashboardDetailsFragment.this.getActivity());
                        Logger.debug(DashboardDetailsFragment.this.logTag, "dashboardImageDatas.size():" + DashboardDetailsFragment.this.imageDataList.size());
                        // With 30 items and a stored total of 30 this is false, so the
                        // request-failed message shows and the move is undone; with 28 of 30 it is
                        // true.
                        return (DashboardDetailsFragment.this.imageDataList.size() != database.getTotalCount(DashboardDetailsFragment.this.categoryId, DashboardDetailsFragment.this.parentId));
                    }
                }

                return false;
            } catch (Exception e) {
                Logger.error(e);
                return false;
            }
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            DashboardDetailsFragment.this.showProgress(false);
            Logger.debug(DashboardDetailsFragment.this.logTag, "result:" + result);
            // On success the item at the new position shows only if the list reached it; with 20
            // items and position 25 the screen stays as it was.
            if (result) {
                if (DashboardDetailsFragment.this.imageDataList.size() > DashboardDetailsFragment.this.imagePosition) {
                    DashboardDetailsFragment.this.currentImage = DashboardDetailsFragment.this.imageDataList.get(DashboardDetailsFragment.this.imagePosition);
                    DashboardDetailsFragment.this.displayImage();
                }
            } else {
                messageDialog.showMessage(getActivity(), getString(R.string.message_request_failed));
                // undo the position change made for the failed request
                if (DashboardDetailsFragment.this.pendingDirection == 1) {
                    --DashboardDetailsFragment.this.imagePosition;
                } else if (DashboardDetailsFragment.this.pendingDirection == -1) {
                    ++DashboardDetailsFragment.this.imagePosition;
                } else if (DashboardDetailsFragment.this.pendingDirection == 0) {
                    DashboardDetailsFragment.this.imagePosition = 0;
                }

                // The empty text is shown only when a failed load leaves no items at all.
                if (DashboardDetailsFragment.this.imageDataList != null && DashboardDetailsFragment.this.imageDataList.size() > 0) {
                    if (DashboardDetailsFragment.this.emptyText.getVisibility() == View.VISIBLE) {
                        DashboardDetailsFragment.this.emptyText.setVisibility(View.GONE);
                    }
                } else if (DashboardDetailsFragment.this.emptyText.getVisibility() == View.GONE) {
                    DashboardDetailsFragment.this.emptyText.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Receives the paged request's response; it only keeps the body, and ImagesLoadTask does the
     * parsing.
     */
    private class ImagesResponseHandler extends AsyncHttpResponseHandler {
        int navDirection;

        ImagesResponseHandler(int direction) {
            this.navDirection = direction;
        }

        public void onStart() {
            super.onStart();

            try {
                DashboardDetailsFragment.this.disableButtons();
                DashboardDetailsFragment.this.showProgress(true);
                // The old image is cleared while the request runs.
                DashboardDetailsFragment.this.imageView.setImageResource(android.R.color.transparent);
            } catch (Exception e) {
                Logger.error(e);
            }

        }

        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            try {
                // Decoded with the charset named in R.string.text_encoding; an empty body is kept
                // too, and then ImagesLoadTask returns false.
                DashboardDetailsFragment.this.responseBody = new String(responseBody, DashboardDetailsFragment.this.getString(R.string.text_encoding));
                if (DashboardDetailsFragment.this.responseBody.length() > 0) {
                    Logger.debug(DashboardDetailsFragment.this.logTag, "getImages response:" + DashboardDetailsFragment.this.responseBody);
                }
            } catch (Exception e) {
                Logger.error(e);
            }

        }

        /**
         * The loopj client calls onFinish after onSuccess and after onFailure alike, so a load
         * task runs either way.
         */
        public void onFinish() {
            super.onFinish();

            try {
                DashboardDetailsFragment.this.showProgress(false);
                DashboardDetailsFragment.ImagesLoadTask task = new DashboardDetailsFragment.ImagesLoadTask();
                task.execute();
                // Stored so onDestroy can cancel it.
                DashboardDetailsFragment.this.loadTask = task;
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            try {
                // Undoes navigate's move here, because pendingDirection is cleared below and the
                // load task cannot do it.
                if (this.navDirection == 1) {
                    DashboardDetailsFragment.this.imagePosition--;
                } else if (this.navDirection == -1) {
                    DashboardDetailsFragment.this.imagePosition++;
                } else if (this.navDirection == 0) {
                    DashboardDetailsFragment.this.imagePosition = 0;
                }
                // The load task run from onFinish then finds no old body and leaves the position
                // alone.
                DashboardDetailsFragment.this.responseBody = null;
                DashboardDetailsFragment.this.pendingDirection = -2;

                Logger.debug(logTag, "error:" + error.getMessage());
                DashboardDetailsFragment.this.showProgress(false);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    @SuppressLint({"StaticFieldLeak"})
    private class ImageSaveTask extends AsyncTask<String, Void, String> {
        private ImageDataQueue queue;
        private Bitmap bitmap;
        // Filled in saveBitmap from the item's id and name; empty until the task runs.
        String fileName = "";

        ImageSaveTask(ImageDataQueue queue, Bitmap bitmap) {
            this.queue = queue;
            this.bitmap = bitmap;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // execute() is called with no arguments, so params is empty and saveBitmap does not
            // use it.
            return this.saveBitmap(params);
        }

        @Override
        protected void onPostExecute(String result) {
            this.handleResult(result);
        }

        protected String saveBitmap(String... params) {
            // Stays null if the bitmap is null or saving throws, and handleResult then shows the
            // unable-to-save toast.
            String sdcardPath = null;
            try {
                // Id 42 and name "rose" give "Tattoo on MyPic_42_rose"; quality 100 and the "jpg"
                // extension go to AppUtils.saveBitmap with it.
                this.fileName = "Tattoo on MyPic_" + this.queue.photo.id + "_" + this.queue.photo.name;
                if (this.bitmap != null) {
                    try {
                        sdcardPath = AppUtils.saveBitmap(DashboardDetailsFragment.this.getActivity(), this.bitmap, this.fileName, 100, "jpg");
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }

            return sdcardPath;
        }

        protected void handleResult(String sdcardPath) {
            // Called from onPostExecute, so it runs on the main thread and can touch the dialog
            // and views.
            super.onPostExecute(sdcardPath);

            try {
                DashboardDetailsFragment.this.showProgressDialog(false, "");
                // A null or empty path means nothing was written; a path whose file does not exist
                // is passed to AppUtils.scanFile and reported as a failed load.
                if (sdcardPath == null || sdcardPath.length() == 0) {
                    Toast.makeText(DashboardDetailsFragment.this.getActivity(), R.string.message_unable_to_save_wallpaper, Toast.LENGTH_SHORT).show();
                } else {
                    Logger.debug(DashboardDetailsFragment.this.logTag, "Wallpaper has been download successfully.");
                    File sdcardFile = new File(sdcardPath);
                    // A file that exists goes to handleSavedImage, where share_type picks the
                    // action.
                    if (sdcardFile.exists()) {
                        DashboardDetailsFragment.this.handleSavedImage(this.queue);
                    } else {
                        AppUtils.scanFile(DashboardDetailsFragment.this.getActivity(), sdcardFile);
                        messageDialog.showMessage(getActivity(), getString(R.string.message_image_load_failed));
                    }
                }
            } catch (Exception e) {
                Toast.makeText(DashboardDetailsFragment.this.getActivity(), R.string.message_unable_to_save_wallpaper, Toast.LENGTH_SHORT).show();
                Logger.error(e);
            }

        }
    }
}
