// Stand-in for the Bukkit API's scheduler: ticks in real time, synchronous tasks on the one main
// thread (which also runs console lines and events), asynchronous ones on worker threads.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
  private final ScheduledExecutorService mainThread =
      Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
  private final ScheduledExecutorService workers = Executors.newScheduledThreadPool(4);
  private final long tickMillis;

  public BukkitScheduler(long tickMillis) {
    this.tickMillis = tickMillis;
  }

  public BukkitTask runTask(Plugin plugin, Runnable task) {
    return schedule(mainThread, task, 0, 0);
  }

  public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
    return schedule(mainThread, task, delay, 0);
  }

  public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
    return schedule(workers, task, 0, 0);
  }

  public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
    return schedule(workers, task, delay, period);
  }

  /** Runs a console line, an event or a plug-in's enable or disable on the main thread, and waits. */
  public void runAndWait(Runnable task) throws InterruptedException, ExecutionException {
    mainThread.submit(logged(task)).get();
  }

  public void shutdown() {
    mainThread.shutdownNow();
    workers.shutdownNow();
  }

  private BukkitTask schedule(ScheduledExecutorService executor, Runnable task, long delay, long period) {
    Future<?> future = period > 0
        ? executor.scheduleAtFixedRate(logged(task), delay * tickMillis, period * tickMillis, TimeUnit.MILLISECONDS)
        : executor.schedule(logged(task), delay * tickMillis, TimeUnit.MILLISECONDS);
    return () -> future.cancel(false);
  }

  /** A task that throws is reported, and a repeating one keeps its later runs. */
  private static Runnable logged(Runnable task) {
    return () -> {
      try {
        task.run();
      } catch (RuntimeException exception) {
        exception.printStackTrace();
      }
    };
  }
}
