/*
 * Passes key and message string pairs between native code and a Java listener. sendMessageToClient
 * hands each pair to the queue set by setQueueMessage, which calls the native sender, and drops
 * the pair when no queue is set. onMessageFromClient posts incoming pairs to gHandler and delivers
 * them to whichever listener is set when the post runs.
 */
package kr.co.sysavan.anicommon;

import android.os.Handler;
import android.os.Looper;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public final class HostClientProxy {

    public static final HostClientProxy INSTANCE = new HostClientProxy();
    /**
     * Starts on the main looper; setGHandler changes where later incoming messages are delivered.
     */
    private static Handler gHandler = new Handler(Looper.getMainLooper());
    private static HostClientProxy.OnMessageFromClientListener clientListener;
    private static CommonGLQueueMessage queueMessage;

    private HostClientProxy() {
    }

    public final Handler getGHandler() {
        return gHandler;
    }

    public final void setGHandler(Handler gHandler) {
        HostClientProxy.gHandler = gHandler;
    }

    public static final void sendMessageToClient(final String key,
            final String msg) {
        if (queueMessage != null) {
            CommonGLQueueMessage glQueue = queueMessage;
            glQueue.run((Runnable) (new Runnable() {
                public final void run() {
                    INSTANCE.nativeSendMessageToClient(key, msg);
                }
            }));
        }

    }

    public static final void setListener(HostClientProxy.OnMessageFromClientListener listener) {
        clientListener = listener;
    }

    public static final void setQueueMessage(CommonGLQueueMessage glQueue) {
        queueMessage = glQueue;
    }

    /**
     * Private, so only this class, or native code through JNI, calls it. A pair that arrives while
     * no listener is set is dropped.
     */
    private static final void onMessageFromClient(final String key,
            final String msg) {
        gHandler.post((Runnable) (new Runnable() {
            public final void run() {
                HostClientProxy.OnMessageFromClientListener listener =
                        HostClientProxy.clientListener;
                if (listener != null) {
                    listener.onMessageFromClient(key, msg);
                }

            }
        }));
    }

    private final native void nativeSendMessageToClient(String key, String msg);

    public interface OnMessageFromClientListener {

        void onMessageFromClient(String key, String data);
    }
}
