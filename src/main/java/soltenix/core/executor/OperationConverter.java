/*
 * Turns loosely typed operation data, either ready Operation objects or JSON-like maps and lists
 * read through JsonUtils, into Operation model objects. fromMap requires a non-blank
 * operationType, then fills parameters through JsonTemplateLoader.deserializeParameterValue, plus
 * description, guards and error handling. parseGuards recurses through toOperationList for
 * recovery branches, which calls toOperation for each element. Optional fields that are missing or
 * of the wrong type are left unset rather than rejected, and the list entry points return null
 * instead of an empty list.
 */
package soltenix.core.executor;

import soltenix.core.loader.JsonTemplateLoader;
import soltenix.core.util.JsonUtils;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.OperationErrorHandling;
import soltenix.interfaces.model.OperationGuardCondition;
import soltenix.interfaces.model.OperationGuards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts persisted JSON-like operation payloads into typed model objects.
 */
public final class OperationConverter {
    /**
     * Static methods only; the class is never instantiated.
     */
    private OperationConverter() {
    }

    /**
     * An existing Operation is returned as the same instance; anything else must convert to a map,
     * or the result is null.
     */
    public static Operation toOperation(Object operationData) {
        if (operationData == null) {
            return null;
        }
        if (operationData instanceof Operation) {
            return (Operation) operationData;
        }

        Map<String, Object> operationMap = JsonUtils.toMap(operationData);
        return operationMap == null ? null : fromMap(operationMap);
    }

