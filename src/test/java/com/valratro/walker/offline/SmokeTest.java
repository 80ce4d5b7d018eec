package com.valratro.walker.offline;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void res() {
        assertEquals("Downloading", RuntimeEnvironment.getApplication().getString(R.string.status_downloading));
        assertEquals(3, RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.track_titles).length);
        new android.support.v7.widget.RecyclerView(RuntimeEnvironment.getApplication());
    }
}
