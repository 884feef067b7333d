// Stand-in for the server's scheduler: a main thread ticking 20 times a second, plus a pool for
// asynchronous tasks.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks by tick on the main thread, and asynchronous tasks on a thread pool. */
final class Scheduler implements BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    private final StandInServer server;
    private final AtomicLong sequence = new AtomicLong();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.due).thenComparingLong(task -> task.order));
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server-Async");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread;
    private volatile boolean running = true;
    private long tick;

    Scheduler(StandInServer server) {
        this.server = server;
        this.mainThread = new Thread(this::loop, "Server-Main");
        mainThread.start();
    }

    /** A task; a period of 0 runs once. */
    final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final long order = sequence.incrementAndGet();
        private long due;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.due = Math.max(1, delay);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Queues a server action for the next tick. */
    void runServerTask(Runnable task) {
        schedule(new Task(null, task, 0, 0));
    }

    private synchronized Task schedule(Task task) {
        task.due += tick;
        queue.add(task);
        return task;
    }

    /** Cancels every task of a plugin that is being disabled. */
    synchronized void cancelTasks(Plugin plugin) {
        queue.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    void stop() {
        running = false;
        async.shutdown();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return runTaskTimer(plugin, task, delayTicks, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        checkEnabled(plugin);
        // A period of 0 runs once here, while Bukkit's runTaskTimer turns a period of 0 into 1 and
        // repeats the task every tick.
        return schedule(new Task(plugin, task, delayTicks, Math.max(0, periodTicks)));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        checkEnabled(plugin);
        Task handle = new Task(plugin, task, 0, 0);
        // The runnable goes to the pool at once, and the returned handle is never tied to it, so
        // cancelling the handle does not stop it; Bukkit starts asynchronous tasks on the next
        // tick and skips them if they were cancelled first.
        async.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "An asynchronous task threw an exception", e);
            }
        });
        return handle;
    }

    private static void checkEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
    }

    private void loop() {
        while (running) {
            long start = System.nanoTime();
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                tick++;
                while (!queue.isEmpty() && queue.peek().due <= tick) {
                    due.add(queue.poll());
                }
            }
            for (Task task : due) {
                if (task.cancelled) {
                    continue;
                }
                try {
                    task.runnable.run();
                } catch (Throwable e) {
                    server.print("[SEVERE] A task threw an exception: " + e);
                    e.printStackTrace(System.out);
                }
                if (task.period > 0 && !task.cancelled) {
                    synchronized (this) {
                        task.due = tick + task.period;
                        queue.add(task);
                    }
                }
            }
            long left = TICK_MILLIS - (System.nanoTime() - start) / 1_000_000;
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
