package de.garberel.invsync.util;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Uniform scheduling over Paper/Spigot tasks and Folia's region/global
 * schedulers.
 *
 * <p>All Folia APIs are reached reflectively so this jar loads on every
 * supported platform. On non-Folia platforms everything delegates to the
 * Bukkit scheduler.
 */
@SuppressWarnings({"PMD.AvoidCatchingGenericException", "PMD.CloseResource"})
public final class SchedulerAdapter {
    // Hides whether the handle is a BukkitTask or a Folia scheduled task.
    public interface Task {
        void cancel();
    }

    private final Plugin plugin;
    private final boolean folia;
    // These stay null off Folia, or if a lookup failed. invoke() then does nothing for calls on
    // them.
    private Object globalScheduler;
    private Object regionScheduler;
    private Object asyncScheduler;

    public SchedulerAdapter(final Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
        if (this.folia) {
            this.globalScheduler = call(Bukkit.class, "getGlobalRegionScheduler");
            this.regionScheduler = call(Bukkit.class, "getRegionScheduler");
            this.asyncScheduler = call(Bukkit.class, "getAsyncScheduler");
        }
    }

    public static boolean detectFolia() {
        try {
            // Folia is recognised by the presence of this class alone.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (final ClassNotFoundException ignored) {
            return false;
        }
    }

    public boolean isFolia() {
        return this.folia;
    }

    /** Runs work as soon as possible on the global/main thread. */
    public void runGlobal(final Runnable task) {
        if (this.folia) {
            // The arity of 2 selects run(plugin, consumer). Folia passes the scheduled task to a
            // consumer, not a Runnable.
            invoke(this.globalScheduler, "run", 2, this.plugin, consumer(task));
        } else {
            Bukkit.getScheduler().runTask(this.plugin, task);
        }
    }

    /** Runs work on the global/main thread after the given delay (at least one tick). */
    @SuppressWarnings("PMD.UseConcurrentHashMap")
    public void runGlobalLater(final Runnable task, final long delayTicks) {
        // Clamped, so a zero or negative delay still waits one tick on both platforms.
        final long delay = Math.max(1L, delayTicks);
        if (this.folia) {
            invoke(this.globalScheduler, "runDelayed", 3, this.plugin, consumer(task), delay);
        } else {
            Bukkit.getScheduler().runTaskLater(this.plugin, task, delay);
        }
    }

    /** Repeating global-thread timer. */
    @SuppressWarnings("PMD.UseConcurrentHashMap")
    public Task globalTimer(final Runnable task, final long delayTicks, final long periodTicks) {
        final long delay = Math.max(1L, delayTicks);
        final long period = Math.max(1L, periodTicks);
        if (this.folia) {
            final Object scheduled = invoke(this.globalScheduler, "runAtFixedRate", 4,
                    this.plugin, consumer(task), delay, period);
            // If scheduling failed, scheduled is null and this cancel does nothing.
            return () -> invoke(scheduled, "cancel", 0);
        }
        final BukkitTask bukkit = Bukkit.getScheduler().runTaskTimer(this.plugin, task, delay, period);
        return bukkit::cancel;
    }

    /**
     * Runs work at a location. On Bukkit this is just the main thread; on Folia
     * it is the region thread that owns the location.
     */
    public void runAt(final Location location, final Runnable task) {
        if (this.folia) {
            invoke(this.regionScheduler, "run", 3, this.plugin, location, consumer(task));
        } else {
            Bukkit.getScheduler().runTask(this.plugin, task);
        }
    }

    /** Runs work on the entity's own scheduler on Folia, on the main thread otherwise. */
    public void runAtEntity(final Entity entity, final Runnable task) {
        if (this.folia) {
            // The trailing null is the retired callback. If the entity is removed before the task
            // runs, nothing runs in its place.
            invoke(call(entity, "getScheduler"), "run", 3, this.plugin, consumer(task), null);
        } else {
            Bukkit.getScheduler().runTask(this.plugin, task);
        }
    }

    /**
     * On Folia with the plugin enabled, schedules the work on the entity's
     * scheduler; otherwise runs it inline on the calling thread.
     */
    public void runFor(final Entity entity, final Runnable task) {
        // A disabled plugin cannot schedule tasks. During shutdown the work therefore runs inline
        // on the caller's thread.
        if (this.folia && this.plugin.isEnabled()) {
            runAtEntity(entity, task);
        } else {
            task.run();
        }
    }

    /** Delayed task on the entity's scheduler (main thread on Bukkit). */
    @SuppressWarnings("PMD.UseConcurrentHashMap")
    public void runAtEntityLater(final Entity entity, final Runnable task, final long delayTicks) {
        final long delay = Math.max(1L, delayTicks);
        if (this.folia) {
            invoke(call(entity, "getScheduler"), "runDelayed", 4,
                    this.plugin, consumer(task), null, delay);
        } else {
            Bukkit.getScheduler().runTaskLater(this.plugin, task, delay);
        }
    }

