/* Authorization of one dispatch, granted by the runtime control. */
package soltenix.interfaces.engine;

public interface OperationAuthorization {

    /** Held across the executor call and closed after it. */
    interface Permit extends AutoCloseable {
        @Override
        void close();
    }
}
