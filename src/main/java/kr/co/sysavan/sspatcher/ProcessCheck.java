/*
 * Exposes a single check, whether the inter-process data provider reports itself available for a
 * context, and delegates it entirely to SSInterProcessDataProvider.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;

public final class ProcessCheck
{
    private ProcessCheck()
    {
    }

    public static final boolean isInterProcessAvailable(Context c)
    {
        return SSInterProcessDataProvider.Companion.isAvailable(c);
    }

    public static final ProcessCheck INSTANCE = new ProcessCheck();
}
