/*
 * Checks the app's start-up sync against the local election service: a good launch fills the local
 * tables with rows from the service reply plus one last_update row, and each kind of failure
 * surfaces as a toast. The second test runs three launches in a row over one database, so each
 * step's row counts depend on the steps before it.
 */
package uk.selteza.uknagarelection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import election.ElectionService;
import uk.selteza.uknagarelection.b.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest extends AppTestBase {

    /**
     * Opens a new DatabaseHelper on the same application, so it counts whatever the launched app's
     * sync wrote.
     */
    private static long rows(String table) {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void startUpSyncFillsTablesFromService() throws Exception {
        assertEquals("Election results updated.", startApp());
        assertEquals(4, rows("districts"));
        assertEquals(8, rows("wards"));
        assertEquals(7, rows("candidate"));
        assertEquals(5, rows("dashboards"));
        assertEquals(1, rows("last_update"));
    }

    @Test
    public void syncErrorsAreShownAndKeepEarlierRows() throws Exception {
        // With the service stopped the request fails, and the expected district count is 2, not
        // the 4 a good sync gives.
        service.stop();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_error_service_connection), startApp());
        assertEquals(2, rows("districts"));

        JSONObject refused = data();
        // The service copies this message object into every reply, so a status of "false" makes
        // the app show the message text itself.
        refused.getJSONObject("message").put("status", "false").put("message", "Counting has not begun.");
        serve(new ElectionService(refused.toString()));
        assertEquals("Counting has not begun.", startApp());

        JSONObject partial = data();
        // The service only copies tables present in its data, so this reply lacks dashboards; the
        // toast names the missing key, and neither districts nor last_update take the service's
        // rows.
        partial.remove("dashboards");
        serve(new ElectionService(partial.toString()));
        assertTrue(startApp().contains("dashboards"));
        assertEquals(2, rows("districts"));
        assertEquals(0, rows("last_update"));
    }
}
