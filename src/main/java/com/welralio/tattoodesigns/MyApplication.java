/*
 * Initialises the shared image loader once per process, with memory and disk caching and
 * EXIF-aware orientation, and registers itself with ProcessLifecycleOwner so that each ON_START
 * logs a foreground message. It also stores itself in a static field that screens reach through
 * getInstance. The two lists are owned by the application and refilled in place by their setters,
 * so a reference taken from a getter shows whatever the last setter stored.
 */
package com.welralio.tattoodesigns;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.objects.ImageData;
import com.android.objects.StatusData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welralio.tattoodesigns.utils.Logger;

import java.util.ArrayList;

/**
 * The application: sets up the image loader once, watches the process come to the foreground
 * (through MyApplication_LifecycleAdapter) and keeps the lists that a list screen hands to its
 * details screen.
 */
public class MyApplication extends Application implements LifecycleObserver {

    /**
     * Set only in onCreate, so getInstance returns null before the application object has been
     * created.
     */
    private static MyApplication instance;
    /**
     * Final and never reassigned: the setters copy into this list, so references handed out by
     * getStatusList stay valid across updates.
     */
    private final ArrayList<StatusData> statusList = new ArrayList<>();
    private final ArrayList<ImageData> imageList = new ArrayList<>();
    private int statusCount;
    private int totalCount;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the image loader and lifecycle observer are set up, so anything they
        // trigger can already reach getInstance.
        instance = this;
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build())
                .build());
        // Observing the process lifecycle rather than an activity means ON_START fires once when
        // the whole app becomes visible, not for each screen.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onMoveToForeground() {
        Logger.debug("MyApplication", "app in foreground");
    }

    public ArrayList<StatusData> getStatusList() {
        return statusList;
    }

    /**
     * Clears first, so passing null empties the list instead of keeping the previous entries; the
     * elements are copied in, and the caller's list object is not kept.
     */
    public void setStatusList(ArrayList<StatusData> list) {
        statusList.clear();
        if (list != null) {
            statusList.addAll(list);
        }
    }

    public int getStatusCount() {
        return statusCount;
    }

    /**
     * Stored exactly as given: neither count is checked against the size of its list.
     */
    public void setStatusCount(int count) {
        statusCount = count;
    }

    public ArrayList<ImageData> getImageList() {
        return imageList;
    }

    public void setImageList(ArrayList<ImageData> list) {
        imageList.clear();
        if (list != null) {
            imageList.addAll(list);
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int count) {
        totalCount = count;
    }
}
