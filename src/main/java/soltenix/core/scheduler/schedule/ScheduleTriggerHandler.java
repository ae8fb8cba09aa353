/*
 * Turns a trigger's config map into a periodic task on the supplied ScheduledExecutorService,
 * choosing among the simpleInterval, fixedRate and fixedDelay keys in that order of precedence.
 * Each variant validates its value and wraps the callback so that an exception is logged rather
 * than escaping. Each also starts with zero initial delay and passes null as the trigger source.
 * Config problems are logged and reported as a null future instead of an exception.
 */
package soltenix.core.scheduler.schedule;

import soltenix.core.scheduler.TriggerHandler;
import soltenix.interfaces.model.Trigger;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScheduleTriggerHandler implements TriggerHandler {

    private static final Logger logger = Logger.getLogger(ScheduleTriggerHandler.class.getName());

    /**
     * Units for simpleInterval. The keys are lowercase and unitStr is lowercased before lookup, so
     * "Minutes" also matches; Map.of makes this map immutable.
     */
    private static final Map<String, TimeUnit> TIME_UNIT_MAP = Map.of(
            "seconds", TimeUnit.SECONDS,
            "minutes", TimeUnit.MINUTES,
            "hours", TimeUnit.HOURS,
            "days", TimeUnit.DAYS
    );

    @Override
    public ScheduledFuture<?> schedule(Trigger trigger,
                                        BiConsumer<Trigger, Map<String, Object>> executionCallback,
                                        ScheduledExecutorService scheduler) {
        // Also rejects a null trigger or one with none of the four keys.
        if (!isValidConfig(trigger)) {
            logger.warning("Invalid schedule config for trigger: " + (trigger != null ? trigger.getTriggerId() : null));
            return null;
        }

        Map<String, Object> config = trigger.getConfig();

        try {
            // If several keys are present, the first match in this order wins: simpleInterval,
            // then fixedRate, then fixedDelay.
            if (config.containsKey("simpleInterval")) {
                return scheduleSimpleInterval(trigger, executionCallback, scheduler);
            } else if (config.containsKey("fixedRate")) {
                return scheduleFixedRate(trigger, executionCallback, scheduler);
            } else if (config.containsKey("fixedDelay")) {
                return scheduleFixedDelay(trigger, executionCallback, scheduler);
            } else if (config.containsKey("cronExpression")) {
                logger.warning("Cron expression not yet supported for trigger: " + trigger.getTriggerId());
                return null;
            }
            logger.warning("No valid schedule configuration found for trigger: " + trigger.getTriggerId());
            return null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to schedule trigger: " + trigger.getTriggerId(), e);
            return null;
        }
    }

    @Override
    public boolean isValidConfig(Trigger trigger) {
        if (trigger == null) return false;
        Map<String, Object> config = trigger.getConfig();
        // Only checks that a key is present; the schedule methods check the values, so a trigger
        // can pass here and still get a null future.
        return config.containsKey("simpleInterval") ||
               config.containsKey("fixedRate") ||
               config.containsKey("fixedDelay") ||
               config.containsKey("cronExpression");
    }

    private ScheduledFuture<?> scheduleSimpleInterval(Trigger trigger,
                                                       BiConsumer<Trigger, Map<String, Object>> executionCallback,
                                                       ScheduledExecutorService scheduler) {
        Map<String, Object> config = trigger.getConfig();
        @SuppressWarnings("unchecked")
        Map<String, Object> intervalConfig = (Map<String, Object>) config.get("simpleInterval");

        if (intervalConfig == null) return null;

        String unitStr = (String) intervalConfig.get("unit");
        Number value = (Number) intervalConfig.get("value");

        if (unitStr == null || value == null) {
            logger.warning("Invalid simpleInterval config for trigger: " + trigger.getTriggerId());
            return null;
        }

        TimeUnit unit = TIME_UNIT_MAP.get(unitStr.toLowerCase());
        if (unit == null) {
            logger.warning("Unknown time unit: " + unitStr + " for trigger: " + trigger.getTriggerId());
            return null;
        }

        // longValue truncates fractions: 2.9 becomes 2, and 0.5 becomes 0, which the check below
        // rejects.
        long interval = value.longValue();
        if (interval <= 0) {
            logger.warning("Invalid interval value: " + interval + " for trigger: " + trigger.getTriggerId());
            return null;
        }

        logger.info("Scheduling trigger " + trigger.getTriggerId() +
                   " with simpleInterval: " + interval + " " + unitStr);

        // The catch keeps the periodic task alive, because an exception escaping a
        // scheduleAtFixedRate task cancels its later runs.
        Runnable task = () -> {
            try {
                executionCallback.accept(trigger, null);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error in execution callback for trigger: " + trigger.getTriggerId(), e);
            }
        };

        // Zero initial delay means the first run happens at once; value 5 with unit "minutes" runs
        // at 0, 5, 10 minutes and so on.
        return scheduler.scheduleAtFixedRate(task, 0, interval, unit);
    }

    private ScheduledFuture<?> scheduleFixedRate(Trigger trigger,
                                                  BiConsumer<Trigger, Map<String, Object>> executionCallback,
                                                  ScheduledExecutorService scheduler) {
        Map<String, Object> config = trigger.getConfig();
        // fixedRate is a plain number of milliseconds directly in the config, such as 1000 for
        // once per second.
        Number rate = (Number) config.get("fixedRate");

        if (rate == null) return null;

        long interval = rate.longValue();
        if (interval <= 0) {
            logger.warning("Invalid fixedRate: " + interval + " for trigger: " + trigger.getTriggerId());
            return null;
        }

        logger.info("Scheduling trigger " + trigger.getTriggerId() +
                   " with fixedRate: " + interval + " ms");

        Runnable task = () -> {
            try {
                executionCallback.accept(trigger, null);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error in execution callback for trigger: " + trigger.getTriggerId(), e);
            }
        };

        // Periods are measured start to start; if a run takes longer than the rate, the next one
        // starts late rather than overlapping.
        return scheduler.scheduleAtFixedRate(task, 0, interval, TimeUnit.MILLISECONDS);
    }

    private ScheduledFuture<?> scheduleFixedDelay(Trigger trigger,
                                                   BiConsumer<Trigger, Map<String, Object>> executionCallback,
                                                   ScheduledExecutorService scheduler) {
        Map<String, Object> config = trigger.getConfig();
        // Also a plain number of milliseconds directly in the config.
        Number delay = (Number) config.get("fixedDelay");

        if (delay == null) return null;

        long delayMs = delay.longValue();
        if (delayMs <= 0) {
            logger.warning("Invalid fixedDelay: " + delayMs + " for trigger: " + trigger.getTriggerId());
            return null;
        }

        logger.info("Scheduling trigger " + trigger.getTriggerId() +
                   " with fixedDelay: " + delayMs + " ms");

        Runnable task = () -> {
            try {
                executionCallback.accept(trigger, null);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error in execution callback for trigger: " + trigger.getTriggerId(), e);
            }
        };

        // Unlike fixedRate, the delay counts from the end of one run to the start of the next: a
        // 300 ms run with fixedDelay 1000 starts every 1300 ms.
        return scheduler.scheduleWithFixedDelay(task, 0, delayMs, TimeUnit.MILLISECONDS);
    }

    private long parseCronExpression(String cronExpression) {
        if (cronExpression == null || cronExpression.isEmpty()) {
            return -1;
        }

        // The pattern is compiled again on every call.
        Pattern intervalPattern =
            Pattern.compile("0 \\*/(\\d+) \\* \\* \\* \\?");
        Matcher matcher = intervalPattern.matcher(cronExpression.trim());

        if (matcher.matches()) {
            int minutes = Integer.parseInt(matcher.group(1));
            return minutes * 60 * 1000L;
        }

        return -1;
    }

}
