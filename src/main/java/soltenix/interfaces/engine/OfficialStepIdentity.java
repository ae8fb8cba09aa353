package soltenix.interfaces.engine;
public class OfficialStepIdentity {}
