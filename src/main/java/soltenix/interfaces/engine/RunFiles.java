package soltenix.interfaces.engine;
public class RunFiles {}
