/*
 * Drives the engine through asynchronous runs that are built from inline JSON templates. Each test
 * then polls the task's end time before it checks the final status. One test pauses a run during a
 * single 300 ms wait, and later inside a counting loop, and expects resume to carry both runs to
 * COMPLETED. The other test cancels a do-while loop whose condition is always true and expects
 * CANCELLED within one second. Both tests rely on executeTask returning while the run is still
 * going.
 */
package soltenix.core.engine;

import org.junit.jupiter.api.Test;
import soltenix.core.loader.JsonTemplateLoader;
import soltenix.core.model.Task;
import soltenix.core.platform.NullPlatformContext;
import soltenix.interfaces.model.enums.TaskStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Pauses, resumes and cancels asynchronous runs on the engine. */
class TaskEngineTest {

    final TaskEngine engine = TaskEngine.getInstance(new NullPlatformContext());

    /**
     * Wraps the comma-separated operation objects in a minimal template whose id and name are "t",
     * so each caller writes only the body of the operations array.
     */
    static Task task(String operations) {
        return new Task(JsonTemplateLoader.deserialize(
                "{\"templateId\":\"t\",\"templateName\":\"t\",\"operations\":[" + operations + "]}"));
    }

    /**
     * Polls every 50 ms, up to 100 times (about five seconds), until getEndTime is non-zero. On
     * timeout it returns without error, so a run that never ends fails the status assertion that
     * follows instead of hanging.
     */
    static void awaitEnd(Task task) throws InterruptedException {
        for (int i = 0; i < 100 && task.getEndTime() == 0; i++) Thread.sleep(50);
    }

    @Test
    void pausedRunResumesToTheEnd() throws InterruptedException {
        Task task = task("{\"operationType\":\"wait.duration\",\"parameters\":{\"milliseconds\":300}},"
                + "{\"operationType\":\"wait.duration\",\"parameters\":{\"milliseconds\":10}}");
        engine.executeTask(task, null);
        // Pausing right after executeTask lands inside the first 300 ms wait.
        engine.pauseTask(task);
        Thread.sleep(500);
        // After 500 ms the first wait is long over, so a PAUSED status here shows the run held
        // before the second wait.
        assertEquals(TaskStatus.PAUSED, task.getStatus());
        engine.resumeTask(task);
        awaitEnd(task);
        assertEquals(TaskStatus.COMPLETED, task.getStatus());

        // n starts at 0 and each pass waits 100 ms, then adds one. The condition n < 3 therefore
        // holds for n = 0, 1 and 2, and the wait runs exactly three times.
        Task loop = task("{\"operationType\":\"variable.assign\",\"parameters\":{\"variableName\":\"n\",\"value\":0}},"
                + "{\"operationType\":\"while\",\"parameters\":{\"condition\":\"${n < 3}\",\"operations\":["
                + "{\"operationType\":\"wait.duration\",\"parameters\":{\"milliseconds\":100}},"
                + "{\"operationType\":\"variable.assign\",\"parameters\":{\"variableName\":\"n\",\"value\":\"${n + 1}\"}}]}}");
        engine.executeTask(loop, null);
        // At 150 ms the loop is inside its second pass's wait, so the pause and resume cross an
        // iteration in progress.
        Thread.sleep(150);
        engine.pauseTask(loop);
        Thread.sleep(300);
        engine.resumeTask(loop);
        awaitEnd(loop);
        assertEquals(TaskStatus.COMPLETED, loop.getStatus());
        // Exactly three wait.duration entries in the step history shows that pausing and resuming
        // neither skipped nor repeated an iteration.
        assertEquals(3, loop.getStepHistory().stream().filter(s -> s.getOperation().getOperationType().equals("wait.duration")).count());
    }

    @Test
    void cancelStopsDoWhileLoop() throws InterruptedException {
        // Uncancelled, 40 iterations of a 50 ms wait would take about 2000 ms. Ending in under one
        // second therefore shows that the cancel stopped the loop.
        Task task = task("{\"operationType\":\"while\",\"parameters\":{\"condition\":\"${true}\",\"loopType\":\"dowhile\","
                + "\"maxIterations\":40,\"operations\":[{\"operationType\":\"wait.duration\",\"parameters\":{\"milliseconds\":50}}]}}");
        long started = System.nanoTime();
        engine.executeTask(task, null);
        Thread.sleep(200);
        engine.cancelTask(task);
        awaitEnd(task);
        assertEquals(TaskStatus.CANCELLED, task.getStatus());
        assertTrue(System.nanoTime() - started < 1_000_000_000L);
    }
}
