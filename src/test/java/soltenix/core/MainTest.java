/*
 * Drives Main.run end to end. Each test writes template JSON into a temporary folder, runs the
 * command with "run", the template path and optional inputs files or options, and parses the JSON
 * reply printed to a captured stream. op, out and template build the template text by plain string
 * concatenation. run checks the exit code against the reply's success flag, and outputs also
 * requires success and returns data.outputs. The tests cover control flow, waits, sub-templates
 * and applications, custom Java, error modes, screen guards, structured inputs, input validation,
 * tracing and scheduling.
 */
package soltenix.core;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs templates through the command-line start and reads back the JSON reply. */
class MainTest {

    /**
     * JUnit gives each test a fresh folder, so every file a test writes, including sub-templates
     * called by id, is unseen by other tests.
     */
    @TempDir
    Path dir;

    /**
     * params must already be JSON text and is inserted as written, with no escaping. A type
     * containing a quote would break the document.
     */
    static String op(String type, String params) {
        return "{\"operationType\":\"" + type + "\",\"parameters\":" + params + "}";
    }

    /** A template with the given id, parameters and operations; variables start empty. */
    Path template(String id, String parameters, String... operations) throws IOException {
        // Slashes in an id become underscores, so an id such as "greeter/x" still names one file
        // directly inside dir.
        Path file = dir.resolve(id.replace('/', '_') + ".json");
        Files.writeString(file, "{\"templateId\":\"" + id + "\",\"templateName\":\"" + id + "\",\"parameters\":["
                + parameters + "],\"operations\":[" + String.join(",", operations) + "]}");
        return file;
    }

    /**
     * Declares an output parameter. Its declared type is string, yet tests read numeric outputs
     * from it with getInt.
     */
    static String out(String name) {
        return "{\"name\":\"" + name + "\",\"type\":\"string\",\"direction\":\"output\"}";
    }

    JSONObject run(String... args) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Main.run writes its reply to this stream instead of standard output and returns the exit
        // code.
        int code = Main.run(args, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        String text = bytes.toString(StandardCharsets.UTF_8);
        // Text before the first brace is dropped, so anything printed ahead of the JSON reply does
        // not stop the parse.
        JSONObject reply = new JSONObject(text.substring(text.indexOf('{')));
        // Exit code must be 0 exactly when success is true, otherwise 1. A reply without success
        // counts as false through optBoolean.
        assertEquals(reply.optBoolean("success") ? 0 : 1, code);
        return reply;
    }

    JSONObject outputs(Path template) {
        JSONObject reply = run("run", template.toString());
        // On failure the whole reply becomes the assertion message.
        assertTrue(reply.getBoolean("success"), reply.toString());
        return reply.getJSONObject("data").getJSONObject("outputs");
    }

    @Test
    void sampleRunsWithInputsAndReportsOutputs() throws IOException {
        Path sample = dir.resolve("sample.json");
        // The path is resolved against the working directory, so this test needs to run from the
        // project root. The inputs file holds JSON despite its .txt name.
        Files.copy(Path.of("src/main/templates/sample.json"), sample);
        Path inputs = Files.writeString(dir.resolve("inputs.txt"), "{\"limit\": 2}");
        JSONObject outputs = run("run", sample.toString(), inputs.toString()).getJSONObject("data").getJSONObject("outputs");
        assertEquals(3, outputs.getInt("total"));
        assertEquals("small", outputs.getString("verdict"));
    }

