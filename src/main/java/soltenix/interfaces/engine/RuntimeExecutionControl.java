package soltenix.interfaces.engine;
public interface RuntimeExecutionControl {}
