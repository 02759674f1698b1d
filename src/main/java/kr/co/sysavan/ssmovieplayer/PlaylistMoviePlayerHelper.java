/*
 * Extends MoviePlayerHelper with an ordered list of PlayItems and a current index, and acts as its
 * own listener to drive a PlayerView. Screenshots are decoded into the image view and cleared once
 * playback passes position 0, and video sizes are passed to the view. next, previous and the
 * no-argument play() choose items by index and load them from position 0, while play with an item
 * accepts only an item already in the list. The list and index are saved to and restored from a
 * Bundle alongside the base position and paused flag, and restoring reloads the saved item.
 */
package kr.co.sysavan.ssmovieplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;

import kr.co.sysavan.ssmovieplayer.MoviePlayer.PlaybackState;

import org.json.JSONObject;

public final class PlaylistMoviePlayerHelper extends MoviePlayerHelper implements MoviePlayerHelper.MoviePlayerListener {
    /**
     * Playlist entries in insertion order; this list is separate from the base class's command
     * queue.
     */
    private final ArrayList<MoviePlayerHelper.PlayItem> playList = new ArrayList<>();
    /**
     * The bitmap currently shown in the image view, kept so it can be recycled when replaced.
     */
    private Bitmap bitmap;
    private PlayerView playerView;
    private ImageView imageView;
    /**
     * Index of the playing entry. It starts at 0 and changes only in next, previous, clearPlayList
     * and restoreState.
     */
    private int playIndex;

    public final PlayerView getPlayerView() {
        return this.playerView;
    }

    /**
     * A null view leaves the surface and image view that were already set in place.
     */
    public final void setPlayerView(PlayerView view) {
        this.playerView = view;
        if (view != null) {
            this.setSurfaceView(view.getSurfaceView());
            this.setImageView(view.getImageView());
        }

    }

    public final void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public final synchronized void addItem(MoviePlayerHelper.PlayItem item) {
        this.playList.add(item);
    }

    public final synchronized int getCurrentIndex() {
        return this.playIndex;
    }

    /**
     * Moves forward only while another entry exists; with 3 items at index 2 it returns false and
     * changes nothing. Loading from 0 takes the reset path, so the screenshot shows first.
     */
    public final synchronized boolean next() {
        boolean result = false;
        if (this.playIndex + 1 < this.playList.size()) {
            ++this.playIndex;
            MoviePlayerHelper.PlayItem item = this.playList.get(this.playIndex);
            super.play(item, 0);
            result = true;
        }

        return result;
    }

    public final synchronized boolean previous() {
        boolean result = false;
        // At index 0 it returns false without loading anything.
        if (this.playIndex > 0 && this.playList.size() > 0) {
            --this.playIndex;
            MoviePlayerHelper.PlayItem item = this.playList.get(this.playIndex);
            super.play(item, 0);
            result = true;
        }

        return result;
    }

    /**
     * Only the list and index are emptied; an item that is already loaded keeps playing.
     */
    public final synchronized void clearPlayList() {
        this.playList.clear();
        this.playIndex = 0;
    }

    @Override
    public synchronized void play(MoviePlayerHelper.PlayItem playItem, int startPosition) {
        boolean found;
        search:
        {
            Iterator<MoviePlayerHelper.PlayItem> iterator = this.playList.iterator();

            while (iterator.hasNext()) {
                MoviePlayerHelper.PlayItem item = iterator.next();
                // PlayItem compares by identity, so only the very instance that was added matches,
                // and playIndex is not moved to it.
                if (playItem.equals(item)) {
                    found = true;
                    break search;
                }
            }

            found = false;
        }

        if (!found) {
            throw new IllegalStateException("It's not in playlist");
        } else {
            super.play(playItem, startPosition);
        }
    }

    @Override
    public synchronized void play() {
        // With no item loaded yet, loads the entry at playIndex from position 0 before the queued
        // start.
        if (this.getCurrentItem() == null && this.playIndex < this.playList.size()) {
            MoviePlayerHelper.PlayItem item = this.playList.get(this.playIndex);
            super.play(item, 0);
        }

        super.play();
    }

    @Override
    protected void putState(Bundle outState) {
        super.putState(outState);
        // Each item becomes one JSON string. Items that fail to serialize are logged and left out.
        ArrayList<String> arrayList = new ArrayList<>();
        Iterator<MoviePlayerHelper.PlayItem> iterator = this.playList.iterator();

        while (iterator.hasNext()) {
            MoviePlayerHelper.PlayItem item = iterator.next();

            try {
                JSONObject obj = new JSONObject();
                item.writeToJson(obj);
                arrayList.add(obj.toString());
            } catch (Exception ex) {
                Log.e("sssimplemovieplayerhelper", "", ex);
            }
        }

        // An empty list writes no key, which restoreState reads back as null, so nothing is
        // restored.
        if (arrayList.size() > 0) {
            outState.putStringArrayList("ssmovieplayerhelperfornpk_playlist", arrayList);
        }

        outState.putInt("bundlekey_current_playlistitem_index", this.playIndex);
    }