    public static Operation fromMap(Map<String, Object> operationMap) {
        if (operationMap == null) {
            return null;
        }

        // The cast means a non-String operationType throws ClassCastException instead of returning
        // null.
        String operationType = (String) operationMap.get("operationType");
        if (operationType == null || operationType.trim().isEmpty()) {
            return null;
        }

        Operation operation = new Operation(operationType);

        // Each parameter is deserialized separately under its own key; with no convertible
        // parameters the operation keeps none.
        Map<String, Object> parameters = JsonUtils.extractParameters(operationMap.get("parameters"));
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                operation.setParameterValue(
                    entry.getKey(),
                    JsonTemplateLoader.deserializeParameterValue(entry.getValue())
                );
            }
        }

        // A non-String description is ignored.
        Object description = operationMap.get("description");
        if (description instanceof String) {
            operation.setDescription((String) description);
        }

        Object guards = operationMap.get("guards");
        // Guards are set only when the value converts to a map; otherwise the operation's guards
        // are left untouched.
        Map<String, Object> guardsMap = JsonUtils.toMap(guards);
        if (guardsMap != null) {
            operation.setGuards(parseGuards(guardsMap));
        }

        Object errorHandling = operationMap.get("errorHandling");
        Map<String, Object> errorHandlingMap = JsonUtils.toMap(errorHandling);
        if (errorHandlingMap != null) {
            operation.setErrorHandling(parseErrorHandling(errorHandlingMap));
        }

        return operation;
    }

    private static OperationErrorHandling parseErrorHandling(Map<String, Object> errorHandlingMap) {
        OperationErrorHandling errorHandling = new OperationErrorHandling();

        Object mode = errorHandlingMap.get("mode");
        if (mode instanceof String) {
            errorHandling.setMode((String) mode);
        }
        if (errorHandlingMap.containsKey("retryCount")) {
            // The setter runs only when the key is present, so an absent key keeps
            // OperationErrorHandling's own default; "3" gives 3, while "abc" or null gives 0.
            errorHandling.setRetryCount(asInt(errorHandlingMap.get("retryCount"), 0));
        }
        if (errorHandlingMap.containsKey("retryIntervalMs")) {
            // An unparsable or null interval falls back to 1000 ms.
            errorHandling.setRetryIntervalMs(asLong(errorHandlingMap.get("retryIntervalMs"), 1000L));
        }
        Object onRetryExhausted = errorHandlingMap.get("onRetryExhausted");
        if (onRetryExhausted instanceof String) {
            errorHandling.setOnRetryExhausted((String) onRetryExhausted);
        }
        if (errorHandlingMap.containsKey("logError")) {
            Object logError = errorHandlingMap.get("logError");
            // A Boolean is kept; anything else goes through its string form, so "TRUE" gives true,
            // while null ("null") and 1 give false.
            errorHandling.setLogError(logError instanceof Boolean ? (Boolean) logError : Boolean.parseBoolean(String.valueOf(logError)));
        }
        Object captureDiagnostics = errorHandlingMap.get("captureDiagnostics");
        if (captureDiagnostics instanceof String) {
            errorHandling.setCaptureDiagnostics((String) captureDiagnostics);
        }

        return errorHandling;
    }

    private static OperationGuards parseGuards(Map<String, Object> guardsMap) {
        OperationGuards guards = new OperationGuards();

        // Each list is set only when toList yields one, so an absent key leaves that guard list
        // unset rather than empty.
        List<Object> preconditions = JsonUtils.toList(guardsMap.get("preconditions"));
        if (preconditions != null) {
            guards.setPreconditions(parseGuardConditionList(preconditions));
        }

        List<Object> postconditions = JsonUtils.toList(guardsMap.get("postconditions"));
        if (postconditions != null) {
            guards.setPostconditions(parseGuardConditionList(postconditions));
        }

        List<Object> recoveryBranch = JsonUtils.toList(guardsMap.get("recoveryBranch"));
        if (recoveryBranch != null) {
            // toOperationList returns null when no element converts, so the recovery branch can be
            // set to null.
            guards.setRecoveryBranch(toOperationList(recoveryBranch));
        }

        Object onPreconditionFail = guardsMap.get("onPreconditionFail");
        if (onPreconditionFail instanceof String) {
            guards.setOnPreconditionFail((String) onPreconditionFail);
        }
        Object onPostconditionFail = guardsMap.get("onPostconditionFail");
        if (onPostconditionFail instanceof String) {
            guards.setOnPostconditionFail((String) onPostconditionFail);
        }
        Object errorCode = guardsMap.get("errorCode");
        if (errorCode instanceof String) {
            guards.setErrorCode((String) errorCode);
        }

        return guards;
    }

    private static List<OperationGuardCondition> parseGuardConditionList(List<Object> items) {
        List<OperationGuardCondition> conditions = new ArrayList<>();
        // Items that do not convert to maps are skipped silently; the remaining conditions keep
        // their input order.
        for (Object item : items) {
            Map<String, Object> map = JsonUtils.toMap(item);
            if (map == null) {
                continue;
            }

            OperationGuardCondition condition = new OperationGuardCondition();

            Object name = map.get("name");
            if (name instanceof String) {
                condition.setName((String) name);
            }
            Object failureMessage = map.get("failureMessage");
            if (failureMessage instanceof String) {
                condition.setFailureMessage((String) failureMessage);
            }
            Object type = map.get("type");
            if (type instanceof String) {
                condition.setType((String) type);
            }
            Object platform = map.get("platform");
            if (platform instanceof String) {
                condition.setPlatform((String) platform);
            }
            // selector and xpath accept any non-null value through String.valueOf, so 42 becomes
            // "42", unlike name and type, which must already be Strings.
            Object selector = map.get("selector");
            if (selector != null) {
                condition.setSelector(String.valueOf(selector));
            }
            Object xpath = map.get("xpath");
            if (xpath != null) {
                condition.setXpath(String.valueOf(xpath));
            }
            // These three are stored raw and checked with containsKey, so an explicit null is
            // still stored and conversion is left to the consumer.
            if (map.containsKey("exists")) {
                condition.setExists(map.get("exists"));
            }
            if (map.containsKey("expected")) {
                condition.setExpected(map.get("expected"));
            }
            if (map.containsKey("timeoutMs")) {
                condition.setTimeoutMs(map.get("timeoutMs"));
            }

            conditions.add(condition);
        }
        return conditions;
    }

    /**
     * A Number is truncated by intValue (2.9 gives 2); a string is trimmed first (" 5 " gives 5),
     * and "5.0" or null gives the default.
     */
    private static int asInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Same rules as asInt, with longValue and Long.parseLong.
     */
    private static long asLong(Object value, long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Operation items are kept and JSON objects converted; strings, numbers and nested arrays are
     * dropped, and the result is null when nothing survives.
     */
    public static List<Operation> toOperationList(Object operationsData) {
        if (operationsData == null) {
            return null;
        }

        List<Object> items = JsonUtils.toList(operationsData);
        if (items == null) {
            return null;
        }

        List<Operation> operations = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Operation) {
                operations.add((Operation) item);
                continue;
            }

            if (JsonUtils.isJsonObject(item)) {
                Operation operation = toOperation(item);
                if (operation != null) {
                    operations.add(operation);
                }
            }
        }

        return operations.isEmpty() ? null : operations;
    }

    /**
     * Accepts a single Operation, a single JSON object or a JSON array; other shapes, or input
     * that converts to nothing, yield null.
     */
    public static List<Operation> parseBranchOperations(Object branchData) {
        if (branchData == null) {
            return null;
        }

        List<Operation> operations = new ArrayList<>();
        if (branchData instanceof Operation) {
            operations.add((Operation) branchData);
        } else if (JsonUtils.isJsonObject(branchData)) {
            Operation operation = toOperation(branchData);
            if (operation != null) {
                operations.add(operation);
            }
        } else if (JsonUtils.isJsonArray(branchData)) {
            List<Operation> parsedList = toOperationList(branchData);
            if (parsedList != null) {
                operations.addAll(parsedList);
            }
        }

        return operations.isEmpty() ? null : operations;
    }
}
