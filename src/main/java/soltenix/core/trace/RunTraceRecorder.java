package soltenix.core.trace;

import soltenix.core.engine.TaskEngine;
import soltenix.core.engine.TaskListener;
import soltenix.core.executor.OperationConverter;
import soltenix.core.loader.JsonApplicationLoader;
import soltenix.core.loader.JsonTemplateLoader;
import soltenix.core.logging.Log;
import soltenix.core.model.Task;
import soltenix.core.repository.ApplicationRepositoryHolder;
import soltenix.core.repository.TemplateRepository;
import soltenix.core.repository.TemplateRepositoryHolder;
import soltenix.interfaces.config.OperationPlatforms;
import soltenix.interfaces.element.Element;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.repository.ApplicationRepository;
import soltenix.interfaces.util.ExpressionScan;
import soltenix.interfaces.util.FailureDiagnostics;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recorder of structured execution events.
 */
public final class RunTraceRecorder implements TaskListener, StepProvenanceSink {
	private static final Pattern INTERPOLATION = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$
	private static final String IDENTIFIER = "[\\p{L}_$][\\p{L}\\p{N}_$]*"; //$NON-NLS-1$
	private static final String QUOTED = "'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\""; //$NON-NLS-1$
	private static final Pattern FIELD = Pattern.compile(
			"\\.(" + IDENTIFIER + ")|\\[\\s*(" + QUOTED + "|" + IDENTIFIER + ")\\s*\\]"); //$NON-NLS-1$
	private static final Pattern EXPRESSION_TOKEN =
			Pattern.compile("'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"|(" + IDENTIFIER + ")(?:" //$NON-NLS-1$
					+ FIELD.pattern() + ")*"); //$NON-NLS-1$
	private static final Pattern WEB_PASSWORD_SELECTOR
			= Pattern.compile("(?i)(?:css:)?(?:input)?\\[\\s*type\\s*=\\s*(?:password|'password'|\"password\")\\s*\\]"); //$NON-NLS-1$
	private static final Pattern ANDROID_PASSWORD_XPATH
			= Pattern.compile(".*\\[\\s*@(?:password|isPassword)\\s*=\\s*(['\"])true\\1\\s*\\]$"); //$NON-NLS-1$
	private static final Map<Task, Set<String>> SENSITIVE_BINDINGS = new WeakHashMap<>();
	private static final Map<Task, Set<String>> SENSITIVE_ASSIGNMENTS = new WeakHashMap<>();
	private static final Map<Task, Set<String>> PENDING_CALL_SOURCES = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<Step, ApplicationCall> APPLICATION_CALLS = Collections.synchronizedMap(new WeakHashMap<>());
	private static final List<String> BRANCH_PARAMETERS = List.of("operations", "ifBranch", "elseBranch", //$NON-NLS-1$ //$NON-NLS-2$
			"tryBranch", "catchBranch", "finallyBranch"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final Set<Task> TRACED_TASKS = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<>()));

	private final RunTraceReport report;
	private final ExecutionEventSink eventSink;
	private final TraceEvidenceAdapter evidenceAdapter;
	private TraceCaptureContext finalBrowserCapture;
	private final TraceArtifactWriter artifactWriter;
	private final TracePolicy tracePolicy;
	private final Map<String, List<Map<String, Object>>> callStacksByTaskId = new HashMap<>();
	private final Map<String, VariableChain> variableChainsByTaskId = new HashMap<>();
	/** Laufzeit-Herkunft je Schritt (taskId -> globale Sequenz -> Herkunft); ein Eintrag wird beim
	 *  Abschluss des Schritts entnommen. */
	private final Map<String, Map<Integer, Map<String, Object>>> provenanceByTaskId = new HashMap<>();
	private final Map<Step, Set<String>> maskedInputSteps = new HashMap<>();
	private final Map<Task, Map<Operation, Set<String>>> pendingInputs = new IdentityHashMap<>();
	private final Map<Task, Set<String>> inheritedPendingInputs = new IdentityHashMap<>();
	private final Map<String, Projection> projections = new ConcurrentHashMap<>();
	/** Zwischenspeicher der regelbasierten Schlüsselprüfung. */
	private static final Map<String, Boolean> SENSITIVE_KEY_NAMES = new ConcurrentHashMap<>();
	/** Obergrenze des Zwischenspeichers; bei Erreichen wird er geleert. */
	private static final int SENSITIVE_KEY_NAME_LIMIT = 8192;
	/** Zeichenbudget der Variablentabellen in Evidence-Artefakten abgeschlossener Schritte. */
	static final long EVIDENCE_VARIABLES_BUDGET_CHARS = 4L << 20; // 4 MiB
	/** Ab dieser Aufzeichnungsmenge werden große, nicht sensible Werte ausgelassen. */
	static final long TRACE_DETAIL_BUDGET_CHARS = 8L << 20; // 8 MiB
	/** Größenanzeige, ab der ein Laufzeitwert als groß gilt — nur unter verdichteter Aufzeichnung. */
	static final int LARGE_VALUE_CHARS = 2048;
	private long evidenceVariableChars;
	private volatile long recordedChars;
	/** Harte Obergrenze der eigentlichen Aufzeichnung. */
	static final long TRACE_REPORT_LIMIT_CHARS = 32L << 20; // 32 MiB
	private volatile boolean reportTruncated;
	/** Zuletzt erzeugtes Ereignis mit vollständigem Variablenstand; bleibt auch nach Erreichen der Obergrenze im Bericht. */
	private volatile ExecutionEvent lastKeyframe;
	private int eventCounter;
	private static final long UNCACHEABLE = Long.MIN_VALUE;

	private static final class ApplicationCall {
		final Map<String, Object> parameters;
		final Set<String> secrets;

		ApplicationCall(Map<String, Object> parameters, Set<String> secrets) {
			this.parameters = parameters;
			this.secrets = secrets;
		}
	}

	public RunTraceRecorder(String applicationId, String mainTemplateId) {
		this("trace-" + UUID.randomUUID(), applicationId, mainTemplateId, null, TraceEvidenceAdapter.noop()); //$NON-NLS-1$
	}

	public RunTraceRecorder(String sessionId, String applicationId, String mainTemplateId, ExecutionEventSink eventSink) {
		this(sessionId, applicationId, mainTemplateId, eventSink, TraceEvidenceAdapter.noop());
	}

	public RunTraceRecorder(String sessionId, String applicationId, String mainTemplateId,
			ExecutionEventSink eventSink, TraceEvidenceAdapter evidenceAdapter) {
		this(sessionId, applicationId, mainTemplateId, eventSink, evidenceAdapter,
				TraceArtifactWriter.noop());
	}

	public RunTraceRecorder(String sessionId, String applicationId, String mainTemplateId,
			ExecutionEventSink eventSink, TraceEvidenceAdapter evidenceAdapter,
			TraceArtifactWriter artifactWriter) {
		this(sessionId, applicationId, mainTemplateId, eventSink, evidenceAdapter, artifactWriter,
				TracePolicy.FAILED_STEPS);
	}

	public RunTraceRecorder(String sessionId, String applicationId, String mainTemplateId,
			ExecutionEventSink eventSink, TraceEvidenceAdapter evidenceAdapter,
			TraceArtifactWriter artifactWriter, TracePolicy tracePolicy) {
		TracePolicy resolvedPolicy = tracePolicy != null ? tracePolicy : TracePolicy.FAILED_STEPS;
		this.report = new RunTraceReport(sessionId, applicationId, mainTemplateId, resolvedPolicy.id());
		this.eventSink = eventSink;
		this.evidenceAdapter = evidenceAdapter != null ? evidenceAdapter : TraceEvidenceAdapter.noop();
		this.artifactWriter = artifactWriter != null ? artifactWriter : TraceArtifactWriter.noop();
		this.tracePolicy = resolvedPolicy;
	}

	public RunTraceReport getReport() {
		return report;
	}

	@Override
	public synchronized void record(String taskId, int globalSequence, Map<String, Object> provenance) {
		if (taskId == null || provenance == null || !tracePolicy.recordsEvents()) return;
		provenanceByTaskId.computeIfAbsent(taskId, ignored -> new HashMap<>())
				.put(globalSequence, TraceValueSanitizer.sanitizeMap(provenance));
	}

	/**
	 * Entnimmt die in {@link #record} gespeicherte Herkunft eines Schritts und entfernt sie dabei; nicht
	 * abgeholte Einträge räumt {@link #clearProvenance}.
	 */
	private synchronized Map<String, Object> takeProvenance(String taskId, int globalSequence) {
		Map<Integer, Map<String, Object>> steps = provenanceByTaskId.get(taskId);
		if (steps == null) return null;
		Map<String, Object> provenance = steps.remove(globalSequence);
		if (steps.isEmpty()) provenanceByTaskId.remove(taskId);
		return provenance;
	}

	private synchronized void clearProvenance(String taskId) {
		provenanceByTaskId.remove(taskId);
	}

	public void recordRunRejected(String rejectionCode, String lockCode, String message,
			Map<String, Object> details) {
		if (!tracePolicy.recordsEvents()) return;
		report.startIfNeeded();
		ExecutionEvent event = new ExecutionEvent(report.getSessionId(), nextEventId(), eventCounter, "trace", //$NON-NLS-1$
				"run.rejected") //$NON-NLS-1$
				.put("level", "error").put("status", "rejected") //$NON-NLS-1$ //$NON-NLS-2$
				.put("errorCode", "RUN_BUNDLE_REJECTED").put("rejectionCode", rejectionCode) //$NON-NLS-1$ //$NON-NLS-2$
				.put("lockCode", lockCode).put("message", message) //$NON-NLS-1$ //$NON-NLS-2$
				.putPayload(Map.of("details", sanitized(details != null ? details : Map.of()))); //$NON-NLS-1$
		synchronized (this) {
			provenanceByTaskId.clear();
		}
		report.finish("rejected"); //$NON-NLS-1$
		emit(event);
	}

