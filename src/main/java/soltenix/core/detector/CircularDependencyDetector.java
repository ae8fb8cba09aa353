/*
 * Tracks, per thread, which template ids and which application ids are currently running, and
 * fails as soon as one is entered again before it finishes. Callers pair each detect call with the
 * matching finish call, and cleanup drops the thread's state. The template stack and the
 * application stack are separate, so one id may sit in both without conflict.
 */
package soltenix.core.detector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircularDependencyDetector {

    /**
     * Each thread gets its own map with two empty stacks, so runs on different threads never see
     * each other's calls.
     */
    private static final ThreadLocal<Map<String, Deque<String>>> CALL_STACK = ThreadLocal.withInitial(() -> {
        Map<String, Deque<String>> map = new HashMap<>();
        map.put("template", new ArrayDeque<>());
        map.put("application", new ArrayDeque<>());
        return map;
    });

    public static void detectTemplateCall(String templateId) {
        Map<String, Deque<String>> stacks = CALL_STACK.get();
        Deque<String> templateStack = stacks.get("template");

        // The stack is walked from the oldest push upward. With A, B, C pushed, entering B
        // again gives "B → C → B".
        if (templateStack.contains(templateId)) {
            List<String> cycle = new ArrayList<>();
            boolean foundStart = false;
            for (String id : (Iterable<String>) templateStack::descendingIterator) {
                if (id.equals(templateId)) foundStart = true;
                if (foundStart) cycle.add(id);
            }
            cycle.add(templateId);

            throw new CircularDependencyException(
                    String.format("Template circular dependency detected: %s", String.join(" → ", cycle)));
        }

        // The id is pushed only after the check, so a rejected id is never left on the stack.
        templateStack.push(templateId);
    }

    public static void detectApplicationCall(String applicationId) {
        Map<String, Deque<String>> stacks = CALL_STACK.get();
        Deque<String> applicationStack = stacks.get("application");

        if (applicationStack.contains(applicationId)) {
            List<String> cycle = new ArrayList<>();
            boolean foundStart = false;
            for (String id : (Iterable<String>) applicationStack::descendingIterator) {
                if (id.equals(applicationId)) foundStart = true;
                if (foundStart) cycle.add(id);
            }
            cycle.add(applicationId);

            throw new CircularDependencyException(
                    String.format("Application circular dependency detected: %s", String.join(" → ", cycle)));
        }

        applicationStack.push(applicationId);
    }

    public static void finishTemplateCall(String templateId) {
        Map<String, Deque<String>> stacks = CALL_STACK.get();
        Deque<String> templateStack = stacks.get("template");

        // Finishing the top id pops it. Finishing any other id, or finishing on an empty stack,
        // clears the thread's whole stack.
        if (!templateStack.isEmpty() && templateStack.peek().equals(templateId)) {
            templateStack.pop();
        } else {
            templateStack.clear();
        }
    }

    public static void finishApplicationCall(String applicationId) {
        Map<String, Deque<String>> stacks = CALL_STACK.get();
        Deque<String> applicationStack = stacks.get("application");

        if (!applicationStack.isEmpty() && applicationStack.peek().equals(applicationId)) {
            applicationStack.pop();
        } else {
            applicationStack.clear();
        }
    }

    public static List<String> getTemplateCallStack() {
        Map<String, Deque<String>> stacks = CALL_STACK.get();
        // The copy lists ids with the most recent first.
        return new ArrayList<>(stacks.get("template"));
    }

    public static List<String> getApplicationCallStack() {
        Map<String, Deque<String>> stacks = CALL_STACK.get();
        return new ArrayList<>(stacks.get("application"));
    }

    public static void cleanup() {
        // Drops this thread's map. The next call on this thread recreates both stacks empty.
        CALL_STACK.remove();
    }

    public static class CircularDependencyException extends RuntimeException {

        public CircularDependencyException(String message) {
            super(message);
        }

        public CircularDependencyException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
