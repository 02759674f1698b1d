/*
 * Drives one full-screen movie player for native game code. The static request methods store their
 * arguments in shared static fields and post a Msg ordinal to handler, and handleMessage then runs
 * the matching Internal method on the handler's thread. setActivity and setLayoutParent must be
 * called first: initPlayer does nothing without both, and initPlayerInternal builds a SurfaceView
 * inside the parent with an SSMoviePlayer over it. playMovie then plays an asset or a URL, and
 * player events return through the queue from setQueueMessage to the native
 * onSSGameMediaPlayerPlayState. releasePlayer tears down the descriptor, the view and the player.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSMoviePlayer;

public final class SSGameMediaPlayer {
    private static AssetFileDescriptor afd;
    private static boolean bgmMode;
    private static CommonGLQueueMessage commonQueueMessage;
    private static boolean fromAsset;
    private static SSMoviePlayer moviePlayer;
    private static View parentLayout;
    private static Activity playerActivity;
    private static SurfaceView svMovie;
    private static String url = "";

    public static final SSGameMediaPlayer INSTANCE = new SSGameMediaPlayer();

    // Runs player work on the thread that created this handler
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what must be a Msg ordinal, as every send method here posts; a larger value
            // makes the values() indexing throw.
            switch (Msg.values()[msg.what]) {
                case InitPlayer:
                    initPlayerInternal();
                    break;
                case PlayMovie:
                    playMovieInternal();
                    break;
                case ReleasePlayer:
                    releasePlayerInternal();
                    break;
                default:
                    break;
            }
        }
    };

    public enum Msg {
        InitPlayer, PlayMovie, ReleasePlayer
    }

    public enum EventState {
        EventStatePlay, EventStatePause, EventStateResume, EventStateStop
    }

    public interface SSMediaPlayerQueueMessage extends CommonGLQueueMessage { }


    private SSGameMediaPlayer() { }

    public static final void setActivity(Activity act) {
        playerActivity = act;
    }

    public static final void setLayoutParent(View view) {
        parentLayout = view;
    }

    public static final void initPlayer(boolean loop) {
        // With no parent layout or no activity the request is dropped silently, and bgmMode keeps
        // its old value.
        if (parentLayout != null && playerActivity != null) {
            bgmMode = loop;

            handler.sendEmptyMessage(Msg.InitPlayer.ordinal());
        }
    }

    public static final void initPlayerInternal() {
        // Releasing first means a second init replaces the previous view and player instead of
        // stacking another surface on the parent.
        releasePlayerInternal();

        // parentLayout must be a FrameLayout or this cast throws; the new surface fills the parent
        // in both directions.
        FrameLayout layout = (FrameLayout) parentLayout;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        svMovie = new SurfaceView(playerActivity);
        svMovie.setLayoutParams(params);
        if (layout != null) {
            layout.addView(svMovie);
        }

        Activity act = playerActivity;
        if (act != null) {
            SurfaceView sv = svMovie;
            if (sv != null) {
                // The player is bound to the surface just created, so it can only be built after
                // the view exists.
                moviePlayer = new SSMoviePlayer(act, sv);
            }
        }
    }

    public static final void setQueueMessage(CommonGLQueueMessage queue) {
        commonQueueMessage = queue;
    }

    public static final void playMovie(String movieUrl, boolean local) {
        // The arguments go into static fields, not into the message, so if playMovie runs twice
        // before the handler does, both PlayMovie messages play the latest url and flag.
        url = movieUrl;
        fromAsset = local;
        handler.sendEmptyMessage(Msg.PlayMovie.ordinal());
    }

    /**
     * An asset descriptor is kept in afd so releasePlayerInternal can close it; a previous one is
     * closed first. An exception in the asset branch (a missing asset, a player that fails to
     * start) is reported as Stop.
     */
    public static final void playMovieInternal() {
        if (fromAsset) {
            try {
                Activity act = playerActivity;
                if (act != null) {
                    if (afd != null) {
                        afd.close();
                    }
                    afd = act.getResources().getAssets().openFd(url);
                    AssetFileDescriptor fd = afd;
                    if (fd != null) {
                        if (moviePlayer != null) {
                            moviePlayer.play(fd);
                        }
                        if (moviePlayer != null) {
                            // The prepared callback is registered after play is called; it reports
                            // Play, sent as ordinal 0 plus 1, that is 1.
                            moviePlayer.setOnPreparedListener(mp -> {
                                // Events go through the queue's run rather than straight to the
                                // native method, so the native call happens wherever that queue
                                // executes its tasks.
                                CommonGLQueueMessage queue = commonQueueMessage;
                                if (queue != null) {
                                    queue.run(() -> INSTANCE.onSSGameMediaPlayerPlayState(EventState.EventStatePlay.ordinal() + 1));
                                }
                            });
                        }
                    }
                }
            }
            catch (Exception e) {
                CommonGLQueueMessage queue = commonQueueMessage;
                if (queue != null) {
                    queue.run(() -> INSTANCE.onSSGameMediaPlayerPlayState(EventState.EventStateStop.ordinal() + 1));
                }
            }
        } else {
            if (moviePlayer != null) {
                moviePlayer.play(url);
            }
            if (moviePlayer != null) {
                // Play (1) is reported on every buffering update, so native code may receive it
                // many times during one stream.
                moviePlayer.setOnBufferingUpdateListener((mp, percent) -> {
                    CommonGLQueueMessage queue = commonQueueMessage;
                    if (queue != null) {
                        queue.run(() -> INSTANCE.onSSGameMediaPlayerPlayState(EventState.EventStatePlay.ordinal() + 1));
                    }
                });
            }
        }
        // Completion reports Stop, ordinal 3 plus 1, that is 4, for both sources; every event is
        // dropped while no queue is set.
        if (moviePlayer != null) {
            moviePlayer.setOnCompletionListener(mp -> {
                CommonGLQueueMessage queue = commonQueueMessage;
                if (queue != null) {
                    queue.run(() -> INSTANCE.onSSGameMediaPlayerPlayState(EventState.EventStateStop.ordinal() + 1));
                }
            });
        }
    }

    public static final void releasePlayer() {
        handler.sendEmptyMessage(Msg.ReleasePlayer.ordinal());
    }

    public static final void releasePlayerInternal() {
        // Each step checks for null, so this may run before any init, as initPlayerInternal does
        // on its first call.
        try {
            if (afd != null) {
                afd.close();
            }
            // afd is cleared so that a later playMovieInternal does not close the same descriptor
            // again.
            afd = null;
            if (svMovie != null) {
                FrameLayout layout = (FrameLayout) parentLayout;
                if (layout != null) {
                    layout.removeView(svMovie);
                }
                svMovie = null;
            }

            if (moviePlayer != null) {
                moviePlayer.release();
            }
            moviePlayer = null;
        }
        catch (IOException e) {
            // An IOException from closing the descriptor is rethrown unchecked before the view and
            // player steps are reached.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call, so no throws clause is needed; the return
        // type only lets callers write throw, and the method never returns.
        throw (T) thrown;
    }

    /**
     * Implemented in native code; receives an EventState ordinal plus one.
     */
    public final native void onSSGameMediaPlayerPlayState(int state);

    /**
     * The instance accessors read and write the same static fields as the static API, so INSTANCE
     * and the static calls share one state.
     */
    public final AssetFileDescriptor getAfd() {
        return afd;
    }

    public final boolean getBgmMode() {
        return bgmMode;
    }

    public final CommonGLQueueMessage getCommonQueueMessage() {
        return commonQueueMessage;
    }

    public final boolean getFromAsset() {
        return fromAsset;
    }

    public final Handler getHandler() {
        return handler;
    }

    public final SSMoviePlayer getMoviePlayer() {
        return moviePlayer;
    }

    public final View getParentLayout() {
        return parentLayout;
    }

    public final Activity getPlayerActivity() {
        return playerActivity;
    }

    public final SurfaceView getSvMovie() {
        return svMovie;
    }

    public final String getUrl() {
        return url;
    }

    public final void setAfd(AssetFileDescriptor afd) {
        SSGameMediaPlayer.afd = afd;
    }

    public final void setBgmMode(boolean bgmMode) {
        SSGameMediaPlayer.bgmMode = bgmMode;
    }

    public final void setCommonQueueMessage(CommonGLQueueMessage commonQueueMessage) {
        SSGameMediaPlayer.commonQueueMessage = commonQueueMessage;
    }

    public final void setFromAsset(boolean fromAsset) {
        SSGameMediaPlayer.fromAsset = fromAsset;
    }

    public final void setHandler(Handler handler) {
        // Replacing the handler redirects every later request method, because each one posts to
        // this field.
        SSGameMediaPlayer.handler = handler;
    }

    public final void setMoviePlayer(SSMoviePlayer moviePlayer) {
        SSGameMediaPlayer.moviePlayer = moviePlayer;
    }

    public final void setParentLayout(View parentLayout) {
        SSGameMediaPlayer.parentLayout = parentLayout;
    }

    public final void setPlayerActivity(Activity playerActivity) {
        SSGameMediaPlayer.playerActivity = playerActivity;
    }

    public final void setSvMovie(SurfaceView svMovie) {
        SSGameMediaPlayer.svMovie = svMovie;
    }

    public final void setUrl(String url) {
        SSGameMediaPlayer.url = url;
    }
}
