/*
 * Checks the launcher's intro slides: five pages with five dots, next steps through them and on
 * the last page opens HomeActivity, and skip opens it at once. A launch after skip goes straight
 * to HomeActivity, so the skip carries over to later launches in the same test.
 */
package uk.selteza.uknagarelection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestBase {

    /**
     * Opening home means the next started intent targets HomeActivity and the launcher is
     * finishing.
     */
    private static void assertOpensHome(Activity activity) {
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherShowsFirstSlideWithFiveDots() throws Exception {
        SplashActivity activity = launch();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.layoutDots)).getChildCount());
    }

    @Test
    public void nextPagesThroughTheSlidesThenOpensHome() throws Exception {
        SplashActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        View next = activity.findViewById(R.id.btn_next);
        // Four clicks move from slide 0 to slide 4, checking the page after each.
        for (int page = 1; page < 5; page++) {
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last slide skip is hidden and the fifth click of next leaves the slides.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_skip).getVisibility());
        next.performClick();
        assertOpensHome(activity);
    }

    @Test
    public void skipOpensHomeAndLaterLaunchesGoStraightThere() throws Exception {
        SplashActivity activity = launch();
        activity.findViewById(R.id.btn_skip).performClick();
        assertOpensHome(activity);
        // The second launch opens home directly, and as launch resets toasts first, the null toast
        // shows no sync message appeared.
        assertOpensHome(launch());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