    @Override
    protected void restoreState(Bundle state) {
        super.restoreState(state);
        // The list is emptied even when state is null, so restoring from nothing leaves an empty
        // playlist at index 0.
        this.clearPlayList();
        if (state != null) {
            ArrayList<String> arrayList = state.getStringArrayList("ssmovieplayerhelperfornpk_playlist");
            Iterator<String> iterator;
            if (arrayList != null) {
                iterator = arrayList.iterator();

                while (iterator.hasNext()) {
                    String json = iterator.next();

                    try {
                        JSONObject obj = new JSONObject(json);
                        this.addItem(new MoviePlayerHelper.PlayItem(obj));
                    } catch (Exception ex) {
                        Log.e("sssimplemovieplayerhelper", "", ex);
                    }
                }
            }

            // An index outside the restored list, such as 0 with no items, loads nothing.
            // Otherwise the item reloads at the restored position, taking the reset path with its
            // screenshot when that position is 0.
            this.playIndex = state.getInt("bundlekey_current_playlistitem_index", 0);
            if (this.playIndex >= 0 && this.playIndex < this.playList.size()) {
                MoviePlayerHelper.PlayItem item = this.playList.get(this.playIndex);
                super.play(item, this.currentPosition);
            }
        }

    }

    @Override
    public void onPlayingInfo(MoviePlayerHelper helper, MoviePlayerHelper.PlayItem item, PlaybackState info) {
        // Once playback is running past position 0, the screenshot is cleared from the image view.
        if (info.playing && info.position > 0) {
            this.showScreenShot((byte[]) null);
        }

    }

    @Override
    public void onPrepareComplete(MoviePlayerHelper helper, MoviePlayerHelper.PlayItem item, PlaybackState info, boolean autoPlay) {
    }

    @Override
    public void onScreenShotReceived(MoviePlayerHelper helper, MoviePlayerHelper.PlayItem item, byte[] fileData) {
        this.showScreenShot(fileData);
    }

    // Clears and recycles the previous screenshot before showing the new one
    public final void showScreenShot(byte[] fileData) {
        ImageView view = this.imageView;
        if (view != null) {
            view.setImageBitmap((Bitmap) null);
        }

        Bitmap oldBitmap = this.bitmap;
        if (oldBitmap != null) {
            if (!oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }

            this.bitmap = null;
        }

        view = this.imageView;
        if (view != null) {
            // With no image view, the data is not decoded and bitmap stays null.
            if (fileData != null) {
                try {
                    // decodeByteArray returns null for data it cannot decode, which leaves the
                    // view empty; catching Throwable also covers out-of-memory errors.
                    view.setImageBitmap(this.bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length));
                } catch (Throwable ex) {
                    Log.e("sssimplemovieplayerhelper", "", ex);
                }

            }
        }
    }

    @Override
    public void onPlayingComplete(MoviePlayerHelper helper, MoviePlayerHelper.PlayItem item, PlaybackState info) {
    }

    @Override
    public void onPlayingError(MoviePlayerHelper helper, MoviePlayerHelper.PlayItem item, PlaybackState info, int what, int extra) {
    }

    @Override
    public void onVideoSizeInfo(MoviePlayerHelper helper, MoviePlayerHelper.PlayItem item, int width, int height) {
        PlayerView view = this.playerView;
        if (view != null) {
            // Forwards the size reported for the current item so the view can size itself to the
            // video.
            view.setVideoSize(width, height);
        }

    }

    @Override
    public void release() {
        super.release();
        this.setSurfaceView((SurfaceView) null);
        // Detaches the screenshot from the view before recycling it, while the view is still set.
        this.showScreenShot((byte[]) null);
        this.setImageView((ImageView) null);
        this.playerView = null;
    }

    public PlaylistMoviePlayerHelper(Context context) {
        super(context);
        // The helper is its own listener, so player events and screenshots land in the overrides
        // above.
        this.setListener((MoviePlayerListener) this);
    }

    public PlaylistMoviePlayerHelper(Context context, Bundle savedInstanceState) {
        this(context);
        // Restoring runs after the listener is set, so the reloaded item's screenshot and events
        // reach this instance.
        this.restoreState(savedInstanceState);
    }
}