	@Override
	public void onTaskStarted(Task task) {
	}

	@Override
	public void onTaskStarted(Task task, Task parentTask, Map<String, Object> variables) {
		if (!tracePolicy.recordsEvents()) return;
		rememberSensitive(task, JsonTemplateLoader.sensitiveParameters(task.getTemplate()));
		rememberSensitive(task, JsonTemplateLoader.applicationInputs(task.getTemplate()));
		TRACED_TASKS.add(task);
		Map<Operation, Set<String>> inputs = new IdentityHashMap<>();
		collectInputBindings(task.getTemplate().getOperations(), inputs, variables);
		pendingInputs.put(task, inputs);
		if (parentTask != null)
			inheritedPendingInputs.put(task, pendingInputNames(parentTask));
		rememberPendingCallSources(task, inputs);
		report.startIfNeeded();
		List<Map<String, Object>> callStack = createCallStack(task, parentTask);
		callStacksByTaskId.put(task.getTaskId(), callStack);
		variableChainsByTaskId.remove(task.getTaskId());
		ExecutionEvent event = baseEvent("trace", "task.started", task) //$NON-NLS-1$ //$NON-NLS-2$
				.put("level", "info").put("status", "running").put("message", "Task started") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.put("callStack", callStack); //$NON-NLS-1$
		Map<String, Object> payload = new LinkedHashMap<>();
		recordVariables(event, payload, task, variables, true, false);
		payload.put("callStack", callStack); //$NON-NLS-1$
		emit(event.putPayload(payload));
	}

	@Override
	public void onTaskCompleted(Task task) {
	}

	@Override
	public void onTaskCompleted(Task task, Map<String, Object> variables) {
		if (isRootTask(task) && finalBrowserCapture != null) {
			TraceCaptureContext capture = finalBrowserCapture;
			finalBrowserCapture = null;
			Step step = capture.getStep();
			Map<String, Object> evidence = new LinkedHashMap<>();
			evidence.put("id", "trace-evidence-" + capture.getGlobalSequence() + "-after-run"); //$NON-NLS-1$ //$NON-NLS-2$
			evidence.put("type", "trace.evidence.step.completed"); //$NON-NLS-1$ //$NON-NLS-2$
			evidence.put("capturePhase", "after_run"); //$NON-NLS-1$ //$NON-NLS-2$
			evidence.put("operationPath", step.getOperationPath()); //$NON-NLS-1$
			evidence.put("templateId", capture.getTask().getTemplate().getTemplateId()); //$NON-NLS-1$
			evidence.put("globalSequence", capture.getGlobalSequence()); //$NON-NLS-1$
			mergeCaptureResult(evidence, captureEvidence(new TraceCaptureContext(
					task, step, capture.getGlobalSequence(), null, null, capture.getVariables(),
					artifactWriter, "after_run"))); //$NON-NLS-1$
			if (evidence.containsKey("platformArtifacts")) report.addArtifact("evidence", evidence); //$NON-NLS-1$ //$NON-NLS-2$
		}
		emitTaskEnd(baseEvent("trace", "task.completed", task) //$NON-NLS-1$ //$NON-NLS-2$
				.put("level", "info").put("status", "completed").put("message", "Task completed") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.put("durationMs", task.getExecutionTime()) //$NON-NLS-1$
				.put("callStack", callStackFor(task)), task, variables); //$NON-NLS-1$
		if (isRootTask(task)) report.finish("completed"); //$NON-NLS-1$
	}

	@Override
	public void onTaskFailed(Task task, String errorMessage) {
	}

	@Override
	public void onTaskFailed(Task task, String errorMessage, Map<String, Object> variables) {
		emitTaskEnd(baseEvent("trace", "task.failed", task).put("level", "error") //$NON-NLS-1$ //$NON-NLS-2$
				.put("status", "failed") //$NON-NLS-1$
				.put("message", FailureDiagnostics.redact(errorMessage, knownSecrets(task, null, variables))) //$NON-NLS-1$
				.put("durationMs", task.getExecutionTime()) //$NON-NLS-1$
				.put("callStack", callStackFor(task)), task, variables); //$NON-NLS-1$
		if (isRootTask(task)) report.finish("failed"); //$NON-NLS-1$
	}

	@Override
	public void onTaskCancelled(Task task) {
	}

	@Override
	public void onTaskCancelled(Task task, Map<String, Object> variables) {
		emitTaskEnd(baseEvent("trace", "task.cancelled", task).put("level", "warn") //$NON-NLS-1$ //$NON-NLS-2$
				.put("status", "cancelled").put("message", "Task cancelled") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.put("durationMs", task.getExecutionTime()) //$NON-NLS-1$
				.put("callStack", callStackFor(task)), task, variables); //$NON-NLS-1$
		if (isRootTask(task)) report.finish("cancelled"); //$NON-NLS-1$
	}

	@Override
	public void onTaskPaused(Task task) {
	}

	@Override
	public void onTaskResumed(Task task) {
	}

	@Override
	public void onStepStarted(Task task, Step step, int globalSequence) {
	}

