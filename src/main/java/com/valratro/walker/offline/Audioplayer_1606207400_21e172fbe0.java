package com.valratro.walker.offline;

import android.app.Activity;

// SKELETON: to be written (issue 5)
public class Audioplayer_1606207400_21e172fbe0 extends Activity {
    String focusLossMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    static void access$3300(Audioplayer_1606207400_21e172fbe0 activity, AudioItem item, UpdateType updateType) {}
    static void access$5100(Audioplayer_1606207400_21e172fbe0 activity) {}
    static void access$5300(Audioplayer_1606207400_21e172fbe0 activity) {}
    static void access$5500(Audioplayer_1606207400_21e172fbe0 activity) {}
}
