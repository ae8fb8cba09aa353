/*
 * Anything that can hold a RuntimeDenialState (a Task or an ExecutionContext), so the engine can
 * reconcile one shared state across a task chain and its contexts.
 */
package soltenix.interfaces.engine;

public interface RuntimeDenialCarrier {

    /** The bound state, or null while unbound. */
    RuntimeDenialState getRuntimeDenialState();
}