	@Override
	public void onStepStarted(Task task, Step step, int globalSequence, Map<String, Object> variables) {
		Map<Operation, Set<String>> pending = pendingInputs.get(task);
		if (pending != null && TaskEngine.hasPublicInputTarget(step)) {
			List<Operation> operations = task.getTemplate().getOperations();
			if (operations.contains(step.getOriginalOperation())
					&& operations.stream().noneMatch(operation -> "jump".equals(operation.getOperationType()))) { //$NON-NLS-1$
				pending.remove(step.getOriginalOperation());
				rememberPendingCallSources(task, pending);
			}
		}
		Map<String, Object> resolvedParameters = traceParameters(task, step, variables, null);
		ExecutionEvent event = baseStepEvent("trace", "step.started", task, step, globalSequence) //$NON-NLS-1$ //$NON-NLS-2$
				.put("level", "info").put("status", "running").put("message", "Step started"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("resolvedParameters", sanitizedParameters(step, resolvedParameters, //$NON-NLS-1$
				knownSecrets(task, step, variables)));
		recordVariables(event, payload, task, variables, false, false);
		payload.put("callStack", callStackFor(task)); //$NON-NLS-1$
		emit(event.putPayload(payload));
	}

	@Override
	public void onStepCompleted(Task task, Step step, int globalSequence, StepResult result) {
	}

	@Override
	public void onStepCompleted(Task task, Step step, int globalSequence, StepResult result,
			Map<String, Object> variables) {
		Map<String, Object> resultData = result != null ? result.getData() : null;
		if (tracePolicy.capturesCompletedStepEvidence() && artifactWriter.isAvailable()
				&& step != null && step.getOperation() != null
				&& OperationPlatforms.isBrowser(
						step.getOperation().getOperationType())) {
			finalBrowserCapture = new TraceCaptureContext(
					task, step, globalSequence, null, null, variables,
					artifactWriter, "after_run"); //$NON-NLS-1$
		}
		Map<String, Object> resolvedParameters = traceParameters(task, step, variables, resultData);
		Set<String> secrets = knownSecrets(task, step, variables);
		Map<String, Object> provenance = takeProvenance(task.getTaskId(), globalSequence);
		ExecutionEvent event = baseStepEvent("trace", "step.completed", task, step, globalSequence) //$NON-NLS-1$ //$NON-NLS-2$
				.put("level", "info").put("status", "completed") //$NON-NLS-1$ //$NON-NLS-2$
				.put("durationMs", step.getExecutionTime()) //$NON-NLS-1$
				.put("message", result != null ? FailureDiagnostics.redact(result.getMessage(), secrets) : "") //$NON-NLS-1$
				.put("messageKey", result != null ? result.getMessageKey() : null) //$NON-NLS-1$
				.put("messageArguments", result != null //$NON-NLS-1$
						? sanitized(result.getMessageArguments(), secrets) : null);
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("resolvedParameters", sanitizedParameters(step, resolvedParameters, secrets)); //$NON-NLS-1$
		payload.put("resultData", recordedResult(resultData, secrets)); //$NON-NLS-1$
		Map<String, Object> variableDiff = recordVariables(event, payload, task, variables, false, true);
		payload.put("callStack", callStackFor(task)); //$NON-NLS-1$
		Map<String, Object> evidenceArtifact = tracePolicy.capturesCompletedStepEvidence()
				&& !reportTruncated ? createStepEvidenceArtifact(
						"completed", "after_step", "tracePolicy.full", task, step, globalSequence, //$NON-NLS-1$ //$NON-NLS-2$
						result, resultData, variableDiff, variables) : null;
		if (evidenceArtifact != null && evidenceArtifact.containsKey("variablesOmitted")) { //$NON-NLS-1$
			// Verweist auf das Ereignis, dessen Payload den ausgelassenen Variablenstand trägt.
			evidenceArtifact.put("variablesEventId", event.getEventId()); //$NON-NLS-1$
		}
		attachProvenance(event, evidenceArtifact, provenance);
		Map<String, Object> artifactRefs = artifactRefs(evidenceArtifact);
		if (!artifactRefs.isEmpty()) payload.put("artifactRefs", artifactRefs); //$NON-NLS-1$
		putMessageDescriptor(payload, result, secrets);
		event.putPayload(payload);
		if (evidenceArtifact != null) {
			event.put("traceEvidenceArtifactId", evidenceArtifact.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
			report.addArtifact("evidence", evidenceArtifact); //$NON-NLS-1$
		}
		emit(event);
		if (isConsoleWrite(step)) {
			emitConsoleEvent(task, step, globalSequence, result, resolvedParameters, secrets);
		}
		maskedInputSteps.remove(step);
		APPLICATION_CALLS.remove(step);
	}

	@Override
	public void onStepFailed(Task task, Step step, int globalSequence, String errorMessage) {
	}

	@Override
	public void onStepFailed(Task task, Step step, int globalSequence, StepResult result,
			Map<String, Object> variables) {
		Map<String, Object> resultData = result != null ? result.getData() : null;
		Map<String, Object> resolvedParameters = traceParameters(task, step, variables, resultData);
		Set<String> secrets = knownSecrets(task, step, variables);
		Map<String, Object> provenance = takeProvenance(task.getTaskId(), globalSequence);
		ExecutionEvent event = baseStepEvent("trace", "step.failed", task, step, globalSequence) //$NON-NLS-1$ //$NON-NLS-2$
				.put("level", "error").put("status", "failed") //$NON-NLS-1$ //$NON-NLS-2$
				.put("durationMs", step.getExecutionTime()) //$NON-NLS-1$
				.put("message", result != null ? FailureDiagnostics.redact(result.getMessage(), secrets) : "") //$NON-NLS-1$
				.put("messageKey", result != null ? result.getMessageKey() : null) //$NON-NLS-1$
				.put("messageArguments", result != null //$NON-NLS-1$
						? sanitized(result.getMessageArguments(), secrets) : null);
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("resolvedParameters", sanitizedParameters(step, resolvedParameters, secrets)); //$NON-NLS-1$
		payload.put("resultData", recordedResult(resultData, secrets)); //$NON-NLS-1$
		Map<String, Object> variableDiff = recordVariables(event, payload, task, variables, true, true);
		payload.put("callStack", callStackFor(task)); //$NON-NLS-1$
		Map<String, Object> evidenceArtifact = tracePolicy.capturesFailedStepEvidence()
				? createStepEvidenceArtifact("failure", "after_failure", //$NON-NLS-1$ //$NON-NLS-2$
						tracePolicy == TracePolicy.FULL
								? "tracePolicy.full" : "tracePolicy.failed_steps", //$NON-NLS-1$ //$NON-NLS-2$
						task, step, globalSequence, result, resultData, variableDiff, variables)
				: null;
		putMessageDescriptor(payload, result, secrets);
		attachProvenance(event, evidenceArtifact, provenance);
		Map<String, Object> artifactRefs = artifactRefs(evidenceArtifact);
		if (!artifactRefs.isEmpty()) payload.put("artifactRefs", artifactRefs); //$NON-NLS-1$
		event.putPayload(payload);
		if (evidenceArtifact != null) {
			event.put("traceEvidenceArtifactId", evidenceArtifact.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
			report.addArtifact("evidence", evidenceArtifact); //$NON-NLS-1$
		}
		emit(event);
		maskedInputSteps.remove(step);
		APPLICATION_CALLS.remove(step);
	}

	@Override
	public Map<String, Object> onStepHealing(Task task, Step step, int globalSequence, String type,
			Map<String, Object> details) {
		String safeType = type != null && type.matches("[a-z_]{1,40}") ? type : "unknown"; //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, Object> sanitized = TraceValueSanitizer.sanitizeMap(details);
		// Das Evidence-Artefakt entsteht vor dem Ereignis, damit dieses auf seine ID verweisen kann.
		Map<String, Object> evidenceArtifact = "started".equals(safeType) //$NON-NLS-1$
				&& tracePolicy.capturesFailedStepEvidence()
				? createStepEvidenceArtifact("healing", "healing_failure", "selfHealing", "-healing", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						task, step, globalSequence, step != null ? step.getResult() : null,
						step != null && step.getResult() != null ? step.getResult().getData() : null,
						new LinkedHashMap<>(), new LinkedHashMap<>()) : null;
		Map<String, Object> artifactRefs = artifactRefs(evidenceArtifact);
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("healing", sanitized); //$NON-NLS-1$
		payload.put("callStack", callStackFor(task)); //$NON-NLS-1$
		if (!artifactRefs.isEmpty()) payload.put("artifactRefs", artifactRefs); //$NON-NLS-1$
		ExecutionEvent event = baseStepEvent("trace", "step.healing." + safeType, task, step, globalSequence) //$NON-NLS-1$ //$NON-NLS-2$
				.put("level", "failed".equals(safeType) ? "warning" : "info") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.put("status", "healing_" + safeType).put("message", sanitized.get("message")) //$NON-NLS-1$ //$NON-NLS-2$
				.putMap("healing", sanitized).putPayload(payload); //$NON-NLS-1$
		if (evidenceArtifact != null) {
			event.put("traceEvidenceArtifactId", evidenceArtifact.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
			report.addArtifact("evidence", evidenceArtifact); //$NON-NLS-1$
		}
		emit(event);
		Map<String, Object> result = new LinkedHashMap<>();
		if (evidenceArtifact != null) result.put("evidence", evidenceArtifact); //$NON-NLS-1$
		return result;
	}

	private Map<String, Object> createStepEvidenceArtifact(String outcome,
			String capturePhase, String source, Task task,
			Step step, int globalSequence, StepResult result, Map<String, Object> resultData,
			Map<String, Object> variableDiff, Map<String, Object> variables) {
		return createStepEvidenceArtifact(outcome, capturePhase, source, "", task, step, //$NON-NLS-1$
				globalSequence, result, resultData, variableDiff, variables);
	}

	private Map<String, Object> createStepEvidenceArtifact(String outcome,
			String capturePhase, String source, String idSuffix, Task task, Step step, int globalSequence,
			StepResult result, Map<String, Object> resultData, Map<String, Object> variableDiff,
			Map<String, Object> variables) {
		Operation operation = step != null ? step.getOperation() : null;
		Set<String> secrets = knownSecrets(task, step, variables);
		Map<String, Object> artifact = new LinkedHashMap<>();
		artifact.put("id", "trace-evidence-" + globalSequence + idSuffix); //$NON-NLS-1$ //$NON-NLS-2$
		artifact.put("type", "trace.evidence.step." + outcome); //$NON-NLS-1$ //$NON-NLS-2$
		artifact.put("source", source); //$NON-NLS-1$
		artifact.put("tracePolicy", tracePolicy.id()); //$NON-NLS-1$
		artifact.put("capturePhase", capturePhase); //$NON-NLS-1$
		artifact.put("taskId", task != null ? task.getTaskId() : ""); //$NON-NLS-1$ //$NON-NLS-2$
		artifact.put("templateId", task != null ? task.getTemplate().getTemplateId() : ""); //$NON-NLS-1$ //$NON-NLS-2$
		artifact.put("stepId", step != null ? step.getId() : ""); //$NON-NLS-1$ //$NON-NLS-2$
		artifact.put("globalSequence", globalSequence); //$NON-NLS-1$
		artifact.put("operationIndex", step != null ? step.getOperationIndex() : -1); //$NON-NLS-1$
		artifact.put("operationPath", step != null ? step.getOperationPath() : ""); //$NON-NLS-1$ //$NON-NLS-2$
		artifact.put("operationType", operation != null ? operation.getOperationType() : ""); //$NON-NLS-1$ //$NON-NLS-2$
		artifact.put("message", result != null ? //$NON-NLS-1$
				FailureDiagnostics.redact(result.getMessage(), secrets) : ""); //$NON-NLS-1$
		if (result != null && result.getMessageKey() != null) {
			artifact.put("messageKey", result.getMessageKey()); //$NON-NLS-1$
			artifact.put("messageArguments", //$NON-NLS-1$
					diagnosticMap(null, result.getMessageArguments(), secrets));
		}
		artifact.put("errorCode", errorCode(resultData)); //$NON-NLS-1$
		artifact.put("guardPhase", resultData != null ? //$NON-NLS-1$
				resultData.getOrDefault("__guard_phase", "") : ""); //$NON-NLS-1$ //$NON-NLS-2$
		artifact.put("guardProbe", resultData != null ? //$NON-NLS-1$
				diagnosticValue(null, "__guard_probe", //$NON-NLS-1$
						resultData.get("__guard_probe"), 0, secrets) : new java.util.ArrayList<>()); //$NON-NLS-1$
		boolean completed = "completed".equals(outcome); //$NON-NLS-1$
		artifact.put("resultData", diagnosticMap(null, //$NON-NLS-1$
				completed ? boundedRaw(resultData) : resultData, secrets));
		artifact.put("variableDiff", variableDiff); //$NON-NLS-1$
		if (completed && evidenceVariableChars >= EVIDENCE_VARIABLES_BUDGET_CHARS) {
			// Das Budget ist bereits aufgebraucht; die Tabelle wird gar nicht erst gebildet.
			artifact.put("variablesOmitted", "trace_size_limit"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			Map<String, Object> table = traceVariables(task, variables);
			long chars = completed ? tableChars(task, table) : 0;
			// Nur Tabellen abgeschlossener Schritte zählen gegen das Budget; wer es sprengt, erschöpft es.
			if (chars > 0 && evidenceVariableChars + chars > EVIDENCE_VARIABLES_BUDGET_CHARS) {
				evidenceVariableChars = EVIDENCE_VARIABLES_BUDGET_CHARS;
				artifact.put("variablesOmitted", "trace_size_limit"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				evidenceVariableChars += chars;
				artifact.put("variables", table); //$NON-NLS-1$
			}
		}
		// Das Artefakt zählt vor dem Anfügen der Adapter-Ergebnisse zur Aufzeichnungsmenge.
		recordedChars += approximateChars(artifact, 0);
		mergeCaptureResult(artifact, captureStepEvidence(task, step, globalSequence,
				result, resultData, variables, capturePhase));
		return artifact;
	}

	private void attachProvenance(ExecutionEvent event, Map<String, Object> evidenceArtifact,
			Map<String, Object> provenance) {
		if (provenance == null) return;
		event.putMap("provenance", provenance); //$NON-NLS-1$
		if (evidenceArtifact != null)
			evidenceArtifact.put("provenance", TraceValueSanitizer.sanitizeMap(provenance)); //$NON-NLS-1$
	}

	private Map<String, Object> artifactRefs(Map<String, Object> evidenceArtifact) {
		Map<String, Object> refs = new LinkedHashMap<>();
		if (evidenceArtifact == null || evidenceArtifact.isEmpty()) return refs;
		refs.put("failureEvidence", evidenceArtifact.get("id")); //$NON-NLS-1$ //$NON-NLS-2$
		List<Map<String, Object>> platformRefs = platformArtifactRefs(evidenceArtifact.get("platformArtifacts")); //$NON-NLS-1$
		if (!platformRefs.isEmpty()) refs.put("platformArtifacts", platformRefs); //$NON-NLS-1$
		Object metadata = evidenceArtifact.get("captureMetadata"); //$NON-NLS-1$
		Object screenshotStatus = metadata instanceof Map
				? ((Map<?, ?>) metadata).get("screenshotStatus") : null; //$NON-NLS-1$
		if (screenshotStatus instanceof String
				&& ((String) screenshotStatus).matches("[a-z_]{1,40}")) { //$NON-NLS-1$
			// Eine bewusst ausgebliebene oder vom Adapter begrenzte Aufnahme ist kein fehlender Bericht.
			refs.put("screenshotStatus", screenshotStatus); //$NON-NLS-1$
		}
		return refs;
	}

	private List<Map<String, Object>> platformArtifactRefs(Object value) {
		List<Map<String, Object>> refs = new java.util.ArrayList<>();
		if (!(value instanceof List)) return refs;
		for (Object item : (List<?>) value) {
			if (!(item instanceof Map)) continue;
			@SuppressWarnings("unchecked") Map<String, Object> artifact = (Map<String, Object>) item;
			Map<String, Object> ref = new LinkedHashMap<>();
			copyIfPresent(artifact, ref, "id"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "type"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "storage"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "contentType"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "fileName"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "relativePath"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "packagePath"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "localPath"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "size"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "sha256"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "materialized"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "materializationStatus"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "url"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "title"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "width"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "height"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "overviewSafe"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "nodeCount"); //$NON-NLS-1$
			copyIfPresent(artifact, ref, "packageName"); //$NON-NLS-1$
			if (!ref.isEmpty()) refs.add(ref);
		}
		return refs;
	}

	private void copyIfPresent(Map<String, Object> source, Map<String, Object> target, String key) {
		if (source.containsKey(key)) target.put(key, source.get(key));
	}

	private TraceCaptureResult captureStepEvidence(Task task, Step step, int globalSequence,
			StepResult result, Map<String, Object> resultData, Map<String, Object> variables,
			String capturePhase) {
		return captureEvidence(new TraceCaptureContext(task, step, globalSequence, result,
				resultData, variables, artifactWriter, capturePhase));
	}

	private TraceCaptureResult captureEvidence(TraceCaptureContext context) {
		try {
			TraceCaptureResult captureResult = evidenceAdapter.captureAfterStep(context);
			return captureResult != null ? captureResult : TraceCaptureResult.empty();
		} catch (Exception e) {
			Log.warn("RunTraceRecorder", "Failure: %s", //$NON-NLS-1$ //$NON-NLS-2$
					FailureDiagnostics.describe(e));
			return TraceCaptureResult.empty()
					.putMetadata("adapter", evidenceAdapter.getAdapterId()) //$NON-NLS-1$
					.putMetadata("captureStatus", "failed") //$NON-NLS-1$ //$NON-NLS-2$
					.addWarning(e.getMessage());
		}
	}

	private void mergeCaptureResult(Map<String, Object> artifact, TraceCaptureResult captureResult) {
		if (captureResult == null) return;
		Object capturedAdapter = captureResult.getMetadata().get("adapter"); //$NON-NLS-1$
		String capturedAdapterId = capturedAdapter != null
				? String.valueOf(capturedAdapter).trim() : ""; //$NON-NLS-1$
		artifact.put("captureAdapter", //$NON-NLS-1$
				!capturedAdapterId.isEmpty() ? capturedAdapterId : evidenceAdapter.getAdapterId());
		if (!captureResult.getArtifacts().isEmpty())
			artifact.put("platformArtifacts", captureResult.getArtifacts()); //$NON-NLS-1$
		if (!captureResult.getWarnings().isEmpty())
			artifact.put("captureWarnings", captureResult.getWarnings()); //$NON-NLS-1$
		if (!captureResult.getMetadata().isEmpty())
			artifact.put("captureMetadata", captureResult.getMetadata()); //$NON-NLS-1$
	}

	private void emitConsoleEvent(Task task, Step step, int globalSequence, StepResult result,
			Map<String, Object> resolvedParameters, Set<String> secrets) {
		String level = String.valueOf(resolvedParameters.getOrDefault("level", "INFO")).toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
		Object messageValue = resolvedParameters.get("message"); //$NON-NLS-1$
		String message = messageValue != null ? String.valueOf(messageValue) : result != null ? result.getMessage() : ""; //$NON-NLS-1$
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("resolvedParameters", sanitized(resolvedParameters, secrets)); //$NON-NLS-1$
		payload.put("resultData", sanitized(result != null ? result.getData() : null, secrets)); //$NON-NLS-1$
		emit(baseStepEvent("console", "console.write", task, step, globalSequence) //$NON-NLS-1$ //$NON-NLS-2$
				.put("level", level).put("status", "completed") //$NON-NLS-1$ //$NON-NLS-2$
				.put("durationMs", step.getExecutionTime()) //$NON-NLS-1$
				.put("message", FailureDiagnostics.redact(message, secrets)) //$NON-NLS-1$
				.putPayload(payload));
	}

	private void putMessageDescriptor(Map<String, Object> target, StepResult result,
			Set<String> secrets) {
		if (target == null || result == null || result.getMessageKey() == null) return;
		target.put("messageKey", result.getMessageKey()); //$NON-NLS-1$
		target.put("messageArguments", //$NON-NLS-1$
				sanitized(result.getMessageArguments(), secrets));
	}

	private ExecutionEvent baseEvent(String channel, String type, Task task) {
		return new ExecutionEvent(report.getSessionId(), nextEventId(), eventCounter, channel, type)
				.put("taskId", task.getTaskId()) //$NON-NLS-1$
				.put("templateId", Log.templateLabel(task.getTemplate().getTemplateId())); //$NON-NLS-1$
	}

	private ExecutionEvent baseStepEvent(String channel, String type, Task task, Step step, int globalSequence) {
		Operation operation = step.getOperation();
		return baseEvent(channel, type, task)
				.put("stepId", step.getId()).put("globalSequence", globalSequence) //$NON-NLS-1$ //$NON-NLS-2$
				.put("operationIndex", step.getOperationIndex()).put("operationPath", step.getOperationPath()) //$NON-NLS-1$ //$NON-NLS-2$
				.put("operationType", operation != null ? operation.getOperationType() : "") //$NON-NLS-1$ //$NON-NLS-2$
				.put("displayText", operation != null ? operation.getOperationType() : "") //$NON-NLS-1$ //$NON-NLS-2$
				.put("description", operation != null ? operation.getDescription() : "") //$NON-NLS-1$ //$NON-NLS-2$
				.putMap("stepMetadata", step.getMetadata()).put("callStack", callStackFor(task)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private synchronized String nextEventId() {
		eventCounter++;
		return "event-" + eventCounter; //$NON-NLS-1$
	}

	private void emit(ExecutionEvent event) {
		// Jedes Ereignis zählt zur Aufzeichnungsmenge, auch wenn es nicht mehr in den Bericht gelangt.
		recordedChars += approximateChars(event.fields(), 0);
		if (keepInReport(event)) report.addEvent(event);
		if (eventSink != null) eventSink.onEvent(event);
	}

	/**
	 * Nach Erreichen der Obergrenze behält der Bericht nur noch Ereignisse außerhalb der Schritte,
	 * Fehlschläge und den letzten Vollschnitt; beim ersten Überschreiten wird ein Hinweisereignis erzeugt.
	 */
	private boolean keepInReport(ExecutionEvent event) {
		if (!reportTruncated && recordedChars <= TRACE_REPORT_LIMIT_CHARS) return true;
		if (!reportTruncated) {
			reportTruncated = true;
			ExecutionEvent notice = new ExecutionEvent(report.getSessionId(), nextEventId(),
					eventCounter, "trace", "trace.truncated") //$NON-NLS-1$ //$NON-NLS-2$
					.put("level", "warn") //$NON-NLS-1$ //$NON-NLS-2$
					.put("message", "The run's trace reached its size limit; later completed " //$NON-NLS-1$ //$NON-NLS-2$
									+ "steps are not recorded in it.") //$NON-NLS-1$
					.put("errorCode", "TRACE_SIZE_LIMIT"); //$NON-NLS-1$ //$NON-NLS-2$
			report.addEvent(notice);
			if (eventSink != null) eventSink.onEvent(notice);
		}
		String type = event.getType();
		return !type.startsWith("step.") || "step.failed".equals(type) //$NON-NLS-1$ //$NON-NLS-2$
				|| event == lastKeyframe;
	}

	private List<Map<String, Object>> createCallStack(Task task, Task parentTask) {
		List<Map<String, Object>> stack = new java.util.ArrayList<>();
		if (parentTask != null) stack.addAll(callStacksByTaskId.getOrDefault(parentTask.getTaskId(),
				new java.util.ArrayList<>()));
		Map<String, Object> frame = new LinkedHashMap<>();
		frame.put("taskId", task.getTaskId()); //$NON-NLS-1$
		frame.put("templateId", Log.templateLabel(task.getTemplate().getTemplateId())); //$NON-NLS-1$
		stack.add(frame);
		return stack;
	}

	private List<Map<String, Object>> callStackFor(Task task) {
		return callStacksByTaskId.getOrDefault(task.getTaskId(), new java.util.ArrayList<>());
	}

	private boolean isRootTask(Task task) {
		List<Map<String, Object>> stack = callStackFor(task);
		return stack.size() <= 1;
	}

	private boolean isConsoleWrite(Step step) {
		Operation operation = step != null ? step.getOperation() : null;
		return operation != null && "console.write".equals(operation.getOperationType()); //$NON-NLS-1$
	}

	public static void prepareTask(Task task, Map<String, Object> variables, Task parent,
			Map<String, Object> parentVariables) {
		rememberSensitive(task, JsonTemplateLoader.sensitiveParameters(task.getTemplate()));
		rememberSensitive(task, JsonTemplateLoader.applicationInputs(task.getTemplate()));
		if (parent != null) {
			Set<String> inherited = new HashSet<>(sensitiveNames(parent));
			inherited.removeIf(name -> !variables.containsKey(name)
					|| !parentVariables.containsKey(name)
					|| !Objects.equals(variables.get(name), parentVariables.get(name)));
			inherited.forEach(name -> recordAssignment(task, name, true));
		}
		// Im geschlossenen Repository liefert die freigegebene Anwendung die sensiblen Eingaben ihres Haupttemplates.
		ApplicationRepository applications = ApplicationRepositoryHolder.get();
		TemplateRepository templates = TemplateRepositoryHolder.get();
		if (applications != null && applications.isClosedWorld() && templates != null
				&& variables.get("applicationId") instanceof String) {
			String id = (String) variables.get("applicationId");
			try {
				if (templates.findById(id + "/__main__")
						.orElse(null) == task.getTemplate()) {
					Object version = variables.get("applicationVersion");
					applications.findByIdAndVersion(id, version instanceof String ? (String) version : null)
						.ifPresent(app -> rememberSensitive(task, JsonApplicationLoader.sensitiveInputs(app)));
				}
			} catch (TemplateRepository.RepositoryException | RuntimeException failure) {
				Log.warn("RunTraceRecorder", "Unable to resolve admitted Application declarations: %s", //$NON-NLS-1$
						FailureDiagnostics.describe(failure));
			}
		}
	}

	/** Ob die Aufgabe gerade aufgezeichnet wird. */
	public static boolean isTracing(Task task) {
		return TRACED_TASKS.contains(task);
	}

	private Set<String> pendingInputNames(Task task) {
		Set<String> names = new HashSet<>(inheritedPendingInputs.getOrDefault(task, Set.of()));
		pendingInputs.getOrDefault(task, Map.of()).values().forEach(names::addAll);
		return names;
	}

	private Map<String, Object> traceParameters(Task task, Step step, Map<String, Object> variables,
			Map<String, Object> resultData) {
		Operation operation = step.getOperation();
		if (operation == null) return new LinkedHashMap<>();
		String type = operation.getOperationType();
		boolean applicationCall = isApplicationCall(type);
		Map<String, Object> resolved = applicationCall
				? applicationCallParameters(step, variables)
				: resolveParameters(operation, variables);
		String key = inputKey(type);
		Set<String> pending = pendingInputNames(task);
		if (key == null) {
			// Ohne Eingabeparameter wird jeder Parameter maskiert, der aus sensiblen oder noch ausstehenden
			// Eingaben stammt oder einen Zweig mit Anwendungsaufruf enthält; der Zielname einer Zuweisung bleibt lesbar.
			String assignment = Objects.toString(resolved.get("variableName"), ""); //$NON-NLS-1$ //$NON-NLS-2$
			for (Map.Entry<String, Object> entry : resolved.entrySet()) {
				if (applicationCall && "parameters".equals(entry.getKey())) continue; //$NON-NLS-1$
				ParameterValue binding = operation.getParameterValue(entry.getKey());
				if ((BRANCH_PARAMETERS.contains(entry.getKey())
						&& containsApplicationCall(entry.getValue(), variables))
						|| sensitiveBinding(task, binding, variables)
						|| !Collections.disjoint(pending, bindingRoots(binding))
						|| ("variable.assign".equals(type) && "value".equals(entry.getKey()) //$NON-NLS-1$ //$NON-NLS-2$
						&& (pending.contains(assignment) || isSensitiveName(task, assignment)))) {
					if (!"variable.assign".equals(type) || !"variableName".equals(entry.getKey())) //$NON-NLS-1$ //$NON-NLS-2$
						entry.setValue(mask(entry.getValue()));
				}
			}
			return resolved;
		}
		ParameterValue binding = operation.getParameterValue(key);
		Set<String> roots = bindingRoots(binding);
		// Ohne öffentliches Eingabeziel oder bei einem Passwortfeld gilt die Eingabe als sensibel.
		boolean sensitiveTarget = !TaskEngine.hasPublicInputTarget(step)
				|| passwordTarget(type, resolved, resultData);
		if (sensitiveTarget) rememberSensitive(task, roots);
		boolean mask = sensitiveTarget || maskedInputSteps.containsKey(step)
				|| sensitiveBinding(task, binding, variables) || !Collections.disjoint(pending, roots);
		if (mask) {
			Set<String> secrets = maskedInputSteps.computeIfAbsent(step, ignored -> new HashSet<>());
			Object value = resolved.get(key);
			if (value instanceof String && !((String) value).isEmpty()) secrets.add((String) value);
			resolved.put(key, mask(resolved.get(key)));
		}
		return resolved;
	}

	public static boolean isApplicationCall(String type) {
		return "application.execute".equals(type);
	}

	public static void recordApplicationCall(Task task, Step step, Map<String, Object> parameters,
			Map<String, Object> rawInputs, Map<String, Object> resolvedInputs,
			Set<String> sensitiveInputs, Set<String> sensitiveSources) {
		if (!isTracing(task)) return;
		rememberSensitive(task, sensitiveSources);
		Set<String> secrets = new HashSet<>();
		ApplicationCall previous = APPLICATION_CALLS.get(step);
		if (previous != null) secrets.addAll(previous.secrets);
		Map<String, Object> arguments = new LinkedHashMap<>();
		rawInputs.forEach((name, raw) -> {
			Object value = resolvedInputs.getOrDefault(name, raw);
			if (sensitiveInputs.contains(name)) {
				// Sensible Argumente werden maskiert und ihre Texte als Geheimnisse gemerkt.
				collectSecretStrings(value, secrets, 0);
				arguments.put(name, mask(value));
			} else {
				arguments.put(name, value);
			}
		});
		Map<String, Object> projected = new LinkedHashMap<>(parameters);
		if (projected.containsKey("parameters")) projected.put("parameters", arguments); //$NON-NLS-1$ //$NON-NLS-2$
		APPLICATION_CALLS.put(step, new ApplicationCall(diagnosticMap(null, projected, secrets), secrets));
	}

	private Map<String, Object> applicationCallParameters(Step step, Map<String, Object> variables) {
		ApplicationCall call = APPLICATION_CALLS.get(step);
		if (call != null) return new LinkedHashMap<>(call.parameters);
		Operation operation = step.getOperation();
		Map<String, ParameterValue> bindings = operation.getParameterValues();
		ParameterValue arguments = bindings.remove("parameters"); //$NON-NLS-1$
		Map<String, Object> projected = resolveParameters(
				new Operation(operation.getOperationType(), bindings), variables);
		if (arguments != null) projected.put("parameters", mask(arguments.getValue())); //$NON-NLS-1$
		return projected;
	}

	/** Parametername der Texteingabe eines Eingabebefehls, sonst {@code null}. */
	public static String inputKey(String type) {
		if ("android.element.input".equals(type)) return "value"; //$NON-NLS-1$ //$NON-NLS-2$
		if ("web.element.input".equals(type) || "win.element.input".equals(type)) return "text"; //$NON-NLS-1$ //$NON-NLS-2$
		return null;
	}

	private static boolean collectInputBindings(List<Operation> operations,
			Map<Operation, Set<String>> pending, Map<String, Object> variables) {
		boolean containsCall = false;
		for (Operation operation : operations) {
			String key = inputKey(operation.getOperationType());
			if (key != null) pending.put(operation, new HashSet<>(bindingRoots(operation.getParameterValue(key))));
			if (isApplicationCall(operation.getOperationType())) {
				pending.put(operation, applicationInputRoots(
						operation.getParameterValue("parameters"), variables)); //$NON-NLS-1$
				containsCall = true;
			}
			if (operation.getGuards() != null) containsCall |= collectInputBindings(
					operation.getGuards().getRecoveryBranch(), pending, variables);
			for (String name : BRANCH_PARAMETERS) {
				ParameterValue value = operation.getParameterValue(name);
				if (value == null) continue;
				Object raw = value.isVariableReference() && variables != null
						? variables.get(value.getVariableName()) : value.getValue();
				List<Operation> nested = OperationConverter.parseBranchOperations(raw);
				if (nested != null && collectInputBindings(nested, pending, variables)) {
					pending.computeIfAbsent(operation, ignored -> new HashSet<>()).addAll(bindingRoots(value));
					containsCall = true;
				}
			}
		}
		return containsCall;
	}

	private static boolean containsApplicationCall(Object branch, Map<String, Object> variables) {
		List<Operation> operations = OperationConverter.parseBranchOperations(branch);
		return operations != null && collectInputBindings(operations, new IdentityHashMap<>(), variables);
	}

	private static void rememberPendingCallSources(Task task, Map<Operation, Set<String>> pending) {
		Set<String> sources = new HashSet<>();
		pending.forEach((operation, roots) -> {
			if (isApplicationCall(operation.getOperationType())) sources.addAll(roots);
		});
		if (sources.isEmpty()) PENDING_CALL_SOURCES.remove(task);
		else PENDING_CALL_SOURCES.put(task, sources);
	}

	private static Set<String> applicationInputRoots(ParameterValue binding,
			Map<String, Object> variables) {
		Set<String> roots = new HashSet<>(bindingRoots(binding));
		Set<String> sources = new HashSet<>(roots);
		if (binding != null) collectArgumentRoots(binding.getValue(), sources);
		if (variables != null) roots.forEach(root -> collectArgumentRoots(variables.get(root), sources));
		return sources;
	}

	private static void collectArgumentRoots(Object arguments, Set<String> sources) {
		if (arguments instanceof JSONObject) {
			JSONObject object = (JSONObject) arguments;
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				sources.add(name);
				sources.addAll(bindingRoots(ParameterValue.fixed(object.opt(name))));
			}
		} else if (arguments instanceof Map) {
			((Map<?, ?>) arguments).forEach((entryName, value) -> {
				if (entryName instanceof String) sources.add((String) entryName);
				sources.addAll(bindingRoots(ParameterValue.fixed(value)));
			});
		}
	}

	/** Variablenwurzeln, auf die eine Bindung direkt oder über Interpolationen verweist. */
	public static Set<String> bindingRoots(ParameterValue binding) {
		if (binding == null || !(binding.getValue() instanceof String)) return Set.of();
		if (binding.isVariableReference()) return Set.of(binding.getVariableName());
		Set<String> names = new HashSet<>();
		Matcher expressions = INTERPOLATION.matcher((String) binding.getValue());
		while (expressions.find())
			names.addAll(ExpressionScan.of(expressions.group(1)).references());
		return names;
	}

	public static boolean sensitiveBinding(Task task, ParameterValue binding,
			Map<String, Object> variables) {
		if (binding == null || !(binding.getValue() instanceof String)) return false;
		if (binding.isVariableReference()) return isSensitiveName(task, binding.getVariableName());
		Matcher expressions = INTERPOLATION.matcher((String) binding.getValue());
		while (expressions.find()) {
			String expression = expressions.group(1);
			Set<String> roots = ExpressionScan.of(expression).references();
			Matcher tokens = EXPRESSION_TOKEN.matcher(expression);
			while (tokens.find()) {
				String root = tokens.group(1);
				if (root == null || !roots.contains(root)) continue;
				if (isSensitiveName(task, root) || sensitiveNames(task).contains(tokens.group()))
					return true;
				Matcher fields = FIELD.matcher(tokens.group().substring(root.length()));
				while (fields.find()) {
					String field = fields.group(1);
					if (field == null) {
						String index = fields.group(2);
						field = index.startsWith("'") || index.startsWith("\"") //$NON-NLS-1$ //$NON-NLS-2$
								? index.substring(1, index.length() - 1)
								: variables != null ? Objects.toString(variables.get(index), "") : ""; //$NON-NLS-1$ //$NON-NLS-2$
					}
					if (isSensitiveName(task, field)) return true;
				}
			}
		}
		return false;
	}

	private static synchronized Set<String> sensitiveNames(Task task) {
		Set<String> bindings = SENSITIVE_BINDINGS.getOrDefault(task, Set.of());
		Set<String> assignments = SENSITIVE_ASSIGNMENTS.get(task);
		if (assignments == null || assignments.isEmpty()) return bindings;
		Set<String> names = new HashSet<>(bindings);
		names.addAll(assignments);
		return names;
	}

	private static synchronized void rememberSensitive(Task task, Set<String> names) {
		if (task == null || names.isEmpty()) return;
		Set<String> combined = new HashSet<>(SENSITIVE_BINDINGS.getOrDefault(task, Set.of()));
		combined.addAll(names);
		SENSITIVE_BINDINGS.put(task, combined);
	}

	public static boolean isSensitiveName(Task task, String name) {
		if (name == null || name.isEmpty()) return false;
		if (task != null && isSensitiveBindingName(task, name)) return true;
		Boolean known = SENSITIVE_KEY_NAMES.get(name);
		if (known != null) return known;
		String suffix = ":\"diagnostic-sample\"}"; //$NON-NLS-1$
		String probe = "{" + JSONObject.quote(name) + suffix; //$NON-NLS-1$
		boolean sensitive = !FailureDiagnostics.redact(probe, Set.of()).endsWith(suffix)
				// "key" gilt zusätzlich als sensibel, auch wenn die Redaktion es nicht erfasst.
				|| "key".equalsIgnoreCase(name); //$NON-NLS-1$
		if (SENSITIVE_KEY_NAMES.size() >= SENSITIVE_KEY_NAME_LIMIT) SENSITIVE_KEY_NAMES.clear();
		SENSITIVE_KEY_NAMES.put(name, sensitive);
		return sensitive;
	}

	private static synchronized boolean isSensitiveBindingName(Task task, String name) {
		return SENSITIVE_BINDINGS.getOrDefault(task, Set.of()).contains(name)
				|| SENSITIVE_ASSIGNMENTS.getOrDefault(task, Set.of()).contains(name);
	}

	/** Merkt eine sensible Zuweisung oder hebt die Markierung wieder auf. */
	public static synchronized void recordAssignment(Task task, String name, boolean sensitive) {
		if (task == null) return;
		if (sensitive) SENSITIVE_ASSIGNMENTS.computeIfAbsent(task, ignored -> new HashSet<>()).add(name);
		// Eine nicht sensible Zuweisung hebt eine frühere Markierung desselben Namens auf.
		else if (SENSITIVE_ASSIGNMENTS.containsKey(task)) SENSITIVE_ASSIGNMENTS.get(task).remove(name);
	}

	private static boolean passwordTarget(String type, Map<String, Object> parameters,
			Map<String, Object> resultData) {
		if (Boolean.TRUE.equals(parameters.get("sensitive"))) return true; //$NON-NLS-1$
		Object element = parameters.get("element"); //$NON-NLS-1$
		if ("web.element.input".equals(type)) { //$NON-NLS-1$
			Object selector = element instanceof Map ? ((Map<?, ?>) element).get("value") : element; //$NON-NLS-1$
			return selector != null && WEB_PASSWORD_SELECTOR.matcher(selector.toString().trim()).matches();
		}
		if ("win.element.input".equals(type)) { //$NON-NLS-1$
			// Das Passwortflag kann im Locator oder in den Ergebnisdaten stehen.
			Object target = parameters.getOrDefault("locator", element); //$NON-NLS-1$
			return passwordFlag(target) || passwordFlag(resultData);
		}
		Object xpath = parameters.get("xpath"); //$NON-NLS-1$
		if (xpath != null && ANDROID_PASSWORD_XPATH.matcher(xpath.toString().trim()).matches())
			return true;
		if (!(element instanceof Element)) return false;
		try {
			Class<?> nodeType = Class.forName("android.view.accessibility.AccessibilityNodeInfo"); //$NON-NLS-1$
			Object node = ((Element) element).getNativeElement(nodeType);
			return node != null && Boolean.TRUE.equals(nodeType.getMethod("isPassword").invoke(node)); //$NON-NLS-1$
		} catch (ReflectiveOperationException | RuntimeException failure) {
			Log.warn("RunTraceRecorder", "Unable to read Android password flag: %s", //$NON-NLS-1$ //$NON-NLS-2$
					FailureDiagnostics.describe(failure));
			return false;
		}
	}

	private static boolean passwordFlag(Object target) {
		if (target instanceof Map) return Boolean.TRUE.equals(((Map<?, ?>) target).get("isPassword")); //$NON-NLS-1$
		if (target instanceof JSONObject)
			return Boolean.TRUE.equals(((JSONObject) target).opt("isPassword")); //$NON-NLS-1$
		return false;
	}

	private static Object mask(Object value) {
		// Maskiert den Wert so, wie der Sanitizer einen Passwortwert maskiert.
		return TraceValueSanitizer.sanitizeValue("password", value); //$NON-NLS-1$
	}

	public static Object diagnosticValue(Task task, String key, Object value) {
		if (task != null && key != null
				&& PENDING_CALL_SOURCES.getOrDefault(task, Set.of()).contains(key))
			return mask(value);
		return diagnosticValue(task, key, value, 0, Set.of());
	}

	public static Object diagnosticValue(Object value, Set<String> secrets) {
		return diagnosticValue(null, null, value, 0, secrets);
	}

	/** Redigiert einen Wert rekursiv bis zur Tiefe 5; Zahlen und Wahrheitswerte bleiben erhalten. */
	private static Object diagnosticValue(Task task, String key, Object value, int depth,
			Set<String> secrets) {
		if (value == null || value == JSONObject.NULL) return null;
		// Das boolesche Passwortflag bleibt lesbar.
		if ("isPassword".equals(key) && value instanceof Boolean) return value; //$NON-NLS-1$
		// Sensible Schlüssel werden unabhängig vom Werttyp maskiert.
		if (isSensitiveName(task, key)) return mask(value);
		if (depth >= 5) return "<max-depth>"; //$NON-NLS-1$
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Map<String, Object> result = new LinkedHashMap<>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String childKey = keys.next();
				result.put(childKey, diagnosticValue(null, childKey,
						object.opt(childKey), depth + 1, secrets));
			}
			return result;
		}
		if (value instanceof Map) {
			Map<String, Object> result = new LinkedHashMap<>();
			((Map<?, ?>) value).forEach((childKey, childValue) ->
				result.put(String.valueOf(childKey),
						diagnosticValue(null, String.valueOf(childKey), childValue, depth + 1, secrets)));
			return result;
		}
		if (value instanceof Iterable) {
			List<Object> result = new java.util.ArrayList<>();
			for (Object item : (Iterable<?>) value)
				result.add(diagnosticValue(null, null, item, depth + 1, secrets));
			return result;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> result = new java.util.ArrayList<>();
			for (int index = 0; index < array.length(); index++)
				result.add(diagnosticValue(null, null, array.opt(index), depth + 1, secrets));
			return result;
		}
		if (value.getClass().isArray()) {
			List<Object> result = new java.util.ArrayList<>();
			for (int index = 0; index < Array.getLength(value); index++)
				result.add(diagnosticValue(null, null, Array.get(value, index), depth + 1, secrets));
			return result;
		}
		if (value instanceof Number || value instanceof Boolean) return value;
		return TraceValueSanitizer.sanitizeValue(null, FailureDiagnostics.redact(String.valueOf(value), secrets));
	}

	public static Map<String, Object> diagnosticVariables(Task task, Map<String, Object> variables) {
		return diagnosticMap(task, variables, Set.of());
	}

	private static Map<String, Object> diagnosticMap(Task task, Map<String, Object> variables,
			Set<String> secrets) {
		Map<String, Object> projected = new LinkedHashMap<>();
		if (variables != null) variables.forEach((key, value) ->
				projected.put(key, diagnosticValue(task, key, value, 0, secrets)));
		return projected;
	}

	private Map<String, Object> traceVariables(Task task, Map<String, Object> variables) {
		return traceVariables(task, variables, false);
	}

	/**
	 * Projiziert die Variablen: ausstehende Eingaben werden maskiert, und mit {@code bounded} werden nach
	 * Überschreiten des Detailbudgets große, nicht sensible Werte durch Auslassungsmarker ersetzt.
	 */
	private Map<String, Object> traceVariables(Task task, Map<String, Object> variables,
			boolean bounded) {
		Map<String, Object> projected = new LinkedHashMap<>();
		Set<String> pending = pendingInputNames(task);
		Set<String> secrets = knownSecrets(task, null, variables);
		boolean omit = bounded && overDetailBudget();
		if (variables != null) variables.forEach((key, value) -> projected.put(key,
				pending.contains(key) ? mask(value)
						: omit && !isSensitiveName(task, key) && isLarge(value) ? omitted(value)
						: projectVariable(task, key, value, secrets)));
		return projected;
	}

	private boolean overDetailBudget() {
		return recordedChars > TRACE_DETAIL_BUDGET_CHARS;
	}

	private static boolean isLarge(Object value) {
		if (!(value instanceof Map) && !(value instanceof Iterable) && !(value instanceof JSONObject)
				&& !(value instanceof JSONArray)
				&& (value == null || !value.getClass().isArray())) return false;
		long[] budget = { LARGE_VALUE_CHARS };
		return !fits(value, 0, budget);
	}

	/** Zieht die geschätzte Größe vom Budget ab und bricht beim ersten Überschreiten ab. */
	private static boolean fits(Object value, int depth, long[] budget) {
		if (budget[0] < 0) return false;
		if (value == null || value == JSONObject.NULL || value instanceof Number || value instanceof Boolean) {
			budget[0] -= 8;
			return budget[0] >= 0;
		}
		if (value instanceof String) {
			budget[0] -= Math.min(((String) value).length(), 2000) + 2;
			return budget[0] >= 0;
		}
		if (depth >= 5) {
			budget[0] -= 12;
			return budget[0] >= 0;
		}
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				budget[0] -= String.valueOf(entry.getKey()).length() + 4;
				if (!fits(entry.getValue(), depth + 1, budget)) return false;
			}
		} else if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				budget[0] -= name.length() + 4;
				if (!fits(object.opt(name), depth + 1, budget)) return false;
			}
		} else if (value instanceof Iterable) {
			for (Object item : (Iterable<?>) value) if (!fits(item, depth + 1, budget)) return false;
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int index = 0; index < array.length(); index++)
				if (!fits(array.opt(index), depth + 1, budget)) return false;
		} else if (value.getClass().isArray()) {
			for (int index = 0; index < Array.getLength(value); index++)
				if (!fits(Array.get(value, index), depth + 1, budget)) return false;
		} else {
			budget[0] -= Math.min(String.valueOf(value).length(), 2000) + 2;
			return budget[0] >= 0;
		}
		return budget[0] >= 0;
	}

