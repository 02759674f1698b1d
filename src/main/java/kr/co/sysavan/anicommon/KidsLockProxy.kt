/*
 * Lets native code show a kids-lock dialog and get the answer back: showKidsLock posts the dialog
 * to the main thread, and its two callbacks send true or false, with the caller's tag, back
 * through the GL queue. Call setActivity and setQueueMessage first.
 */
package kr.co.sysavan.anicommon

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage

object KidsLockProxy {

    private var queueMessage: CommonGLQueueMessage? = null
    private var activity: Activity? = null
    private val handler = Handler(Looper.getMainLooper())
    private external fun nativeSendKidsLockResult(success: Boolean, from: String)

    // Delivers the result on the GL queue so the native side receives it on its own thread
    private fun sendKidsLockResult(success: Boolean, from: String) {
        // If no queue has been set, the result is silently dropped.
        queueMessage?.run(Runnable { nativeSendKidsLockResult(success, from) })
    }

    @JvmStatic
    fun showKidsLock(from: String) {
        handler.post {
            MembershipManager.showAlertDialog(
                activity as Context,
                {
                    sendKidsLockResult(true, from)
                },
                {
                    sendKidsLockResult(false, from)
                }
            )
        }
    }

    fun setActivity(act: Activity) {
        this.activity = act
    }

    fun setQueueMessage(glQueue: CommonGLQueueMessage) {
        this.queueMessage = glQueue
    }
}
