/*
 * Plays a video through MediaPlayer onto the given SurfaceView and tracks through SurfaceHolder
 * callbacks whether the surface exists. Each play overload retries every 50 ms until
 * surfaceCreated has run. It then calls playInternal, which frees any earlier player, builds a new
 * one bound to the holder and forwards its events to the listeners stored by the setters. The
 * source is then set and prepared synchronously, and playback starts when the video size is
 * reported. A main-thread poll reports the first moment the position passes zero, while completion
 * or error cancels that poll.
 */
package kr.co.sysavan.ssgamelib

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.FileDescriptor
import java.io.IOException

class SSMoviePlayer(private val context: Context, private val surfaceView: SurfaceView) : SurfaceHolder.Callback {
    private var onPreparedListener: MediaPlayer.OnPreparedListener? = null
    private var onBufferingUpdateListener: MediaPlayer.OnBufferingUpdateListener? = null
    private var onCompletionListener: MediaPlayer.OnCompletionListener? = null
    private var onErrorListener: MediaPlayer.OnErrorListener? = null
    private var onRenderStartAtFirst: OnRenderStartAtFirst? = null

    /**
     * Holds only the deferred play retries, so release can clear them all without touching the
     * render-start poll posted on handler.
     */
    var playHandler = Handler(Looper.getMainLooper())

    private var handler = Handler(Looper.getMainLooper())

    // Polls every 100 ms until playback position advances, then reports the first rendered frame
    private val mCheckerRenderStart = object : Runnable {
        override fun run() {
            // A null player ends the poll without reporting, so releasing the player also stops
            // the polling.
            mediaPlayer?.let {
                // For example, a position of 0 reposts the check for 100 ms later, while 40
                // reports once and posts nothing more.
                if (it.currentPosition > 0) {
                    onRenderStartAtFirst?.onRenderStartFromFirst()
                } else {
                    handler.postDelayed(this, 100)
                }
            }
        }
    }

    /**
     * Only the surface callbacks write this flag, and every play overload reads it before doing
     * anything.
     */
    private var isSurfaceCreated = false

