/*
 * Stand-in for Google Play services' TaskCompletionSource: makes a Task and completes it once, with a result or an
 * exception, then runs the task's listeners.
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Tasks here cannot be cancelled. setException and trySetException also accept null, which
 * completes the task as successful with a null result, whereas Play services rejects a null
 * exception.
 */
public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> task = new TaskImpl<>();

    public TaskCompletionSource() {
    }

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!trySetResult(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetResult(TResult result) {
        return task.complete(result, null);
    }

    public void setException(Exception e) {
        if (!trySetException(e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetException(Exception e) {
        return task.complete(null, e);
    }

    private static final class TaskImpl<TResult> extends Task<TResult> {
        private final Object lock = new Object();
        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private TResult result;
        private Exception exception;

        boolean complete(TResult result, Exception exception) {
            List<Runnable> run;
            synchronized (lock) {
                if (complete) {
                    return false;
                }
                complete = true;
                this.result = result;
                this.exception = exception;
                run = new ArrayList<>(pending);
                pending.clear();
            }
            for (Runnable listener : run) {
                listener.run();
            }
            return true;
        }

        @Override
        public boolean isComplete() {
            synchronized (lock) {
                return complete;
            }
        }

        @Override
        public boolean isSuccessful() {
            synchronized (lock) {
                return complete && exception == null;
            }
        }

        @Override
        public TResult getResult() {
            synchronized (lock) {
                if (!complete) {
                    throw new IllegalStateException("Task is not yet complete");
                }
                if (exception != null) {
                    // A failed task's getResult throws a plain RuntimeException here, where Play
                    // services throws its RuntimeExecutionException.
                    throw new RuntimeException(exception);
                }
                return result;
            }
        }

        @Override
        public Exception getException() {
            synchronized (lock) {
                return exception;
            }
        }

        @Override
        public Task<TResult> addOnFailureListener(OnFailureListener listener) {
            return addOnFailureListener(TaskExecutors.MAIN_THREAD, listener);
        }

        @Override
        public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
            whenComplete(executor, () -> {
                if (exception != null) {
                    listener.onFailure(exception);
                }
            });
            return this;
        }

        private void whenComplete(Executor executor, Runnable action) {
            Runnable dispatch = () -> executor.execute(action);
            synchronized (lock) {
                if (!complete) {
                    pending.add(dispatch);
                    return;
                }
            }
            dispatch.run();
        }
    }
}
