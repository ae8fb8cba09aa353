/*
 * Names the two guard phases and the string values used in variables, probe reports and output
 * variable names.
 */
package soltenix.core.guard;

/** Runtime safety phase enforced around regular operation execution. */
public enum GuardPhase {
    PRECONDITION("preconditions"),
    POSTCONDITION("postconditions");

    private final String value;

    GuardPhase(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
