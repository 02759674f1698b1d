/*
 * Hosts a video player inside a host-supplied placeholder layout, drives one shared
 * MoviePlayerHelper and passes its playback events on to native code. Most public methods post
 * their work to a main-thread Handler, while relayOnPause and relayOnResume run at once on the
 * calling thread. startMoviePlayer must run first to build the view and helper; until then, and
 * after endMoviePlayer, load, play, pause and seek calls do nothing because the helper is null.
 * Listener events are re-posted through the CommonGLQueueMessage given by setQueueMessage, which
 * calls the native notify methods. All state is static and shared: helper, view, placeholder and
 * view mode.
 */
package kr.co.sysavan.anicommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.lang.ref.WeakReference;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssmovieplayer.MoviePlayer.PlaybackState;
import kr.co.sysavan.ssmovieplayer.MoviePlayerHelper;
import kr.co.sysavan.ssmovieplayer.MoviePlayerHelper.PlayItem;
import kr.co.sysavan.ssmovieplayer.PlayerView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public final class MoviePlayerProxy {
    /**
     * Set by doStartMoviePlayer and cleared by doEndMoviePlayer; while null, every helper-backed
     * request is silently ignored.
     */
    private static MoviePlayerHelper mMoviePlayerHelper;

    /**
     * Held weakly so the proxy does not keep the layout alive; it starts empty, so starting the
     * player does nothing until setPlaceHolder supplies a group.
     */
    private static WeakReference<ViewGroup> mPlaceHolder = new WeakReference<>(null);

    private static PlayerView mVideoView; // video view

    /**
     * Last requested mode, reapplied whenever a new PlayerView is created on start or resume.
     */
    private static int mViewMode = 0;

    /**
     * Read at event time by each listener callback except video size; when null, that event is
     * dropped rather than sent to native code.
     */
    private static CommonGLQueueMessage mQueueMessage = null;

    /**
     * Exists so the native instance methods below have an object to be called on.
     */
    public static final MoviePlayerProxy INSTANCE = new MoviePlayerProxy();

    private MoviePlayerProxy() {
        // prohibit instantiation
    }

    /**
     * Bound to the main looper, so posted work runs on the UI thread in the order it was posted.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static final void endMoviePlayer() {
        // Posting puts teardown after any start or load calls posted earlier.
        mHandler.post(() -> doEndMoviePlayer());
    }

    private static final void doEndMoviePlayer() {
        // Read once into a local so the whole step uses a single helper.
        MoviePlayerHelper ssmph = mMoviePlayerHelper;

        if (ssmph != null) {
            // Undoes the setFormatTranslucent call made when the player started.
            Cocos2dxGLSurfaceView.setFormatOpaque();
            ssmph.release();
            // remove all views from view holder
            ViewGroup vg = mPlaceHolder.get();

            if (vg != null) {
                vg.removeAllViews();
            }
        }
        // Cleared even when no helper existed, leaving the proxy in its not-started state.
        mMoviePlayerHelper = null;
        mVideoView = null;
    }

    public static final void loadMovie(String path){
        mHandler.post(() -> doLoadMovie(path));
    }

    private static final void doLoadMovie(String path){
        MoviePlayerHelper ssmph = mMoviePlayerHelper;

        if (ssmph != null) {
            PlayItem item;

            // Only http and https URLs go to createFromUrl; any other path is treated as an asset.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                item = PlayItem.Companion.createFromUrl(path);
            } else {
                // strip the "assets/" prefix
                if (path.startsWith("assets/")) {
                    // 7 is the length of "assets/", so "assets/movies/intro.mp4" becomes
                    // "movies/intro.mp4".
                    path = path.substring(7);
                }
                item = PlayItem.Companion.createFromAsset(path);
            }
            ssmph.play(item, 0);
        }
    }

    public static final void loadMovieNPK(String npkPath, String movieName, String imgName) {
        mHandler.post(() -> doLoadMovieNpk(npkPath, movieName, imgName));
    }

    private static final void doLoadMovieNpk(String npkPath, String movieName, String imgName) {
        MoviePlayerHelper ssmph = mMoviePlayerHelper;

        if (ssmph != null) {
            // The package file is opened from npkPath, and the movie and image are looked up by
            // name inside it.
            ssmph.play(PlayItem.Companion.createFromNpk(new File(npkPath), movieName, imgName), 0);
        }
    }

    public static final void pause(){
        mHandler.post(() -> doPause());
    }

    private static final void doPause() {
        MoviePlayerHelper ssmph = mMoviePlayerHelper;

        if (ssmph != null) {
            ssmph.pause();
        }
    }

    public static final void play(){
        mHandler.post(() -> doPlay());
    }

    private static final void doPlay() {
        MoviePlayerHelper ssmph = mMoviePlayerHelper;

        if (ssmph != null) {
            ssmph.play();
        }
    }

    /**
     * Not posted, so the helper is suspended before this call returns.
     */
    public static final void relayOnPause(){
        // relay
        MoviePlayerHelper ssmph = mMoviePlayerHelper;

        if (ssmph != null){
            ssmph.suspend();
        }
    }

    public static final void relayOnResume(){
        // relay
        MoviePlayerHelper ssmph = mMoviePlayerHelper;

        if (ssmph != null){
            // The old surface is detached before its view is removed, then a new PlayerView is
            // built, its surface attached, the mode reapplied and playback restarted.
            Cocos2dxGLSurfaceView.setFormatTranslucent();
            ssmph.setSurfaceView((SurfaceView)null);
            // remove all views from view holder
            ViewGroup vg = mPlaceHolder.get();

            if (vg != null) {
                PlayerView newView = new PlayerView(vg.getContext());
                mVideoView = newView;
                vg.removeAllViews();
                vg.addView(newView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            PlayerView videoView = mVideoView;
            // If the placeholder has been collected, mVideoView still holds the view from before
            // the pause.
            ssmph.setSurfaceView(videoView != null? videoView.getSurfaceView() : null);
            PlayerView modeView = mVideoView;
            if (modeView != null)
                modeView.setViewMode(mViewMode);
            // Restart comes last so the helper resumes on the newly attached surface.
            ssmph.restart();
        }
    }

    public static final void seek(int ms){
        mHandler.post(() -> doSeek(ms));
    }

    private static final void doSeek(int ms){
        MoviePlayerHelper ssmph = mMoviePlayerHelper;

        if (ssmph != null) {
            ssmph.seekTo(ms);
        }
    }

    public static final void setPlaceHolder(ViewGroup placeHolder){
        // Only the reference is replaced; views already in the old group stay until start, resume
        // or end clears them.
        mPlaceHolder = new WeakReference<>(placeHolder);
    }

    public static final void setQueueMessage(CommonGLQueueMessage glQueue){
        mQueueMessage = glQueue;
    }

    public static final void setViewMode(int mode){
        // Stored at once on the caller thread, so a view created by a start already posted still
        // picks up this mode.
        mViewMode = mode;

        mHandler.post(() -> doSetViewMode());
    }

    private static final void doSetViewMode() {
        PlayerView videoView = mVideoView;
        if (videoView != null) {
            videoView.setViewMode(MoviePlayerProxy.mViewMode);
        }
    }

    public static final void startMoviePlayer(){
        mHandler.post(() -> doStartMoviePlayer());
    }

    private static final void doStartMoviePlayer() {
        // create new video view
        Cocos2dxGLSurfaceView.setFormatTranslucent();
        ViewGroup placeHolder = mPlaceHolder.get();

        if (placeHolder != null) {
            ViewGroup vg = placeHolder;
            // Clears any earlier view first, so a repeated start leaves exactly one PlayerView in
            // the group.
            placeHolder.removeAllViews();
            PlayerView videoView = new PlayerView(vg.getContext());
            mVideoView = videoView;
            vg.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoView = mVideoView;
            if (videoView != null) {
                videoView.setViewMode(mViewMode);
            }

            Context context = vg.getContext();
            // A helper is created only when a placeholder exists; otherwise mMoviePlayerHelper
            // keeps its previous value.
            MoviePlayerHelper helper = new MoviePlayerHelper(context);
            mMoviePlayerHelper = helper;

            if (helper != null) {
                MoviePlayerHelper ssmph = helper;
                PlayerView currentView = mVideoView;
                // The surface is attached before the listener is set and before any item is
                // played.
                ssmph.setSurfaceView(currentView == null? null : currentView.getSurfaceView());
                ssmph.setListener((MoviePlayerHelper.MoviePlayerListener)(new MoviePlayerHelper.MoviePlayerListener() {
                    @Override
                    public void onPlayingComplete(MoviePlayerHelper ssmph, PlayItem item, PlaybackState info) {
                        // Forwarding through the GL queue makes the native notification run there
                        // rather than on the helper's callback thread.
                        CommonGLQueueMessage queueMessage = mQueueMessage;
                        if (queueMessage != null) {
                            queueMessage.run((Runnable)(new Runnable() {
                                public final void run() {
                                    notifyPlayingComplete();
                                }

                                private final void notifyPlayingComplete() {
                                    MoviePlayerProxy.INSTANCE.nativeNotifyOnMoviePlayerComplete();
                                }
                            }));
                        }
                    }

                    @Override
                    public void onPlayingError(MoviePlayerHelper ssmph, PlayItem item, PlaybackState info, int what, int extra) {
                        CommonGLQueueMessage queueMessage = mQueueMessage;
                        if (queueMessage != null) {
                            queueMessage.run((Runnable)(new Runnable() {
                                public final void run() {
                                    notifyPlayingError();
                                }

                                private final void notifyPlayingError() {
                                    MoviePlayerProxy.INSTANCE.nativeNotifyOnMoviePlayerError();
                                }
                            }));
                        }
                    }

                    @Override
                    public void onPlayingInfo(MoviePlayerHelper ssmph, PlayItem item, PlaybackState info) {
                        CommonGLQueueMessage queueMessage = mQueueMessage;
                        if (queueMessage != null) {
                            CommonGLQueueMessage queueMsg = queueMessage;
                            queueMsg.run((Runnable)(new Runnable() {
                                public final void run() {
                                    notifyPlayingInfo(info);
                                }

                                private final void notifyPlayingInfo(PlaybackState info) {
                                    // The playing flag, position and duration are copied from the
                                    // playback state into the native call.
                                    MoviePlayerProxy.INSTANCE.nativeNotifyOnPlayingInfo(info.playing, info.position, info.duration);
                                }
                            }));
                        }
                    }

                    @Override
                    public void onPrepareComplete(MoviePlayerHelper ssmph, PlayItem item, PlaybackState info, boolean hasMovie) {
                        CommonGLQueueMessage queueMessage = mQueueMessage;
                        if (queueMessage != null) {
                            queueMessage.run((Runnable)(new Runnable() {
                                public final void run() {
                                    notifyPrepareComplete(hasMovie, info);
                                }

                                private final void notifyPrepareComplete(boolean hasMovie, PlaybackState info) {
                                    // The native side receives hasMovie together with the start
                                    // position and duration.
                                    MoviePlayerProxy.INSTANCE.nativeNotifyOnPrepareComplete(hasMovie, info.position, info.duration);
                                }
                            }));
                        }
                    }

                    @Override
                    public void onScreenShotReceived(MoviePlayerHelper ssmph, PlayItem item, byte[] fileData) {
                        CommonGLQueueMessage queueMessage = mQueueMessage;
                        if (queueMessage != null) {
                            queueMessage.run((Runnable)(new Runnable() {
                                public final void run() {
                                    notifyScreenShotReceived(fileData);
                                }

                                private final void notifyScreenShotReceived(byte[] fileData) {
                                    MoviePlayerProxy.INSTANCE.nativeNotifyOnScreenShotReceived(fileData);
                                }
                            }));
                        }
                    }

                    @Override
                    public void onVideoSizeInfo(MoviePlayerHelper ssmph, PlayItem item, int width, int height) {
                        // Applied directly to the view, not through the GL queue, and skipped when
                        // no view exists.
                        PlayerView view = mVideoView;
                        if (view != null) {
                            view.setVideoSize(width, height);
                        }
                    }
                }));
            }
        }
    }

    /**
     * Called only from runnables queued on mQueueMessage by the listener.
     */
    public final native void nativeNotifyOnMoviePlayerComplete();

    public final native void nativeNotifyOnMoviePlayerError();

    public final native void nativeNotifyOnPlayingInfo(boolean playing, int position, int duration);

    public final native void nativeNotifyOnPrepareComplete(boolean hasMovie, int position, int duration);

    public final native void nativeNotifyOnScreenShotReceived(byte[] fileData);
}