	private static Map<String, Object> omitted(Object value) {
		Map<String, Object> marker = new LinkedHashMap<>();
		marker.put("__traceOmitted", "trace_size_limit"); //$NON-NLS-1$ //$NON-NLS-2$
		int items = -1;
		if (value instanceof Map) { marker.put("kind", "object"); items = ((Map<?, ?>) value).size(); } //$NON-NLS-1$ //$NON-NLS-2$
		else if (value instanceof JSONObject) { marker.put("kind", "object"); items = ((JSONObject) value).length(); } //$NON-NLS-1$ //$NON-NLS-2$
		else if (value instanceof Collection) { marker.put("kind", "list"); items = ((Collection<?>) value).size(); } //$NON-NLS-1$ //$NON-NLS-2$
		else if (value instanceof JSONArray) { marker.put("kind", "list"); items = ((JSONArray) value).length(); } //$NON-NLS-1$ //$NON-NLS-2$
		else if (value != null && value.getClass().isArray()) { marker.put("kind", "list"); items = Array.getLength(value); } //$NON-NLS-1$ //$NON-NLS-2$
		else marker.put("kind", "list"); //$NON-NLS-1$ //$NON-NLS-2$
		if (items >= 0) marker.put("items", items); //$NON-NLS-1$
		return marker;
	}

