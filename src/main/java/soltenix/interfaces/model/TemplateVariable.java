/* A template's own variable and the value it starts with in each run. */
package soltenix.interfaces.model;

public class TemplateVariable {

    private final String name;
    private final Object initialValue;

    public TemplateVariable(String name, Object initialValue) {
        this.name = name;
        this.initialValue = initialValue;
    }

    public String getName() { return name; }
    public Object getInitialValue() { return initialValue; }
}
