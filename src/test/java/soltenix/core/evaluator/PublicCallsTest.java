/*
 * Calls three public entry points as a host would. LocalApplicationDiscoveryService scans a
 * temporary directory of app.json files. JsonAccessibilityNodeAdapter.matchCount runs XPath over a
 * JSON accessibility tree. OperationPathResolver resolves paths in a nested template. Each test
 * builds its input inline and asserts counts, lookups, and the exceptions expected for malformed
 * or out-of-range input.
 */
package soltenix.core.evaluator;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import soltenix.core.debug.OperationPathResolver;
import soltenix.core.loader.JsonTemplateLoader;
import soltenix.core.model.Template;
import soltenix.core.service.LocalApplicationDiscoveryService;
import soltenix.interfaces.xpath.XPathException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Application discovery, accessibility XPath and operation paths, as a host calls them. */
class PublicCallsTest {

    @Test
    void discoveryListsSearchesAndRefusesIdsOutsideRoot(@TempDir Path root) throws IOException {
        Files.createDirectories(root.resolve("shop"));
        Files.writeString(root.resolve("shop/app.json"), "{\"applicationId\":\"shop\",\"applicationName\":\"Shop\","
                + "\"category\":\"retail\",\"tags\":[\"cart\"],\"isPublic\":true,\"version\":\"1\"}");
        Files.createDirectories(root.resolve("hidden"));
        // This entry has isPublic false, so the public listing below expects only shop.
        Files.writeString(root.resolve("hidden/app.json"), "{\"applicationId\":\"hidden\",\"isPublic\":false}");
        LocalApplicationDiscoveryService service = new LocalApplicationDiscoveryService(root.toString());
        assertEquals(1, service.discoverPublicApplications().size());
        assertEquals("shop", service.searchByCategory("retail").get(0).getApplicationId());
        assertEquals(1, service.searchByTags(List.of("cart")).size());
        // "sho" is only a prefix of shop's id and name, so keyword search is expected to match
        // partially.
        assertEquals(1, service.searchByKeyword("sho").size());
        assertTrue(service.findById("shop", "1").isPresent());
        // The version takes part in the lookup: version "1" is found and "2" is not.
        assertTrue(service.findById("shop", "2").isEmpty());
        // The sibling directory really exists, so the empty result for the "../" id shows that ids
        // resolving outside root are refused, not merely missing.
        Files.createDirectories(root.resolveSibling(root.getFileName() + "-other"));
        assertTrue(service.findById("../" + root.getFileName() + "-other", null).isEmpty());
    }

    @Test
    void xpathOverAccessibilityJson() throws XPathException {
        JSONObject tree = new JSONObject("{\"packageName\":\"app\",\"children\":[{\"className\":\"android.widget.FrameLayout\","
                + "\"children\":[{\"className\":\"android.widget.Button\",\"text\":\"OK\",\"clickable\":true},"
                + "{\"className\":\"android.widget.Button\",\"text\":\"Cancel\"},{\"className\":\"android.widget.TextView\",\"text\":\"Title\"}]}]}");
        // Name steps match the last segment of className, so //Button selects the two
        // android.widget.Button nodes and skips the TextView.
        assertEquals(2, JsonAccessibilityNodeAdapter.matchCount(tree, "//Button"));
        // clickable is a JSON boolean but is compared here with the string 'true'. Only the OK
        // button carries it.
        assertEquals(1, JsonAccessibilityNodeAdapter.matchCount(tree, "//Button[@text='OK' and @clickable='true']"));
        assertEquals(1, JsonAccessibilityNodeAdapter.matchCount(tree, "//*[contains(@text, 'Tit')]"));
        assertEquals(1, JsonAccessibilityNodeAdapter.matchCount(tree, "//Button[last()]"));
        assertEquals(1, JsonAccessibilityNodeAdapter.matchCount(tree, "//TextView[text()='Title']"));
        assertEquals(1, JsonAccessibilityNodeAdapter.matchCount(tree, "//*[contains(text(),'Canc')]"));
        // An unterminated predicate is expected to raise XPathException rather than yield zero
        // matches.
        assertThrows(XPathException.class, () -> JsonAccessibilityNodeAdapter.matchCount(tree, "//Button[@text="));
        // The only TextView has the text Title, so the inequality selects nothing.
        assertEquals(0, JsonAccessibilityNodeAdapter.matchCount(tree, "//TextView[text()!='Title']"));
        // The dot takes each node's string value, and only the Cancel button is expected to start
        // with "Can".
        assertEquals(1, JsonAccessibilityNodeAdapter.matchCount(tree, "//*[starts-with(., 'Can')]"));
        // An attribute step selects no nodes here, so the count is 0 even though both buttons have
        // text.
        assertEquals(0, JsonAccessibilityNodeAdapter.matchCount(tree, "//Button/@text"));
        JSONObject named = new JSONObject("{\"children\":[{\"children\":[{\"className\":\"div\",\"text\":\"0.5\",\"children\":["
                + "{\"className\":\"parent\"},{\"className\":\"Knöpfe\"}]}]}]}");
        assertEquals(2, JsonAccessibilityNodeAdapter.matchCount(named, "//div[@text=0.5]/*"));
        // parent is read as a class-name test, not an axis, and ö in the next name must match as
        // written.
        assertEquals(1, JsonAccessibilityNodeAdapter.matchCount(named, "//div/parent"));
        assertEquals(1, JsonAccessibilityNodeAdapter.matchCount(named, "//Knöpfe"));
    }

    @Test
    void operationPathsResolveNestedListsAndRejectOutOfRange() {
        Template template = JsonTemplateLoader.deserialize("{\"templateId\":\"t\",\"templateName\":\"t\",\"operations\":["
                + "{\"operationType\":\"console.write\",\"parameters\":{\"message\":\"a\"}},"
                + "{\"operationType\":\"for\",\"parameters\":{\"operations\":[{\"operationType\":\"break\",\"parameters\":{}}]}}]}");
        // The path indexes the top-level list, then the nested operations list inside the for
        // parameters.
        OperationPathResolver.ResolvedOperation resolved = OperationPathResolver.resolve(template, "operations[1].parameters.operations[0]");
        assertEquals("break", resolved.getOperations().get(resolved.getStartIndex()).getOperationType());
        // The prefix is the path without its final index, and startIndex points into that nested
        // list.
        assertEquals("operations[1].parameters.operations", resolved.getPathPrefix());
        // The top-level list holds indices 0 and 1 and the nested list only 0, so both paths are
        // out of range.
        assertThrows(IllegalArgumentException.class, () -> OperationPathResolver.resolve(template, "operations[2]"));
        assertThrows(IllegalArgumentException.class, () -> OperationPathResolver.resolve(template, "operations[1].parameters.operations[1]"));
    }
}