	/** Ersetzt nach Überschreiten des Detailbudgets große, nicht sensible Einträge durch Auslassungsmarker. */
	private Map<String, Object> boundedRaw(Map<String, Object> raw) {
		if (raw == null || !overDetailBudget()) return raw;
		Map<String, Object> result = null;
		for (Map.Entry<String, Object> entry : raw.entrySet()) {
			if (!isSensitiveName(null, entry.getKey()) && isLarge(entry.getValue())) {
				if (result == null) result = new LinkedHashMap<>(raw);
				result.put(entry.getKey(), omitted(entry.getValue()));
			}
		}
		return result != null ? result : raw;
	}

	private Object projectVariable(Task task, String key, Object value, Set<String> secrets) {
		if (task == null || key == null || value == null || value == JSONObject.NULL
				|| isSensitiveName(task, key)
				|| !(value instanceof Map || value instanceof Iterable
				|| value instanceof JSONObject || value instanceof JSONArray
				|| value instanceof String))
			return diagnosticValue(task, key, value, 0, secrets);
		long fingerprint = fingerprint(value, 0);
		String cacheKey = task.getTaskId() + '\u0000' + key;
		Projection cached = fingerprint == UNCACHEABLE ? null : projections.get(cacheKey);
		if (cached != null && cached.value == value && cached.fingerprint == fingerprint
				&& cached.secrets.equals(secrets))
			return cached.projected;
		Object projected = diagnosticValue(task, key, value, 0, secrets);
		if (fingerprint == UNCACHEABLE) projections.remove(cacheKey);
		else projections.put(cacheKey,
				new Projection(value, fingerprint, Set.copyOf(secrets), projected));
		return projected;
	}

