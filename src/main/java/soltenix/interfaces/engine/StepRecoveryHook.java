package soltenix.interfaces.engine;
public interface StepRecoveryHook {}
