/*
 * Guards of one operation: conditions checked before and after it runs, the action on a failed
 * phase, the error code a failure reports, and an optional recovery branch of operations.
 */
package soltenix.interfaces.model;

import java.util.List;

/**
 * Every field stays null until it is set, so callers must check each list and string before using
 * it; no defaults are filled in here.
 */
public class OperationGuards {

    private List<OperationGuardCondition> preconditions;
    private List<OperationGuardCondition> postconditions;
    private List<Operation> recoveryBranch;
    /**
     * The failure actions and the error code are kept as raw strings with no checking or defaults,
     * so null simply means unset.
     */
    private String onPreconditionFail;
    private String onPostconditionFail;
    private String errorCode;

    /**
     * Treats a null branch and an empty branch alike as having no recovery, so callers can test
     * this instead of checking the list themselves.
     */
    public boolean hasRecoveryBranch() {
        return recoveryBranch != null && !recoveryBranch.isEmpty();
    }

    /**
     * The getters return the stored lists themselves rather than copies, so a change made through
     * them changes these guards.
     */
    public List<OperationGuardCondition> getPreconditions() { return preconditions; }
    public void setPreconditions(List<OperationGuardCondition> preconditions) { this.preconditions = preconditions; }
    public List<OperationGuardCondition> getPostconditions() { return postconditions; }
    public void setPostconditions(List<OperationGuardCondition> postconditions) { this.postconditions = postconditions; }
    public List<Operation> getRecoveryBranch() { return recoveryBranch; }
    public void setRecoveryBranch(List<Operation> recoveryBranch) { this.recoveryBranch = recoveryBranch; }
    public String getOnPreconditionFail() { return onPreconditionFail; }
    public void setOnPreconditionFail(String onPreconditionFail) { this.onPreconditionFail = onPreconditionFail; }
    public String getOnPostconditionFail() { return onPostconditionFail; }
    public void setOnPostconditionFail(String onPostconditionFail) { this.onPostconditionFail = onPostconditionFail; }
    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
}
