/*
 * Platform-neutral handle on a UI element found by a platform plugin. The wrapped native object
 * (for example an Android AccessibilityNodeInfo) is reachable through getNativeElement.
 */
package soltenix.interfaces.element;

public interface Element {

    /**
     * Returns the native element when it is an instance of the requested type, otherwise null.
     */
    <T> T getNativeElement(Class<T> type);
}