    @Test
    void loopsTryCatchAndReturn() throws IOException {
        // Trace: n counts up inside the while, and at n 2 continue skips the break check. At n 4
        // break leaves the loop, so n is 4. The catch reads __error_message, giving "boom". The
        // container waits and then sets boxed to 4 * 10 = 40. jsonata sums [1,2] to 3. return ends
        // the run before the final assign to 99.
        Path file = template("flow", out("n") + "," + out("caught") + "," + out("shape") + "," + out("boxed"),
                op("variable.assign", "{\"variableName\":\"n\",\"value\":0}"),
                op("while", "{\"condition\":\"${n < 10}\",\"operations\":["
                        + op("variable.assign", "{\"variableName\":\"n\",\"value\":\"${n + 1}\"}") + ","
                        + op("ifelse", "{\"condition\":\"${n == 2}\",\"ifBranch\":[" + op("continue", "{}") + "]}") + ","
                        + op("ifelse", "{\"condition\":\"${n >= 4}\",\"ifBranch\":[" + op("break", "{}") + "]}") + "]}"),
                op("trycatch", "{\"tryBranch\":[" + op("raiseerror", "{\"message\":\"boom\"}") + "],\"catchBranch\":["
                        + op("variable.assign", "{\"variableName\":\"caught\",\"value\":\"${__error_message}\"}") + "]}"),
                op("container", "{\"operations\":[" + op("wait.duration", "{\"milliseconds\":300}") + ","
                        + op("variable.assign", "{\"variableName\":\"boxed\",\"value\":\"${n * 10}\"}") + "]}"),
                op("jsonata.transform", "{\"data\":{\"a\":[1,2]},\"expression\":\"$sum(a)\",\"outputVariable\":\"shape\"}"),
                op("return", "{}"),
                op("variable.assign", "{\"variableName\":\"n\",\"value\":99}"));
        long started = System.nanoTime();
        JSONObject outputs = outputs(file);
        // At least 300 ms must pass, which shows the wait.duration inside the container really
        // slept.
        assertTrue(System.nanoTime() - started >= 300_000_000L);
        assertEquals(40, outputs.getInt("boxed"));
        assertEquals(4, outputs.getInt("n"));
        assertEquals("boom", outputs.getString("caught"));
        assertEquals(3, outputs.getInt("shape"));
    }

    @Test
    void jumpWaitForLogWriteAndTerminate() throws IOException {
        Path log = dir.resolve("run.log");
        Path again = dir.resolve("again.log");
        // Operations are indexed from 0. jump to 7 skips the assign to 2, and task.terminate then
        // stops the run before the assign to 3, so n stays 1 and the run still succeeds. wait.for
        // passes at once on both for turns because n is already 1.
        Path file = template("jump", out("n"),
                op("variable.assign", "{\"variableName\":\"n\",\"value\":1}"),
                op("for", "{\"start\":1,\"end\":2,\"operations\":["
                        + op("wait.for", "{\"condition\":\"${n == 1}\",\"timeout\":1000,\"pollInterval\":5}") + "]}"),
                op("console.write", "{\"message\":\"n is ${n}\"}"),
                op("log.write", "{\"filePath\":\"" + log + "\"}"),
                op("log.write", "{\"filePath\":\"" + again + "\"}"),
                op("jump", "{\"targetIndex\":7}"),
                op("variable.assign", "{\"variableName\":\"n\",\"value\":2}"),
                op("task.terminate", "{\"message\":\"done\"}"),
                op("variable.assign", "{\"variableName\":\"n\",\"value\":3}"));
        assertEquals(1, outputs(file).getInt("n"));
        assertTrue(Files.readString(log).contains("n is 1"));
        // Both log.write steps must write the same text, so the second write gets the same content
        // as the first.
        assertEquals(Files.readString(log), Files.readString(again));
    }

    @Test
    void terminateInsideLoopsAndSubTemplateEndsRun() throws IOException {
        String count = op("variable.assign", "{\"variableName\":\"n\",\"value\":\"${n + 1}\"}");
        template("stopper", "", op("task.terminate", "{}"));
        // Each body adds 1 to n and then terminates: inside a for, inside a while, and from a
        // called template within a container. n ending at 1 shows that no further loop turn runs
        // and the outer assign to 99 never runs.
        String[] bodies = {
            op("for", "{\"start\":1,\"end\":3,\"operations\":[" + count + "," + op("task.terminate", "{}") + "]}"),
            op("while", "{\"condition\":\"${n < 10}\",\"operations\":[" + count + "," + op("task.terminate", "{}") + "]}"),
            op("container", "{\"operations\":[" + count + "," + op("template.execute", "{\"templateId\":\"stopper\"}") + "]}")};
        for (int i = 0; i < bodies.length; i++) {
            Path file = template("stop" + i, out("n"), op("variable.assign", "{\"variableName\":\"n\",\"value\":0}"),
                    bodies[i], op("variable.assign", "{\"variableName\":\"n\",\"value\":99}"));
            // The body text is the failure message, which shows which of the three cases broke.
            assertEquals(1, outputs(file).getInt("n"), bodies[i]);
        }
    }

