/*
 * Builds a playlist player for testing. On a fresh launch it queues a bundled intro asset followed
 * by every matching .npk package found under the external "sysavan" folder, then starts playback.
 * The PlayerView is created in code, attached to the layout container and handed to the
 * PlaylistMoviePlayerHelper, whose listener keeps the seek bar updated. The buttons and the seek
 * bar drive the controller, and lifecycle callbacks suspend, restart and save its state. When the
 * activity is recreated from a saved Bundle, no items are added here; the helper receives that
 * Bundle in its constructor instead.
 */
package kr.co.sysavan.ssmovieplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import kr.co.sysavan.ssmovieplayer.MoviePlayerHelper.PlayItem;
import kr.co.sysavan.sspatcher.SSFileHelper;

public final class SSMoviePlayerTestActivity extends Activity {
    /**
     * This is set in onCreate and is null before then, which is why the handlers and lifecycle
     * methods check it before use.
     */
    private PlaylistMoviePlayerHelper controller;
    private PlayerView videoView;

    /**
     * Each button helper looks up the controller at click time and does nothing if it is still
     * null.
     */
    private static final void onPlayClicked(SSMoviePlayerTestActivity activity, View view) {
        PlaylistMoviePlayerHelper controller = activity.getController();
        if(controller != null) {
            controller.play();
        }
    }

    private static final void onPauseClicked(SSMoviePlayerTestActivity activity, View view) {
        PlaylistMoviePlayerHelper controller = activity.getController();
        if(controller != null) {
            controller.pause();
        }
    }

    private static final void onPreviousClicked(SSMoviePlayerTestActivity activity, View view) {
        PlaylistMoviePlayerHelper controller = activity.getController();
        if(controller != null) {
            controller.previous();
        }
    }

    private static final void onNextClicked(SSMoviePlayerTestActivity activity, View view) {
        PlaylistMoviePlayerHelper controller = activity.getController();
        if(controller != null) {
            controller.next();
        }
    }

    public final PlaylistMoviePlayerHelper getController() {
        return this.controller;
    }

    // Collects, recursively, every .npk file whose path contains "bodle"
    public final void findMovieFiles(File folder, ArrayList<File> out) {
        Objects.requireNonNull(out, "out");
        File[] files = folder.listFiles();
        // listFiles() returns null when the folder is missing or unreadable
        if(files == null) {
            return;
        }

        File file;
        // Results follow the order of listFiles(), which Java does not guarantee. Playlist order
        // can therefore differ between devices.
        for(int i = 0; i < files.length; ++i) {
            file = files[i];
            if(file.isDirectory()) {
                this.findMovieFiles(file, out);
            } else {
                if(file.isFile()) {
                    String name = file.getName();
                    if(name.endsWith(".npk")) {
                        String absolutePath = file.getAbsolutePath();
                        // The match is against the full absolute path, so the text may appear in
                        // any parent folder name or in the file name itself.
                        if(absolutePath.contains("bodle")) {
                            out.add(file);
                        }
                    }
                }
            }
        }

    }

