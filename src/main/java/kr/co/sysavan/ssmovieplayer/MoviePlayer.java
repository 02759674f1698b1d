/*
 * Plays a video source through an Android MediaPlayer onto a SurfaceView, and starts preparation
 * only once both a source and a valid surface are present. openSource builds a fresh player,
 * releasing any earlier one, and sets its data source; prepareIfReady then calls prepareAsync when
 * surfaceReady and a view are both set. onPrepared moves to the main looper, marks the player
 * prepared and replays play, pause and seek calls queued before that point. While playing, a Timer
 * posts state updates to the main handler every 500 ms, and a 4-second check reports a stalled
 * start as completion. Several callbacks compare the reporting player with the current one, so a
 * replaced player's events are dropped.
 */
package kr.co.sysavan.ssmovieplayer;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public final class MoviePlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
    /**
     * Static, so every instance shares the handler of the most recently constructed one; it always
     * targets the main looper, and the timer task reaches it through getHandler.
     */
    private static Handler handler;
    /**
     * Calls made before preparation finishes, replayed in order on the main thread by onPrepared;
     * releasePlayer clears them so they never carry over to the next source.
     */
    private final ArrayList<Runnable> pendingActions = new ArrayList<>();
    /**
     * Null after pause or release; play cancels any running timer and installs a new one.
     */
    private Timer progressTimer = new Timer();
    private volatile MediaPlayer mediaPlayer;
    /**
     * Set only on the main thread once onPrepared's posted runnable confirms the player is still
     * current; play, pause and seekTo queue themselves until it is true.
     */
    private volatile boolean prepared;
    /**
     * Keeps prepareIfReady from calling prepareAsync a second time on the same player; reset by
     * releasePlayer.
     */
    private volatile boolean prepareRequested;
    private volatile boolean surfaceReady;
    /**
     * Set when info code 3 arrives from the current player; the stall check in play reads it.
     */
    private volatile boolean renderStarted;

    private PlayerListener listener;
    private PlaybackState state;
    private SurfaceView surfaceView;

    public MoviePlayer() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static final void notifyStateOf(MoviePlayer player) {
        player.notifyState();
    }

    public static final Handler getHandler() {
        return handler;
    }

    /**
     * Writes position, duration and playing into the existing state object in place, so a listener
     * that kept an earlier reference sees the new values; isPlaying is guarded because MediaPlayer
     * throws IllegalStateException for it in some states.
     */
    private final void refreshState() {
        PlaybackState current;
        MediaPlayer player = this.mediaPlayer;
        if (player != null && (current = getState()) != null) {
            current.position = player.getCurrentPosition();
            current.duration = player.getDuration();
            try {
                current.playing = player.isPlaying();
            } catch (Exception e2) {
                Log.e("SSMoviePlayer", "", e2);
            }
        }
    }

    /**
     * Always refreshes first so the listener receives current position and duration; nothing is
     * sent while no player is open, since state is then null.
     */
    private final void notifyState() {
        refreshState();
        PlaybackState playbackState = this.state;
        if (playbackState != null) {
            PlayerListener playerListener = this.listener;
            if (playerListener != null) {
                playerListener.onPlayerStateChanged(this, playbackState);
            }
        }
    }

    /**
     * Cancels the progress timer first so no tick runs against a player being torn down, then
     * mutes, stops and releases the player and detaches its listeners. Resetting the flags
     * afterwards lets the next createPlayer start with prepareRequested false.
     */
    private final void releasePlayer() {
        Timer timer = this.progressTimer;
        if (timer != null) {
            timer.cancel();
        }
        this.progressTimer = null;
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            Log.i("SSMoviePlayer", String.format(Locale.US, "removeMediaPlayer() hash: %d", getMediaPlayer() != null ? getMediaPlayer().hashCode() : 0));
            player.setVolume(0.0f, 0.0f);
            try {
                // stop throws for a player that never prepared; it is released all the same.
                player.stop();
            } catch (Exception e2) {
                Log.e("SSMoviePlayer", "", e2);
            }
            player.release();
            player.setOnBufferingUpdateListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
            player.setOnPreparedListener(null);
            player.setOnSeekCompleteListener(null);
            player.setOnVideoSizeChangedListener(null);
        }
        this.mediaPlayer = null;
        this.state = null;
        this.pendingActions.clear();
        this.prepareRequested = false;
        this.prepared = false;
        this.renderStarted = false;
    }

    /**
     * Always releases the previous player first, so only one MediaPlayer exists per instance.
     * Returns the new player's identity hash, which openSource hands to callers as the handle for
     * this source.
     */
    private final int createPlayer() {
        releasePlayer();
        this.mediaPlayer = new MediaPlayer();
        PlaybackState playbackState = new PlaybackState();
        this.state = playbackState;
        if (playbackState != null) {
            playbackState.playerHash = this.mediaPlayer != null ? this.mediaPlayer.hashCode() : 0;
        }
        Log.i("SSMoviePlayer", String.format(Locale.US, "createMediaPlayer hash : %d", getMediaPlayer() != null ? getMediaPlayer().hashCode() : 0));
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
        }
        PlaybackState current = this.state;
        return current == null ? -1 : current.playerHash;
    }

    /**
     * Runs only when a surface is ready, a view is set, a player exists and no prepare is pending.
     * For example, if openSource is called before the surface exists it returns here; later
     * surfaceCreated posts this method again and preparation begins then.
     */
    private final void prepareIfReady() {
        if (!this.surfaceReady || this.prepareRequested) {
            return;
        }
        SurfaceView surfaceView = this.surfaceView;
        if (surfaceView == null) {
            return;
        }
        MediaPlayer mediaPlayer = getMediaPlayer();
        if (mediaPlayer == null) {
            return;
        }
        this.prepareRequested = true;
        mediaPlayer.setDisplay(surfaceView.getHolder());
        mediaPlayer.prepareAsync();
    }

    public final int openSource(String src) {
        // The display is not attached yet; prepareIfReady sets it just before prepareAsync.
        int playerHash = createPlayer();
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.setDataSource(src);
            }
            prepareIfReady();
        } catch (Exception e2) {
            e2.printStackTrace();
            // A failed setDataSource returns 0, but the newly created player stays installed until
            // the next openSource or release.
            playerHash = 0;
        }
        return playerHash;
    }

    public final MediaPlayer getMediaPlayer() {
        return this.mediaPlayer;
    }

    /**
     * Before preparation the call is queued; when onPrepared replays it, prepared is already true,
     * so it seeks instead of queueing again.
     */
    public final void seekTo(int msec) {
        if (this.prepared) {
            MediaPlayer mediaPlayer = this.mediaPlayer;
            if (mediaPlayer == null) {
                return;
            }
            try {
                mediaPlayer.seekTo(msec);
                return;
            } catch (Exception e2) {
                Log.e("SSMoviePlayer", "", e2);
                return;
            }
        }
        // Each call adds its own entry, so two seeks before preparation run in the order they were
        // made.
        this.pendingActions.add(() -> seekTo(msec));
    }

    /**
     * The SurfaceHolder callback moves from the old view to the new one. surfaceReady is read from
     * the current surface because surfaceCreated may already have fired; a source opened before
     * then is prepared now. Passing null leaves surfaceReady unchanged.
     */
    public final void setSurfaceView(SurfaceView surfaceView) {
        SurfaceView oldView = this.surfaceView;
        if (oldView != null) {
            oldView.getHolder().removeCallback(this);
        }
        this.surfaceView = null;
        this.surfaceView = surfaceView;
        if (surfaceView != null) {
            SurfaceHolder holder = surfaceView.getHolder();
            holder.addCallback(this);
            Surface surface = holder.getSurface();
            this.surfaceReady = surface != null && surface.isValid();
            prepareIfReady();
        }
    }

    /**
     * A null listener throws NullPointerException instead of clearing the field.
     */
    public final void setListener(PlayerListener listener) {
        Objects.requireNonNull(listener, "listener");
        this.listener = listener;
    }

    public final boolean isPrepared() {
        return this.prepared;
    }

    public final PlaybackState getState() {
        return this.state;
    }

    public final void release() {
        releasePlayer();
    }

    /**
     * The timer is cancelled only when the player was actually playing, but the listener is
     * notified in either case.
     */
    public final void pause() {
        if (this.prepared) {
            MediaPlayer player = this.mediaPlayer;
            if (player != null && player.isPlaying()) {
                try {
                    player.pause();
                } catch (Exception e2) {
                    Log.e("SSMoviePlayer", "", e2);
                }
                Timer timer = this.progressTimer;
                if (timer != null) {
                    timer.cancel();
                }
                this.progressTimer = null;
            }
            notifyState();
            return;
        }
        this.pendingActions.add(() -> pause());
    }

    /**
     * Starts the player if it is stopped, notifies at once, then restarts the progress ticks: the
     * first one 500 ms later and one every 500 ms after that.
     */
    public final void play() {
        if (this.prepared) {
            MediaPlayer player = this.mediaPlayer;
            if (player != null && !player.isPlaying()) {
                try {
                    player.start();
                } catch (Exception e2) {
                    Log.e("SSMoviePlayer", "", e2);
                }
            }
            notifyState();
            Timer timer = this.progressTimer;
            if (timer != null) {
                timer.cancel();
            }
            Timer newTimer = new Timer();
            this.progressTimer = newTimer;
            if (newTimer != null) {
                // The task runs on the Timer's own thread, so it only posts to the main handler
                // and reads no player state itself.
                newTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Handler handler = MoviePlayer.getHandler();
                        handler.post(new Runnable() {
                            private final void postProgressTick(MoviePlayer moviePlayer) {
                                MoviePlayer.notifyStateOf(moviePlayer);
                            }

                            @Override
                            public void run() {
                                postProgressTick(MoviePlayer.this);
                            }
                        });
                    }
                }, 500L, 500L);
            }
            // Captures the player as it was at start, so the delayed check does nothing if
            // openSource or release has replaced it within the 4 seconds.
            final MediaPlayer startedPlayer = this.mediaPlayer;
            Handler handler = MoviePlayer.handler;
            final MoviePlayer moviePlayer = this;
            handler.postDelayed(new Runnable() {
                // Treats playback that has not advanced and never started rendering as finished.
                private final void skipIfStalled(MediaPlayer mediaPlayer, MoviePlayer moviePlayer) {
                    // Example: 4000 ms after play, the same player reports playing at position 300
                    // (below 700) with renderStarted still false, so it is paused and reported
                    // through onCompletion as if it had finished.
                    if (mediaPlayer != null && mediaPlayer == moviePlayer.getMediaPlayer() && mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() < 700 && !moviePlayer.renderStarted) {
                        Log.e("SSMoviePlayer", "MediaPlayer Bug!!! Skip Movie");
                        try {
                            moviePlayer.pause();
                            moviePlayer.onCompletion(mediaPlayer);
                        } catch (Exception e2) {
                            Log.e("SSMoviePlayer", "", e2);
                        }
                    }
                }

                @Override
                public void run() {
                    skipIfStalled(startedPlayer, moviePlayer);
                }
            }, 4000L);
            return;
        }
        this.pendingActions.add(() -> play());
    }

    /**
     * Releases the player if the object is collected without an explicit release.
     */
    protected final void finalize() {
        releasePlayer();
    }

    @Override // android.media.MediaPlayer.OnBufferingUpdateListener
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Objects.requireNonNull(mp, "mp");
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(final MediaPlayer mp) {
        Log.i("SSMoviePlayer", String.format(Locale.US, "onCompletion() hash: %d", mp.hashCode()));
        if (mp == this.mediaPlayer) {
            refreshState();
            PlayerListener playerListener = this.listener;
            if (playerListener != null) {
                PlaybackState playbackState = this.state;
                playerListener.onPlayerCompletion(this, playbackState == null ? new PlaybackState() : playbackState);
            }
        }
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        Objects.requireNonNull(mp, "mp");
        Log.e("SSMoviePlayer", String.format(Locale.US, "onError(%d,%d)", what, extra));
        if (mp == this.mediaPlayer) {
            if (what == -38) {
                return true;
            }
            Handler handler = MoviePlayer.handler;
            final MoviePlayer moviePlayer = this;
            handler.post(new Runnable() {
                private final void reportError(MoviePlayer moviePlayer, int errorWhat, int errorExtra) {
                    moviePlayer.getMediaPlayer();
                    PlayerListener playerListener = moviePlayer.listener;
                    if (playerListener != null) {
                        PlaybackState state = moviePlayer.getState();
                        if (state == null) {
                            state = new PlaybackState();
                        }
                        playerListener.onPlayerError(moviePlayer, state, errorWhat, errorExtra);
                    }
                }

                @Override
                public void run() {
                    reportError(moviePlayer, what, extra);
                }
            });
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, final int what, final int extra) {
        Objects.requireNonNull(mp, "mp");
        Log.i("SSMoviePlayer", String.format(Locale.US, "onInfo(%d,%d)", what, extra));
        if (Build.MODEL.contains("LG")) {
            if (what == 1 && extra == 9210) {
                Handler handler = MoviePlayer.handler;
                final MoviePlayer moviePlayer = this;
                handler.post(new Runnable() {
                    private final void handleLgInfo(MoviePlayer moviePlayer) {
                        moviePlayer.pause();
                        PlayerListener playerListener = moviePlayer.listener;
                        if (playerListener != null) {
                            PlaybackState state = moviePlayer.getState();
                            if (state == null) {
                                state = new PlaybackState();
                            }
                            playerListener.onPlayerError(moviePlayer, state, 1, 9210);
                        }
                    }

                    @Override
                    public void run() {
                        handleLgInfo(moviePlayer);
                    }
                });
            }
        }
        if (what != 3) {
            return false;
        }
        // Info from a replaced player must not mark the current one as rendering.
        if (mp != this.mediaPlayer) {
            return false;
        }
        this.renderStarted = true;
        return false;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        Objects.requireNonNull(mp, "mp");
        Log.i("SSMoviePlayer", "onPrepared()");
        if (mp == this.mediaPlayer) {
            Handler handler = MoviePlayer.handler;
            final MoviePlayer moviePlayer = this;
            handler.post(new Runnable() {
                private final void completePrepare(MediaPlayer mediaPlayer, MoviePlayer moviePlayer) {
                    if (mediaPlayer == moviePlayer.getMediaPlayer()) {
                        moviePlayer.prepared = true;
                        moviePlayer.refreshState();
                        PlaybackState state = moviePlayer.getState();
                        if (state != null) {
                            PlayerListener playerListener = moviePlayer.listener;
                            if (playerListener != null) {
                                playerListener.onPlayerPrepared(moviePlayer, state);
                            }
                        }
                        // Copying and clearing before running means any action queued during the
                        // replay goes into the emptied list rather than the one being iterated.
                        ArrayList<Runnable> actions = new ArrayList<>(moviePlayer.pendingActions);
                        moviePlayer.pendingActions.clear();
                        Iterator<Runnable> it = actions.iterator();
                        while (it.hasNext()) {
                            Runnable action = it.next();
                            action.run();
                        }
                    }
                }

                @Override
                public void run() {
                    completePrepare(mp, moviePlayer);
                }
            });
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.i("SSMoviePlayer", "onSeekComplete " + mp.hashCode() + ' ' + mp.getCurrentPosition());
        Handler handler = MoviePlayer.handler;
        final MoviePlayer moviePlayer = this;
        handler.post(new Runnable() {
            private final void notifySeekComplete(MoviePlayer moviePlayer) {
                moviePlayer.notifyState();
            }

            @Override
            public void run() {
                notifySeekComplete(moviePlayer);
            }
        });
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Objects.requireNonNull(mp, "mp");
        Log.d("SSMoviePlayer", String.format(Locale.US, "onVideoSizeChanged(%d,%d)", width, height));
        if (this.mediaPlayer != null) {
            PlayerListener playerListener = this.listener;
            if (playerListener != null) {
                PlaybackState state = getState();
                if (state == null) {
                    state = new PlaybackState();
                }
                playerListener.onPlayerVideoSizeChanged(this, state, width, height);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Objects.requireNonNull(holder, "holder");
        Log.i("SSMoviePlayer", String.format(Locale.US, "surfaceChanged(%d,%d,%d)", format, width, height));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Objects.requireNonNull(holder, "holder");
        Log.i("SSMoviePlayer", "surfaceCreated()");
        Surface surface = holder.getSurface();
        if (surface == null) {
            Log.e("SSMoviePlayer", "surfaceCreated() - holder.getSurface() returned null.");
            return;
        }
        boolean invalidSurface = !surface.isValid();
        Log.i("SSMoviePlayer", "surfaceCreated() - invalidSurface = " + invalidSurface);
        if (invalidSurface) {
            return;
        }
        this.surfaceReady = true;
        Handler handler = MoviePlayer.handler;
        final MoviePlayer moviePlayer = this;
        handler.post(new Runnable() {
            private final void prepareDeferred(MoviePlayer moviePlayer) {
                moviePlayer.prepareIfReady();
            }

            @Override
            public void run() {
                prepareDeferred(moviePlayer);
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Objects.requireNonNull(holder, "holder");
        Log.i("SSMoviePlayer", "surfaceDestoryed()");
        this.surfaceReady = false;
    }

    /**
     * Callers receive the shared PlaybackState, or a fresh empty one when no player is open.
     */
    public interface PlayerListener {
        void onPlayerPrepared(MoviePlayer player, PlaybackState state);

        void onPlayerVideoSizeChanged(MoviePlayer player, PlaybackState state, int width, int height);

        void onPlayerError(MoviePlayer player, PlaybackState state, int what, int extra);

        void onPlayerCompletion(MoviePlayer player, PlaybackState state);

        void onPlayerStateChanged(MoviePlayer player, PlaybackState state);
    }

    /**
     * Mutable and reused: refreshState overwrites its fields for the current player, and
     * playerHash records which player it belongs to.
     */
    public static final class PlaybackState {
        public int playerHash;
        public int position;
        public int duration;
        public boolean playing;
    }
}
