/*
 * Wraps android.util.Log behind one global switch. Every method logs at its level only while
 * enabled is true. It is false by default, so all calls stay silent until some code sets it.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

public final class Logger
{
    /** 실제 로깅을 활성화 할것인지 여부 */
    public static boolean enabled = false;

    public static final Logger INSTANCE = new Logger();

    private Logger()
    {
    }

    public static final void error(final String TAG, final String msg)
    {
        if (enabled) Log.e(TAG, msg);
    }

    public static final void error(final String TAG, final String msg, final Throwable t)
    {
        if (enabled) Log.e(TAG, msg, t);
    }

    public static final void debug(final String TAG, final String msg)
    {
        if (enabled) Log.d(TAG, msg);
    }

    public static final void info(final String TAG, final String msg)
    {
        if (enabled) Log.i(TAG, msg);
    }

    public static final void warn(final String TAG, final String msg)
    {
        if (enabled) Log.w(TAG, msg);
    }

}
