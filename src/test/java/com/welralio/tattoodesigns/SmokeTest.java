package com.welralio.tattoodesigns;

import static org.junit.Assert.*;

import android.view.animation.AnimationUtils;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        assertTrue(c instanceof MyApplication);
        assertEquals("Gallery", c.getString(0x7f0f0025));
        assertNotNull(AnimationUtils.loadAnimation(c, 0x7f010020));
        assertEquals("anim", c.getResources().getResourceTypeName(0x7f01001e));
        assertNotNull(c.getDrawable(0x7f080061));
        android.content.res.TypedArray a = c.obtainStyledAttributes(R.style.AppTheme, new int[]{androidx.appcompat.R.attr.colorPrimary});
        assertEquals(0xFF212121, a.getColor(0, 0));
    }
}
