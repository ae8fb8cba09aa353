package soltenix.interfaces.engine;
public interface RunEffectJournal {}