    @Test
    void waitForTimesOut() throws IOException {
        // The condition is never true, so after the 30 ms timeout, polled every 5 ms, the run
        // fails with a "Timed out" message.
        JSONObject reply = run("run", template("never", "",
                op("wait.for", "{\"condition\":\"${1 == 2}\",\"timeout\":30,\"pollInterval\":5}")).toString());
        assertFalse(reply.getBoolean("success"));
        assertTrue(reply.getString("errorMessage").contains("Timed out"), reply.toString());
    }

    @Test
    void subTemplateMapsInputsAndOutputsAndStopsSelfCalls() throws IOException {
        // adder requires a and gives b a default of 10, so the first call computes 5 + 10 = 15.
        // Mapping its output sum to "${total}" must write that 15 into the caller's total.
        template("adder", "{\"name\":\"a\",\"type\":\"integer\",\"direction\":\"input\",\"required\":true},"
                        + "{\"name\":\"b\",\"type\":\"integer\",\"direction\":\"input\",\"defaultValue\":10}," + out("sum"),
                op("variable.assign", "{\"variableName\":\"sum\",\"value\":\"${a + b}\"}"));
        Path parent = template("parent", out("total") + "," + out("sub_sum"),
                op("template.execute", "{\"templateId\":\"adder\",\"parameters\":{\"a\":5,\"sum\":\"${total}\"}}"),
                op("template.execute", "{\"templateId\":\"adder\",\"outputPrefix\":\"sub_\",\"parameters\":{\"a\":1,\"b\":2}}"));
        JSONObject outputs = outputs(parent);
        assertEquals(15, outputs.getInt("total"));
        assertEquals(3, outputs.getInt("sub_sum"));

        // A template that calls itself must fail with a circular dependency error instead of
        // recursing.
        JSONObject reply = run("run", template("self", "", op("template.execute", "{\"templateId\":\"self\"}")).toString());
        assertTrue(reply.getString("errorMessage").contains("Circular dependency"), reply.toString());
    }

    @Test
    void calledTemplateStartsWithItsOwnVariables() throws IOException {
        // acc declares its own variable base with an initial value of 100, which the caller never
        // defines. res = 100 + 4 = 104 shows the called template starts from its own variables.
        Files.writeString(dir.resolve("acc.json"), "{\"templateId\":\"acc\",\"templateName\":\"acc\",\"parameters\":["
                + "{\"name\":\"x\",\"type\":\"integer\",\"direction\":\"input\"}," + out("res") + "],"
                + "\"variables\":[{\"name\":\"base\",\"initialValue\":100}],\"operations\":["
                + op("variable.assign", "{\"variableName\":\"res\",\"value\":\"${base + x}\"}") + "]}");
        Path caller = template("accCaller", out("res"),
                op("template.execute", "{\"templateId\":\"acc\",\"parameters\":{\"x\":4}}"));
        assertEquals(104, outputs(caller).getInt("res"));
    }

    @Test
    void applicationRunsFromApplicationsFolder() throws IOException {
        // An application is a folder under the --apps root with app.json metadata and a
        // __main__.json entry template.
        Path app = Files.createDirectories(dir.resolve("apps/greeter"));
        Files.writeString(app.resolve("app.json"), "{\"applicationId\":\"greeter\",\"version\":\"1.0\",\"isPublic\":true}");
        Files.writeString(app.resolve("__main__.json"), "{\"templateId\":\"greeter/__main__\",\"templateName\":\"g\","
                + "\"parameters\":[{\"name\":\"name\",\"type\":\"string\",\"direction\":\"input\",\"required\":true}," + out("greeting") + "],"
                + "\"operations\":[" + op("variable.assign", "{\"variableName\":\"greeting\",\"value\":\"Hello ${name}\"}") + "]}");
        Path caller = template("caller", out("greeting"),
                op("application.execute", "{\"applicationId\":\"greeter\",\"parameters\":{\"name\":\"Ada\"}}"));
        JSONObject reply = run("run", caller.toString(), "--apps", dir.resolve("apps").toString());
        assertEquals("Hello Ada", reply.getJSONObject("data").getJSONObject("outputs").getString("greeting"));
        // Only version 1.0 exists, so asking for 2.0 must report "Application not found".
        Path other = template("other", out("greeting"), op("application.execute",
                "{\"applicationId\":\"greeter\",\"applicationVersion\":\"2.0\",\"parameters\":{\"name\":\"Ada\"}}"));
        reply = run("run", other.toString(), "--apps", dir.resolve("apps").toString());
        assertTrue(reply.toString().contains("Application not found"), reply.toString());
    }

