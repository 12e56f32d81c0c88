/*
 * Builds the command executor from a WGFWebViewClient on an unstarted WebGameFrameworkActivity and
 * tests two things: how it splits and decodes a query string, and which URLs it rejects as
 * unsupported commands.
 */
package com.ralnevan.android.sphybrid.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnevan.android.sphybrid.WGFWebViewClient;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How the game web view's client reads sphybrid:/// links from the game pages. */
@RunWith(RobolectricTestRunner.class)
public class CommandExecutorImplTest {

    /**
     * The cast to CommandExecutorImpl gives access to parseQuery, which the client's executor type
     * does not expose.
     */
    private final CommandExecutorImpl executor = (CommandExecutorImpl) new WGFWebViewClient(
            Robolectric.buildActivity(WebGameFrameworkActivity.class).get()).getCommandExecutor();

    @Test
    public void paramsAreDecodedAndMalformedPairsDropped() {
        // bad=x=y has two '=' and is dropped, as is empty= with no value, which leaves 3 pairs;
        // %20 decodes to a space.
        Map<String, String> params = executor.parseQuery("item_id=12&qty=3&name=a%20b&bad=x=y&empty=");
        assertEquals("12", params.get("item_id"));
        assertEquals("3", params.get("qty"));
        assertEquals("a b", params.get("name"));
        assertEquals(3, params.size());
    }

    @Test
    public void anUnknownPathOrTheHostFormIsUnsupported() {
        // The first URL names no known command. The second puts purchase_item in the host part,
        // after two slashes, and not in the path. Both must throw UnsupportedCommandException.
        for (String url : new String[] { "sphybrid:///no_such?item_id=1", "sphybrid://purchase_item?item_id=1" }) {
            try {
                executor.execute(url);
                fail(url + " was run");
            } catch (UnsupportedCommandException expected) {
            }
        }
    }
}
