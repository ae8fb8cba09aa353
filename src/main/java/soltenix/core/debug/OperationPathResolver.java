/*
 * Turns a text path such as operations[2].parameters.body[0] into the operation list and index it
 * names inside a Template. resolve walks the path from left to right. For each piece,
 * parseIndexedSegment reads one name[index] part, ensureIndex checks the index against the current
 * list, and resolveNestedOperations steps from the chosen operation into its child list for the
 * next piece. The result is a ResolvedOperation holding a copy of the final list, the final index
 * and the path prefix that led there.
 */
package soltenix.core.debug;

import soltenix.core.executor.OperationConverter;
import soltenix.core.logging.Log;
import soltenix.core.model.Template;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.OperationGuards;
import soltenix.interfaces.model.ParameterValue;
import soltenix.interfaces.util.FailureDiagnostics;

import java.util.ArrayList;
import java.util.List;

public final class OperationPathResolver {
    private OperationPathResolver() {
    }

    /**
     * The path is operations[i] followed by zero or more .name[j] pieces. Trace for
     * "operations[2].parameters.body[0]": the first piece selects index 2 in the top list. The
     * loop then skips the dot and parses "parameters.body" with index 0. It replaces operations
     * with the body list of operation 2 and grows the prefix to "operations[2].parameters.body".
     */
    public static ResolvedOperation resolve(Template template, String operationPath) {
        if (template == null) {
            throw new IllegalArgumentException("Template is required");
        }
        // A null or blank path means the first top-level operation. Only surrounding whitespace is
        // trimmed, so inner whitespace still fails parsing.
        String path = operationPath == null || operationPath.trim().isEmpty()
                ? "operations[0]"
                : operationPath.trim();
        List<Operation> operations = template.getOperations();
        String currentPrefix = "operations";
        int position = 0;

        IndexedSegment segment = parseIndexedSegment(path, position);
        if (!"operations".equals(segment.name)) {
            throw new IllegalArgumentException("Operation path must start with operations[index]: " + path);
        }
        int index = segment.index;
        ensureIndex(operations, index, currentPrefix);
        position = segment.nextPosition;

        while (position < path.length()) {
            // After each ']' the next character must be a dot, so text like "operations[0]x" fails
            // here.
            if (path.charAt(position) != '.') {
                throw new IllegalArgumentException("Invalid operation path near: " + path.substring(position));
            }
            position++;
            // The parent is read before operations is replaced, because index still points into
            // the previous list.
            Operation parent = operations.get(index);
            segment = parseIndexedSegment(path, position);
            operations = resolveNestedOperations(parent, segment.name);
            // The prefix keeps the parent's index and the child name, but not the child index,
            // which stays in index.
            currentPrefix = currentPrefix + "[" + index + "]." + segment.name;
            index = segment.index;
            ensureIndex(operations, index, currentPrefix);
            position = segment.nextPosition;
        }

        return new ResolvedOperation(operations, index, currentPrefix, operations.get(index));
    }

    private static List<Operation> resolveNestedOperations(Operation parent, String segmentName) {
        // The parameter name runs up to the next '[', so a name can never contain '['.
        if (segmentName.startsWith("parameters.")) {
            String parameterName = segmentName.substring("parameters.".length());
            ParameterValue value = parent.getParameterValue(parameterName);
            if (value == null) {
                throw new IllegalArgumentException("Nested operation parameter not found: " + parameterName);
            }
            // A value bound to a variable is known only at run time, so no static list can be
            // built from it.
            if (value.isVariableReference()) {
                throw new IllegalArgumentException("Cannot statically resolve variable-backed operation parameter: " + parameterName);
            }
            List<Operation> nested = OperationConverter.toOperationList(value.getValue());
            // A parameter without nested operations resolves to an empty path target.
            return nested != null ? nested : new ArrayList<>();
        }
        if (segmentName.startsWith("guards.")) {
            String guardBranch = segmentName.substring("guards.".length());
            // probe gets its own message. Every branch name other than recoveryBranch falls
            // through to the generic unsupported error.
            if ("probe".equals(guardBranch)) {
                throw new IllegalArgumentException("guards.probe is generated at runtime and cannot be used as Run From Here entry");
            }
            if (!"recoveryBranch".equals(guardBranch)) {
                throw new IllegalArgumentException("Unsupported guard branch: " + guardBranch);
            }
            OperationGuards guards = parent.getGuards();
            // A missing guards object or branch gives an empty list, which makes the following
            // ensureIndex reject any index.
            return guards != null && guards.getRecoveryBranch() != null
                    ? guards.getRecoveryBranch()
                    : new ArrayList<>();
        }
        throw new IllegalArgumentException("Unsupported operation path segment: " + segmentName);
    }

    private static IndexedSegment parseIndexedSegment(String path, int start) {
        int bracketStart = path.indexOf('[', start);
        int bracketEnd = bracketStart >= 0 ? path.indexOf(']', bracketStart + 1) : -1;
        // bracketStart <= start catches both a missing '[' and an empty name. bracketEnd <=
        // bracketStart + 1 catches a missing ']' and an empty "[]".
        if (bracketStart <= start || bracketEnd <= bracketStart + 1) {
            throw new IllegalArgumentException("Invalid indexed operation path segment near: " + path.substring(start));
        }
        String name = path.substring(start, bracketStart);
        final int index;
        try {
            // parseInt accepts a sign, so "[-1]" parses here and is rejected later by ensureIndex.
            index = Integer.parseInt(path.substring(bracketStart + 1, bracketEnd));
        } catch (NumberFormatException e) {
            Log.debug("OperationPathResolver", "Failure: %s", FailureDiagnostics.describe(e));
            throw (IllegalArgumentException) FailureDiagnostics.caused(new IllegalArgumentException("Invalid operation path index: "
                    + path.substring(bracketStart + 1, bracketEnd)), e);
        }
        return new IndexedSegment(name, index, bracketEnd + 1);
    }

    private static void ensureIndex(List<Operation> operations, int index, String pathPrefix) {
        // A null list counts as size 0, so every index fails. For example, index 3 against a list
        // of size 3 fails because 3 >= 3.
        int size = operations != null ? operations.size() : 0;
        if (index < 0 || index >= size) {
            throw new IllegalArgumentException("Operation path index out of range: " + pathPrefix + "[" + index + "]");
        }
    }

    private static final class IndexedSegment {
        private final String name;
        private final int index;
        private final int nextPosition;

        private IndexedSegment(String name, int index, int nextPosition) {
            this.name = name;
            this.index = index;
            this.nextPosition = nextPosition;
        }
    }

    public static final class ResolvedOperation {
        private final List<Operation> operations;
        private final int startIndex;
        private final String pathPrefix;
        private final Operation operation;

        private ResolvedOperation(List<Operation> operations, int startIndex, String pathPrefix, Operation operation) {
            // The list is copied here and again in getOperations, so callers cannot change the
            // stored list or the template's list through this object. The Operation objects
            // themselves are shared.
            this.operations = new ArrayList<>(operations);
            this.startIndex = startIndex;
            this.pathPrefix = pathPrefix;
            this.operation = operation;
        }

        public List<Operation> getOperations() {
            return new ArrayList<>(operations);
        }

        public int getStartIndex() {
            return startIndex;
        }

        public String getPathPrefix() {
            return pathPrefix;
        }

        public Operation getOperation() {
            return operation;
        }
    }
}
