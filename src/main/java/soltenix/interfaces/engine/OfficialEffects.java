/*
 * Marks the thread that runs one executor call as the write path of that step: the engine opens a
 * scope around each executor call and closing it restores the enclosing scope.
 */
package soltenix.interfaces.engine;

import soltenix.interfaces.model.Step;

public final class OfficialEffects {

    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private OfficialEffects() {
    }

    /** One step's executor call; closing it restores the enclosing scope. */
    public static final class Scope implements AutoCloseable {
        private final Scope previous;

        private Scope(Scope previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (previous != null) {
                CURRENT.set(previous);
            } else {
                CURRENT.remove();
            }
        }
    }

    public static Scope enter(Step step, ExecutionContext context, OfficialStepIdentity identity) {
        Scope scope = new Scope(CURRENT.get());
        CURRENT.set(scope);
        return scope;
    }
}
