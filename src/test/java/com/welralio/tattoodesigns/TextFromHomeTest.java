/*
 * Checks the home screen's Text button against a StubServer that serves edited meta data. The
 * button must start TextActivity for a result. That screen must then open showing the default
 * st_120 text.
 */
package com.welralio.tattoodesigns;

import static com.welralio.tattoodesigns.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.welralio.tattoodesigns.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/** The home screen's Text button opens the text screen when the meta data has no status categories. */
@RunWith(RobolectricTestRunner.class)
public class TextFromHomeTest {

    @Test
    public void textButtonWithoutStatusCategoriesOpensTheTextScreen() throws Exception {
        Application app = TestSupport.setUp();
        Path data = StubServer.copyOfData();
        Path meta = data.resolve("meta.json");
        // Removes "shayari_category", its array and the comma after it. For example,
        // {"shayari_category":["a"],"x":1} becomes {"x":1}. The pattern needs the key not to be
        // last and its array to contain no ].
        Files.writeString(meta, Files.readString(meta).replaceAll("\"shayari_category\":\\[[^\\]]*\\],", ""));
        try (StubServer server = new StubServer(data)) {
            AppUtils.putString(app, "api_base_url", server.baseUrl());
            // The same edited text also goes into the cached meta_data, so the app sees no
            // categories whether it reads the cache or the server.
            AppUtils.putString(app, "meta_data", Files.readString(meta));
            SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
            home.findViewById(R.id.open_text).performClick();
            idle();
            Intent text = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(TextActivity.class.getName(), text.getComponent().getClassName());
            TextActivity screen = Robolectric.buildActivity(TextActivity.class, text).setup().get();
            assertEquals(app.getString(R.string.st_120), ((android.widget.TextView) screen.findViewById(R.id.preview_text)).getText().toString());
        }
    }
}
