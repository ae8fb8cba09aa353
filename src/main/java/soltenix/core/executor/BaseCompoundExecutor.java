/*
 * Base for executors whose steps contain nested operations. Subclasses supply a name and use these
 * helpers to turn raw operation data into Operation objects through OperationConverter. They then
 * run lists of those operations through TaskEngine under the label "operations".
 */
package soltenix.core.executor;

import soltenix.core.engine.TaskEngine;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.StepResult;

import java.util.List;
import java.util.Map;

public abstract class BaseCompoundExecutor extends BaseStepExecutor {

    protected abstract String getExecutorName();

    /** Execute a list of operations via the framework TaskEngine. */
    protected StepResult executeOperations(List<Operation> operations, ExecutionContext context) {
        // Ordering and failure handling for the list are left entirely to
        // TaskEngine.executeNestedOperations, and its StepResult is returned unchanged.
        return TaskEngine.executeNestedOperations("operations", operations, context);
    }

    /** Convert operation list data to a typed operation list. */
    protected List<Operation> convertToOperations(Object operationsData) {
        return OperationConverter.toOperationList(operationsData);
    }

    /** Convert a single operation map to an Operation. */
    protected Operation convertToOperation(Map<String, Object> operationMap) {
        return OperationConverter.fromMap(operationMap);
    }

    /** Parse branch data into a list of operations. */
    protected List<Operation> parseBranchOperations(Object branchData) {
        return OperationConverter.parseBranchOperations(branchData);
    }
}
