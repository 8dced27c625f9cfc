/*
 * Exercises HomeActivity navigation: drawer items, home tiles and section titles each swap the
 * fragment in R.id.frame, and back asks before leaving. SECTIONS holds the expected fragment for
 * each fragmentIndex from 0 to 5, in the order of the drawer items, while tiles start at index 1.
 * Tiles and titles start a new HomeActivity through an intent that carries fragmentIndex as a
 * string, and the tests launch that intent themselves through start.
 */
package uk.selteza.uknagarelection;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import uk.selteza.uknagarelection.fragment.CouncillorFragment;
import uk.selteza.uknagarelection.fragment.DashboardFragment;
import uk.selteza.uknagarelection.fragment.HomeFragment;
import uk.selteza.uknagarelection.fragment.KnowCandidatesFragment;
import uk.selteza.uknagarelection.fragment.MayorDashboardFragment;
import uk.selteza.uknagarelection.fragment.MayorFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestBase {

    /**
     * Entry i is the fragment expected for fragmentIndex i, so tile i checks against entry i + 1.
     */
    private static final Class<?>[] SECTIONS = {HomeFragment.class, KnowCandidatesFragment.class,
            MayorDashboardFragment.class, DashboardFragment.class, MayorFragment.class, CouncillorFragment.class};

    @Test
    public void drawerItemsShowTheirSections() throws Exception {
        // The start-up sync runs before HomeActivity opens, and the lastUpdated label is checked
        // below.
        startApp();
        HomeActivity activity = home(null);
        assertEquals(HomeFragment.class, shown(activity).getClass());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue(((TextView) activity.findViewById(R.id.lastUpdated)).getText().toString().startsWith("Last updated "));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_home, R.id.nav_candidate, R.id.nav_mayor_dashboard, R.id.nav_councillor_dashboard,
                R.id.nav_search_by_mayor, R.id.nav_search_by_ward};
        // Walking from the last item to the first means every choice differs from the section
        // already shown, since home is shown first and is chosen last.
        for (int i = items.length - 1; i >= 0; i--) {
            // Opening without animation and idling 100 ms lets the drawer settle before its open
            // state is asserted.
            drawer.openDrawer(Gravity.START, false);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(drawer.isDrawerOpen(Gravity.START));
            // Fires the item as a tap on the menu would, then lets any task the new section starts
            // finish.
            navigation.getMenu().performIdentifierAction(items[i], 0);
            awaitTask();
            // Views are not drawn here, so the frames that run the closing slide are run by hand.
            for (int frame = 0; frame < 100 && drawer.isDrawerOpen(Gravity.START); frame++) {
                drawer.computeScroll();
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            }
            // The closing loop stops after 100 frames of 16 ms, so a drawer still open after about
            // 1.6 s fails the next assertion.
            assertEquals(SECTIONS[i], shown(activity).getClass());
            assertFalse(drawer.isDrawerOpen(Gravity.START));
        }
    }

    @Test
    public void tilesOpenTheirSectionsAndTitlesLeadHome() throws Exception {
        HomeActivity activity = home(null);
        int[] tiles = {R.id.candidate, R.id.dashboard_mayor, R.id.dashboard_councillor, R.id.mayor, R.id.councillor};
        for (int i = 0; i < tiles.length; i++) {
            // The click only queues an intent, which is read from the shadow and launched by hand;
            // tile i asks for section "i + 1".
            activity.findViewById(tiles[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(String.valueOf(i + 1), intent.getStringExtra("fragmentIndex"));
            HomeActivity section = start(intent);
            assertEquals(SECTIONS[i + 1], shown(section).getClass());

            // A section's title leads back to home with fragmentIndex "0".
            section.findViewById(R.id.fragmentTitle).performClick();
            intent = shadowOf(section).getNextStartedActivity();
            assertEquals("0", intent.getStringExtra("fragmentIndex"));
            assertEquals(HomeFragment.class, shown(start(intent)).getClass());
        }
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        HomeActivity activity = home(null);
        // The first back press is refused with the negative button: the activity neither finishes
        // nor starts anything.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }
}
