/*
 * Tests SSGameMediaPlayer's movie view. initPlayer builds a SurfaceView and an SSMoviePlayer, and
 * playMovie waits for the surface before a player starts. releasePlayer sets both getters to null.
 * ShadowMediaPlayer's provider gives each source a 2000 ms length, so idling three seconds plays a
 * movie to its end. The surfaceCreated helper fires the holder callbacks as a window would.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;
import java.util.List;

import kr.co.sysavan.ssgamelib.SSMoviePlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class SSGameMediaPlayerTest extends AppTestBase {
    @Test
    public void aMovieFromAssetsReportsPlayThenStopAndIsReleased() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SSGameMediaPlayer.initPlayer(false);
        settle();
        // the window hands the new view its surface
        surfaceCreated(SSGameMediaPlayer.INSTANCE.getSvMovie());
        // With true the name is looked up among the assets, as the missing-asset test also shows.
        SSGameMediaPlayer.playMovie("intro600.mp4", true);
        settle();
        // the decoder reports the video size, which starts playback
        MediaPlayer mp = SSGameMediaPlayer.INSTANCE.getMoviePlayer().getMediaPlayer();
        ((MediaPlayer.OnVideoSizeChangedListener) ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener")).onVideoSizeChanged(mp, 600, 338);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The test expects state 1 once playback starts and 4 once the 2000 ms movie has run out
        // within the three idle seconds.
        assertEquals(List.of("[game] SSGameMediaPlayer.onSSGameMediaPlayerPlayState(1)", "[game] SSGameMediaPlayer.onSSGameMediaPlayerPlayState(4)"),
                awaitGame("SSGameMediaPlayer.onSSGameMediaPlayerPlayState", 2));
        // release closes the asset's descriptor and lets go of the view and the player
        SSGameMediaPlayer.releasePlayer();
        settle();
        assertEquals(null, SSGameMediaPlayer.INSTANCE.getSvMovie());
        assertEquals(null, SSGameMediaPlayer.INSTANCE.getMoviePlayer());
    }

    @Test
    public void aMissingAssetMovieReportsStop() {
        SSGameMediaPlayer.initPlayer(false);
        settle();
        SSGameMediaPlayer.playMovie("missing.mp4", true);
        settle();
        // A missing asset reports only 4, with no 1 before it.
        assertEquals(List.of("[game] SSGameMediaPlayer.onSSGameMediaPlayerPlayState(4)"),
                awaitGame("SSGameMediaPlayer.onSSGameMediaPlayerPlayState", 1));
        SSGameMediaPlayer.releasePlayer();
        settle();
    }

    @Test
    public void aPlayWaitingForTheSurfaceIsDroppedOnRelease() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SSGameMediaPlayer.initPlayer(false);
        settle();
        // The view and player are kept before release because release sets both getters to null,
        // as the first test asserts.
        SurfaceView view = SSGameMediaPlayer.INSTANCE.getSvMovie();
        SSMoviePlayer player = SSGameMediaPlayer.INSTANCE.getMoviePlayer();
        SSGameMediaPlayer.playMovie("https://movie.example/intro.mp4", false);
        settle();
        SSGameMediaPlayer.releasePlayer();
        settle();
        // the released view's surface comes up late: the waiting play must not start a player
        surfaceCreated(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The kept player still has no MediaPlayer, so the late surface started nothing.
        assertEquals(null, player.getMediaPlayer());
    }

    private static void surfaceCreated(SurfaceView view) {
        // Every callback registered on the view's holder is told its surface was created.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(view.getHolder());
    }
}
