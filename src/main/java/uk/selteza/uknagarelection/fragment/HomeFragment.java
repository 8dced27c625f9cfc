/*
 * Builds the home screen, showing the last-updated text and wiring five text links that each start
 * HomeActivity with a "fragmentIndex" String extra. The view ids map to values as follows:
 * candidate to "1", dashboard_mayor to "2", dashboard_councillor to "3", mayor to "4" and
 * councillor to "5". The other screens send "0" to come back here, so these values must stay
 * distinct from it and from one another.
 */
package uk.selteza.uknagarelection.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.selteza.uknagarelection.HomeActivity;
import uk.selteza.uknagarelection.R;
import uk.selteza.uknagarelection.b.DatabaseHelper;
import uk.selteza.uknagarelection.b.NetworkChecker;

/**
 * Home screen with links to the other sections
 */
public class HomeFragment extends BaseDataFragment {
    protected View rootView;

    protected TextView lastUpdatedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the inherited checker and database handles in the same way as the other data
        // screens before the view is inflated.
        connectivityChecker = new NetworkChecker(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        readDatabase = dbHelper.getReadableDatabase();
        writeDatabase = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        lastUpdatedView = (TextView) rootView.findViewById(R.id.lastUpdated);
        // Filled once when the view is built; nothing on this screen refreshes it later.
        lastUpdatedView.setText(readLastUpdated());

        TextView toKnowCandidates = (TextView) rootView.findViewById(R.id.candidate);
        toKnowCandidates.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each link starts HomeActivity from the clicked view's context, and the extra is
                // a String rather than an int, so it has to be read back as a String.
                Intent intent = new Intent(v.getContext(), HomeActivity.class);
                intent.putExtra("fragmentIndex", "1");
                v.getContext().startActivity(intent);
            }
        });

        TextView toDashboardMayor = (TextView) rootView.findViewById(R.id.dashboard_mayor);
        toDashboardMayor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), HomeActivity.class);
                intent.putExtra("fragmentIndex", "2");
                v.getContext().startActivity(intent);
            }
        });

        TextView toDashboardCouncillor = (TextView) rootView.findViewById(R.id.dashboard_councillor);
        toDashboardCouncillor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), HomeActivity.class);
                intent.putExtra("fragmentIndex", "3");
                v.getContext().startActivity(intent);
            }
        });

        TextView toMayor = (TextView) rootView.findViewById(R.id.mayor);
        toMayor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), HomeActivity.class);
                intent.putExtra("fragmentIndex", "4");
                v.getContext().startActivity(intent);
            }
        });

        TextView toCouncillor = (TextView) rootView.findViewById(R.id.councillor);
        toCouncillor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), HomeActivity.class);
                intent.putExtra("fragmentIndex", "5");
                v.getContext().startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
