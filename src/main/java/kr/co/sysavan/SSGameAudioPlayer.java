/*
 * Plays one audio file at a time through a single MediaPlayer held in static state, and pause,
 * resume, volume and position queries act on whichever player is current. playAudio releases the
 * previous player first, then opens the file, hands its descriptor to a new player and starts
 * playback from the beginning. The player and the stream are static fields, so every use of
 * INSTANCE shares them.
 */
package kr.co.sysavan;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

public final class SSGameAudioPlayer {
    private SSGameAudioPlayer() {
    }

    private static MediaPlayer mediaPlayer;

    public final MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public final void setMediaPlayer(MediaPlayer mediaPlayer) {
        SSGameAudioPlayer.mediaPlayer = mediaPlayer;
    }

    private static FileInputStream fileInputStream;

    public final FileInputStream getFileInputStream() {
        return fileInputStream;
    }

    public final void setFileInputStream(FileInputStream fileInputStream) {
        SSGameAudioPlayer.fileInputStream = fileInputStream;
    }

    private static int latestPos;

    public final int getLatestPos() {
        return latestPos;
    }

    public final void setLatestPos(int latestPos) {
        SSGameAudioPlayer.latestPos = latestPos;
    }

    @SuppressWarnings({"all"})
    public final void playAudio(String path, boolean isLooping) {
        // Releases the previous player and stream before replacing them.
        release();
        mediaPlayer = new MediaPlayer();
        try {
            // The stream is kept in a field because the player reads through its file descriptor;
            // it is closed later in release, not here. Any failure, such as a missing path or a
            // prepare error, is only printed, which leaves an unstarted player in place.
            fileInputStream = new FileInputStream(path);
            FileInputStream fileInputStream = this.fileInputStream;
            if (fileInputStream != null) {
                MediaPlayer mediaPlayer = INSTANCE.getMediaPlayer();
                if (mediaPlayer != null) {
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setLooping(isLooping);
                    // prepare blocks until the file is ready, so start is valid right after it.
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings({"all"})
    public final void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public final void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public final void release() {
        if (mediaPlayer != null) {
            // reset before release returns the player to its idle state; the field is set to null
            // afterwards, so later pause, resume or setVolume calls do nothing.
            mediaPlayer.reset();
            mediaPlayer.release();
            try {
                FileInputStream fileInputStream = getFileInputStream();
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mediaPlayer = null;
    }

    public final void setVolume(double volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume((float) volume, (float) volume);
        }
    }

    public final double getCurrentPlayTime() {
        // The position is in milliseconds, so 2500 ms becomes 2.5 seconds; 0 is returned when no
        // player exists.
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition() / 1000f;
    }

    public final double getTotalPlayTime() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration() / 1000f;
    }

    public static final SSGameAudioPlayer INSTANCE = new SSGameAudioPlayer();
}
