package soltenix.interfaces.engine;
public class OfficialEffects {}
