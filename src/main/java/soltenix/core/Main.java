/*
 * Command-line start of the engine. `run <template.json> [inputs.json]` sends the template and its
 * inputs as a JSON request through the API template executor and the template service, prints the
 * JSON reply and exits with 1 when the run failed. `schedule <template.json...>` registers the
 * templates' triggers with the trigger scheduler, which runs each trigger's template through the
 * same executor until the process is stopped. The other templates in a template's folder are saved
 * into the repository first, so template.execute finds them by id or name. Options: --apps DIR is
 * the applications folder for application.execute, --trace DIR records each run with the run trace
 * recorder and writes its report and artifacts under DIR, and --runs N stops the scheduler after
 * N trigger runs.
 */
package soltenix.core;

import soltenix.core.api.AbstractApiTemplateExecutor;
import soltenix.core.logging.Log;
import soltenix.core.model.Template;
import soltenix.core.platform.NullPlatformContext;
import soltenix.core.repository.InMemoryTemplateRepository;
import soltenix.core.scheduler.TriggerSchedulerImpl;
import soltenix.core.service.AbstractTemplateService;
import soltenix.core.service.PlatformTemplateService;
import soltenix.core.trace.FileTraceArtifactWriter;
import soltenix.core.trace.RunTraceRecorder;
import soltenix.core.trace.TraceEvidenceAdapter;
import soltenix.core.trace.TracePolicy;
import soltenix.interfaces.model.Trigger;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Main {

    private static final String USAGE = "Usage: run <template.json> [inputs.json] | schedule <template.json...>"
            + "  [--apps DIR] [--trace DIR] [--runs N]";

    /** Template service that keeps its templates in memory; templates are imported from files. */
    static final class FileTemplateService extends AbstractTemplateService {
        private final String templatesDirectory;

        FileTemplateService(String templatesDirectory, String applicationsDirectory) {
            super(new InMemoryTemplateRepository(), new NullPlatformContext() {
                @Override
                public String getApplicationsDirectory() {
                    return applicationsDirectory;
                }
            }, "CommandLineTemplateService");
            this.templatesDirectory = templatesDirectory;
        }

        @Override
        public String getTemplatesDirectoryPath() {
            return templatesDirectory;
        }
    }

    private final FileTemplateService service;
    private final AbstractApiTemplateExecutor executor;
    private final String traceDirectory;
    private final PrintStream out;

    private Main(String templatesDirectory, String applicationsDirectory, String traceDirectory, PrintStream out) {
        this.service = new FileTemplateService(templatesDirectory, applicationsDirectory);
        this.executor = new AbstractApiTemplateExecutor() {
            @Override
            protected PlatformTemplateService getTemplateService() {
                return service;
            }

            @Override
            protected Template loadTemplateFromFile(String path) {
                return service.loadTemplateFromFile(path);
            }

            @Override
            protected void logError(String message, Throwable e) {
                Log.error("Main", "%s: %s", message, e != null ? e.getMessage() : "");
            }
        };
        this.traceDirectory = traceDirectory;
        this.out = out;
        service.initialize();
        File[] siblings = new File(templatesDirectory).listFiles((dir, name) -> name.endsWith(".json"));
        if (siblings != null) {
            for (File sibling : siblings) {
                // A file that is not a template, such as an inputs file, fails the import, which
                // logs an error for it and goes on.
                service.importTemplateFile(sibling.getPath());
            }
        }
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /** Runs one command and returns the process exit code. */
    public static int run(String[] args, PrintStream out) {
        String apps = null;
        String trace = null;
        long runs = -1;
        List<String> positional = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--") && i + 1 < args.length) {
                String value = args[++i];
                switch (args[i - 1]) {
                    case "--apps": apps = value; break;
                    case "--trace": trace = value; break;
                    case "--runs": runs = Long.parseLong(value); break;
                    default: out.println(USAGE); return 2;
                }
            } else {
                positional.add(args[i]);
            }
        }
        if (positional.size() < 2 || !(positional.get(0).equals("run") && positional.size() <= 3
                || positional.get(0).equals("schedule"))) {
            out.println(USAGE);
            return 2;
        }
        String templatesDirectory = new File(positional.get(1)).getAbsoluteFile().getParent();
        Main main = new Main(templatesDirectory, apps, trace, out);
        try {
            if (positional.get(0).equals("run")) {
                String inputs = positional.size() == 3
                        ? new String(Files.readAllBytes(Path.of(positional.get(2))), StandardCharsets.UTF_8) : "{}";
                JSONObject reply = main.execute(positional.get(1), new JSONObject(inputs));
                return reply.optBoolean("success") ? 0 : 1;
            }
            return main.schedule(positional.subList(1, positional.size()), runs);
        } catch (IOException | InterruptedException e) {
            out.println(new JSONObject().put("success", false).put("errorMessage", e.getMessage()));
            return 1;
        } finally {
            main.service.cleanup();
        }
    }

    /** Runs one template file with the given variables, prints the reply and returns it. */
    private JSONObject execute(String templatePath, JSONObject variables) throws IOException {
        RunTraceRecorder recorder = null;
        FileTraceArtifactWriter writer = null;
        if (traceDirectory != null) {
            Template template = service.loadTemplateFromFile(templatePath);
            writer = new FileTraceArtifactWriter(Path.of(traceDirectory));
            recorder = new RunTraceRecorder("trace-" + UUID.randomUUID(), null,
                    template != null ? template.getTemplateId() : null, null, TraceEvidenceAdapter.noop(),
                    writer, TracePolicy.FAILED_STEPS);
            service.setTaskEventListener(recorder);
        }
        JSONObject reply = executor.execute(new JSONObject().put("templatePath", templatePath).put("variables", variables));
        if (recorder != null) {
            service.setTaskEventListener(null);
            writer.writeText("report", "report.json", "application/json", recorder.getReport().toJson().toString(2));
        }
        out.println(reply.toString(2));
        return reply;
    }

    /** Schedules the triggers of the given templates and waits until stopped or until maxRuns runs are done. */
    private int schedule(List<String> templatePaths, long maxRuns) throws InterruptedException {
        java.util.Map<String, String> templateOfTrigger = new java.util.concurrent.ConcurrentHashMap<>();
        TriggerSchedulerImpl scheduler = new TriggerSchedulerImpl((trigger, source) -> {
            try {
                return execute(templateOfTrigger.get(trigger.getTriggerId()), new JSONObject(source != null ? source : java.util.Map.of()))
                        .optBoolean("success");
            } catch (IOException e) {
                Log.error("Main", "Trace write failed: %s", e.getMessage());
                return false;
            }
        });
        scheduler.initialize();
        for (String path : templatePaths) {
            Template template = service.loadTemplateFromFile(path);
            if (template == null) {
                out.println(new JSONObject().put("success", false).put("errorMessage", "Failed to parse template: " + path));
                return 1;
            }
            for (Trigger trigger : template.getTriggers()) {
                templateOfTrigger.put(trigger.getTriggerId(), path);
                scheduler.registerTrigger(trigger);
            }
        }
        scheduler.start();
        Runtime.getRuntime().addShutdownHook(new Thread(scheduler::stop));
        while (maxRuns < 0 || scheduler.getRegisteredTriggers().stream()
                .mapToLong(t -> t.getTriggerCount() + t.getErrorCount()).sum() < maxRuns) {
            Thread.sleep(100);
        }
        scheduler.stop();
        return 0;
    }
}
