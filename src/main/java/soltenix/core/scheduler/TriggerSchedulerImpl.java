/*
 * Keeps a registry of triggers keyed by id and a map from trigger type to TriggerHandler, and
 * moves the scheduler through a status lifecycle guarded by compare-and-set. initialize() builds
 * the two thread pools and the default handlers. start() and resume() ask each enabled trigger's
 * handler to schedule it on the scheduled pool and store the returned future per trigger id;
 * pause() and stop() cancel those futures. Every run, periodic or via triggerNow, ends in
 * executeTrigger, which delegates to the optional TriggerExecutor and updates per-trigger and
 * global success and error counters. A trigger registered or enabled while RUNNING is scheduled at
 * once; otherwise it waits for the next start or resume.
 */
package soltenix.core.scheduler;

import soltenix.core.scheduler.schedule.ScheduleTriggerHandler;
import soltenix.interfaces.model.Trigger;
import soltenix.interfaces.scheduler.SchedulerStatus;
import soltenix.interfaces.scheduler.TriggerScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TriggerSchedulerImpl implements TriggerScheduler {

    private static final Logger logger = Logger.getLogger(TriggerSchedulerImpl.class.getName());

    /**
     * Registered triggers by trigger id; entries stay here across pause and stop, so start or
     * resume can rebuild their tasks.
     */
    private final ConcurrentHashMap<String, Trigger> triggers = new ConcurrentHashMap<>();

    /**
     * Handlers keyed by trigger type string; scheduleTrigger looks up trigger.getType() here.
     */
    private final ConcurrentHashMap<String, TriggerHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Transitions use compareAndSet, so only one of several concurrent callers of start, pause,
     * resume or stop proceeds; the others log and return.
     */
    private final AtomicReference<SchedulerStatus> status = new AtomicReference<>(SchedulerStatus.STOPPED);

    /**
     * Runs the periodic tasks that handlers create; created in initialize and shut down in stop.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Runs the one-off executions submitted by triggerNow.
     */
    private ExecutorService executor;

    /**
     * At most one future per trigger id; scheduleTrigger cancels the previous one before storing a
     * new one.
     */
    private final ConcurrentHashMap<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();

    /**
     * Optional; when null, executeTrigger counts every run as a success.
     */
    private TriggerExecutor triggerExecutor;

    /**
     * Global counts of successful and failed executions, summed over all triggers and shown by
     * getStatistics.
     */
    private final AtomicLong totalTriggers = new AtomicLong(0);
    private final AtomicLong totalErrors = new AtomicLong(0);

    public TriggerSchedulerImpl() {}

    public TriggerSchedulerImpl(TriggerExecutor triggerExecutor) {
        this.triggerExecutor = triggerExecutor;
    }

    public void setTriggerExecutor(TriggerExecutor triggerExecutor) {
        this.triggerExecutor = triggerExecutor;
    }

    @Override
    public void initialize() {
        // Runs only from STOPPED, which is also the state after stop(), so a stopped scheduler can
        // be initialized again with fresh pools.
        if (status.get() != SchedulerStatus.STOPPED) {
            logger.warning("Scheduler already initialized, current status: " + status.get());
            return;
        }

        logger.info("Initializing TriggerScheduler...");

        // Up to four non-daemon core threads, which keep the JVM alive until stop() shuts this
        // pool down.
        scheduler = Executors.newScheduledThreadPool(4, r -> {
            Thread t = new Thread(r, "TriggerScheduler-" + System.currentTimeMillis());
            t.setDaemon(false);
            return t;
        });

        // Daemon threads, so pending manual runs don't keep the JVM alive.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "TriggerExecutor-" + System.currentTimeMillis());
            t.setDaemon(true);
            return t;
        });

        registerDefaultHandlers();

        loadTriggersFromFile();

        // Stays STOPPED: initialize only prepares pools and handlers, and start() must still be
        // called before anything is scheduled.
        status.set(SchedulerStatus.STOPPED);
        logger.info("TriggerScheduler initialized successfully");
    }

    @Override
    public void start() {
        // STARTING blocks a second concurrent start while the triggers are being scheduled.
        if (!status.compareAndSet(SchedulerStatus.STOPPED, SchedulerStatus.STARTING)) {
            logger.warning("Cannot start: current status is " + status.get());
            return;
        }

        logger.info("Starting TriggerScheduler...");

        // Requires initialize() first; otherwise scheduleTrigger finds no live scheduler and only
        // logs a warning per trigger.
        rescheduleAllTriggers();

        status.set(SchedulerStatus.RUNNING);
        logger.info("TriggerScheduler started successfully");
    }

    @Override
    public void pause() {
        if (!status.compareAndSet(SchedulerStatus.RUNNING, SchedulerStatus.PAUSING)) {
            logger.warning("Cannot pause: current status is " + status.get());
            return;
        }

        logger.info("Pausing TriggerScheduler...");

        // Triggers and their enabled flags are kept, so resume can reschedule them; an execution
        // already running is not interrupted.
        cancelAllScheduledTasks();

        status.set(SchedulerStatus.PAUSED);
        logger.info("TriggerScheduler paused");
    }

    @Override
    public void resume() {
        if (!status.compareAndSet(SchedulerStatus.PAUSED, SchedulerStatus.STARTING)) {
            logger.warning("Cannot resume: current status is " + status.get());
            return;
        }

        logger.info("Resuming TriggerScheduler...");

        // Each enabled trigger gets a new task; with the schedule handler its first run happens at
        // once, since that handler uses zero initial delay.
        rescheduleAllTriggers();

        status.set(SchedulerStatus.RUNNING);
        logger.info("TriggerScheduler resumed");
    }

    @Override
    public void stop() {
        // Accepts RUNNING or PAUSED; the second compareAndSet runs only if the first fails.
        if (!status.compareAndSet(SchedulerStatus.RUNNING, SchedulerStatus.STOPPING) &&
            !status.compareAndSet(SchedulerStatus.PAUSED, SchedulerStatus.STOPPING)) {
            logger.warning("Cannot stop: current status is " + status.get());
            return;
        }

        logger.info("Stopping TriggerScheduler...");

        cancelAllScheduledTasks();

        // Can block up to five seconds per pool before forcing shutdown. Afterwards start() alone
        // schedules nothing, because scheduleTrigger rejects a shut-down scheduler; initialize()
        // must run again first.
        shutdownExecutor(scheduler);
        shutdownExecutor(executor);

        status.set(SchedulerStatus.STOPPED);
        logger.info("TriggerScheduler stopped");
    }

    @Override
    public SchedulerStatus getStatus() {
        return status.get();
    }

    @Override
    public boolean registerTrigger(Trigger trigger) {
        if (trigger == null) {
            logger.warning("Cannot register null trigger");
            return false;
        }

        // isValid is the trigger's own check; the handler's config checks come later, in
        // scheduleTrigger.
        if (!trigger.isValid()) {
            logger.warning("Invalid trigger: " + trigger);
            return false;
        }

        String triggerId = trigger.getTriggerId();
        // A duplicate id is rejected rather than replacing the existing trigger; unregister first
        // to replace one.
        if (triggers.putIfAbsent(triggerId, trigger) != null) {
            logger.warning("Trigger already exists: " + triggerId);
            return false;
        }

        logger.info("Registered trigger: " + triggerId);

        // 如果调度器正在运行且触发器已启用，立即调度该触发器
        if (status.get() == SchedulerStatus.RUNNING && trigger.isEnabled()) {
            scheduleTrigger(trigger);
        }

        // A trigger registered while PAUSED or STOPPED is picked up by the next start or resume.
        return true;
    }

    @Override
    public boolean unregisterTrigger(String triggerId) {
        if (triggerId == null) {
            return false;
        }

        // The task is cancelled before the trigger is removed; cancel(false) lets a run already in
        // progress finish. Returns true only when a trigger was registered under the id.
        ScheduledFuture<?> task = scheduledTasks.remove(triggerId);
        if (task != null) {
            task.cancel(false);
        }

        Trigger removed = triggers.remove(triggerId);
        if (removed != null) {
            logger.info("Unregistered trigger: " + triggerId);
            return true;
        }

        return false;
    }

    @Override
    public List<Trigger> getRegisteredTriggers() {
        // A new list, so callers can't change the registry, but it holds the same Trigger objects
        // the scheduler uses.
        return new ArrayList<>(triggers.values());
    }

    @Override
    public Trigger getTrigger(String triggerId) {
        return triggers.get(triggerId);
    }

    @Override
    public boolean enableTrigger(String triggerId) {
        Trigger trigger = triggers.get(triggerId);
        if (trigger == null) {
            logger.warning("Trigger not found: " + triggerId);
            return false;
        }

        // When not RUNNING, only the flag changes and start or resume schedules the trigger later.
        // Enabling an already scheduled trigger replaces its task rather than adding a second one.
        trigger.setEnabled(true);

        if (status.get() == SchedulerStatus.RUNNING) {
            scheduleTrigger(trigger);
        }

        logger.info("Enabled trigger: " + triggerId);
        return true;
    }

    @Override
    public boolean disableTrigger(String triggerId) {
        Trigger trigger = triggers.get(triggerId);
        if (trigger == null) {
            logger.warning("Trigger not found: " + triggerId);
            return false;
        }

        // The flag is set before the task is cancelled, so a run that starts in between sees the
        // trigger disabled in executeTrigger and skips.
        trigger.setEnabled(false);

        ScheduledFuture<?> task = scheduledTasks.remove(triggerId);
        if (task != null) {
            task.cancel(false);
        }

        logger.info("Disabled trigger: " + triggerId);
        return true;
    }

    @Override
    public boolean triggerNow(String triggerId, Map<String, Object> additionalParameters) {
        Trigger trigger = triggers.get(triggerId);
        if (trigger == null) {
            logger.warning("Trigger not found: " + triggerId);
            return false;
        }

        // Submits to the executor pool created by initialize(), so initialize() must run first;
        // after stop() the pool refuses the run and false is returned.
        // The run is not awaited: true only means the trigger was found and submitted. This works
        // whether or not the scheduler is RUNNING, but a disabled trigger is still skipped inside
        // executeTrigger.
        try {
            executor.submit(() -> {
                executeTrigger(trigger, additionalParameters);
            });
        } catch (RejectedExecutionException e) {
            logger.warning("Scheduler is stopped, trigger not run: " + triggerId);
            return false;
        }

        return true;
    }

    @Override
    public String getStatistics() {
        // Active Schedules counts stored futures, so it can be lower than the number of enabled
        // triggers when a handler returned no task.
        return String.format(
            "Scheduler Status: %s\n" +
            "Registered Triggers: %d\n" +
            "Active Schedules: %d\n" +
            "Total Triggers: %d\n" +
            "Total Errors: %d",
            status.get().getDisplayName(),
            triggers.size(),
            scheduledTasks.size(),
            totalTriggers.get(),
            totalErrors.get()
        );
    }

    private void registerDefaultHandlers() {
        // Only the "schedule" type has a handler by default; scheduleTrigger skips triggers of
        // other types until registerHandler adds one.
        registerHandler("schedule", new ScheduleTriggerHandler());
    }

    public void registerHandler(String type, TriggerHandler handler) {
        if (type == null || handler == null) {
            return;
        }
        // Replaces any handler of the same type; tasks the old handler already created keep
        // running until the trigger is rescheduled.
        handlers.put(type, handler);
        logger.info("Registered handler for type: " + type);
    }

    public TriggerHandler getHandler(String type) {
        return handlers.get(type);
    }

    private void rescheduleAllTriggers() {
        for (Trigger trigger : triggers.values()) {
            if (trigger.isEnabled()) {
                scheduleTrigger(trigger);
            }
        }
    }

    private void scheduleTrigger(Trigger trigger) {
        // Covers both a scheduler that was never initialized and one that has been stopped.
        if (scheduler == null || scheduler.isShutdown()) {
            logger.warning("Scheduler is shutdown, cannot schedule trigger: " + trigger.getTriggerId());
            return;
        }

        String triggerId = trigger.getTriggerId();

        // Cancelling the old task first keeps at most one task per trigger, so enabling or
        // rescheduling never doubles the run rate. The old task is removed even if no new one is
        // created below.
        ScheduledFuture<?> existingTask = scheduledTasks.remove(triggerId);
        if (existingTask != null) {
            existingTask.cancel(false);
        }

        TriggerHandler handler = handlers.get(trigger.getType());
        if (handler == null) {
            logger.warning("No handler found for trigger type: " + trigger.getType());
            return;
        }

        try {
            // The callback is executeTrigger, so each periodic run goes through the same counting
            // as triggerNow, but on a scheduler thread.
            ScheduledFuture<?> task = handler.schedule(
                trigger,
                this::executeTrigger,
                scheduler
            );

            // A null result means the handler rejected the config; the trigger stays registered
            // but unscheduled.
            if (task != null) {
                scheduledTasks.put(triggerId, task);
                logger.info("Scheduled trigger: " + triggerId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to schedule trigger: " + triggerId, e);
        }
    }

    private void cancelAllScheduledTasks() {
        for (Map.Entry<String, ScheduledFuture<?>> entry : scheduledTasks.entrySet()) {
            // cancel(false) stops future runs without interrupting one in progress; clearing
            // afterwards leaves the trigger registry untouched.
            entry.getValue().cancel(false);
        }
        scheduledTasks.clear();
    }

    private void executeTrigger(Trigger trigger, Map<String, Object> triggerSource) {
        String triggerId = trigger.getTriggerId();

        try {
            logger.info("Executing trigger: " + triggerId);

            // Checked at run time, so a run that was already queued is skipped once the trigger is
            // disabled.
            if (!trigger.isEnabled()) {
                logger.info("Trigger is disabled, skipping: " + triggerId);
                return;
            }

            boolean success;
            if (triggerExecutor != null) {
                success = triggerExecutor.execute(trigger, triggerSource);
            } else {
                // 默认处理：仅记录（需要外部设置 triggerExecutor）
                logger.warning("No TriggerExecutor set, using default handler");
                success = true;
            }

            // Counts go both to the trigger and to the global totals; a false result counts as an
            // error, as does an exception below.
            if (success) {
                trigger.incrementTriggerCount();
                totalTriggers.incrementAndGet();
                logger.info("Trigger executed successfully: " + triggerId +
                           ", count=" + trigger.getTriggerCount());
            } else {
                trigger.incrementErrorCount();
                totalErrors.incrementAndGet();
                logger.warning("Trigger execution failed: " + triggerId);
            }

        } catch (Exception e) {
            // Catching here stops an exception from escaping a periodic task, which would suppress
            // that task's later runs.
            trigger.incrementErrorCount();
            totalErrors.incrementAndGet();
            logger.log(Level.SEVERE, "Error executing trigger: " + triggerId, e);
        }
    }

    private void loadTriggersFromFile() {
        // 当前不加载任何触发器
    }

    private void shutdownExecutor(ExecutorService executor) {
        if (executor == null) {
            return;
        }

        try {
            // Graceful shutdown comes first; shutdownNow then interrupts workers still busy after
            // five seconds.
            executor.shutdown();
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag so the caller of stop() can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public int getScheduledTaskCount() {
        return scheduledTasks.size();
    }

    public boolean hasHandler(String type) {
        return handlers.containsKey(type);
    }

}
