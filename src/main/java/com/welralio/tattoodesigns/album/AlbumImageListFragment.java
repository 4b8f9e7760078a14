/*
 * Shows the album's images four at a time in fixed image slots, with previous and next buttons. A
 * LoadImagesTask collects the image paths off the UI thread, computes the page count and then
 * fills the first page. showCurrentPage clears all four slots and loads the current page's paths
 * from local files through the shared ImageLoader. imageList, currentPage, pageSize and totalPages
 * are read by the page buttons, the slot tap handler and the page display alike, and a tapped slot
 * is turned into an index into the whole list and passed to the host AlbumActivity.
 */
package com.welralio.tattoodesigns.album;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.progressview.ProgressDialogThread;
import com.welralio.tattoodesigns.AlbumActivity;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.dialogs.DialogHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welralio.tattoodesigns.utils.AppUtils;
import com.welralio.tattoodesigns.utils.Logger;

import java.util.ArrayList;

public class AlbumImageListFragment extends Fragment {
    /**
     * Tag for debug logs, taken from the runtime class name.
     */
    private String logTag = getClass().getSimpleName();
    private DialogHelper toaster = new DialogHelper();
    private ProgressDialogThread progressDialog;
    /**
     * Filled by LoadImagesTask in the background; every page and tap calculation indexes into it.
     */
    private ArrayList<String> imageList = new ArrayList<>();

    private TextView pageNumberView;
    private TextView emptyView;

    private FrameLayout nextButton;
    private FrameLayout prevButton;

    private ImageView firstImage;
    private ImageView secondImage;
    private ImageView thirdImage;
    private ImageView fourthImage;

    private ProgressBar firstProgress;
    private ProgressBar secondProgress;
    private ProgressBar thirdProgress;
    private ProgressBar fourthProgress;

    private ImageLoader imageLoader;

    /**
     * Slots per page; the four ImageViews and the +0 to +3 offsets in the tap and display code
     * rely on it being 4.
     */
    private int pageSize = 4;
    /**
     * Zero-based index of the page shown; the page number label shows it plus one.
     */
    private int currentPage = 0;
    /**
     * Set by LoadImagesTask to the list size divided by pageSize, rounded up; it stays 0 until the
     * task sets it.
     */
    private int totalPages = 0;