	/**
	 * Fingerabdruck eines Werts bis zur Tiefe 5; unbekannte Typen ergeben {@link #UNCACHEABLE}, sodass
	 * ihre Projektion nicht zwischengespeichert wird.
	 */
	private static long fingerprint(Object value, int depth) {
		if (value == null || value == JSONObject.NULL) return 1;
		if (depth >= 5) return 2;
		if (value instanceof String)
			return mix(mix(value.hashCode()) ^ ((String) value).length())
					^ mix(System.identityHashCode(value) + 81L);
		if (value instanceof Double || value instanceof Float)
			return mix(Double.doubleToLongBits(((Number) value).doubleValue()) ^ 61L);
		if (value instanceof Long || value instanceof Integer
				|| value instanceof Short || value instanceof Byte)
			return mix(((Number) value).longValue() ^ 43L);
		if (value instanceof Number)
			return mix(value.toString().hashCode() ^ ((long) System.identityHashCode(value) << 32));
		if (value instanceof Boolean) return ((Boolean) value) ? 499 : 743;
		if (value instanceof Map) {
			long hash = 3;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				long child = fingerprint(entry.getValue(), depth + 1);
				if (child == UNCACHEABLE) return UNCACHEABLE;
				hash = mix(hash * 1_000_003L + String.valueOf(entry.getKey()).hashCode()) + child;
			}
			return hash;
		}
		if (value instanceof JSONObject) {
			long hash = 5;
			JSONObject object = (JSONObject) value;
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				long child = fingerprint(object.opt(name), depth + 1);
				if (child == UNCACHEABLE) return UNCACHEABLE;
				hash = mix(hash * 1_000_003L + name.hashCode()) + child;
			}
			return hash;
		}
		if (value instanceof Iterable) {
			long hash = 7;
			for (Object item : (Iterable<?>) value) {
				long child = fingerprint(item, depth + 1);
				if (child == UNCACHEABLE) return UNCACHEABLE;
				hash = mix(hash * 1_000_003L) + child;
			}
			return hash;
		}
		if (value instanceof JSONArray) {
			long hash = 11;
			JSONArray array = (JSONArray) value;
			for (int index = 0; index < array.length(); index++) {
				long child = fingerprint(array.opt(index), depth + 1);
				if (child == UNCACHEABLE) return UNCACHEABLE;
				hash = mix(hash * 1_000_003L) + child;
			}
			return hash;
		}
		return UNCACHEABLE;
	}

	/**
	 * Schätzt die Zeichenzahl einer Variablentabelle; zwischengespeicherte Projektionen merken sich ihre
	 * Zählung, damit sie nur einmal berechnet wird.
	 */
	private long tableChars(Task task, Map<String, Object> table) {
		long total = 2;
		String prefix = task != null ? task.getTaskId() + '\u0000' : null;
		for (Map.Entry<String, Object> entry : table.entrySet()) {
			Projection cached = prefix != null ? projections.get(prefix + entry.getKey()) : null;
			long chars;
			if (cached != null && cached.projected == entry.getValue()) {
				if (cached.chars < 0) cached.chars = approximateChars(entry.getValue(), 0);
				chars = cached.chars;
			} else
				chars = approximateChars(entry.getValue(), 0);
			total += entry.getKey().length() + 4 + chars;
		}
		return total;
	}

	/** Überschlägliche Zeichenzahl der JSON-Darstellung. */
	private static long approximateChars(Object value, int depth) {
		if (value == null) return 4;
		if (value instanceof String) return ((String) value).length() + 2;
		if (value instanceof Number || value instanceof Boolean) return 8;
		if (depth > 16) return 16;
		long total = 2;
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				total += String.valueOf(entry.getKey()).length() + 4
						+ approximateChars(entry.getValue(), depth + 1);
		} else if (value instanceof Iterable) {
			for (Object item : (Iterable<?>) value) total += 1 + approximateChars(item, depth + 1);
		} else {
			return String.valueOf(value).length() + 2;
		}
		return total;
	}

	private static long mix(long z) {
		z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
		z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
		return z ^ (z >>> 31);
	}

	private static final class Projection {
		final Object value;
		final long fingerprint;
		final Set<String> secrets;
		final Object projected;
		/** Zwischengespeicherte approximateChars der Projektion; -1 bis zur ersten Zählung. */
		long chars = -1;

		Projection(Object value, long fingerprint, Set<String> secrets, Object projected) {
			this.value = value;
			this.fingerprint = fingerprint;
			this.secrets = secrets;
			this.projected = projected;
		}
	}

	private Set<String> knownSecrets(Task task, Step step, Map<String, Object> variables) {
		Set<String> secrets = new HashSet<>(maskedInputSteps.getOrDefault(step, Set.of()));
		ApplicationCall call = APPLICATION_CALLS.get(step);
		if (call != null) secrets.addAll(call.secrets);
		if (variables == null) return secrets;
		Set<String> names = pendingInputNames(task);
		names.addAll(sensitiveNames(task));
		names.forEach(name -> {
			Object value = variables.get(name);
			if (value instanceof String && !((String) value).isEmpty()) secrets.add((String) value);
		});
		return secrets;
	}

	/** Sammelt nichtleere String-Blattwerte bis zur Tiefe 5 als Geheimnisse. */
	private static void collectSecretStrings(Object value, Set<String> secrets, int depth) {
		if (value == null || depth >= 5) return;
		if (value instanceof String) {
			if (!((String) value).isEmpty()) secrets.add((String) value);
			return;
		}
		if (value instanceof Map) {
			((Map<?, ?>) value).values()
					.forEach(item -> collectSecretStrings(item, secrets, depth + 1));
			return;
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) collectSecretStrings(object.opt(keys.next()), secrets, depth + 1);
			return;
		}
		if (value instanceof Iterable) {
			((Iterable<?>) value).forEach(item -> collectSecretStrings(item, secrets, depth + 1));
			return;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int index = 0; index < array.length(); index++)
				collectSecretStrings(array.opt(index), secrets, depth + 1);
			return;
		}
		if (value.getClass().isArray()) {
			for (int index = 0; index < Array.getLength(value); index++)
				collectSecretStrings(Array.get(value, index), secrets, depth + 1);
		}
	}

	private static Map<String, Object> diffVariables(Task task, Map<String, Object> before,
			Map<String, Object> after) {
		Map<String, Object> diff = new LinkedHashMap<>();
		Set<String> sensitive = sensitiveNames(task);
		Map<String, Object> added = new LinkedHashMap<>();
		Map<String, Object> removed = new LinkedHashMap<>();
		Map<String, Object> changed = new LinkedHashMap<>();
		after.forEach((name, value) -> {
			if (!before.containsKey(name)) added.put(name, value);
			else if (before.get(name) != value) {
				// Als unverändert gilt ein Wert nur, wenn equals und Textdarstellung übereinstimmen.
				if (Objects.equals(before.get(name), value)
						&& String.valueOf(before.get(name)).equals(String.valueOf(value))) return;
				Map<String, Object> pair = new LinkedHashMap<>();
				pair.put("before", sensitive.contains(name) ? mask(before.get(name)) : before.get(name));
				pair.put("after", value);
				changed.put(name, pair);
			}
		});
		before.forEach((name, value) -> {
			if (!after.containsKey(name)) removed.put(name,
					sensitive.contains(name) ? mask(value) : value);
		});
		if (!added.isEmpty()) diff.put("added", added);
		if (!removed.isEmpty()) diff.put("removed", removed);
		if (!changed.isEmpty()) diff.put("changed", changed);
		return diff;
	}

	private Map<String, Object> resolveParameters(Operation operation, Map<String, Object> variables) {
		if (operation == null) return new LinkedHashMap<>();
		try {
			return operation.resolveParameters(variables);
		} catch (Exception e) {
			Log.warn("RunTraceRecorder", "Failure: %s", FailureDiagnostics.describe(e)); //$NON-NLS-1$
			Map<String, Object> error = new LinkedHashMap<>();
			error.put("__trace_parameter_error", FailureDiagnostics.redact(e.getMessage(), Set.of())); //$NON-NLS-1$
			return error;
		}
	}

	private void emitTaskEnd(ExecutionEvent event, Task task, Map<String, Object> variables) {
		clearProvenance(task.getTaskId());
		Map<String, Object> payload = new LinkedHashMap<>();
		recordVariables(event, payload, task, variables, true, false);
		payload.put("callStack", callStackFor(task)); //$NON-NLS-1$
		emit(event.putPayload(payload));
		variableChainsByTaskId.remove(task.getTaskId());
		String prefix = task.getTaskId() + '\u0000';
		projections.keySet().removeIf(name -> name.startsWith(prefix));
		pendingInputs.remove(task);
		inheritedPendingInputs.remove(task);
		PENDING_CALL_SOURCES.remove(task);
		TRACED_TASKS.remove(task);
	}

	/**
	 * Schreibt die Variablen als Vollschnitt oder als Differenz zum letzten Vollschnitt der Aufgabe; nach
	 * mehr als 50 Ereignissen oder auf Anforderung entsteht ein neuer Vollschnitt.
	 */
	private Map<String, Object> recordVariables(ExecutionEvent event, Map<String, Object> payload,
			Task task, Map<String, Object> variables, boolean forceKeyframe, boolean keyframeDiff) {
		Map<String, Object> current = traceVariables(task, variables, true);
		VariableChain chain = variableChainsByTaskId.get(task.getTaskId());
		Map<String, Object> diff = diffVariables(task, chain != null ? chain.state : Map.of(), current);
		int number = eventNumber(event);
		if (forceKeyframe || chain == null || number - chain.baseNumber > 50) {
			lastKeyframe = event;
			payload.put("variables", TraceValueSanitizer.presanitized(current)); //$NON-NLS-1$
			if (keyframeDiff) payload.put("variableDiff", //$NON-NLS-1$
					TraceValueSanitizer.presanitized(diff));
			variableChainsByTaskId.put(task.getTaskId(),
					new VariableChain(event.getEventId(), number, current));
		} else {
			payload.put("variablesBase", chain.baseEventId); //$NON-NLS-1$
			payload.put("variableDiff", TraceValueSanitizer.presanitized(diff)); //$NON-NLS-1$
			chain.state = current;
		}
		return diff;
	}

	private static int eventNumber(ExecutionEvent event) {
		String id = event.getEventId();
		try {
			return Integer.parseInt(id.substring(id.lastIndexOf('-') + 1));
		} catch (RuntimeException unexpected) {
			Log.debug("RunTraceRecorder", "Failure: %s", //$NON-NLS-1$ //$NON-NLS-2$
					FailureDiagnostics.describe(unexpected));
			return 0;
		}
	}

	private static Object sanitized(Map<String, Object> value) {
		return sanitized(value, Set.of());
	}

	private static Object sanitized(Map<String, Object> value, Set<String> secrets) {
		// Die Projektion ist bereits redigiert und wird dem Sanitizer als solche übergeben.
		return value == null ? null : TraceValueSanitizer.presanitized(diagnosticMap(null, value, secrets));
	}

	private Object sanitizedParameters(Step step, Map<String, Object> parameters, Set<String> secrets) {
		Map<String, Object> projected = diagnosticMap(null, boundedRaw(parameters), secrets);
		ApplicationCall call = APPLICATION_CALLS.get(step);
		// Die bereits maskierten Argumente eines Anwendungsaufrufs ersetzen die projizierten.
		if (call != null && call.parameters.containsKey("parameters")) //$NON-NLS-1$
			projected.put("parameters", call.parameters.get("parameters")); //$NON-NLS-1$ //$NON-NLS-2$
		return TraceValueSanitizer.presanitized(projected);
	}

	private Object recordedResult(Map<String, Object> resultData, Set<String> secrets) {
		if (resultData == null) return null;
		Map<String, Object> projected = diagnosticMap(null, boundedRaw(resultData), secrets);
		return TraceValueSanitizer.presanitized(projected);
	}

	private static final class VariableChain {
		private final String baseEventId;
		private final int baseNumber;
		private Map<String, Object> state;
		private VariableChain(String baseEventId, int baseNumber, Map<String, Object> state) {
			this.baseEventId = baseEventId;
			this.baseNumber = baseNumber;
			this.state = state;
		}
	}

	/** Fehlercode aus den Ergebnisdaten; ein nichtleeres {@code __error_code} hat Vorrang. */
	static Object errorCode(Map<String, Object> resultData) {
		if (resultData == null) return ""; //$NON-NLS-1$
		Object code = resultData.get("__error_code"); //$NON-NLS-1$
		if (code instanceof String && !((String) code).isEmpty()) return code;
		Object platform = resultData.get("errorCode"); //$NON-NLS-1$
		return platform instanceof String ? platform : code != null ? code : ""; //$NON-NLS-1$
	}
}
