/*
 * Opens a community board screen by filling a board Config from the caller's arguments and the
 * patcher's player key, then showing it on the main thread through SSBoardLauncher. setActivity
 * must be called first, otherwise the posted task shows nothing. When the board closes, the
 * listener forwards the event through the shared queue to the native onSSGameBoardViewClose, so
 * nothing is forwarded if no queue was set.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import kr.co.sysavan.ssboard.BoardCloseListener;
import kr.co.sysavan.ssboard.Config;
import kr.co.sysavan.ssboard.SSBoardLauncher;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.PatcherConfig;

/**
 *  SSBoard 열기.
 */
public final class SSGameBoard {
    public static final SSGameBoard INSTANCE = new SSGameBoard();

    private SSGameBoard() {
    }

    public interface SSGameBoardQueueMessage extends CommonGLQueueMessage {
    }

    private static CommonGLQueueMessage queueMessage;
    public final void setQueueMessage(CommonGLQueueMessage q) {
        queueMessage = q;
    }

    private static Activity activity;
    public final void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Bound to the main looper, so showBoard runs on the UI thread whichever thread calls
     * showBoardPage.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public final Handler getHandler() {
        return handler;
    }

    public final void setHandler(Handler handler) {
        SSGameBoard.handler = handler;
    }

    private static final BoardCloseListener mBoardListener = new BoardCloseListener() {
        @Override
        public void onClose() {
            final CommonGLQueueMessage q = queueMessage;
            if ( q != null ) {
                q.run(() -> {
                    onSSGameBoardViewClose();
                });
            }
        }
    };

    public final void showBoardPage(String boardsetUid, String boardUid, String boardTitle, String boardImageUrl, boolean canWrite, String userName, String userTitle, String userProfileImageUrl) {
        String serverUrl = String.format("https://community.example");
        String playerKey = PatcherConfig.INSTANCE.getInstance().getPlayerKey();
        final Config config = new Config();
        config.setUrl(serverUrl);
        config.setPlayerKey(playerKey);
        config.setBoardTitle(boardTitle);
        config.setBoardsetUid(boardsetUid);
        config.setBoardUid(boardUid);
        if ( canWrite ) {
            config.setWriteMode();
        }

        // The four optional strings must be non-null because isEmpty is called on them; an empty
        // string leaves that Config value unset.
        if (!userName.isEmpty()) {
            config.setName(userName);
        }

        if (!userTitle.isEmpty()) {
            config.setTitle(userTitle);
        }

        if (!userProfileImageUrl.isEmpty()) {
            config.setImageUrl(userProfileImageUrl);
        }

        if (!boardImageUrl.isEmpty()) {
            config.setBoardImageUrl(boardImageUrl);
        }
        config.put("overview","true");
        config.put("overwriteuseragent","false");
        // The shared listener is attached so that the close callback reaches the native side.
        config.setResultListener(mBoardListener);

        // activity is read when the posted task runs, not when showBoardPage is called.
        handler.post(() -> {
            if (activity != null) {
                SSBoardLauncher.showBoard(activity, config);
            }
        });
    }

    public static final native void onSSGameBoardViewClose();

}
