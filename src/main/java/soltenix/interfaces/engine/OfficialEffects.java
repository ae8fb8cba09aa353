/*
 * Marks the thread that runs one executor call as the write path of that step, so code called by
 * the executor can ask which step, context and identity its effects belong to.
 */
package soltenix.interfaces.engine;

import soltenix.interfaces.model.Step;

public final class OfficialEffects {

    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private OfficialEffects() {
    }

    /** One step's executor call; closing it restores the enclosing scope. */
    public static final class Scope implements AutoCloseable {
        private final Step step;
        private final ExecutionContext context;
        private final OfficialStepIdentity identity;
        private final Scope previous;

        private Scope(Step step, ExecutionContext context, OfficialStepIdentity identity, Scope previous) {
            this.step = step;
            this.context = context;
            this.identity = identity;
            this.previous = previous;
        }

        public Step getStep() { return step; }
        public ExecutionContext getContext() { return context; }
        public OfficialStepIdentity getIdentity() { return identity; }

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
        Scope scope = new Scope(step, context, identity, CURRENT.get());
        CURRENT.set(scope);
        return scope;
    }

    /** The innermost open scope of this thread, or null. */
    public static Scope current() {
        return CURRENT.get();
    }
}
