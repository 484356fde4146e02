/*
 * Completion service whose tasks can carry a tag: tasks with the same tag run one after another in
 * submission order through an OrderingExecutor, and the rest run as the wrapped executor allows.
 * Each submission wraps the task in a FutureTask, which is wrapped again in a QueueingFuture. When
 * the outer one finishes, its done() puts the inner future on the completion queue. take and poll
 * then return futures in the order they finished.
 */
package ch.feller.common.communication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A {@link CompletionService} that maintains sequential order for commands with the same tag.
 */
public class OrderingExecutorCompletionService<V> implements CompletionService<V> {
    private final OrderingExecutor executor;

    /**
     * Unbounded, so finished futures stay here until taken or polled.
     */
    private final BlockingQueue<Future<V>> completionQueue;

    private RunnableFuture<V> newTaskFor(Callable<V> task) {
        return new FutureTask<V>(task);
    }

    private RunnableFuture<V> newTaskFor(Runnable task, V result) {
        return new FutureTask<V>(task, result);
    }

    public OrderingExecutorCompletionService(Executor executor) {
        if (executor == null)
            throw new NullPointerException();
        this.executor = new OrderingExecutor(executor);
        this.completionQueue = new LinkedBlockingQueue<Future<V>>();
    }

    @Override
    public Future<V> submit(Callable<V> task) {
        if (task == null) throw new NullPointerException();
        RunnableFuture<V> f = newTaskFor(task);
        // Untagged submissions carry no key and are not ordered against any other task.
        executor.execute(new QueueingFuture(f));
        return f;
    }

    /**
     * A null tag behaves like the untagged submit.
     */
    public Future<V> submit(Callable<V> task, Object tag) {
        if (task == null) throw new NullPointerException();
        RunnableFuture<V> f = newTaskFor(task);
        executor.execute(new QueueingFuture(f), tag);
        return f;
    }

    @Override
    public Future<V> submit(Runnable task, V result) {
        if (task == null) throw new NullPointerException();
        RunnableFuture<V> f = newTaskFor(task, result);
        executor.execute(new QueueingFuture(f));
        return f;
    }

    @Override
    public Future<V> take() throws InterruptedException {
        return completionQueue.take();
    }

    @Override
    public Future<V> poll() {
        return completionQueue.poll();
    }

    @Override
    public Future<V> poll(long timeout, TimeUnit unit)
            throws InterruptedException {
        return completionQueue.poll(timeout, unit);
    }

    private class QueueingFuture extends FutureTask<Void> {
        private final Future<V> task;

        QueueingFuture(RunnableFuture<V> task) {
            // Running the wrapper runs the inner FutureTask, which keeps the task's result or
            // exception itself, so the wrapper ends normally and done() queues failed tasks too;
            // an inner future cancelled before it started is still queued when the wrapper runs.
            super(task, null);
            this.task = task;
        }

        @Override
        protected void done() {
            completionQueue.add(task);
        }
    }
}
