/*
 * Forwards every task and step event to a fixed list of TaskListener instances, so the engine can
 * drive several listeners through one object. Each callback goes to each listener in constructor
 * order, with the same arguments. onStepHealing is the only callback that returns a value, and it
 * merges the maps the listeners return into one.
 */
package soltenix.core.engine;

import soltenix.core.model.Task;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CompositeTaskListener implements TaskListener {
    /**
     * Filled only by the constructor. No method in this class adds or removes entries afterwards.
     */
    private final List<TaskListener> listeners;

    public CompositeTaskListener(TaskListener... listeners) {
        this.listeners = new ArrayList<>();
        // A null array and null elements are both skipped, so the forwarding loops never call a
        // null listener. new CompositeTaskListener(a, null, b) keeps a and b.
        if (listeners != null) {
            Arrays.stream(listeners)
                    .filter(listener -> listener != null)
                    .forEach(this.listeners::add);
        }
    }

    /**
     * True when no listener was passed or every one passed was null, so callers can skip dispatch
     * entirely.
     */
    public boolean isEmpty() {
        return listeners.isEmpty();
    }

    @Override
    public void onTaskStarted(Task task) {
        // A listener that throws ends the loop, so listeners after it miss this event. The same
        // holds for every forwarding method below.
        for (TaskListener listener : listeners) {
            listener.onTaskStarted(task);
        }
    }

    @Override
    public Map<String, Object> onStepHealing(Task task, Step step, int globalSequence, String type,
                                             Map<String, Object> details) {
        // LinkedHashMap keeps keys in the order they were first contributed.
        Map<String, Object> merged = new LinkedHashMap<>();
        for (TaskListener listener : listeners) {
            Map<String, Object> result = listener.onStepHealing(task, step, globalSequence, type, details);
            if (result != null) {
                // putIfAbsent lets the earliest listener win. If the first returns {mode=retry}
                // and the second returns {mode=skip, delay=5}, the merged map is {mode=retry,
                // delay=5}. A null result adds nothing, and an empty composite returns an empty
                // map rather than null.
                result.forEach(merged::putIfAbsent);
            }
        }
        return merged;
    }

    @Override
    public void onTaskStarted(Task task, Task parentTask, Map<String, Object> variables) {
        for (TaskListener listener : listeners) {
            listener.onTaskStarted(task, parentTask, variables);
        }
    }

    @Override
    public void onTaskCompleted(Task task) {
        for (TaskListener listener : listeners) {
            listener.onTaskCompleted(task);
        }
    }

    @Override
    public void onTaskCompleted(Task task, Map<String, Object> variables) {
        for (TaskListener listener : listeners) {
            listener.onTaskCompleted(task, variables);
        }
    }

    @Override
    public void onTaskFailed(Task task, String errorMessage) {
        for (TaskListener listener : listeners) {
            listener.onTaskFailed(task, errorMessage);
        }
    }

    @Override
    public void onTaskFailed(Task task, String errorMessage, Map<String, Object> variables) {
        for (TaskListener listener : listeners) {
            listener.onTaskFailed(task, errorMessage, variables);
        }
    }

    @Override
    public void onTaskCancelled(Task task) {
        for (TaskListener listener : listeners) {
            listener.onTaskCancelled(task);
        }
    }

    @Override
    public void onTaskCancelled(Task task, Map<String, Object> variables) {
        for (TaskListener listener : listeners) {
            listener.onTaskCancelled(task, variables);
        }
    }

    @Override
    public void onTaskPaused(Task task) {
        for (TaskListener listener : listeners) {
            listener.onTaskPaused(task);
        }
    }

    @Override
    public void onTaskPaused(Task task, Map<String, Object> variables) {
        for (TaskListener listener : listeners) {
            listener.onTaskPaused(task, variables);
        }
    }

    @Override
    public void onTaskResumed(Task task) {
        for (TaskListener listener : listeners) {
            listener.onTaskResumed(task);
        }
    }

    @Override
    public void onTaskResumed(Task task, Map<String, Object> variables) {
        for (TaskListener listener : listeners) {
            listener.onTaskResumed(task, variables);
        }
    }

    @Override
    public void onStepStarted(Task task, Step step, int globalSequence) {
        for (TaskListener listener : listeners) {
            listener.onStepStarted(task, step, globalSequence);
        }
    }

    @Override
    public void onStepStarted(Task task, Step step, int globalSequence, Map<String, Object> variables) {
        for (TaskListener listener : listeners) {
            listener.onStepStarted(task, step, globalSequence, variables);
        }
    }

    @Override
    public void onStepCompleted(Task task, Step step, int globalSequence, StepResult result) {
        for (TaskListener listener : listeners) {
            listener.onStepCompleted(task, step, globalSequence, result);
        }
    }

    @Override
    public void onStepCompleted(Task task, Step step, int globalSequence, StepResult result, Map<String, Object> variables) {
        for (TaskListener listener : listeners) {
            listener.onStepCompleted(task, step, globalSequence, result, variables);
        }
    }

    @Override
    public void onStepFailed(Task task, Step step, int globalSequence, String errorMessage) {
        for (TaskListener listener : listeners) {
            listener.onStepFailed(task, step, globalSequence, errorMessage);
        }
    }

    @Override
    public void onStepFailed(Task task, Step step, int globalSequence, StepResult result, Map<String, Object> variables) {
        for (TaskListener listener : listeners) {
            listener.onStepFailed(task, step, globalSequence, result, variables);
        }
    }
}
