/*
 * Downloads a zip archive for one directory category, unpacks it into app storage and reports the
 * result by broadcast. onCreate reads the category JSON and position from the intent extras,
 * builds the URL and calls startDownload, which writes the response into mediaFile. On a 200
 * response, unzip extracts the archive into a folder named after it. When that folder holds files,
 * sendResultAndFinish broadcasts the category, folder path and position, either at once or after a
 * delay that keeps the screen up toward timeInterval, counted from startTime. Cancel, failure or
 * an empty result deletes mediaFile and finishes.
 */
package com.welralio.tattoodesigns;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.objects.DirectoryCategoryData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.welralio.tattoodesigns.helpers.DirectoryUrls;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welralio.tattoodesigns.utils.Logger;
import com.welralio.tattoodesigns.utils.AppUtils;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DirectoryDownloadActivity extends LocalBaseActivity {
    private final String logTag = getClass().getSimpleName();
    private AsyncHttpClient httpClient;

    /**
     * subDirectory is the shared Directory folder under the app's files dir. mediaFile is the
     * downloaded archive, deleted on cancel or on any failure path. destDirectory is set only
     * after a successful unzip and is read by sendResultAndFinish.
     */
    File subDirectory;File mediaFile;
    File destDirectory = null;

    ProgressBar progressBar;

    public Handler handler;

    /**
     * Time in milliseconds the screen aims to stay up, counted from startTime; onCreate replaces
     * this 15 s default with the stored total_time_interval value.
     */
    private long timeInterval = 15*1000L;
    private long startTime;

    DirectoryCategoryData categoryData;
    int position;

    /**
     * Posted on handler to send the delayed result; it first removes any other pending copy of
     * itself so the result goes out once.
     */
    Runnable sendResultRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            sendResultAndFinish();
        }
    };

    /**
     * ZipInputStream.read returns -1 at the end of the current entry, so this copies one entry
     * only. Write errors are passed on, so unzip then returns false.
     */
    private void saveEntry(ZipInputStream zin, String fileStr) throws IOException {
        try (BufferedOutputStream bout = new BufferedOutputStream(
                    new FileOutputStream(fileStr))) {
            byte[] b = new byte[4096];
            int len = 0;

            while ((len = zin.read(b)) != -1) {
                bout.write(b, 0, len);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
    }

    /**
     * Removes the pending result and cancels the running request before deleting the partial
     * archive, so neither the broadcast nor a download callback acts after the user leaves.
     */
    private void onCancelClicked(View view) {
        try {
            handler.removeCallbacks(sendResultRunnable);

            if (httpClient != null) httpClient.cancelRequests(getActivity(), true);

            if (mediaFile != null && mediaFile.exists()) {
                boolean isDelete = mediaFile.delete();
                Logger.debug(logTag, " mediaFile.delete():" + isDelete);
            }

            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen: super is not called and only a toast is shown, which
        // leaves Cancel as the way out.
        Toast.makeText(getActivity(), getString(R.string.please_wait_promo_code_submit), Toast.LENGTH_SHORT).show();
    }

    public void startDownload(String file_url) {
        Logger.debug(logTag, "file_url:" + file_url);
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // A new client replaces any earlier one, and the earlier client's requests are
            // cancelled before a new request writes to mediaFile.
            if (httpClient != null) httpClient.cancelRequests(getActivity(), true);

            httpClient = new AsyncHttpClient(false, 80, 443);
            AppUtils.configureClient(getActivity(), httpClient, false);

            File result = null;
            File rootDirectory = new File(getActivity().getFilesDir().getAbsolutePath());
            // For a URL ending in /pack.zip, fileName is pack.zip and fileNameWithoutExtension is
            // pack, which names the extraction folder. The last segment must contain a dot, or
            // substring gets -1 as its end and throws.
            String fileName = file_url.substring(file_url.lastIndexOf('/') + 1);

            String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));

            Logger.debug(logTag, "file_name: " + fileName);
            Logger.debug(logTag, "file_name_without_extension: " + fileNameWithoutExtension);

            boolean success = false;String directoryPath;

            directoryPath = rootDirectory.getAbsolutePath() + (File.separator) + "Directory";

            // Creates filesDir/Directory if it is missing. result stays null only when filesDir is
            // absent and its mkdir fails; subDirectory is then null, so onSuccess skips the unzip
            // and takes the failure path.
            if (rootDirectory.exists()) {

                result = new File(directoryPath);

                if (!result.exists()) success = result.mkdir();
            } else {
                success = rootDirectory.mkdir();
                if (rootDirectory.exists()) {

                    result = new File(directoryPath);

                    if (!result.exists()) success = result.mkdir();
                }
            }

            subDirectory = result;

            if (subDirectory != null) {
                Logger.debug(logTag, "subDirectory:" + subDirectory.getAbsolutePath());
            }

            mediaFile = new File(directoryPath, fileName);

            // Tries again to create the folder, this time with mkdirs, which also builds missing
            // parents. success therefore logs only the last step that ran.
            if (mediaFile.getParentFile() != null && !mediaFile.getParentFile().exists()) {
                success = mediaFile.getParentFile().mkdirs();
            }

            Logger.debug(logTag, "subDirectory.mkdirs():" + success);

            // An old archive with the same name is removed and an empty file is created, so the
            // download starts from a fresh file.
            if (mediaFile.exists()) {
                boolean isDelete = mediaFile.delete();
                Logger.debug(logTag, " mediaFile.delete():" + isDelete);
            }

            try {
                success = mediaFile.createNewFile();
                Logger.debug(logTag, "mediaFile.createNewFile():" + success);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            httpClient.get(getActivity(), file_url, new FileAsyncHttpResponseHandler(mediaFile) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    Logger.debug(logTag, "FAILURE " + statusCode);
                    throwable.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    if (mediaFile != null && mediaFile.exists()) {
                        boolean isDelete = mediaFile.delete();
                        Logger.debug(logTag, " mediaFile.delete():" + isDelete);
                    }
                    finish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    Logger.debug(logTag, "SUCCESS " + statusCode);
                    // Only status 200 counts; any other code that reaches onSuccess is handled
                    // like a failure, with the archive deleted and the screen closed.
                    if (statusCode == 200) {

                        boolean isSuccess = false;

                        try {
                            Logger.debug(logTag, "response: " + file.getAbsolutePath());

                            if (subDirectory != null) {

                                // Extracts into Directory/<name without extension>, e.g.
                                // Directory/pack for pack.zip; destDirectory below rebuilds this
                                // same path.
                                boolean isUnZip = unzip(file.getAbsolutePath(), subDirectory.getAbsolutePath() + File.separator + fileNameWithoutExtension);
                                Logger.debug(logTag, "isUnZip: " + isUnZip);

                                if (isUnZip) {
                                    destDirectory = new File(subDirectory + File.separator + fileNameWithoutExtension);
                                    Logger.debug(logTag, "dest: " + destDirectory.getAbsolutePath());

                                    if (destDirectory.exists() && destDirectory.isDirectory()) {
                                        File[] files = destDirectory.listFiles();

                                        // The download is accepted only when the folder exists and
                                        // holds at least one entry. listFiles returns null on an
                                        // I/O error, which also counts as failure.
                                        if (files != null && files.length > 0) {
                                            isSuccess = true;
                                            Logger.debug(logTag, "Size: " + files.length);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (isSuccess) {

                            // diff_time is the time since onCreate. Once it passes timeInterval,
                            // the result is sent at once; otherwise the send is put off so the
                            // screen stays up for part of the time that remains.
                            long diff_time = System.currentTimeMillis() - startTime;
                            Logger.debug(logTag, "diff_time: " + diff_time);

                            if (diff_time > timeInterval) {
                                sendResultAndFinish();
                            } else {
                                // The bounds are half of and all of the remaining time. With
                                // timeInterval 15000 and diff_time 6000 the bounds are 4500 and
                                // 9000, and a result below 1 falls back to the full 9000.
                                long delay= AppUtils.randomLong((timeInterval - diff_time)/2L,(timeInterval - diff_time));
                                if(delay < 1){
                                    delay=(timeInterval - diff_time);
                                }
                                Logger.debug(logTag, "duration: " + delay);

                                // Clearing first keeps at most one send pending on the handler.
                                handler.removeCallbacks(sendResultRunnable);
                                handler.postDelayed(sendResultRunnable, delay);
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            if (mediaFile != null && mediaFile.exists()) {
                                boolean isDelete = mediaFile.delete();
                                Logger.debug(logTag, " mediaFile.delete():" + isDelete);
                            }
                            finish();
                        }

                    }else {
                        Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        if (mediaFile != null && mediaFile.exists()) {
                            boolean isDelete = mediaFile.delete();
                            Logger.debug(logTag, " mediaFile.delete():" + isDelete);
                        }
                        finish();
                    }
                }
            });

        } else
            dialogUtils.showAlert(getActivity(), getString(R.string.no_internet_title), getString(R.string.no_internet_message), false);
    }

    /**
     * Returns false on an IOException from the archive or from writing an entry. mkdir creates a single level,
     * so the parent of location must already exist.
     */
    public boolean unzip(String zipFile, String location) {
        try {
            File f = new File(location);
            if (!f.exists()) {
                boolean success = f.mkdir();
                Logger.debug(logTag, "mkdir:" + success);
            }
            try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    // The check appends the separator, so a sibling folder such as location2 does
                    // not pass the prefix test for location. An entry named ../x resolves outside
                    // the folder and is skipped.
                    String path = location + File.separator + ze.getName();
                    // Skip entries that would be written outside the target folder
                    if (!new File(path).getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)) {
                        zin.closeEntry();
                        continue;
                    }
                    if (ze.isDirectory()) {
                        // mkdir makes one level only. A nested folder whose parent has no earlier
                        // entry is still created by mkdirs once a file inside it is written.
                        boolean success = (new File(path)).mkdir();
                        Logger.debug(logTag, "mkdir:" + success);
                    } else {
                        // A file's folder may have no entry of its own in the archive.
                        new File(path).getParentFile().mkdirs();
                        saveEntry(zin, path);
                    }
                    zin.closeEntry();
                }
            }
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
    }

    /**
     * Serializes categoryData back to JSON and broadcasts it with the extraction path and the
     * original position, limited to this app's package. destDirectory must already be set, and
     * only the successful unzip path sets it.
     */
    protected void sendResultAndFinish() {
        String directoryCategoryData = new Gson().toJson(categoryData, new TypeToken<DirectoryCategoryData>() {}.getType());

        Logger.debug(logTag, "directoryCategoryData:" + directoryCategoryData);

        Intent intent = new Intent("UPDATE_DIRECTORY_CATEGORY_DATA");
        intent.putExtra("Directory_Category_Data", directoryCategoryData);
        intent.putExtra("Directory_Category_Path", destDirectory.getAbsolutePath());
        intent.putExtra("Directory_Category_Position", position);
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_directory_download);
        setupActivity(this);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // Both extras are required; if either is missing, the activity finishes before any
        // download starts.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("Directory_Category_Data") && getIntent().getExtras().containsKey("Directory_Category_Position")) {

            position = getIntent().getExtras().getInt("Directory_Category_Position");
            String directoryCategoryData = getIntent().getExtras().getString("Directory_Category_Data");

            Logger.debug(logTag, "directory_category_data:" + directoryCategoryData);

            categoryData = new Gson().fromJson(directoryCategoryData,DirectoryCategoryData.class);

            Button btnCancel = findViewById(R.id.btn_common_cancel);

            btnCancel.setOnClickListener(this::onCancelClicked);

            // handler and startTime must be set before startDownload, because its success callback
            // reads both.
            handler = new Handler(Looper.getMainLooper());
            timeInterval = AppUtils.getLong(getActivity(), "total_time_interval", 15L * 1000L);

            startTime = System.currentTimeMillis();

            progressBar = findViewById(R.id.progress_bar);
            progressBar.setProgress(20);

            String strUrl = DirectoryUrls.getDownloadUrl(getActivity(),categoryData);
            startDownload(strUrl);
            // The stored check_directory_download flag decides whether ads load or their container
            // is hidden.
            if (AppUtils.getBoolean(getActivity(), "check_directory_download", false)) {
                loadAds();
            } else {
                findViewById(R.id.ad_container_layout).setVisibility(View.GONE);

            }

        } else
            finish();
    }

    @Override
    public void onDestroy() {

        // Removing the pending send stops a delayed broadcast and finish from running after the
        // activity is destroyed.
        if (handler != null) handler.removeCallbacks(sendResultRunnable);
        super.onDestroy();
    }
}