    public final PlayerView getVideoView() {
        return this.videoView;
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_player);
        Context context = this;
        // The view is built in code rather than declared in the layout, and it fills the
        // autoLayout container.
        this.videoView = new PlayerView(context);
        ViewGroup container = (ViewGroup)this.findViewById(R.id.autoLayout);
        container.addView(this.videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        PlayerView playerView = this.videoView;
        if(playerView != null) {
            playerView.setViewMode(8197);
        }

        final SeekBar seekBar = (SeekBar)this.findViewById(R.id.seekBar1);
        // The saved Bundle, which is null on a fresh launch, goes to the helper. It is the same
        // Bundle that putState fills in onSaveInstanceState.
        PlaylistMoviePlayerHelper helper = new PlaylistMoviePlayerHelper(context, savedInstanceState);
        this.controller = helper;
        playerView = this.getVideoView();
        if(playerView != null) {
            helper.setPlayerView(playerView);
        }


        // The listener shares this helper and the seek bar, so progress updates and auto-advance
        // to the next item run through it.
        helper.setListener((MoviePlayerHelper.MoviePlayerListener)(new ActivityPlaybackListener(helper, seekBar, this)));
        // Items are queued only on a fresh launch, so a recreated activity does not append a
        // duplicate list.
        if(savedInstanceState == null) {
            String folderPath = SSFileHelper.getExternalStorageFile("sysavan").getAbsolutePath();
            ArrayList<File> allMovieFiles = new ArrayList<>();
            this.findMovieFiles(new File(folderPath), allMovieFiles);
            PlaylistMoviePlayerHelper playlist = this.controller;
            if(playlist != null) {
                // The intro asset is always queued first, ahead of any scanned package.
                PlayItem introItem = PlayItem.Companion.createFromAsset("intro600.mp4");
                playlist.addItem(introItem);
            }

            for(File f : allMovieFiles) {
                playlist = this.controller;
                if(playlist != null) {
                    // Every package found becomes an item built with the same two entry names and
                    // the same four numeric arguments.
                    PlayItem item = PlayItem.Companion.createFromNpkSized(f, "song.mp4", "s.jpg", 19, 80, 8, 30);
                    playlist.addItem(item);
                }
            }

            playlist = this.controller;
            if(playlist != null) {
                // Playback starts only after every item has been queued.
                playlist.play();
            }
        }

        this.findViewById(R.id.playButton).setOnClickListener((android.view.View.OnClickListener)(new android.view.View.OnClickListener() {
            public final void onClick(View it) {
                onPlayClicked(SSMoviePlayerTestActivity.this, it);
            }
        }));
        this.findViewById(R.id.stopButton).setOnClickListener((android.view.View.OnClickListener)(new android.view.View.OnClickListener() {
            public final void onClick(View it) {
                onPauseClicked(SSMoviePlayerTestActivity.this, it);
            }
        }));
        // The close button is wired to previous(), and the stop button above is wired to pause().
        this.findViewById(R.id.closeButton).setOnClickListener((android.view.View.OnClickListener)(new android.view.View.OnClickListener() {
            public final void onClick(View it) {
                onPreviousClicked(SSMoviePlayerTestActivity.this, it);
            }
        }));
        this.findViewById(R.id.nextButton).setOnClickListener((android.view.View.OnClickListener)(new android.view.View.OnClickListener() {
            public final void onClick(View it) {
                onNextClicked(SSMoviePlayerTestActivity.this, it);
            }
        }));
        seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)(new SeekBar.OnSeekBarChangeListener() {
            // Progress changes, including those the listener sets during playback, are ignored
            // here, so programmatic updates never trigger a seek.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Objects.requireNonNull(seekBar, "seekBar");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                Objects.requireNonNull(seekBar, "seekBar");
            }

            // A seek happens only when the user releases the thumb, not on every drag step. The
            // progress is in the same units as the PlaybackState position the listener writes.
            public void onStopTrackingTouch(SeekBar seekBar) {
                Objects.requireNonNull(seekBar, "seekBar");
                PlaylistMoviePlayerHelper playlist = SSMoviePlayerTestActivity.this.getController();
                if(playlist != null) {
                    playlist.seekTo(seekBar.getProgress());
                }
            }
        }));
    }

    protected void onPause() {
        super.onPause();
        Log.i("SSMoviePlayerTestAct", "onPause()");
        PlaylistMoviePlayerHelper playlist = this.controller;
        if(playlist != null) {
            // Suspending here pairs with restart() in onResume, so the player is active only while
            // the activity is in the foreground.
            playlist.suspend();
        }

    }

    protected void onResume() {
        super.onResume();
        Log.i("SSMoviePlayerTestAct", "onResume()");
        PlaylistMoviePlayerHelper playlist = this.controller;
        if(playlist != null) {
            playlist.restart();
        }

    }

    protected void onSaveInstanceState(Bundle outState) {
        Objects.requireNonNull(outState, "outState");
        super.onSaveInstanceState(outState);
        Log.i("SSMoviePlayerTestAct", "onSaveInstanceState()");
        PlaylistMoviePlayerHelper playlist = this.controller;
        if(playlist != null) {
            // The state saved here is what onCreate passes to the helper's constructor when the
            // activity is recreated.
            playlist.putState(outState);
        }

    }

    protected void onStart() {
        super.onStart();
        Log.i("SSMoviePlayerTestAct", "onStart()");
    }

    protected void onStop() {
        super.onStop();
        Log.i("SSMoviePlayerTestAct", "onStop()");
    }
}
