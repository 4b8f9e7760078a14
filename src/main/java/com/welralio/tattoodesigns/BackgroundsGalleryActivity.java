package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.DirectoryCategoryData;
import com.android.objects.MetaDataCategory;
import com.welralio.tattoodesigns.adapters.ImageGridAdapter;
import com.welralio.tattoodesigns.adapters.CategoryListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welralio.tattoodesigns.utils.Logger;
import com.welralio.tattoodesigns.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A screen to show and select background images.
 */
public class BackgroundsGalleryActivity extends LocalBaseActivity {
    private final String tag = getClass().getSimpleName();
    private TextView emptyTextView;
    /**
     * Value of the "image_path" extra in URI form; in the first category it becomes the second
     * tile, right after the picker tile.
     */
    private String imagePath;
    private String metaDataJson;
    private RecyclerView gridRecyclerView;
    /**
     * Grid entries as URI strings. loadCategoryImages and DirectoryReceiver each clear this list
     * and refill it.
     */
    private final ArrayList<String> imagePaths = new ArrayList<>();
    private ImageGridAdapter gridAdapter;
    private Type metaDataType;
    private MetaDataCategory metaDataCategory;
    private DirectoryReceiver directoryReceiver;
    private RecyclerView categoryRecyclerView;
    private CategoryListAdapter categoryAdapter;
    ImageLoader imageLoader;
    /**
     * Once true, back presses go straight to the default handling without the deferred exit.
     */
    boolean backPressHandled = false;
    /**
     * Categories parsed from the stored meta data; entry 0 is opened first and gets the extra
     * leading tiles.
     */
    private final ArrayList<DirectoryCategoryData> categoryDataList = new ArrayList<>();
    /**
     * JPEG copy of the most recently picked image; cropSelectedImage hands it to CropActivity.
     */
    private File imageFile;

    /**
     * Gets the library's shared ImageLoader instance; on failure the error is logged, the field
     * stays null, and both adapters receive that null.
     */
    private void initImageLoader() {
        try {
            imageLoader=ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492893);
        setupActivity(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(2131689509));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().containsKey("image_path")) {
            imagePath = getIntent().getExtras().getString("image_path");
            if(imagePath!=null && !imagePath.startsWith("https://") && !imagePath.startsWith("http://"))
                imagePath = "file:///" + imagePath;
        }

        initImageLoader();
        // Must run before the adapters and the size check below, because it fills
        // categoryDataList.
        loadMetaData();
        // Registered before the first category load, which may start a download whose finish is
        // reported by broadcast.
        registerDirectoryReceiver();

        emptyTextView = findViewById(R.id.tvMsg);
        emptyTextView.setVisibility(View.GONE);

