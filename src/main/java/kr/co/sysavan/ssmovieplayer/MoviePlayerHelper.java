/*
 * Wraps a MoviePlayer and a local MovieServer so callers can load, play, pause and seek items
 * whose paths resolve against that server. Player commands become Runnables that are appended to a
 * shared queue and run on the main thread, but only while the server reports running and ready;
 * the server's start callback drains anything queued before then. Opening an item's source stores
 * the returned value on the item, and player events reach the MoviePlayerListener only when their
 * playerHash matches the current item. The position and paused flag survive suspend and restart,
 * and are also written to and read from a Bundle.
 */
package kr.co.sysavan.ssmovieplayer;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import java.io.File;
import java.util.LinkedList;

import kr.co.sysavan.ssmovieplayer.MoviePlayer.PlaybackState;
import kr.co.sysavan.ssmovieplayer.server.MovieServer;
import kr.co.sysavan.sspatcher.LiteFileDownloadManager;
import kr.co.sysavan.sspatcher.SingleThreadExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class MoviePlayerHelper implements MoviePlayer.PlayerListener {
    private static final SingleThreadExecutor executor;
    private static final boolean honeycombOrLater = Build.VERSION.SDK_INT >= 11;
    /**
     * Bound to the main looper in the static initializer; runOrQueue posts drains to it when
     * called from another thread.
     */
    private static Handler mainHandler;
    private MoviePlayerHelper.MoviePlayerListener listener;
    /**
     * Position used when loading; it is set from a start position, from suspend() and from
     * restored state, and read by reloadCurrent and putState.
     */
    protected int currentPosition;
    /**
     * Starts true. After opening a source, prepareAndPlay queues play() only when this is false,
     * and a reset sets it back to true.
     */
    private boolean paused;
    private PlayItem currentItem;
    private Context appContext;
    private MoviePlayer player;
    /**
     * Pending commands, appended by runOrQueue and popped in insertion order by drainQueue.
     */
    private final LinkedList<Runnable> playList;
    /**
     * URL of the source last opened. A non-reset load reopens only when the new URL differs or the
     * player is not prepared.
     */
    private String currentPath;

    /**
     * The server starts last, so commands issued right after construction wait in the queue until
     * its onStarted callback drains them.
     */
    public MoviePlayerHelper(Context context) {
        super();
        this.paused = true;
        this.player = new MoviePlayer();
        this.playList = new LinkedList<>();
        this.currentPath = "";
        MoviePlayer player = this.player;
        if (player != null) {
            player.setListener(this);
        }
        this.appContext = context.getApplicationContext();
        startServer();
    }

    public final synchronized PlayItem getCurrentItem() {
        return this.currentItem;
    }

    public final synchronized void seekTo(int position) {
        runOrQueue(() -> {
            deferredSeek(this, position);
        });
    }

    private static final void deferredSeek(MoviePlayerHelper helper, int position) {
        MoviePlayer player = helper.player;
        if (player != null) {
            player.seekTo(position);
        }
    }

    public final synchronized void saveState(Bundle outState) {
        putState(outState);
    }

    public final synchronized void setSurfaceView(SurfaceView surface) {
        MoviePlayer player = this.player;
        if (player != null) {
            player.setSurfaceView(surface);
        }
    }

    // Queues the task and drains the queue on the main thread once the server is up
    protected final synchronized void runOrQueue(Runnable r) {
        if (r != null) {
            this.playList.addLast(r);
        }
        Runnable mr = () -> {
            drainQueue(this);
        };
        // The drain itself always runs on the main thread: at once inside this call when already
        // there, otherwise posted to the main handler.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            mr.run();
        } else {
            mainHandler.post(mr);
        }
    }

    @Override
    public void onPlayerPrepared(MoviePlayer ssmp, PlaybackState info) {
        PlayItem item = this.currentItem;
        // An event whose playerHash differs from the stored state of the current item belongs to a
        // source opened for another item and is ignored; every player callback below applies the
        // same check.
        if (item != null && info.playerHash == item.getState()) {
            MoviePlayerHelper.MoviePlayerListener listener = this.listener;
            if (listener != null) {
                // autoPlay is true only when the position is 0 and the paused flag is set, as
                // right after a reset.
                listener.onPrepareComplete(this, item, info, this.currentPosition == 0 && this.paused);
            }
        }
    }

    @Override
    public void onPlayerVideoSizeChanged(MoviePlayer ssmp, PlaybackState info, int width, int height) {
        PlayItem item = this.currentItem;
        if (item != null && info.playerHash == item.getState()) {
            MoviePlayerHelper.MoviePlayerListener listener = this.listener;
            if (listener != null) {
                listener.onVideoSizeInfo(this, item, width, height);
            }
        }
    }

    /**
     * A start position of 0 takes the reset path (release the player, fetch the screenshot, then
     * open the movie). Any other position opens the movie directly and seeks there, so play(item,
     * 12000) skips the screenshot.
     */
    public synchronized void play(PlayItem playItem, int startPosition) {
        this.currentItem = playItem;
        loadMovie(startPosition == 0, startPosition);
    }

    public final synchronized void setListener(MoviePlayerHelper.MoviePlayerListener listener) {
        this.listener = listener;
    }

    public synchronized void play() {
        runOrQueue(() -> {
            startPlayer(this);
        });
    }

    /**
     * Does nothing when no item is current. The item is captured now, so a later change of
     * currentItem does not alter this queued load.
     */
    private void loadMovie(boolean reset, int startPosition) {
        Log.i("ssmovieplayerhelper", "loadMovie - " + reset);
        PlayItem item = this.currentItem;
        if (item != null) {
            runOrQueue(() -> {
                prepareAndPlay(reset, this, item, startPosition);
            });
        }
    }

    /**
     * The keys match those read back by restoreState.
     */
    protected void putState(Bundle outState) {
        outState.putInt("ssmovieplayerhelperfornpk_current_playing_position", this.currentPosition);
        outState.putBoolean("ssmovieplayerhelperfornpk_paused", this.paused);
    }

    @Override
    public void onPlayerCompletion(MoviePlayer ssmp, PlaybackState info) {
        PlayItem item = this.currentItem;
        if (item != null && info.playerHash == item.getState()) {
            MoviePlayerHelper.MoviePlayerListener listener = this.listener;
            if (listener != null) {
                listener.onPlayingComplete(this, item, info);
            }
        }
    }

    @Override
    public void onPlayerError(MoviePlayer ssmp, PlaybackState info, int what, int extra) {
        PlayItem item = this.currentItem;
        if (item != null && info.playerHash == item.getState()) {
            MoviePlayerHelper.MoviePlayerListener listener = this.listener;
            if (listener != null) {
                listener.onPlayingError(this, item, info, what, extra);
            }
        }
    }

    public final synchronized void pause() {
        runOrQueue(() -> {
            pausePlayer(this);
        });
    }

    protected void restoreState(Bundle state) {
        if (state != null) {
            this.currentPosition = state.getInt("ssmovieplayerhelperfornpk_current_playing_position", 0);
            // A saved position above 0 forces paused to false so playback resumes; only at
            // position 0 does the saved flag apply, defaulting to the current value. For example,
            // position 4000 gives paused false whatever was saved.
            this.paused = currentPosition <= 0 ? state.getBoolean("ssmovieplayerhelperfornpk_paused", this.paused) : false;
        }
    }

    @Override
    public void onPlayerStateChanged(MoviePlayer ssmp, PlaybackState info) {
        PlayItem item = this.currentItem;
        if (item != null && info.playerHash == item.getState()) {
            MoviePlayerHelper.MoviePlayerListener listener = this.listener;
            if (listener != null) {
                listener.onPlayingInfo(this, item, info);
            }
        }
    }

    protected final synchronized void startServer() {
        // Skipped when the server already runs; queued tasks then drain on the next runOrQueue
        // call.
        if (!MovieServer.Companion.getServer().isRunning()) {
            Log.i("ssmovieplayerhelper", "WebServer start ");
            Context context = this.appContext;
            if (context != null) {
                MovieServer.Companion.getServer().start(context, MovieServer.basePath, new MovieServer.ServerCallback() {
                    @Override
                    public void onStarted() {
                        // Passing null adds nothing and only drains the tasks queued while the
                        // server was starting.
                        MoviePlayerHelper.this.runOrQueue((Runnable) null);
                    }
                });
            }
        }
    }

    /**
     * The server is started before the reload is queued, so after suspend() the reload waits until
     * onStarted. reloadCurrent then takes the reset path when the recorded position is 0, and
     * otherwise reopens the source and seeks to that position.
     */
    public final synchronized void restart() {
        this.startServer();
        runOrQueue(() -> {
            reloadCurrent(this);
        });
    }

    /**
     * Releases the player and stops the server. restart() starts the server again and reloads from
     * the position recorded here.
     */
    public final synchronized void suspend() {
        MoviePlayer player = this.player;
        PlaybackState state = player == null ? null : player.getState();
        if (state != null) {
            // Records the position and the paused flag so restart() can reload as it was.
            this.currentPosition = state.position;
            this.paused = !state.playing;
        }
        if (player != null) {
            player.pause();
            player.release();
        }
        // With the path cleared, the next non-reset load reopens the source even if the URL is the
        // same.
        this.currentPath = "";
        MovieServer.Companion.getServer().stop();
    }

    /**
     * Afterwards player is null, so each queued or later command finds no player and skips the
     * player call.
     */
    public void release() {
        MoviePlayer player = this.player;
        if (player != null) {
            player.pause();
            player.release();
        }

        MovieServer.Companion.getServer().stop();
        this.setListener((MoviePlayerHelper.MoviePlayerListener) null);
        this.setSurfaceView((SurfaceView) null);
        this.player = null;
    }

    // A reset first fetches the item's screenshot, then loads the movie itself
    private static void prepareAndPlay(boolean reset, MoviePlayerHelper helper, PlayItem item, int startPosition) {
        String url;
        if (reset) {
            MoviePlayer player = helper.player;
            if (player != null) {
                player.pause();
                player.release();
                // With a player present, a reset discards its source and starts over at position 0
                // in the paused state.
                helper.currentPosition = 0;
                helper.paused = true;
            }

            url = item.getImagePath();
            // Without an image path, the movie is loaded straight away through a queued non-reset
            // load.
            if (TextUtils.isEmpty(url)) {
                helper.loadMovie(false, 0);
            } else {
                url = MovieServer.Companion.getServer().getBaseUrl() + item.getImagePath();
                LiteFileDownloadManager download = new LiteFileDownloadManager(url);
                download.setListener(new LiteFileDownloadManager.DownloadListener() {
                    @Override
                    public void onFinished(int index, boolean success, boolean error) {
                        Log.i("ssmovieplayerhelper", "image load onComplete " + index + ' ' + success + ' ' + error);
                        // If another item became current during the download, the result is
                        // dropped and this item's movie is not loaded.
                        if (item == helper.getCurrentItem()) {
                            // The screenshot is delivered only when success is true and index
                            // equals 200; the movie load follows in either case.
                            if (success && index == 200) {
                                MoviePlayerHelper.MoviePlayerListener listener = helper.listener;
                                if (listener != null) {
                                    listener.onScreenShotReceived(helper, item, download.getData());
                                }
                            }
                            helper.loadMovie(false, 0);
                        } else {
                            Log.d("ssmovieplayerhelper", "index != mCurrentPlayListItemIndex");
                        }
                    }
                });
                download.start();
            }


        } else {
            helper.currentPosition = startPosition;
            url = MovieServer.Companion.getServer().getBaseUrl() + item.getPath();
            // Absolute http and https paths, such as those from createFromUrl, are used as given
            // instead of being joined to the server base URL.
            if (item.getPath().startsWith("http://") || item.getPath().startsWith("https://")) {
                url = item.getPath();
            }

            MoviePlayer player = helper.player;
            if (player != null) {
                // If the URL is the same and the player is prepared, the open source is kept and
                // no seek happens.
                if (!helper.currentPath.equals(url) || !player.isPrepared()) {
                    Log.i("ssmovieplayerhelper", "Prepare!!!");
                    helper.currentPath = url;
                    // The returned value is stored on the item and later compared with each
                    // event's playerHash.
                    item.setState(player.openSource(url));
                    player.seekTo(helper.currentPosition);
                }

                // Starting playback is itself queued through play().
                if (!helper.paused) {
                    helper.play();
                }
            }
        }

    }

    private static final void startPlayer(MoviePlayerHelper helper) {
        // Clearing paused makes later loads and saved state treat playback as running.
        helper.paused = false;
        MoviePlayer player = helper.player;
        if (player != null) {
            player.play();
        }
    }

    private static final void pausePlayer(MoviePlayerHelper helper) {
        MoviePlayer player = helper.player;
        if (player != null) {
            player.pause();
        }
    }

    private static final void drainQueue(MoviePlayerHelper helper) {
        // Under the helper's lock, as runOrQueue adds to the queue under it.
        synchronized (helper) {
            // If the server is not both running and ready, the tasks stay queued for a later
            // drain, such as the one from onStarted.
            if (MovieServer.Companion.getServer().isRunning()) {
                if (MovieServer.Companion.getServer().isReady()) {
                    while (!helper.playList.isEmpty()) {
                        // Tasks run while the lock is held. A task that queues another one on the
                        // main thread drains it in a nested call, since the lock is reentrant.
                        Runnable task = helper.playList.pop();
                        task.run();
                    }

                }
            }
        }
    }

    private static final void reloadCurrent(MoviePlayerHelper helper) {
        int startPosition = helper.currentPosition;
        helper.loadMovie(startPosition == 0, startPosition);
    }

    /**
     * The four player-event callbacks arrive only after the playerHash check; onScreenShotReceived
     * comes from the screenshot download instead.
     */
    public interface MoviePlayerListener {
        void onPrepareComplete(MoviePlayerHelper helper, PlayItem item, PlaybackState info, boolean autoPlay);

        void onVideoSizeInfo(MoviePlayerHelper helper, PlayItem item, int width, int height);

        void onScreenShotReceived(MoviePlayerHelper helper, PlayItem item, byte[] fileData);

        void onPlayingInfo(MoviePlayerHelper helper, PlayItem item, PlaybackState info);

        void onPlayingComplete(MoviePlayerHelper helper, PlayItem item, PlaybackState info);

        void onPlayingError(MoviePlayerHelper helper, PlayItem item, PlaybackState info, int what, int extra);
    }

    /**
     * Describes one movie: its path (server-relative or an absolute http/https URL), an optional
     * screenshot path, and state, which holds the value returned when its source was opened.
     * Because equals is not overridden, comparisons are by identity.
     */
    public static final class PlayItem {
        public static final PlayItemFactory Companion = new PlayItemFactory();
        private final String imagePath;
        private int state;
        private final String path;

        public PlayItem(String fullPath, String imgPath) {
            super();
            this.path = fullPath;
            this.imagePath = imgPath;
        }

        public PlayItem(String fullPath) {
            // An empty image path makes a reset skip the screenshot download.
            this(fullPath, "");
        }

        public final String getPath() {
            return this.path;
        }

        public final String getImagePath() {
            return this.imagePath;
        }

        public final int getState() {
            return this.state;
        }

        public final void setState(int state) {
            this.state = state;
        }

        /**
         * optString yields an empty string for a missing key, so an item saved without imagePath
         * restores with no screenshot.
         */
        public PlayItem(JSONObject obj) {
            this(obj.optString("fullPath"), obj.optString("imagePath"));
        }

        public final void writeToJson(JSONObject obj) throws JSONException {
            obj.put("fullPath", this.path);
            obj.put("imagePath", this.imagePath);
        }

        public static final class PlayItemFactory {
            private PlayItemFactory() {
            }

            /**
             * Builds server paths to the named movie and image entries inside the given npk file.
             */
            public final PlayItem createFromNpk(File npkFile, String movieName, String imgName) {
                MovieServer.ServerPathBuilder pathBuilder = MovieServer.Companion;
                String npkPath = npkFile.getAbsolutePath();
                String moviePath = pathBuilder.buildNpkPath(npkPath, movieName);
                String imagePath = pathBuilder.buildNpkPath(npkPath, imgName);
                return new PlayItem(moviePath, imagePath);
            }

            /**
             * Same as createFromNpk, but also passes the video and view sizes into both built
             * paths.
             */
            public final PlayItem createFromNpkSized(File npkFile, String movieName, String imgName, int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
                MovieServer.ServerPathBuilder pathBuilder = MovieServer.Companion;
                String npkPath = npkFile.getAbsolutePath();
                String moviePath = pathBuilder.buildNpkPath(npkPath, movieName, videoWidth, videoHeight, viewWidth, viewHeight);
                String imagePath = pathBuilder.buildNpkPath(npkPath, imgName, videoWidth, videoHeight, viewWidth, viewHeight);
                return new PlayItem(moviePath, imagePath);
            }

            public final PlayItem createFromUrl(String url) {
                return new PlayItem(url);
            }

            public final PlayItem createFromAsset(String assetPath) {
                String path = MovieServer.Companion.buildAssetPath(assetPath);
                return new PlayItem(path);
            }
        }
    }

    static {
        executor = new SingleThreadExecutor("SSMoviePlayer");
        mainHandler = new Handler(Looper.getMainLooper());
    }
}
