// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

// Tasks run as the stand-in server's ticks pass; a delay of 0 means the next tick.
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final List<Thread> asyncTasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task);
        asyncTasks.add(thread);
        thread.start();
        return new BukkitTask(task, -1, 0);
    }

    // One tick; work started off the main thread is waited for before the next.
    public void tick() {
        currentTick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.cancelled) tasks.remove(task);
            if (task.cancelled || task.nextTick != currentTick) continue;
            if (task.period > 0) task.nextTick += task.period;
            else tasks.remove(task);
            try {
                task.task.run();
            } catch (RuntimeException error) {
                Logger.getLogger("Server").log(Level.SEVERE, "Task failed", error);
            }
        }
        joinAsyncTasks();
    }

    public void joinAsyncTasks() {
        for (Thread thread : asyncTasks) {
            try {
                thread.join();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
        asyncTasks.clear();
    }
}
