/*
 * One guard condition checked before or after an operation: its type and platform pick the probe,
 * selector or xpath locate the element, and exists, expected and timeoutMs hold the raw values
 * that may still contain ${...} expressions.
 */
package soltenix.interfaces.model;

public class OperationGuardCondition {

    private String name;
    private String failureMessage;
    private String type;
    private String platform;
    private String selector;
    private String xpath;
    private Object exists;
    private Object expected;
    private Object timeoutMs;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFailureMessage() { return failureMessage; }
    public void setFailureMessage(String failureMessage) { this.failureMessage = failureMessage; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getPlatform() { return platform; }
    public void setPlatform(String platform) { this.platform = platform; }
    public String getSelector() { return selector; }
    public void setSelector(String selector) { this.selector = selector; }
    public String getXpath() { return xpath; }
    public void setXpath(String xpath) { this.xpath = xpath; }
    public Object getExists() { return exists; }
    public void setExists(Object exists) { this.exists = exists; }
    public Object getExpected() { return expected; }
    public void setExpected(Object expected) { this.expected = expected; }
    public Object getTimeoutMs() { return timeoutMs; }
    public void setTimeoutMs(Object timeoutMs) { this.timeoutMs = timeoutMs; }
}
