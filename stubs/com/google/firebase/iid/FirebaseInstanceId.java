// Stand-in for Firebase instance ids (not served): a random id made once and kept for the install.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.welralio.tattoodesigns.MyApplication;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * A completed task with the install's id; listeners run on the main thread.
     */
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = MyApplication.getInstance().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        String token = id;
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        // The token is this stored UUID, not a registration token issued by the Firebase servers
        // as in the library.
        source.setResult(() -> token);
        return source.getTask();
    }
}