    @Test
    void customJavaCompilesAndCallsStaticMethod() throws IOException {
        // The class is written as Java source. custom.java is expected to compile it during the
        // run and call the static method with the step's parameters as the map.
        Path source = Files.writeString(dir.resolve("Calc.java"), "import java.util.Map;\npublic class Calc {\n"
                + "  public static Map<String, Object> square(Map<String, Object> args) {\n"
                + "    int n = ((Number) args.get(\"n\")).intValue();\n    return Map.of(\"returnValue\", new Integer(n * n));\n  }\n}\n");
        // Extra parameters such as n reach the method's argument map. outputKey picks returnValue
        // from the returned map and stores it in sq, so 7 * 7 = 49.
        Path file = template("cj", out("sq"), op("custom.java", "{\"sourceFile\":\"" + source + "\",\"className\":\"Calc\","
                + "\"methodName\":\"square\",\"n\":7,\"outputVariable\":\"sq\",\"outputKey\":\"returnValue\"}"));
        assertEquals(49, outputs(file).getInt("sq"));
    }

    @Test
    void retryRunsRetryCountMoreAttemptsThenIgnore() throws IOException {
        // Each attempt adds 1 and then fails. retryCount 2 means one first attempt plus two
        // retries, giving n = 3. onRetryExhausted "ignore" lets the run still succeed.
        Path file = template("retry", out("n"),
                op("variable.assign", "{\"variableName\":\"n\",\"value\":0}"),
                "{\"operationType\":\"container\",\"parameters\":{\"operations\":["
                        + op("variable.assign", "{\"variableName\":\"n\",\"value\":\"${n + 1}\"}") + ","
                        + op("raiseerror", "{\"message\":\"flaky\"}") + "]},"
                        + "\"errorHandling\":{\"mode\":\"retry\",\"retryCount\":2,\"retryIntervalMs\":1,\"onRetryExhausted\":\"ignore\"}}");
        assertEquals(3, outputs(file).getInt("n"));
    }

    @Test
    void failingStepStopsRunUnlessIgnored() throws IOException {
        // Without errorHandling, a failing step ends the run and the reply carries the raised
        // message exactly.
        JSONObject reply = run("run", template("stop", "", op("raiseerror", "{\"message\":\"bad\"}")).toString());
        assertEquals("bad", reply.getString("errorMessage"));
        // Mode "ignore" lets the next operation run, so n becomes 1.
        Path ignored = template("ignore", out("n"),
                "{\"operationType\":\"raiseerror\",\"parameters\":{\"message\":\"bad\"},\"errorHandling\":{\"mode\":\"ignore\"}}",
                op("variable.assign", "{\"variableName\":\"n\",\"value\":1}"));
        assertEquals(1, outputs(ignored).getInt("n"));
    }

    @Test
    void guardThatCannotBeCheckedFailsTheStep() throws IOException {
        // Nothing lets this run check a browser element, so the precondition cannot be evaluated.
        // The step then fails, and the message quotes the guard's name.
        JSONObject reply = run("run", template("guarded", out("n"),
                "{\"operationType\":\"variable.assign\",\"parameters\":{\"variableName\":\"n\",\"value\":1},\"guards\":{\"preconditions\":"
                        + "[{\"name\":\"login\",\"type\":\"element.exists\",\"platform\":\"browser\",\"selector\":\"#login\",\"exists\":true}]}}").toString());
        assertFalse(reply.getBoolean("success"));
        assertTrue(reply.getString("errorMessage").contains("\"login\""), reply.toString());
        // Even with onPreconditionFail "skip", an unnamed guard whose check cannot run fails the
        // run, and the message ends with the fixed wording below.
        reply = run("run", template("unnamed", "",
                "{\"operationType\":\"console.write\",\"parameters\":{\"message\":\"x\"},\"guards\":{\"onPreconditionFail\":\"skip\","
                        + "\"preconditions\":[{\"type\":\"element.exists\",\"platform\":\"android\",\"xpath\":\"//A\"}]}}").toString());
        assertTrue(reply.getString("errorMessage").endsWith("the check could not be completed."), reply.toString());
    }

