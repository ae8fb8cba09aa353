package soltenix.interfaces.engine;
public interface OperationAuthorization {}
