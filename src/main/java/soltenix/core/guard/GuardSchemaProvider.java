/*
 * Looks up a guard condition schema by name.
 */
package soltenix.core.guard;

import soltenix.interfaces.model.guard.GuardConditionSchema;

@FunctionalInterface
public interface GuardSchemaProvider {
    GuardConditionSchema getSchema(String name);
}
