/*
 * Relays player callbacks to the test activity's UI. It keeps the seek bar's range and thumb in
 * step with the reported PlaybackState, and passes screenshots and video dimensions to the
 * controller and its PlayerView. When an item finishes it moves the playlist on to the next one.
 * Some callbacks use the controller given at construction, while others look it up again through
 * the activity and skip their work when that lookup returns null.
 */
package kr.co.sysavan.ssmovieplayer;

import android.widget.SeekBar;

import kr.co.sysavan.ssmovieplayer.MoviePlayer.PlaybackState;
import kr.co.sysavan.ssmovieplayer.MoviePlayerHelper.MoviePlayerListener;
import kr.co.sysavan.ssmovieplayer.MoviePlayerHelper.PlayItem;

public final class ActivityPlaybackListener implements MoviePlayerListener {
    final PlaylistMoviePlayerHelper controller;
    final SeekBar seekBar;
    final SSMoviePlayerTestActivity activity;

    /**
     * Going to next() from the completion callback is what chains the playlist. It uses the
     * activity's current controller rather than the stored one.
     */
    public void onPlayingComplete(MoviePlayerHelper helper, PlayItem item, PlaybackState info) {
        PlaylistMoviePlayerHelper ctrl = this.activity.getController();
        if(ctrl != null) {
            ctrl.next();
        }

    }

    public void onPlayingError(MoviePlayerHelper helper, PlayItem item, PlaybackState info, int what, int extra) {
    }

    public void onPlayingInfo(MoviePlayerHelper helper, PlayItem item, PlaybackState info) {
        this.seekBar.setProgress(info.position);
        // This passes null to showScreenShot only once playback is running and has moved past
        // position 0. It repeats on every such progress report, not just the first one.
        if(info.playing && info.position > 0) {
            PlaylistMoviePlayerHelper ctrl = this.activity.getController();
            if(ctrl != null) {
                ctrl.showScreenShot((byte[])null);
            }
        }

    }

    public void onPrepareComplete(MoviePlayerHelper helper, PlayItem item, PlaybackState info, boolean autoPlay) {
        // The max is one past the duration, so a duration of 1000 gives a range of 0..1001. The
        // SeekBar clamps the position set next to that range.
        this.seekBar.setMax(info.duration + 1);
        this.seekBar.setProgress(info.position);
        // Without autoPlay, the prepared item waits until play() is called from elsewhere, such as
        // the Play button.
        if(autoPlay) {
            this.controller.play();
        }

    }

    public void onScreenShotReceived(MoviePlayerHelper helper, PlayItem item, byte[] fileData) {
        this.controller.showScreenShot(fileData);
    }

    public void onVideoSizeInfo(MoviePlayerHelper helper, PlayItem item, final int videoWidth, final int videoHeight) {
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
