/*
 * Runs one background computation on an executor the caller supplies and reports back on the main
 * thread. executeOnExecutor moves the state from PENDING to RUNNING, calls onPreExecute on the
 * calling thread and hands a FutureTask wrapping doInBackground to the executor. When the future
 * completes, its done hook posts a message to a static main-looper handler. That handler calls
 * onPostExecute, onProgressUpdate or onCancelled. A task instance can be executed once only.
 */
package kr.co.sysavan.sspatcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public abstract class SSAsyncTask<Params, Progress, Result> {
    /** Describes the current status of a task.  */
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    /** Simple task for those do not need to parametrize anything */
    public static abstract class SimpleTask extends SSAsyncTask<Void, Void, Void> {
        @Override
        protected final Void doInBackground(Void... params) {
            runInBackground();
            return null;
        }

        protected abstract void runInBackground();
    }

    // region Public methods
    public final SSAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        switch (state) {
            case RUNNING:
                throw new IllegalStateException("Cannot execute task: the task is already running.");
            case FINISHED:
                throw new IllegalStateException("Cannot execute task: the task has already been executed " + "(a task can be executed only once)");
            case PENDING:
            default:
                break;
        }

        state = Status.RUNNING;
        // onPreExecute runs on the thread that calls executeOnExecutor, before any background work
        // starts.
        onPreExecute();
        worker.params = params;
        executor.execute(future);
        return this;
    }

    /** Cancels the task; a running doInBackground should check isCancelled. Only onCancelled follows. */
    public final boolean cancel() {
        // Passing false leaves a running worker thread uninterrupted. Cancelling a future that has
        // already completed returns false.
        return future.cancel(false);
    }

    public final boolean isCancelled() {
        return future.isCancelled();
    }

    /** Delivers values to onProgressUpdate on the main thread, unless the task was cancelled. */
    @SafeVarargs
    protected final void publishProgress(Progress... values) {
        // Message code 2 is routed by InternalHandler to onProgressUpdate.
        if (!isCancelled()) handler.obtainMessage(2, new AsyncResult<>(this, values)).sendToTarget();
    }

    // endregion

    // region Lifecycle
    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {}

    protected void onPostExecute(Result result) {}

    protected void onCancelled() {}

    protected void onProgressUpdate(Progress... values) {}

    /**
     * Runs on the main thread for message code 1. The state becomes FINISHED only after
     * onPostExecute returns, so a cancelled task stays RUNNING and cannot be executed again.
     */
    private void finish(Result result) {
        onPostExecute(result);
        state = Status.FINISHED;
    }
    // endregion

    private static class AsyncResult<Data> {
        final SSAsyncTask task;
        final Data[] data;

        @SafeVarargs
        AsyncResult(SSAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * volatile because finish writes it on the main thread while executeOnExecutor may read it on
     * another thread.
     */
    private volatile Status state = Status.PENDING;
    private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
        public Result call() {
            // Lowers the executor thread to background priority before running user code. That
            // priority stays on the thread after the task ends.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            return doInBackground(this.params);
        }
    };

    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done() {
            // Runs on the executor thread once the future completes, fails or is cancelled. A
            // normal result posts code 1, and an interrupted get is only logged and then posts a
            // null result. Cancellation posts code 3 and skips onPostExecute. An exception from
            // doInBackground is rethrown as RuntimeException on the executor thread, so no
            // callback reaches the main thread.
            Result result = null;
            try {
                result = get();
            } catch (InterruptedException e) {
                Log.w("SSAsyncTask", e);
            } catch (ExecutionException e) {
                throw new RuntimeException("An error occured while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                // The (Object[]) null cast makes data itself null rather than an array holding
                // null. Code 3 never reads data.
                handler.obtainMessage(3, new AsyncResult<>(SSAsyncTask.this, (Object[]) null))
                        .sendToTarget();
                return;
            } catch (Throwable t) {
                throw new RuntimeException("An error occured while executing doInBackground()", t);
            }
            handler.obtainMessage(1, new AsyncResult<>(SSAsyncTask.this, result)).sendToTarget();
        }
    };

    /**
     * Lets executeOnExecutor supply params after the callable has been built with the task.
     */
    private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private static class InternalHandler extends Handler {
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            //noinspection unchecked
            AsyncResult result = (AsyncResult) msg.obj;
            // Code 1 delivers the result, 2 delivers progress and 3 delivers cancellation. Case 3
            // falls through only into default, which does nothing.
            switch (msg.what) {
                case 1:
                    result.task.finish(result.data[0]);
                    break;
                case 2:
                    result.task.onProgressUpdate(result.data);
                    break;
                case 3:
                    result.task.onCancelled();
                default:
                    break;
            }
        }

        public InternalHandler() {
            // Binding to the main looper makes every callback run on the main thread, whichever
            // thread posts the message.
            super(Looper.getMainLooper());
        }
    }

    /**
     * A single handler serves all tasks. It is created when the class loads, which works from any
     * thread because it names the main looper explicitly.
     */
    private static final InternalHandler handler = new InternalHandler();
}