    /**
     * An assign of n with the given error mode, where guards is a raw JSON fragment placed inside
     * the guards object.
     */
    static String guarded(int n, String mode, String guards) {
        return "{\"operationType\":\"variable.assign\",\"parameters\":{\"variableName\":\"n\",\"value\":" + n + "},"
                + "\"errorHandling\":{\"mode\":\"" + mode + "\"},\"guards\":{" + guards + "}}";
    }

    /**
     * type is prefixed with "element.", and check is a raw JSON fragment with the guard's expected
     * values.
     */
    static String android(String name, String type, String xpath, String check) {
        return "{\"name\":\"" + name + "\",\"type\":\"element." + type + "\",\"platform\":\"android\",\"xpath\":\"" + xpath + "\"," + check + "}";
    }

    @Test
    void guardsProbeTheAndroidScreen() throws IOException {
        // A screen dump with two buttons, one with a fully qualified class name and one with a
        // short one, plus a Settings text view.
        Path screen = Files.writeString(dir.resolve("screen.txt"), "{\"packageName\":\"app\",\"children\":[{\"className\":\"Frame\","
                + "\"children\":[{\"className\":\"android.widget.Button\",\"text\":\"OK\"},{\"className\":\"Button\",\"text\":\"No\"},"
                + "{\"className\":\"TextView\",\"text\":\"Settings\"}]}]}");
        // Step one passes its OK precondition, and "//Button" must count at least 2, so both
        // class-name forms must match. Step two's "Gone" precondition fails. Mode ignore runs its
        // recovery branch, which sets r, and skips the assign, so n stays 1.
        Path file = template("screen", out("n") + "," + out("r"),
                guarded(1, "stop", "\"preconditions\":[" + android("ok", "exists", "//Button[@text='OK']", "\"exists\":true") + "],"
                        + "\"postconditions\":[" + android("two", "countAtLeast", "//Button", "\"expected\":2") + ","
                        + android("title", "textEquals", "//TextView", "\"expected\":\"Settings\"") + "]"),
                guarded(2, "ignore", "\"preconditions\":[" + android("gone", "exists", "//Button[@text='Gone']", "\"exists\":true") + "],"
                        + "\"recoveryBranch\":[" + op("variable.assign", "{\"variableName\":\"r\",\"value\":\"recovered\"}") + "]"));
        // The only text view reads "Settings", so a textContains check for "Other" must fail the
        // run with the message quoted below.
        Path failing = template("screenFails", "",
                guarded(3, "stop", "\"postconditions\":[" + android("part", "textContains", "//TextView", "\"expected\":\"Other\"") + "]"));
        // The screen path is passed as a JVM-wide system property. It is cleared in finally so
        // later tests in the same JVM do not see it.
        System.setProperty("soltenix.screen", screen.toString());
        try {
            JSONObject outputs = outputs(file);
            assertEquals(1, outputs.getInt("n"));
            assertEquals("recovered", outputs.getString("r"));
            assertTrue(run("run", failing.toString()).getString("errorMessage")
                    .endsWith("the check \"part\" did not pass (expected text containing \"Other\", found \"Settings\")."));
        } finally {
            System.clearProperty("soltenix.screen");
        }
    }