        categoryRecyclerView = findViewById(R.id.category_recycler_view);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false));
        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setHasFixedSize(true);
        categoryAdapter = new CategoryListAdapter(getActivity(), imageLoader);
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryAdapter.setCategories(categoryDataList);
        // The tapped view's tag is cast to DirectoryCategoryData, so each item view must carry its
        // category as its tag.
        categoryAdapter.setListener((i, v) -> onCategorySelected(i, (DirectoryCategoryData) v.getTag()));

        gridRecyclerView = findViewById(R.id.backgrounds_recycler_view);
        gridRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),3));
        gridRecyclerView.setItemAnimator(new DefaultItemAnimator());
        gridRecyclerView.setHasFixedSize(true);
        gridAdapter = new ImageGridAdapter(imageLoader);
        gridRecyclerView.setAdapter(gridAdapter);
        // Here the tag must be the image path string that appears in imagePaths.
        gridAdapter.setOnItemClickListener((i, v) -> onImageSelected(i, (String) v.getTag()));

        // With one category the strip is hidden; with none the screen closes at once.
        if(categoryDataList.size() != 0) {
            if(categoryDataList.size() == 1) categoryRecyclerView.setVisibility(View.GONE);
            else categoryRecyclerView.setVisibility(View.VISIBLE);
            // Position 0 is what makes loadCategoryImages add the picker tile and the passed-in
            // image.
            loadCategoryImages(0, categoryDataList.get(0));
            initAds();
            updateProgress(true);
        } else {
            finish();
        }
    }

    private void onCategorySelected(int position, DirectoryCategoryData directoryCategoryData) {
        if(directoryCategoryData != null)
            loadCategoryImages(position,directoryCategoryData);
    }

    /**
     * Picker tiles start the device image flow; any other path is returned to the caller. Null or
     * empty paths are ignored.
     */
    private void onImageSelected(int position, String imagePath) {
        try {
            if (imagePath != null && imagePath.length() != 0) {
                if (imagePath.startsWith("drawable://")) {
                    launchImagePicker();
                } else {
                    if (imagePath.startsWith("file:///")) imagePath = imagePath.replaceFirst("file:///", "");

                    final String tempImagePath = imagePath;
                    runAction(() -> returnShayariGallery(tempImagePath), 0);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Clears the category list before parsing. A missing or empty "meta_data" string, or JSON
     * without gallery categories, leaves it empty, and onCreate then finishes.
     */
    private void loadMetaData() {
        categoryDataList.clear();
        metaDataJson = AppUtils.getString(getActivity(), "meta_data", "");
        if (metaDataJson != null && metaDataJson.length() > 0) {
            Logger.debug(tag, "response:" + metaDataJson);
            metaDataType = new TypeToken<MetaDataCategory>() {}.getType();
            Gson gson = new Gson();
            metaDataCategory = gson.fromJson(metaDataJson, metaDataType);
            if(metaDataCategory != null && metaDataCategory.shayari_gallery_categoryDatas != null && !metaDataCategory.shayari_gallery_categoryDatas.isEmpty()) {
                Logger.debug(tag, "shayari_gallery_categoryDatas:" + metaDataCategory.shayari_gallery_categoryDatas.size());
                categoryDataList.addAll(metaDataCategory.shayari_gallery_categoryDatas);
            }
        }
    }

    /**
     * Builds the folder path <filesDir>/Directory/<category_id> and fills the grid from its files,
     * or starts a download when it has none.
     */
    private void loadCategoryImages(int position, DirectoryCategoryData directoryCategoryData) {
        try {
            imagePaths.clear();
            String directory = getActivity().getFilesDir().getAbsolutePath() + File.separator + "Directory" + File.separator + directoryCategoryData.category_id;
            File dest = new File(directory);
            Logger.debug(tag, "dest: " + dest.getAbsolutePath());
            boolean mkdirs = false;
            // Only the parent "Directory" folder is created here; the category folder itself is
            // not created, so a new category finds nothing and goes to download.
            if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
                mkdirs = dest.getParentFile().mkdirs();
            }

            Logger.debug(tag, "dest.mkdirs():" + mkdirs);

            if (dest.exists() && dest.isDirectory()) {
                File[] files = dest.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        imagePaths.add("file:///" + file.getAbsolutePath());
                    }
                }
            }

            if (imagePaths.size() > 0) {

                // Shuffling happens before the fixed tiles are inserted, so those tiles stay at
                // the front.
                Collections.shuffle(imagePaths);

                // Example: category 0 with 5 files and imagePath set gives 7 entries: picker tile,
                // imagePath, then the 5 shuffled files.
                if (position == 0) {
                    imagePaths.add(0, "drawable://2131230899");
                    if (imagePath != null && imagePath.length() != 0) {
                        imagePaths.add(1, imagePath);
                    }
                }

                updateImageList();
            } else {
                // Nothing downloaded yet for this category, so start the download screen
                String directory_category_data = new Gson().toJson(directoryCategoryData,new TypeToken<DirectoryCategoryData>() {}.getType());
                Logger.debug(tag, "directory_category_data:" + directory_category_data);
                // The position is sent along so the broadcast can say whether to add the leading
                // tiles.
                runAction(() -> openDirectoryDownload(directory_category_data,position), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the empty message's visibility only when it differs from the wanted state, then
     * hands the list to the adapter.
     */
    private void updateImageList() {
        if (imagePaths != null && imagePaths.size() > 0) {
            if(emptyTextView.getVisibility() == View.VISIBLE)
                emptyTextView.setVisibility(View.GONE);
        } else {
            if(emptyTextView.getVisibility() == View.GONE)
                emptyTextView.setVisibility(View.VISIBLE);
        }

        gridAdapter.setItems(imagePaths);
    }

    /**
     * The extra body_parts_path holds either a plain file path or a web URL.
     */
    private void returnShayariGallery(String imagePath) {
        // Together with setResult and finish, this makes the caller receive the path in its
        // onActivityResult.
        Intent intentData = new Intent();
        intentData.putExtra("body_parts_path", imagePath);
        setResult(Activity.RESULT_OK, intentData);
        finish();
    }

    private void launchImagePicker() {
        openImagePicker();
    }

    /**
     * Request code 319 has no branch in onActivityResult here; the grid is refreshed through
     * DirectoryReceiver instead.
     */
    private void openDirectoryDownload(String directory_category_data, int position) {
        Intent intent = new Intent(getActivity(), DirectoryDownloadActivity.class);
        intent.putExtra("Directory_Category_Data", directory_category_data);
        intent.putExtra("Directory_Category_Position", position);
        startActivityForResult(intent, 319);
    }

    /**
     * Refills the grid from a finished download folder, inserting the leading tiles the same way
     * loadCategoryImages does.
     */
    private class DirectoryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The action is compared without regard to case. All three extras must be present,
            // otherwise the broadcast is ignored.
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("UPDATE_DIRECTORY_CATEGORY_DATA")) {
                Bundle bundleData = intent.getExtras();
                if(bundleData != null && bundleData.containsKey("Directory_Category_Data") &&
                        bundleData.containsKey("Directory_Category_Path") && bundleData.containsKey("Directory_Category_Position")) {
                    int position = bundleData.getInt("Directory_Category_Position");
                    String directoryCategoryDataJson = bundleData.getString("Directory_Category_Data");
                    String directoryPath = bundleData.getString("Directory_Category_Path");
                    // The parsed category is only used for the log line below.
                    DirectoryCategoryData directoryCategoryData = new Gson().fromJson(directoryCategoryDataJson,DirectoryCategoryData.class);
                    Logger.debug(tag, "directoryCategoryData:" + directoryCategoryData.category_name);
                    if(directoryPath != null) {
                        File galleryFolder = new File(directoryPath);
                        if (galleryFolder.exists() && galleryFolder.isDirectory()) {
                            File[] files = galleryFolder.listFiles();
                            // An empty or unreadable folder leaves the current grid as it is.
                            if (files != null && files.length > 0) {
                                imagePaths.clear();
                                for (File file : files) {
                                    Logger.debug(tag, "FileName:" + file.getName());
                                    imagePaths.add("file:///" + file.getAbsolutePath());
                                }

                                Collections.shuffle(imagePaths);

                                if (position == 0) {
                                    imagePaths.add(0, "drawable://2131230899");
                                    if (imagePath != null && imagePath.length() != 0) {
                                        imagePaths.add(1, imagePath);
                                    }
                                }

                                updateImageList();
                            }
                        }
                    }
                }
            }
        }
    }

    private void registerDirectoryReceiver() {
        try {
            directoryReceiver = new DirectoryReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("UPDATE_DIRECTORY_CATEGORY_DATA");
            // On API 33 and later the receiver is registered as not exported, so broadcasts from
            // other apps are not delivered to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getActivity().registerReceiver(directoryReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else getActivity().registerReceiver(directoryReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterDirectoryReceiver() {
        try {
            // Exceptions, such as unregistering a receiver that was never registered, are printed
            // and otherwise ignored.
            getActivity().unregisterReceiver(directoryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Opens the system's picker to select an image from the device.
     */
    public void openImagePicker() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Request code 333 is handled in onActivityResult, which copies the picked image and
            // moves on to cropping.
            startActivityForResult(intent, 333);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Sends the saved copy's absolute path to CropActivity as "image_uri" with request code 218;
     * with no such file it shows a message instead.
     */
    public void cropSelectedImage() {
        if(imageFile != null && imageFile.exists()) {
            String file_path = imageFile.getAbsolutePath();
            Logger.debug(tag, "file_path::" + file_path);

            Intent intent = new Intent(getActivity(), CropActivity.class);
            intent.putExtra("image_uri", file_path);
            startActivityForResult(intent, 218);
        } else {
            dialogUtils.showMessage(getActivity(), getString(2131689601));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,  data);
        if(requestCode==333)
        {
            if(resultCode==RESULT_OK)
            {
                if(data!=null && data.getData()!=null) {
                    Uri selectedImage = data.getData();

                    // The stream is closed by try-with-resources. A picked file that does not
                    // decode as an image yields a null bitmap.
                    try (InputStream stream = getContentResolver().openInputStream(selectedImage)) {
                        String imagePath = saveBitmapToFile(BitmapFactory.decodeStream(stream));
                        imageFile = new File(imagePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // Runs whenever the picker returns OK, so with no data it acts on whatever
                // imageFile already holds.
                cropSelectedImage();

            } else
            {
                // On cancel the progress state is turned off, unless the "direct_add_progress"
                // flag is set.
                if(!AppUtils.getBoolean(getActivity(), "direct_add_progress", false))
                    updateProgress(false);
            }
        } else
        if(requestCode == 218) {
            if (resultCode == Activity.RESULT_OK) {
                  if(data != null && data.getExtras() != null) {
                      if(data.getExtras().containsKey("crop_path") && data.getExtras().containsKey("image_path")) {
                          String crop_path = data.getStringExtra("crop_path");
                          String image_path = data.getStringExtra("image_path");

                          if(crop_path != null && crop_path.length() != 0 && image_path != null && image_path.length() != 0) {
                              Logger.debug(tag, "crop_path::" + crop_path);
                              Logger.debug(tag, "image_path::" + image_path);

                              try {
                                  runAction(() -> returnCroppedImage(image_path,crop_path), 0);
                              } catch (Exception e) {
                                  e.printStackTrace();
                              }
                          }
                  }
                }
                } else {
                if(!AppUtils.getBoolean(getActivity(), "direct_add_progress", false))
                    updateProgress(false);
            }
        }

    }

    private void returnCroppedImage(String image_path,String crop_path) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("image_path",image_path);
        returnIntent.putExtra("crop_path",crop_path);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Marks back as handled before running the default back handling, so a later onBackPressed
     * goes straight through.
     */
    private void exitWithoutPrompt() {
        backPressHandled = true;
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Set first, so leaving through back reports a cancel unless a later setResult replaces
        // it.
        setResult(Activity.RESULT_CANCELED);

        // Default back runs when back was already handled, when "show_progress" is off, or when
        // "direct_add_progress" is on; otherwise the exit is routed through runAction.
        if(backPressHandled || (!AppUtils.getBoolean(getActivity(),"show_progress",false) || AppUtils.getBoolean(getActivity(),"direct_add_progress",false))) {
            backPressHandled = true;
            super.onBackPressed();
        } else {
            runAction(() -> exitWithoutPrompt(),0);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The cleanup sits in one try block, so a failure stops the remaining steps but
            // super.onDestroy still runs.
            unregisterDirectoryReceiver();

            metaDataJson=null;
            metaDataType=null;
            metaDataCategory=null;
            imageFile=null;

            // Empties the shared path and category lists and detaches both adapters from their
            // RecyclerViews.
            imagePaths.clear();
            gridAdapter.clearItems();
            gridRecyclerView.removeAllViewsInLayout();
            gridRecyclerView.setAdapter(null);

            categoryDataList.clear();
            categoryAdapter.clear();
            categoryRecyclerView.removeAllViewsInLayout();
            categoryRecyclerView.setAdapter(null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treats the toolbar up arrow the same as a back press; the event is still passed on to
        // super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves a bitmap as JPEG to a new file.
     *
     * @param bitmap the image to save
     * @return the path of the saved file, or an empty string on failure
     */
    public String saveBitmapToFile(Bitmap bitmap) {
        // A picked file that is no image decodes to null.
        if (bitmap == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG at quality 90 of 100, compressed into memory first and then written out in one
        // call.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

        try {
            // The target file comes from AppUtils.createImageFile; any IOException while creating
            // or writing it ends with an empty-string return.
            File f = AppUtils.createImageFile(getActivity());
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(bos.toByteArray());
            AppUtils.scanFile(getActivity(), f);
            fos.close();
            Logger.info(tag,  "File Saved::--->" + f.getAbsolutePath());
            return f.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
