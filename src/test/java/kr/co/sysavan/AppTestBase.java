package kr.co.sysavan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kr.co.sysavan.anicommon.HostClientProxy;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SharedAppContext;
import kr.co.sysavan.stub.StubServer;
import kr.co.sysavan.whoamianimals.GameActivity;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android does (MainApplication from the manifest, then the launcher
 * GameActivity) with the server stand-in up, and reads what the app sends the game: the native
 * stand-in prints "[game] Class.method(args)" lines.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final List<String> LINES = new CopyOnWriteArrayList<>();
    private static boolean teeing;

    protected static String server;
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public final void startApp() {
        tee();
        StubServer.setDown(false);
        server = StubServer.start();
        // Android starts the manifest's content providers before any activity; Robolectric doesn't.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        settle();
        LINES.clear();
    }

    @After
    public final void stopApp() {
        StubServer.setDown(false);
        // The next test is a new process with a new application and folders: the shared context
        // waits for that application's start to base it, and the file helper forgets its folders.
        SharedAppContext shared = SharedAppContext.getSharedInstance();
        ReflectionHelpers.setField(shared, "mBase", null);
        SharedAppContext.getWrappers().put(shared, null);
        ReflectionHelpers.setStaticField(SSFileHelper.class, "internalDir", null);
        ReflectionHelpers.setStaticField(SSFileHelper.class, "externalAppDir", null);
    }

    /** Runs the GL thread and the main looper until both are idle. */
    protected void settle() {
        for (int i = 0; i < 3; i++) {
            CountDownLatch gl = new CountDownLatch(1);
            activity.runOnGLThread(gl::countDown);
            try {
                gl.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the game sends the host: the JNI entry HostClientProxy.onMessageFromClient. */
    protected void fromGame(String key, String val) throws Exception {
        Method entry = HostClientProxy.class.getDeclaredMethod("onMessageFromClient", String.class, String.class);
        entry.setAccessible(true);
        entry.invoke(null, key, val);
        settle();
    }

    /** The "[game] ..." lines printed since the test began that start with "[game] " + prefix. */
    protected List<String> game(String prefix) {
        settle();
        List<String> out = new ArrayList<>();
        for (String line : LINES) {
            if (line.startsWith("[game] " + prefix)) out.add(line);
        }
        return out;
    }

    /** Waits (up to 10 s, settling between looks) until game(prefix) has at least n lines. */
    protected List<String> awaitGame(String prefix, int n) {
        waitFor(() -> game(prefix).size() >= n);
        return game(prefix);
    }

    /** Waits by time (up to 10 s, settling between looks), not by a count of rounds, until done. */
    protected void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    private static synchronized void tee() {
        if (teeing) return;
        teeing = true;
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                out.write(b);
                if (b == '\n') {
                    LINES.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true));
    }
}
