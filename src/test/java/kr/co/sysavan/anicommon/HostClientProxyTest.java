package kr.co.sysavan.anicommon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class HostClientProxyTest {
    @Test
    public void messagesTravelBothWays() throws Exception {
        System.loadLibrary("cocos2dcpp");
        List<String> got = new ArrayList<>();
        HostClientProxy.setListener((key, data) -> got.add(key + "=" + data));
        Method entry = HostClientProxy.class.getDeclaredMethod("onMessageFromClient", String.class, String.class);
        entry.setAccessible(true);
        entry.invoke(null, "toast", "hi");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("toast=hi"), got);

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            HostClientProxy.setQueueMessage(Runnable::run);
            HostClientProxy.sendMessageToClient("key", "msg");
        } finally {
            System.setOut(out);
        }
        assertEquals("[game] HostClientProxy.nativeSendMessageToClient(key, msg)", buf.toString().trim());
    }
}
