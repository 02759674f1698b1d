package kr.co.sysavan.ssmovieplayer;

import kotlin.jvm.internal.Intrinsics;

import android.widget.SeekBar;

import kr.co.sysavan.ssmovieplayer.MoviePlayer.PlaybackState;
import kr.co.sysavan.ssmovieplayer.MoviePlayerHelper.MoviePlayerListener;
import kr.co.sysavan.ssmovieplayer.MoviePlayerHelper.PlayItem;

/**
 * Relays player callbacks to the seek bar and the playlist. The controller field and
 * activity.getController() refer to the same helper, as created in onCreate.
 */
public final class ActivityPlaybackListener implements MoviePlayerListener {
    final PlaylistMoviePlayerHelper controller;
    final SeekBar seekBar;
    final SSMoviePlayerTestActivity activity;

    public void onPlayingComplete(MoviePlayerHelper ssmph, PlayItem item, PlaybackState info) {
        Intrinsics.checkNotNullParameter(ssmph, "ssmph");
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(info, "info");
        PlaylistMoviePlayerHelper ctrl = this.activity.getController();
        if(ctrl != null) {
            // Completion advances to the next item, which chains the whole playlist.
            ctrl.next();
        }

    }

    /**
     * Errors are ignored, and playback does not advance to the next item.
     */
    public void onPlayingError(MoviePlayerHelper ssmph, PlayItem item, PlaybackState info, int what, int extra) {
        Intrinsics.checkNotNullParameter(ssmph, "ssmph");
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(info, "info");
    }

    public void onPlayingInfo(MoviePlayerHelper ssmph, PlayItem item, PlaybackState info) {
        Intrinsics.checkNotNullParameter(ssmph, "ssmph");
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(info, "info");
        this.seekBar.setProgress(info.position);
        // The screenshot is cleared only once playback is running past position 0, so it covers
        // the start of the video.
        if(info.playing && info.position > 0) {
            PlaylistMoviePlayerHelper ctrl = this.activity.getController();
            if(ctrl != null) {
                ctrl.showScreenShot((byte[])null);
            }
        }

    }

    public void onPrepareComplete(MoviePlayerHelper ssmph, PlayItem item, PlaybackState info, boolean autoPlay) {
        Intrinsics.checkNotNullParameter(ssmph, "ssmph");
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(info, "info");
        // The seek range is one more than the duration. For example, a duration of 5000 gives max
        // 5001, so position 5000 still falls inside the range.
        this.seekBar.setMax(info.duration + 1);
        this.seekBar.setProgress(info.position);
        if(autoPlay) {
            this.controller.play();
        }

    }

    public void onScreenShotReceived(MoviePlayerHelper ssmph, PlayItem item, byte[] fileData) {
        Intrinsics.checkNotNullParameter(ssmph, "ssmph");
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(fileData, "fileData");
        // The screenshot stays shown until onPlayingInfo clears it.
        this.controller.showScreenShot(fileData);
    }

    public void onVideoSizeInfo(MoviePlayerHelper ssmph, PlayItem item, final int videoWidth, final int videoHeight) {
        Intrinsics.checkNotNullParameter(ssmph, "ssmph");
        Intrinsics.checkNotNullParameter(item, "item");
        PlaylistMoviePlayerHelper ctrl = this.activity.getController();
        if(ctrl != null) {
            PlayerView playerView = ctrl.getPlayerView();
            if(playerView != null) {
                playerView.setVideoSize(videoWidth, videoHeight);
            }
        }

    }

    ActivityPlaybackListener(PlaylistMoviePlayerHelper controller, SeekBar seekBar, SSMoviePlayerTestActivity activity) {
        this.controller = controller;
        this.seekBar = seekBar;
        this.activity = activity;
    }
}
