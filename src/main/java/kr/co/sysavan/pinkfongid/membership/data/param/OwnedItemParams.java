/*
 * Holds a callback that receives a Result over a list of OwnedItem plus an isForceRegister flag,
 * and a nested Builder that holds the same two values.
 */
package kr.co.sysavan.pinkfongid.membership.data.param;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;
import kr.co.sysavan.pinkfongid.membership.data.Result;

public final class OwnedItemParams extends Params {
    private Function1<Result<? extends List<OwnedItem>>, Unit> callback;

    private boolean isForceRegister;

    public static final class Builder extends Params.Builder<Builder> {
        private Function1<? super Result<? extends List<OwnedItem>>, Unit> callback;

        private boolean isForceRegister;
    }
}
