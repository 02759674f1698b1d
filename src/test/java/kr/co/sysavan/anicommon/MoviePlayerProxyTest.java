/*
 * Tests the movie player in several parts: MoviePlayerProxy loading entries from a zip package
 * that are served over local HTTP to MediaPlayer, NpkLoader reusing an open package, MoviePlayer
 * getting its surface late, and the playlist test screen. ShownSurfaceView gives every SurfaceView
 * a holder with a real Surface. mediaFramework runs before each test: it records the newest
 * ShadowMediaPlayer in player and makes each prepare read its source with a Range request from
 * byte 4, logging the Content-Range and body to reads. endMovie ends the player after each test.
 */
package kr.co.sysavan.anicommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.co.sysavan.AppTestBase;
import kr.co.sysavan.android_npk2.NpkLoader;
import kr.co.sysavan.ssmovieplayer.MoviePlayer;
import kr.co.sysavan.ssmovieplayer.R;
import kr.co.sysavan.ssmovieplayer.SSMoviePlayerTestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** J20: a movie over the game from an NPK entry, through MovieServer and MediaPlayer. */
@Config(shadows = MoviePlayerProxyTest.ShownSurfaceView.class)
public class MoviePlayerProxyTest extends AppTestBase {
    /** The device's screen: a SurfaceView on screen has a live surface. */
    @Implements(SurfaceView.class)
    public static class ShownSurfaceView extends ShadowSurfaceView {
        /**
         * Each shadow has one holder, and that holder returns the same Surface, backed by a new
         * SurfaceTexture, on every call.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(false));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** "Content-Range body" of each source the player read. */
    protected final List<String> reads = new CopyOnWriteArrayList<>();
    /**
     * Replaced on every MediaPlayer creation, so it always refers to the newest player.
     */
    protected ShadowMediaPlayer player;

