/*
 * Drives the SSGameAudioPlayer singleton through one sound's life: play, time queries, pause,
 * resume, a second play, then release. ShadowMediaPlayer's info provider gives every source a 3000
 * ms duration, so the looper clock alone decides the reported position.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SSGameAudioPlayerTest extends AppTestBase {
    @Test
    public void aSoundPlaysPausesReportsItsTimesAndASecondPlayStopsTheFirst() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        File sound = new File(activity.getFilesDir(), "click.mp3");
        // An empty file is enough because the provider above supplies the media info.
        sound.createNewFile();
        SSGameAudioPlayer player = SSGameAudioPlayer.INSTANCE;
        player.playAudio(sound.getPath(), false);
        MediaPlayer first = player.getMediaPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After 1500 ms of idling the position reads 1.5, and the 3000 ms duration reads 3.0, so
        // both times are reported in seconds.
        assertEquals(1.5, player.getCurrentPlayTime(), 0.01);
        assertEquals(3.0, player.getTotalPlayTime(), 0.01);
        player.pause();
        assertFalse(first.isPlaying());
        player.resume();
        assertTrue(first.isPlaying());

        player.playAudio(sound.getPath(), false);
        // Playing again moves the first MediaPlayer to END and starts a new one, which
        // getMediaPlayer now returns.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(player.getMediaPlayer().isPlaying());
        player.release();
    }
}