    public static String getFragmentName() {
        return "AlbumImageListFragment";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The option item is hidden only when the host is an AlbumActivity; any other host is left
        // alone.
        if (getActivity() instanceof AlbumActivity) {
            AlbumActivity parent = (AlbumActivity) getActivity();
            if (parent != null) {
                parent.setOptionItemHidden(true);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_album_image_list,
                container, false);

        // This must run before LoadImagesTask, whose result is displayed through imageLoader.
        initImageLoader();

        pageNumberView = (TextView) rootView.findViewById(R.id.page_number);
        pageNumberView.setVisibility(View.INVISIBLE);

        emptyView = (TextView) rootView.findViewById(R.id.empty_image_list_text);
        emptyView.setText(R.string.no_image_library);
        emptyView.setVisibility(View.GONE);

        nextButton = (FrameLayout) rootView
                .findViewById(R.id.next_button);
        nextButton.setOnClickListener(pageClickListener);

        prevButton = (FrameLayout) rootView
                .findViewById(R.id.prev_button);
        prevButton.setOnClickListener(pageClickListener);

        firstImage = (ImageView) rootView.findViewById(R.id.album_image_1);
        firstImage.setOnClickListener(imageClickListener);
        secondImage = (ImageView) rootView.findViewById(R.id.album_image_2);
        secondImage.setOnClickListener(imageClickListener);
        thirdImage = (ImageView) rootView.findViewById(R.id.album_image_3);
        thirdImage.setOnClickListener(imageClickListener);
        fourthImage = (ImageView) rootView.findViewById(R.id.album_image_4);
        fourthImage.setOnClickListener(imageClickListener);

        firstProgress = (ProgressBar) rootView.findViewById(R.id.first_image_progress_1);
        // Progress bars start hidden and are shown only from a slot's load-start callback.
        firstProgress.setVisibility(View.GONE);
        secondProgress = (ProgressBar) rootView.findViewById(R.id.first_image_progress_2);
        secondProgress.setVisibility(View.GONE);
        thirdProgress = (ProgressBar) rootView.findViewById(R.id.first_image_progress_3);
        thirdProgress.setVisibility(View.GONE);
        fourthProgress = (ProgressBar) rootView.findViewById(R.id.first_image_progress_4);
        fourthProgress.setVisibility(View.GONE);


        try {
            // imageList is cleared first because the task appends with addAll; without this,
            // creating the view again would add every path a second time.
            imageList.clear();
            new LoadImagesTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    private void initImageLoader() {
        try {
            // ImageLoader.getInstance returns the library's single shared instance; a failure is
            // only logged and leaves imageLoader null.
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void notifyImageSelected(int position) {
        try {
            // The absolute index is forwarded only when the host is an AlbumActivity, and any
            // exception thrown by the host is logged.
            if (getActivity() instanceof AlbumActivity) {
                AlbumActivity parent = (AlbumActivity) getActivity();
                if (parent != null) {
                    parent.onImageSelected(position);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    // Maps the tapped slot to its index in the whole image list
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Slots that clearImages emptied, or that were never filled, have a null tag, so taps
            // on them are ignored. Example: on the third page (currentPage 2), a tap on the third
            // slot gives 2 * 4 + 2 = 10.
            String image = (String) view.getTag();
            if (image != null && image.length() != 0) {
                int position = 0;
                if (view == fourthImage) {
                    position = (currentPage * pageSize) + 3;
                } else if (view == thirdImage) {
                    position = (currentPage * pageSize) + 2;
                } else if (view == secondImage) {
                    position = (currentPage * pageSize) + 1;
                } else if (view == firstImage) {
                    position = (currentPage * pageSize);
                }

                notifyImageSelected(position);
            } else {
                Logger.debug(logTag, "No photo");
            }
        }
    };

    private View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing happens before images exist. Next moves only while another page follows:
            // with 3 pages, currentPage 2 is the last and next is ignored. Previous is ignored on
            // page 0.
            if (imageList.size() == 0) {
                return;
            }

            if (view == nextButton) {
                if (currentPage < totalPages - 1) {
                    changePage(1);
                }
            } else if (view == prevButton) {
                if (currentPage != 0) {
                    changePage(-1);
                }
            }
        }
    };

    /**
     * Takes 1 for next, -1 for previous and 0 to return to the first page; any other value leaves
     * currentPage as it is.
     */
    private void changePage(int plusOrMinus) {
        try {
            if (plusOrMinus == 1) {
                currentPage++;
            } else if (plusOrMinus == -1) {
                currentPage--;
            } else if (plusOrMinus == 0) {
                currentPage = 0;
            }

            // lastPos is one past the last index the new page would show. Example with 10 images:
            // page 1 gives lastPos 8 and 10 >= 8, so that page is shown directly. Page 2 gives 12,
            // which exceeds 10, but 2 < totalPages 3, so the partial page with two images is
            // shown.
            int lastPos = (pageSize * currentPage) + pageSize;
            Logger.debug(logTag, "current page is " + currentPage);
            Logger.debug(logTag, "current startPos is " + lastPos);

            if (imageList.size() >= lastPos) {
                showCurrentPage();
            } else {
                // Only a page at or past totalPages falls through; the step is reversed there so
                // currentPage stays on the last valid page, and a toast reports that there are no
                // more images.
                if (currentPage < totalPages) {
                    showCurrentPage();
                } else {
                    // Undo the page change when there is nothing to show
                    if (plusOrMinus == 1) {
                        currentPage--;
                    } else if (plusOrMinus == -1) {
                        currentPage++;
                    } else if (plusOrMinus == 0) {
                        currentPage = 0;
                    }

                    toaster.showToast(getActivity(), getString(R.string.no_more_images));
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * One ProgressDialogThread is created on first use and reused. run() is called on it each time
     * loading starts and dismiss() when loading ends; dismissing before one exists does nothing.
     */
    private void setLoading(boolean isLoading) {
        try {
            if (isLoading) {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialogThread(getActivity());
                    }

                    progressDialog.run();
                } catch (Exception e) {
                    Logger.error(e);
                }
            } else {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void showCurrentPage() {
        // Clearing first resets every slot to the placeholder with a null tag, so slots past the
        // end of the list stay blank and ignore taps.
        clearImages();

        if (imageList.size() > 0) {
            pageNumberView.setText(String.valueOf(currentPage + 1));

            // Slot k shows imageList[startPos + k] only when the list is longer than startPos + k.
            // Example: with 10 images on page 2, startPos is 8, so the first two slots are filled
            // and the last two stay cleared.
            int startPos = currentPage * pageSize;
            if (imageList.size() > startPos) {
                firstImage.setTag(imageList.get(startPos));
                imageLoader.displayImage("file:///" + imageList.get(startPos), firstImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String uri, View view) {
                        setFirstImageLoading(true);
                    }

                    @Override
                    public void onLoadingFailed(String uri, View view, FailReason failReason) {
                        setFirstImageLoading(false);
                        imageLoader.displayImage("file:///" + imageList.get(startPos), firstImage);
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                        setFirstImageLoading(false);
                    }

                    @Override
                    public void onLoadingCancelled(String uri, View view) {
                        setFirstImageLoading(false);
                    }
                });
            }

            if (imageList.size() > startPos + 1) {
                secondImage.setTag(imageList.get(startPos + 1));
                // Same steps as the first slot at offset 1; the callbacks use the startPos of the
                // page that started the load.
                imageLoader.displayImage("file:///" + imageList.get(startPos + 1), secondImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String uri, View view) {
                        setSecondImageLoading(true);
                    }

                    @Override
                    public void onLoadingFailed(String uri, View view, FailReason failReason) {
                        setSecondImageLoading(false);
                        imageLoader.displayImage("file:///" + imageList.get(startPos + 1), secondImage);
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                        setSecondImageLoading(false);
                    }

                    @Override
                    public void onLoadingCancelled(String uri, View view) {
                        setSecondImageLoading(false);
                    }
                });
            }

            if (imageList.size() > startPos + 2) {
                thirdImage.setTag(imageList.get(startPos + 2));
                imageLoader.displayImage("file:///" + imageList.get(startPos + 2), thirdImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String uri, View view) {
                        setThirdImageLoading(true);
                    }

                    @Override
                    public void onLoadingFailed(String uri, View view, FailReason failReason) {
                        setThirdImageLoading(false);
                        imageLoader.displayImage("file:///" + imageList.get(startPos + 2), thirdImage);
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                        setThirdImageLoading(false);
                    }

                    @Override
                    public void onLoadingCancelled(String uri, View view) {
                        setThirdImageLoading(false);
                    }
                });
            }

            if (imageList.size() > startPos + 3) {
                fourthImage.setTag(imageList.get(startPos + 3));
                imageLoader.displayImage("file:///" + imageList.get(startPos + 3), fourthImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String uri, View view) {
                        setFourthImageLoading(true);
                    }

                    @Override
                    public void onLoadingFailed(String uri, View view, FailReason failReason) {
                        setFourthImageLoading(false);
                        imageLoader.displayImage("file:///" + imageList.get(startPos + 3), fourthImage);
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                        setFourthImageLoading(false);
                    }

                    @Override
                    public void onLoadingCancelled(String uri, View view) {
                        setFourthImageLoading(false);
                    }
                });
            }
        } else {
            // Reached only when the list is empty.
            toaster.showToast(getActivity(), getString(R.string.no_more_images));
        }
    }

    private void clearImages() {
        try {
            // Each slot's pending display task is cancelled so that a load started for an earlier
            // page does not paint over the new page. The placeholder and the null tag mark the
            // slot as empty, and all four progress bars are hidden explicitly.
            firstImage.invalidate();
            firstImage.setImageResource(R.drawable.grey_shadow_box_bg);
            firstImage.setTag(null);
            imageLoader.cancelDisplayTask(firstImage);

            secondImage.invalidate();
            secondImage.setImageResource(R.drawable.grey_shadow_box_bg);
            secondImage.setTag(null);
            imageLoader.cancelDisplayTask(secondImage);

            thirdImage.invalidate();
            thirdImage.setImageResource(R.drawable.grey_shadow_box_bg);
            thirdImage.setTag(null);
            imageLoader.cancelDisplayTask(thirdImage);

            fourthImage.invalidate();
            fourthImage.setImageResource(R.drawable.grey_shadow_box_bg);
            fourthImage.setTag(null);
            imageLoader.cancelDisplayTask(fourthImage);

            setFirstImageLoading(false);
            setSecondImageLoading(false);
            setThirdImageLoading(false);
            setFourthImageLoading(false);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void setFirstImageLoading(boolean isLoading) {
        // The other three setters work the same way, each for its own slot's bar.
        if (isLoading) {
            firstProgress.setVisibility(View.VISIBLE);
        } else {
            firstProgress.setVisibility(View.GONE);
        }
    }

    private void setSecondImageLoading(boolean isLoading) {
        if (isLoading) {
            secondProgress.setVisibility(View.VISIBLE);
        } else {
            secondProgress.setVisibility(View.GONE);
        }
    }

    private void setThirdImageLoading(boolean isLoading) {
        if (isLoading) {
            thirdProgress.setVisibility(View.VISIBLE);
        } else {
            thirdProgress.setVisibility(View.GONE);
        }
    }

    private void setFourthImageLoading(boolean isLoading) {
        if (isLoading) {
            fourthProgress.setVisibility(View.VISIBLE);
        } else {
            fourthProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Pending slot loads are cancelled before the fragment goes away.
        clearImages();
        super.onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadImagesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // This appends to imageList, which the caller clears beforehand. totalPages is the
                // size divided by pageSize, rounded up: 10 paths give 10 / 4 = 2 with remainder 2,
                // so 3 pages; 8 paths give exactly 2; no paths give 0. An exception is only
                // logged.
                imageList.addAll(AppUtils.getAlbumImagePaths());
                totalPages = imageList.size() / pageSize;
                if (imageList.size() % pageSize != 0) {
                    totalPages = totalPages + 1;
                }
                Logger.debug(logTag, "albumImageDatas total_page:" + totalPages);
                Logger.debug(logTag, "albumImageDatas size:" + imageList.size());
            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResult(aVoid);
        }

        /**
         * Runs on the UI thread after the background work. It hides the dialog, then shows page
         * currentPage (0 at first) or, for an empty list, the empty-state text instead.
         */
        protected void showResult(Void aVoid) {
            super.onPostExecute(aVoid);
            setLoading(false);

            if (imageList.size() > 0) {
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.GONE);
                }
                showCurrentPage();

            } else {
                if (emptyView.getVisibility() == View.GONE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
