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
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.startService(Audioplayer_1606207400_21e172fbe0_PlaylistManager.createLoadIntent(app, ""));
        Platform.run();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1606207400_21e172fbe0_PlaylistManager.readStatus(app));
        assertNull(Platform.get(Audioplayer_1606207400_21e172fbe0_PlaylistManager.class));
    }
}