    /**
     * The device's media framework: it reads the source with a Range request, as a player does; a
     * readable source prepares as a 3 s movie, an unreadable one fails with MEDIA_ERROR_IO.
     */
    @Before
    public void mediaFramework() {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The source's URL is read from Robolectric's private dataSource field.
                HttpURLConnection c = (HttpURLConnection) new URL(ReflectionHelpers.<String>getField(source, "dataSource")).openConnection();
                c.setRequestProperty("Range", "bytes=4-");
                // 206 Partial Content means the range was honoured. For example, the 10-byte entry
                // 0123456789 gives Content-Range bytes 4-9/10 and body 456789.
                if (c.getResponseCode() == 206) {
                    reads.add(c.getHeaderField("Content-Range") + " " + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    return new ShadowMediaPlayer.MediaInfo(3000, 0);
                }
                // Captured now because player may be replaced before the posted error runs.
                ShadowMediaPlayer failing = player;
                // The error is posted to the main looper, so it arrives after this info is
                // returned, like a failure during asynchronous preparation.
                new Handler(Looper.getMainLooper()).post(() -> failing.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
                return new ShadowMediaPlayer.MediaInfo(3000, -1);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @After
    public void endMovie() {
        MoviePlayerProxy.endMoviePlayer();
        settle();
    }

    /** A package (a zip) with the given entries, name then content. */
    protected static File npk(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // entries alternates name and content, so an odd count throws when entries[i + 1] is
            // read.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private void loadNpk(String movie, String image) throws IOException {
        // Always writes the same two entries, so the names passed in decide whether the requested
        // movie and image exist.
        File npk = npk(new File(activity.getFilesDir(), "movie.npk"), "song.mp4", "0123456789", "s.jpg", "still");
        MoviePlayerProxy.startMoviePlayer();
        MoviePlayerProxy.loadMovieNPK(npk.getPath(), movie, image);
    }

    @Test
    public void npkMovieIsServedInRangesAndPrepares() throws IOException {
        loadNpk("song.mp4", "s.jpg");
        assertEquals(List.of("[game] MoviePlayerProxy.nativeNotifyOnScreenShotReceived(5)"),
                awaitGame("MoviePlayerProxy.nativeNotifyOnScreenShotReceived", 1));
        assertEquals(List.of("[game] MoviePlayerProxy.nativeNotifyOnPrepareComplete(true, 0, 3000)"),
                awaitGame("MoviePlayerProxy.nativeNotifyOnPrepareComplete", 1));
        // Exactly one range read was made: bytes=4- on the 10-byte song.mp4 entry.
        assertEquals(List.of("bytes 4-9/10 456789"), reads);
    }

    @Test
    public void seekPauseAndCompletionReachTheGame() throws IOException {
        loadNpk("song.mp4", "s.jpg");
        awaitGame("MoviePlayerProxy.nativeNotifyOnPrepareComplete", 1);
        MoviePlayerProxy.play();
        MoviePlayerProxy.seek(1000);
        List<String> info = game("MoviePlayerProxy.nativeNotifyOnPlayingInfo");
        // The seek is reported as playing at 1000 of 3000 ms.
        assertTrue(info.toString(), info.contains("[game] MoviePlayerProxy.nativeNotifyOnPlayingInfo(true, 1000, 3000)"));
        MoviePlayerProxy.pause();
        info = game("MoviePlayerProxy.nativeNotifyOnPlayingInfo");
        assertEquals("[game] MoviePlayerProxy.nativeNotifyOnPlayingInfo(false, 1000, 3000)", info.get(info.size() - 1));
        MoviePlayerProxy.play();
        settle();
        // From 1000 ms, another 2000 ms reaches the 3000 ms end, so completion is reported exactly
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of("[game] MoviePlayerProxy.nativeNotifyOnMoviePlayerComplete()"),
                game("MoviePlayerProxy.nativeNotifyOnMoviePlayerComplete"));
    }

    @Test
    public void missingEntryReportsTheError() throws IOException {
        loadNpk("missing.mp4", "missing.jpg");
        assertEquals(List.of("[game] MoviePlayerProxy.nativeNotifyOnMoviePlayerError()"),
                awaitGame("MoviePlayerProxy.nativeNotifyOnMoviePlayerError", 1));
        // A missing entry reports an error, and preparation is never reported.
        assertEquals(List.of(), game("MoviePlayerProxy.nativeNotifyOnPrepareComplete"));
    }

    @Test
    public void anOpenPackageIsReusedForItsNextEntry() throws IOException {
        String path = npk(new File(activity.getFilesDir(), "movie.npk"), "song.mp4", "0123456789", "s.jpg", "still").getAbsolutePath();
        // Opens two entries of the same path; the second open must leave the cached NpkPackage in
        // openPackages unchanged.
        NpkLoader.Companion.openEntity(path, "song.mp4", 19, 80, 8, 30);
        NpkLoader.NpkPackage pak = NpkLoader.openPackages.get(path);
        NpkLoader.Companion.openEntity(path, "s.jpg", 19, 80, 8, 30);
        assertSame(pak, NpkLoader.openPackages.get(path));
        // The test closes the package it took from the cache.
        pak.close();
    }

    @Test
    public void aSourceOpenedBeforeItsSurfaceIsSetPreparesWhenItIs() {
        // Every source prepares here without a server, so only the order of source and surface
        // matters.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MoviePlayer movie = new MoviePlayer();
        movie.openSource("http://127.0.0.1/song.mp4");
        movie.setSurfaceView(new SurfaceView(activity));
        // Runs main-looper work queued after the surface was set, then checks that the player is
        // prepared.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(movie.isPrepared());
        movie.release();
    }

    /** J21: the playlist screen plays the intro, then the found package's movie on Next. */
    @Test
    public void playlistScreenPlaysTheNextItemOnNext() throws Exception {
        // A package in the external storage folder where the playlist screen finds its second
        // item.
        npk(new File(Environment.getExternalStorageDirectory(), "sysavan/bodle/a.npk"), "song.mp4", "0123456789", "s.jpg", "still");
        ActivityController<SSMoviePlayerTestActivity> screen = Robolectric.buildActivity(SSMoviePlayerTestActivity.class).setup();
        waitFor(() -> player != null && player.isReallyPlaying());
        // The first item, the intro, is 140 bytes long, so its range read is bytes 4-139/140.
        assertTrue(reads.toString(), reads.get(0).startsWith("bytes 4-139/140 "));
        screen.get().findViewById(R.id.nextButton).performClick();
        waitFor(() -> reads.size() > 1 && player.isReallyPlaying());
        // After Next, the latest read is the package's 10-byte song.mp4 entry.
        assertEquals("bytes 4-9/10 456789", reads.get(reads.size() - 1));
        assertTrue(player.isReallyPlaying());
        // Index 1 is the playlist's second item.
        assertEquals(1, screen.get().getController().getCurrentIndex());
        screen.pause().destroy();
    }

    /** J21: Play after Stop goes on with the loaded movie; a paused movie stays paused through a trip to the background. */
    @Test
    public void playlistScreenPausesAndResumesWhereItWas() throws Exception {
        ActivityController<SSMoviePlayerTestActivity> screen = Robolectric.buildActivity(SSMoviePlayerTestActivity.class).setup();
        waitFor(() -> player != null && player.isReallyPlaying());
        // Kept so the test can check that Play goes on with this same player rather than a new
        // one.
        ShadowMediaPlayer playing = player;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        screen.get().findViewById(R.id.stopButton).performClick();
        settle();
        assertFalse(playing.isReallyPlaying());
        screen.get().findViewById(R.id.playButton).performClick();
        settle();
        assertSame(playing, player);
        assertTrue(playing.isReallyPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        screen.get().findViewById(R.id.stopButton).performClick();
        settle();
        // After the activity is paused and resumed, a new player appears. It must settle in
        // PREPARED and not STARTED, because the movie was stopped before the pause.
        screen.pause().resume();
        waitFor(() -> player != playing && (player.getState() == ShadowMediaPlayer.State.PREPARED || player.getState() == ShadowMediaPlayer.State.STARTED));
        settle();
        assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());
        screen.pause().destroy();
    }
}