    /** Repeating timer on the entity's scheduler (main thread on Bukkit). */
    @SuppressWarnings("PMD.UseConcurrentHashMap")
    public Task entityTimer(final Entity entity, final Runnable task, final long delayTicks, final long periodTicks) {
        final long delay = Math.max(1L, delayTicks);
        final long period = Math.max(1L, periodTicks);
        if (this.folia) {
            final Object scheduled = invoke(call(entity, "getScheduler"), "runAtFixedRate", 5,
                    this.plugin, consumer(task), null, delay, period);
            return () -> invoke(scheduled, "cancel", 0);
        }
        final BukkitTask bukkit = Bukkit.getScheduler().runTaskTimer(this.plugin, task, delay, period);
        return bukkit::cancel;
    }

    /** Runs work off the main and region threads. */
    public void runAsync(final Runnable task) {
        if (this.folia) {
            invoke(this.asyncScheduler, "runNow", 2, this.plugin, consumer(task));
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(this.plugin, task);
        }
    }

    @SuppressWarnings("PMD.UseConcurrentHashMap")
    public Task asyncTimer(final Runnable task, final long delayTicks, final long periodTicks) {
        // These are clamped in ticks before conversion. On Folia, 1 tick becomes 50 ms and 20
        // ticks become 1000 ms.
        final long delay = Math.max(1L, delayTicks);
        final long period = Math.max(1L, periodTicks);
        if (this.folia) {
            // Folia's async scheduler takes wall-clock time; one tick is 50 ms.
            final Object scheduled = invoke(this.asyncScheduler, "runAtFixedRate", 5,
                    this.plugin, consumer(task), delay * 50L, period * 50L, TimeUnit.MILLISECONDS);
            return () -> invoke(scheduled, "cancel", 0);
        }
        final BukkitTask bukkit = Bukkit.getScheduler().runTaskTimerAsynchronously(
                this.plugin, task, delay, period);
        return bukkit::cancel;
    }

    /** Cancels every task this plugin scheduled on the global and async schedulers. */
    public void cancelAll() {
        if (this.folia) {
            // On Folia this leaves entity and region tasks running. They are not reached here.
            invoke(this.globalScheduler, "cancelTasks", 1, this.plugin);
            invoke(this.asyncScheduler, "cancelTasks", 1, this.plugin);
        } else {
            Bukkit.getScheduler().cancelTasks(this.plugin);
        }
    }

    /** Folia only: whether the current thread owns this chunk's region. Always true elsewhere. */
    public boolean owns(final World world, final int chunkX, final int chunkZ) {
        if (!this.folia) {
            return true;
        }
        final Object result = invokeStatic("isOwnedByCurrentRegion", world, chunkX, chunkZ);
        // A failed lookup returns null, which counts as not owned.
        return result instanceof Boolean bool && bool;
    }

    /** Teleports an entity; asynchronously on Folia, synchronously elsewhere. */
    public CompletableFuture<Boolean> teleport(final Entity entity, final Location target) {
        if (this.folia) {
            final Object result = invoke(entity, "teleportAsync", 1, target);
            if (result instanceof CompletableFuture<?> future) {
                // A null or non-Boolean completion value maps to false.
                return future.thenApply(value -> Boolean.TRUE.equals(value));
            }
            // A reflective failure reports false without throwing.
            return CompletableFuture.completedFuture(Boolean.FALSE);
        }
        return CompletableFuture.completedFuture(entity.teleport(target));
    }

    @SuppressWarnings("unchecked")
    private static Consumer<Object> consumer(final Runnable task) {
        // The argument Folia passes, the scheduled task, is not used.
        return ignored -> task.run();
    }

    private Object invokeStatic(final String name, final Object... args) {
        try {
            // The signature is fixed to (World, int, int). Only methods with that shape can be
            // called this way.
            final java.lang.reflect.Method method = Bukkit.class.getMethod(name, World.class, int.class, int.class);
            return method.invoke(null, args);
        } catch (final ReflectiveOperationException exception) {
            this.plugin.getLogger().log(Level.WARNING, "Folia region lookup failed: " + name, exception);
            return null;
        }
    }

    private Object call(final Object target, final String method) {
        try {
            // If the target is a Class, the method is looked up and called statically, with a null
            // receiver.
            final java.lang.reflect.Method found = (target instanceof Class<?> type ? type : target.getClass())
                    .getMethod(method);
            found.setAccessible(true);
            return found.invoke(target instanceof Class<?> ? null : target);
        } catch (final ReflectiveOperationException exception) {
            this.plugin.getLogger().log(Level.WARNING, "Folia scheduler lookup failed: " + method, exception);
            return null;
        }
    }

    // Every failure, including no matching method, returns null instead of throwing. Callers
    // cannot tell a failure from a void result.
    private Object invoke(final Object target, final String name, final int argCount, final Object... args) {
        if (target == null) {
            return null;
        }
        try {
            // Picks the first public method with the given name and arity; setAccessible
            // allows calling it when it is declared on a non-public implementation class.
            for (final java.lang.reflect.Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == argCount) {
                    method.setAccessible(true);
                    // The order of getMethods() is unspecified. Two public overloads with the same
                    // arity would make the choice arbitrary.
                    return method.invoke(target, args);
                }
            }
            return null;
        } catch (final ReflectiveOperationException | IllegalArgumentException exception) {
            this.plugin.getLogger().log(Level.WARNING, "Folia scheduler call failed: " + name, exception);
            return null;
        }
    }
}
