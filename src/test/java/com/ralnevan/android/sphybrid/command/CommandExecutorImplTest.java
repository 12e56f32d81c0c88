package com.ralnevan.android.sphybrid.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How sphybrid:/// links from the game pages reach their commands. */
@RunWith(RobolectricTestRunner.class)
public class CommandExecutorImplTest {

    private final Map<String, String> received = new HashMap<String, String>();

    private CommandExecutorImpl executorWithPurchaseItem() {
        CommandExecutorImpl executor = new CommandExecutorImpl(null);
        executor.register("/purchase_item", new Command() {
            public String getName() {
                return "/purchase_item";
            }

            public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {
                received.putAll(params);
            }
        });
        return executor;
    }

    @Test
    public void aKnownLinkRunsItsCommandWithTheDecodedWellFormedParams() throws Exception {
        executorWithPurchaseItem().execute("sphybrid:///purchase_item?item_id=12&qty=3&name=a%20b&bad=x=y&empty=");
        assertEquals("12", received.get("item_id"));
        assertEquals("3", received.get("qty"));
        assertEquals("a b", received.get("name"));
        assertEquals(3, received.size());
    }

    @Test
    public void anUnknownPathOrTheHostFormIsUnsupported() {
        CommandExecutorImpl executor = executorWithPurchaseItem();
        for (String url : new String[] { "sphybrid:///no_such?item_id=1", "sphybrid://purchase_item?item_id=1" }) {
            try {
                executor.execute(url);
                fail(url + " was run");
            } catch (UnsupportedCommandException expected) {
            }
        }
        assertEquals(0, received.size());
    }
}
