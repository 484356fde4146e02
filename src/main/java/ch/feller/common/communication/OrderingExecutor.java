/*
 * Runs tasks on a delegate executor so that tasks sharing a key run one at a time in submission
 * order, while tasks with different keys or no key run freely. The map holds, for each key with a
 * task running, a queue of the tasks waiting behind it. The first task for a key goes straight to
 * the delegate and later ones wait in the queue. Each finished task hands the next one to the
 * delegate, or removes the key when none remain.
 */
package ch.feller.common.communication;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Executor that ensures that tasks with the same key cannot overtake a task submitted ahead of them.
 */
public class OrderingExecutor implements Executor {
    private final Executor delegate;
    /**
     * Touched both by submitters and by finishing tasks, always while synchronized on the map
     * itself.
     */
    private final Map<Object, Queue<Runnable>> keyedTasks;

    public OrderingExecutor(Executor delegate) {
        this.keyedTasks = new HashMap<Object, Queue<Runnable>>();
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable task) {
        // Plain execute bypasses the key bookkeeping entirely.
        delegate.execute(task);
    }

    public void execute(Runnable task, Object key) {
        if (key == null) {
            execute(task);
            return;
        }

        Queue<Runnable> dependencyQueue;

        boolean first;

        synchronized (keyedTasks) {
            dependencyQueue = keyedTasks.get(key);

            // No queue means no task for this key is running or waiting, so this one may start
            // now; the queue holds only waiting tasks, never the running one.
            first = (dependencyQueue == null);

            if (first) {
                dependencyQueue = new LinkedList<Runnable>();
                keyedTasks.put(key, dependencyQueue);
            }

            task = wrap(task, dependencyQueue, key);

            if (!first) {
                dependencyQueue.add(task);
            }
        }

        // The delegate is called outside the lock, so the lock covers only the map bookkeeping.
        if (first) {
            delegate.execute(task);
        }
    }

    private Runnable wrap(Runnable task, Queue<Runnable> dependencyQueue, Object key) {
        return new OrderedTask(task, dependencyQueue, key);
    }

    class OrderedTask implements Runnable {
        private final Runnable task;
        private final Queue<Runnable> dependencyQueue;
        private final Object key;

        public OrderedTask(Runnable task, Queue<Runnable> dependencyQueue, Object key) {
            this.task = task;
            this.dependencyQueue = dependencyQueue;
            this.key = key;
        }

        @Override
        public void run() {
            Runnable next = null;

            try {
                task.run();
            } finally {
                synchronized (keyedTasks) {
                    if (dependencyQueue.isEmpty()) {
                        keyedTasks.remove(key);
                    } else {
                        next = dependencyQueue.poll();
                    }
                }
                if (next != null) {
                    delegate.execute(next);
                }
            }
        }
    }
}
