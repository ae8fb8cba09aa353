package soltenix.interfaces.engine;
public class RuntimeDenialState {}
