/*
 * Identity of a template step known to the runtime control, bound at dispatch time to the
 * operation type and resolved parameters the step actually runs with.
 */
package soltenix.interfaces.engine;

import java.util.Map;

public interface OfficialStepIdentity {

    OfficialStepIdentity atDispatch(String operationType, Map<String, Object> parameters);
}