    @Test
    void structuredInputsFeedLoopsAndJsonata() throws IOException {
        // The array, object and date inputs come from the inputs file. The for loop binds each
        // order to o and sums 10 + 25 = 35.
        Path file = template("orders", "{\"name\":\"orders\",\"type\":\"array\",\"direction\":\"input\"},"
                        + "{\"name\":\"cfg\",\"type\":\"object\",\"direction\":\"input\"},"
                        + "{\"name\":\"day\",\"type\":\"date\",\"direction\":\"input\"},"
                        + out("sum") + "," + out("total") + "," + out("note"),
                op("variable.assign", "{\"variableName\":\"sum\",\"value\":0}"),
                op("for", "{\"type\":\"array\",\"array\":\"${orders}\",\"variable\":\"o\",\"operations\":["
                        + op("variable.assign", "{\"variableName\":\"sum\",\"value\":\"${sum + o.amount}\"}") + "]}"),
                op("jsonata.transform", "{\"data\":{\"$variable\":\"orders\"},\"expression\":\"$sum(amount)\",\"outputVariable\":\"total\"}"),
                op("variable.assign", "{\"variableName\":\"note\",\"value\":\"${cfg.rate} ${day}\"}"));
        Path inputs = Files.writeString(dir.resolve("orders.txt"),
                "{\"orders\": [{\"amount\": 10}, {\"amount\": 25}], \"cfg\": {\"rate\": 2}, \"day\": \"2026-12-24\"}");
        // The note shows that member access on an object input works inside interpolation and that
        // the date input comes back in its input form.
        JSONObject outputs = run("run", file.toString(), inputs.toString()).getJSONObject("data").getJSONObject("outputs");
        assertEquals(35, outputs.getInt("sum"));
        assertEquals(35, outputs.getInt("total"));
        assertEquals("2 2026-12-24", outputs.getString("note"));
    }

    @Test
    void inputValidationRejectsMissingAndBadInputs() throws IOException {
        // The same template runs three times. A missing age fails the required check, 3 fails the
        // ">= 18" rule, and 30 passes.
        Path file = template("age", "{\"name\":\"age\",\"type\":\"integer\",\"direction\":\"input\",\"required\":true,\"validationRule\":\">= 18\"}",
                op("console.write", "{\"message\":\"${age}\"}"));
        assertTrue(run("run", file.toString(), Files.writeString(dir.resolve("none.txt"), "{}").toString())
                .getString("errorMessage").contains("Required parameter 'age' is missing"));
        assertTrue(run("run", file.toString(), Files.writeString(dir.resolve("young.txt"), "{\"age\":3}").toString())
                .getString("errorMessage").contains("Comparison validation failed"));
        assertTrue(run("run", file.toString(), Files.writeString(dir.resolve("adult.txt"), "{\"age\":30}").toString())
                .getBoolean("success"));
    }

    @Test
    void traceOptionWritesReport() throws IOException {
        Path trace = dir.resolve("trace");
        // The run fails on purpose. The trace report is still written, under
        // artifacts/files/report.json inside the --trace folder.
        run("run", template("traced", out("n"), op("variable.assign", "{\"variableName\":\"n\",\"value\":1}"),
                op("raiseerror", "{\"message\":\"bad\"}")).toString(), "--trace", trace.toString());
        JSONObject report = new JSONObject(Files.readString(trace.resolve("artifacts/files/report.json")));
        assertEquals("failed", report.getString("status"));
        JSONObject failed = null;
        // Keeps the last step.failed event. If none exists, failed stays null and the next
        // assertion throws.
        for (Object event : report.getJSONArray("events")) {
            if ("step.failed".equals(((JSONObject) event).getString("type"))) {
                failed = (JSONObject) event;
            }
        }
        // Operation paths are 0-based, so the raiseerror, the second operation, is operations[1].
        assertEquals("operations[1]", failed.getString("operationPath"));
        assertEquals("raiseerror", failed.getString("operationType"));
        assertEquals("bad", failed.getString("message"));
    }

    @Test
    void scheduleRunsTriggeredTemplate() throws IOException {
        Path file = dir.resolve("tick.json");
        // A schedule trigger firing every second. The template also sets msg so the run can be
        // seen in the reply.
        Files.writeString(file, "{\"templateId\":\"tick\",\"templateName\":\"tick\",\"parameters\":[" + out("msg") + "],"
                + "\"operations\":[" + op("variable.assign", "{\"variableName\":\"msg\",\"value\":\"tick\"}") + "],"
                + "\"triggers\":[{\"triggerId\":\"every\",\"type\":\"schedule\",\"config\":{\"simpleInterval\":{\"unit\":\"seconds\",\"value\":1}},\"enabled\":true}]}");
        // "--runs 1" makes the schedule command stop after one triggered run and print that run's
        // reply with its outputs.
        JSONObject reply = run("schedule", file.toString(), "--runs", "1");
        assertEquals("tick", reply.getJSONObject("data").getJSONObject("outputs").getString("msg"));
    }
}
