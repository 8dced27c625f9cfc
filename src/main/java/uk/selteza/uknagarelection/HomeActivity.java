/*
 * Hosts the main screen, a navigation drawer whose menu items map to integer indices, and
 * showFragment turns each index into a fresh fragment placed in the frame container. On creation
 * the first index comes from an optional "fragmentIndex" string extra and defaults to 0, the home
 * fragment. The drawer toggle and the navigation listener are wired in onCreate before that first
 * fragment is shown. Back presses are intercepted by a confirmation dialog that sends the user to
 * the launcher and finishes this activity.
 */
package uk.selteza.uknagarelection;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import uk.selteza.uknagarelection.a.a.ResultGroup;
import uk.selteza.uknagarelection.fragment.BaseDataFragment;
import uk.selteza.uknagarelection.fragment.CouncillorFragment;
import uk.selteza.uknagarelection.fragment.DashboardFragment;
import uk.selteza.uknagarelection.fragment.HomeFragment;
import uk.selteza.uknagarelection.fragment.KnowCandidatesFragment;
import uk.selteza.uknagarelection.fragment.MayorDashboardFragment;
import uk.selteza.uknagarelection.fragment.MayorFragment;

public class HomeActivity extends MainActivity implements NavigationView.OnNavigationItemSelectedListener {

    private SparseArray<ResultGroup> fragmentCache;
    /**
     * Index of the screen shown on start; onCreate sets it only from the launching intent.
     */
    private int selectedIndex = 0;

    public HomeActivity() {
        fragmentCache = new SparseArray<>();
    }

    /**
     * Builds a new fragment instance on every call instead of reusing one, so a chosen screen
     * always starts from its initial state; indices 0 and 6 both give the home fragment.
     */
    private void showFragment(int index) {
        BaseDataFragment fragment = null;
        switch (index) {
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                fragment = new KnowCandidatesFragment();
                break;
            case 2:
                fragment = new MayorDashboardFragment();
                break;
            case 3:
                fragment = new DashboardFragment();
                break;

            case 4:
                fragment = new MayorFragment();
                break;

            case 5:
                fragment = new CouncillorFragment();
                break;
            case 6:
                fragment = new HomeFragment();
                break;

        }

        // Replace swaps out whatever occupies R.id.frame so only one screen is shown, with a fade
        // between them; commit schedules the swap rather than running it at once.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.frame, fragment, "");
        transaction.commit();

        // Closing the drawer after the swap reveals the new screen when the call comes from a
        // drawer tap; from onCreate the drawer is already closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Menu ids map to showFragment indices, e.g. nav_search_by_ward gives 5, which opens
        // CouncillorFragment; an unknown id is reported as handled but leaves the screen
        // unchanged.
        int id = item.getItemId();
        int itemViewId;

        if (id == R.id.nav_home) {
            itemViewId = 0;
        } else if (id == R.id.nav_candidate) {
            // The candidate item calls showFragment directly and returns early, with the same
            // result as setting the index to 1.
            showFragment(1);
            return true;
        } else if (id == R.id.nav_mayor_dashboard) {
            itemViewId = 2;
        } else if (id == R.id.nav_councillor_dashboard) {
            itemViewId = 3;
        } else if (id == R.id.nav_search_by_mayor) {
            itemViewId = 4;
        } else if (id == R.id.nav_search_by_ward) {
            itemViewId = 5;
        } else if (id == R.id.nav_home) {
            itemViewId = 6;
        } else {
            return true;
        }

        showFragment(itemViewId);
        return true;
    }

    @Override
    public void onBackPressed() {

        // Back never reaches the default handling, so it neither pops fragments nor closes the
        // activity unless the user confirms; Cancel only dismisses the dialog.
        new android.support.v7.app.AlertDialog.Builder(HomeActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.exit))
                .setMessage(getString(R.string.are_you_sure))
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_MAIN with CATEGORY_HOME opens the device launcher; the NEW_TASK
                        // flag lets it start in its own task before this activity finishes.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        HomeActivity.this.finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The index arrives as a string and is parsed, so an extra of "3" opens the councillor
        // dashboard; a non-numeric value makes Integer.parseInt throw.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if(bundle.getString("fragmentIndex")!=null)
                selectedIndex= Integer.parseInt(bundle.getString("fragmentIndex"));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is also registered as a drawer listener so the toolbar icon follows the
        // drawer, and syncState sets its initial look.
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Must run after setContentView, because showFragment looks up the frame and the drawer in
        // this layout.
        showFragment(selectedIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated into the menu, so the toolbar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
