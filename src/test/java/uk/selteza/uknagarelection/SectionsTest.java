/*
 * Drives the five sections other than home through their district, nikaya and ward spinners and
 * reads their lists against the local service. choose selects positions in spinner order, waits
 * for the task and returns its toast; fetchWhileDrawing holds a fetch's background work back so
 * rows are drawn mid-fetch; disconnect removes the active network. Each test reuses one activity
 * across many choices, so every assertion depends on the selections made before it.
 */
package uk.selteza.uknagarelection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import election.ElectionService;
import uk.selteza.uknagarelection.a.ExpandableResultAdapter;
import uk.selteza.uknagarelection.a.a.ResultGroup;
import uk.selteza.uknagarelection.b.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest extends AppTestBase {

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Builds a fresh row view with no view to reuse and reads the text of the child with the given
     * id.
     */
    private static String cell(ListView list, int row, int id) {
        ListAdapter adapter = list.getAdapter();
        return ((TextView) adapter.getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Chooses the given spinner positions in order and returns the latest toast. */
    private static String choose(HomeActivity activity, int... positions) throws InterruptedException {
        // Positions map to these spinners in order, so at most three positions can be passed.
        int[] spinners = {R.id.spinner_choose_district, R.id.spinner_choose_nagar_nikaya, R.id.spinner_choose_ward};
        // Resetting first means the returned toast belongs to these choices alone, or is null if
        // none appeared.
        ShadowToast.reset();
        for (int i = 0; i < positions.length; i++) {
            select((Spinner) activity.findViewById(spinners[i]), positions[i]);
        }
        return awaitTask();
    }

    /**
     * Chooses a position whose fetch is held back, runs that fetch, then draws each row the list
     * still counts, as a scroll would before the fetch's result arrives; returns the task's toast.
     */
    private static String fetchWhileDrawing(Spinner spinner, int position, ListView list) throws InterruptedException {
        List<Runnable> background = new ArrayList<>();
        // Background work is collected in the list instead of running, so the selection starts the
        // task without finishing it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ShadowToast.reset();
        select(spinner, position);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The collected work runs here on the test thread; its result is only delivered when the
        // main looper idles in awaitTask, after the rows below are drawn.
        background.forEach(Runnable::run);
        for (int row = 0; row < list.getCount(); row++) list.getAdapter().getView(row, null, list);
        return awaitTask();
    }

    private static void disconnect() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app reports the internet error instead of calling the
        // service.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void candidatesAreGroupedByWardOfTheChosenNikaya() throws Exception {
        startApp();
        HomeActivity activity = home("1");
        ExpandableListView list = activity.findViewById(R.id.listView);
        // District 1 with nikaya 1 gives three groups: the mayor first, then a councillor group
        // per ward, each child a candidate name with the party as detail.
        choose(activity, 1, 1);
        ExpandableResultAdapter adapter = (ExpandableResultAdapter) list.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Mayor, Hillcrest Nagar Nigam", ((ResultGroup) adapter.getGroup(0)).title);
        assertEquals("Councillor, Market Ward", ((ResultGroup) adapter.getGroup(1)).title);
        assertEquals("Vikram Negi", adapter.getChild(0, 1));
        assertEquals("Wheel Party", adapter.getChildDetail(0, 1));
        assertTrue(list.isGroupExpanded(0));
        // Expanding group 1 collapses group 0, so at most one group stays open.
        list.expandGroup(1);
        assertFalse(list.isGroupExpanded(0));

        // Nikaya position 0 counts as no choice: the toast asks for one and the groups are
        // cleared.
        assertEquals(text(R.string.choose_nagar_nikaya), choose(activity, 1, 0));
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        // District 3 with nikaya 1 returns nothing, and the no-result message is shown.
        assertEquals(text(R.string.no_result), choose(activity, 3, 1));
        choose(activity, 1, 1);
        choose(activity, 0);
        // Choosing district position 0 alone empties the list.
        assertEquals(0, list.getCount());
    }

    @Test
    public void dashboardsListPartyCountsRefreshedFromService() throws Exception {
        startApp();
        JSONObject data = data();
        // The first dashboard's win count becomes 7 on a new service after the start-up sync, so
        // the "7" read below comes from a fetch when the section opens.
        data.getJSONArray("dashboards").getJSONObject(0).put("win", 7);
        serve(new ElectionService(data.toString()));

        ListView mayor = home("2").findViewById(R.id.listView);
        assertEquals(2, mayor.getAdapter().getCount());
        assertEquals("Lotus Front", cell(mayor, 0, R.id.party));
        assertEquals("7", cell(mayor, 0, R.id.win));
        ListView wards = home("3").findViewById(R.id.listView);
        assertEquals(3, wards.getAdapter().getCount());
        assertEquals("2", cell(wards, 1, R.id.pending));
    }

    @Test
    public void dashboardsWithoutNetworkShowLocalRows() throws Exception {
        startApp();
        disconnect();
        // Without a network each dashboard shows the error toast yet still lists 2 or 3 rows, the
        // same counts as with the service.
        for (String section : new String[]{"2", "3"}) {
            ListView list = home(section).findViewById(R.id.listView);
            assertEquals(text(R.string.msg_error_internet_connection), awaitTask());
            assertEquals(section.equals("2") ? 2 : 3, list.getAdapter().getCount());
        }
    }

    @Test
    public void mayorAndWardResultsAreFetchedStoredAndListed() throws Exception {
        startApp();
        HomeActivity mayor = home("4");
        // A mayor result is listed as 7 label and value rows, row 1 the winner, and is stored in
        // the result table with wcode 0.
        assertEquals("Election results updated.", choose(mayor, 1, 1));
        ListView list = mayor.findViewById(R.id.listView);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(text(R.string.winner_candidate), cell(list, 1, R.id.label));
        assertEquals("Asha Rawat", cell(list, 1, R.id.value));
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertEquals(1, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "result", "wcode = 0"));

        HomeActivity ward = home("5");
        // A ward result needs all three choices.
        assertEquals("Election results updated.", choose(ward, 1, 1, 1));
        list = ward.findViewById(R.id.listView);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Meena Joshi", cell(list, 1, R.id.value));
        assertEquals("Ravi Bisht", cell(list, 5, R.id.value));
    }

    /** Each missing choice and each failed fetch is named, and the earlier result leaves the list. */
    @Test
    public void resultLookUpErrorsSayWhatIsMissingAndClearTheList() throws Exception {
        startApp();
        HomeActivity ward = home("5");
        ListView list = ward.findViewById(R.id.listView);
        // With only a district the toast asks for a nikaya; with district and nikaya it asks for a
        // ward and the list stays empty.
        assertEquals(text(R.string.choose_nagar_nikaya), choose(ward, 1));
        assertEquals(text(R.string.choose_ward), choose(ward, 1, 1));
        assertEquals(0, list.getAdapter().getCount());
        choose(ward, 1, 1, 1);
        // Changing the district to position 4 alone removes the listed result.
        choose(ward, 4);
        assertEquals(0, list.getCount());
        ShadowToast.reset();
        // Choosing a ward while no nikaya is chosen names the missing nikaya; the toast appears
        // without waiting for a task.
        select(ward.findViewById(R.id.spinner_choose_ward), 2);
        assertEquals(text(R.string.choose_nagar_nikaya), ShadowToast.getTextOfLatestToast());
        choose(ward, 1, 1, 1);
        // With the service stopped, rows are drawn while the held-back fetch is pending; the
        // connection error is shown and the list ends empty.
        service.stop();
        assertEquals(text(R.string.msg_error_service_connection),
                fetchWhileDrawing(ward.findViewById(R.id.spinner_choose_ward), 2, list));
        assertEquals(0, list.getCount());

        // Replaces the stopped service so the mayor section can fetch again.
        serve(new ElectionService());
        HomeActivity mayor = home("4");
        list = mayor.findViewById(R.id.listView);
        choose(mayor, 1, 1);
        choose(mayor, 0);
        assertEquals(0, list.getCount());
        choose(mayor, 1, 1);
        service.stop();
        assertEquals(text(R.string.msg_error_service_connection),
                fetchWhileDrawing(mayor.findViewById(R.id.spinner_choose_nagar_nikaya), 2, list));
        assertEquals(0, list.getCount());
        // Once the network is gone the mayor look-up reports the internet error.
        disconnect();
        assertEquals(text(R.string.msg_error_internet_connection), choose(mayor, 2, 1));
    }
}