    private var surfaceHolder: SurfaceHolder? = surfaceView.holder.apply {
        addCallback(this@SSMoviePlayer)
        setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    init {
        // A no-argument Handler binds to the current thread's Looper, so the thread constructing
        // this object must have one.
        handler = Handler()
    }

    var mediaPlayer: MediaPlayer? = null
        private set

    interface OnRenderStartAtFirst {
        fun onRenderStartFromFirst()
    }

    private fun playInternal() {
        // Stopping and freeing the previous player means each play call starts a fresh player
        // rather than reusing one.
        if (this.mediaPlayer != null) {
            release()
        }

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        mediaPlayer = MediaPlayer()
        mediaPlayer?.apply {
            setDisplay(surfaceHolder)

            setOnPreparedListener { mp -> onPreparedListener?.onPrepared(mp) }
            setOnBufferingUpdateListener { mp, percent -> onBufferingUpdateListener?.onBufferingUpdate(mp, percent) }
            setOnCompletionListener { mp ->
                handler.removeCallbacks(mCheckerRenderStart)
                onCompletionListener?.onCompletion(mp)
            }
            // Prepare alone does not begin playback, and nothing else here calls start for a new
            // source, so playback begins on this event.
            setOnVideoSizeChangedListener { mp, width, height -> if (mediaPlayer != null) mediaPlayer!!.start() }
            setOnErrorListener { mp, what, extra ->
                handler.removeCallbacks(mCheckerRenderStart)
                onErrorListener?.onError(mp, what, extra)
                // Returning false reports the error as unhandled, so MediaPlayer then invokes the
                // completion listener as well.
                false
            }
        }
        // Removing before posting leaves one pending poll even when play is called repeatedly.
        handler.removeCallbacks(mCheckerRenderStart)
        handler.post(mCheckerRenderStart)

    }

    /**
     * Returns true only when a playing player was paused, and false when no player exists or it is
     * already paused.
     */
    fun pause(): Boolean {
        mediaPlayer?.apply {
            if (!isPlaying) {
                return false
            }

            pause()
            return true
        }
        return false
    }

    fun play(resid: Int):Boolean {
        // Retry shortly until the surface exists
        if(!isSurfaceCreated){
            playHandler.postDelayed({play(resid)},50)
            // False here means the call was deferred rather than failed, and the retried call's
            // result is not returned to anyone.
            return false
        }
        playInternal()

        try {
            val afd = context.resources.openRawResourceFd(resid)
            // The player keeps its own copy of the descriptor, so this one is closed either way.
            afd.use { mediaPlayer?.apply {
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                prepare()
            } }
            return true
        }catch (t: IOException){
            t.printStackTrace()
            // The exception may come from opening the resource, setting the source or preparing;
            // the new player stays allocated until the next release.
            return false
        }
        return true
    }

    /**
     * The caller keeps ownership of afd, and unlike the resource overload this method does not
     * close it.
     */
    fun play(afd: AssetFileDescriptor):Boolean {
        if(!isSurfaceCreated){
            playHandler.postDelayed({play(afd)},50)
            return false
        }
        playInternal()

        try {
            mediaPlayer?.apply {
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                prepare()
            }
            return true
        }catch (t: IOException){
            t.printStackTrace()
            return false
        }
        return true
    }


    fun play(fd: FileDescriptor):Boolean {
        if(!isSurfaceCreated){
            playHandler.postDelayed({play(fd)},50)
            return false
        }
        playInternal()

        try {
            mediaPlayer?.apply {
                setDataSource(fd)
                prepare()
            }
            return true
        }catch (t: IOException){
            t.printStackTrace()
            return false
        }
        return true
    }

    /**
     * The path is passed unchanged to setDataSource, so it may be a file path or a URL.
     */
    fun play(path: String): Boolean {
        if(!isSurfaceCreated){
            playHandler.postDelayed({play(path)},50)
            return false
        }
        playInternal()

        try {
            mediaPlayer?.apply {
                setDataSource(path)
                prepare()
            }
            return true
        } catch (t: IOException) {
            t.printStackTrace()
            return false
        }

        return true
    }

    /**
     * With no player, this only cancels pending retries, and afterwards pause and resume return
     * false.
     */
    fun release() {
        // A play still waiting for the surface is dropped with the player.
        playHandler.removeCallbacksAndMessages(null)
        mediaPlayer?.apply {
            setVolume(0f, 0f)
            stop()
            release()
        }
        mediaPlayer = null
    }

    /**
     * Returns true only when a loaded player that was not playing has been started.
     */
    fun resume(): Boolean {
        mediaPlayer?.apply {
            if (!isPlaying) {
                start()
                return true
            }
            return false
        }
        return false

    }

    /**
     * Each forwarding lambda reads the listener when its event fires, so listeners can be set or
     * replaced before or after play.
     */
    fun setOnBufferingUpdateListener(onBufferingUpdateListener: MediaPlayer.OnBufferingUpdateListener?) {
        this.onBufferingUpdateListener = onBufferingUpdateListener
    }

    fun setOnCompletionListener(onCompletionListener: MediaPlayer.OnCompletionListener?) {
        this.onCompletionListener = onCompletionListener
    }

    fun setOnErrorListener(onErrorListener: MediaPlayer.OnErrorListener?) {
        this.onErrorListener = onErrorListener
    }

    fun setOnPreparedListener(onPreparedListener: MediaPlayer.OnPreparedListener?) {
        this.onPreparedListener = onPreparedListener
    }

    fun setOnRenderStartAtFirst(onRenderStartAtFirst: OnRenderStartAtFirst?) {
        this.onRenderStartAtFirst = onRenderStartAtFirst
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        isSurfaceCreated = true
    }

    /**
     * Later play calls wait for a new surface, but a player that is already running is not stopped
     * here.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        isSurfaceCreated = false
    }

}
