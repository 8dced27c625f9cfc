/*
 * List adapter for a dashboard of party rows, each showing a name and pending, win and total
 * counts. It is fed four parallel lists indexed by row position. The party list is passed to
 * ArrayAdapter, so its size sets the row count, and the other three lists must be at least that
 * long.
 */
package uk.selteza.uknagarelection.a;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.selteza.uknagarelection.R;

public class DashboardAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private List<String> partyNames;
    private List<String> pendingCounts;
    private List<String> winCounts;
    private List<String> totalCounts;

    /**
     * The lists are kept by reference, so later changes to them show up on the next redraw.
     */
    public DashboardAdapter(Activity activity, List<String> party, List<String> pending, List<String> win, List<String> total) {
        super(activity, R.layout.dashboard_listing, party);
        this.activity = activity;
        this.partyNames = party;
        this.pendingCounts = pending;
        this.winCounts = win;
        this.totalCounts = total;
    }

    /**
     * Inflates a fresh dashboard_listing row on each call rather than reusing the passed-in view.
     * A field whose string is empty is set to GONE, so for example a party with "" as its win
     * count shows no win column. The party and count strings are shown exactly as given.
     */
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.dashboard_listing, null, false);

        TextView nameField = rowView.findViewById(R.id.party);
        if (partyNames.get(pos).length() > 0) {
            nameField.setText(partyNames.get(pos));
            nameField.setVisibility(TextView.VISIBLE);
        } else {
            nameField.setVisibility(TextView.GONE);
        }

        TextView pendField = rowView.findViewById(R.id.pending);
        if (pendingCounts.get(pos).length() > 0) {
            pendField.setText(pendingCounts.get(pos));
            pendField.setVisibility(TextView.VISIBLE);
        } else {
            pendField.setVisibility(TextView.GONE);
        }

        TextView winsField = rowView.findViewById(R.id.win);
        if (winCounts.get(pos).length() > 0) {
            winsField.setText(winCounts.get(pos));
            winsField.setVisibility(TextView.VISIBLE);
        } else {
            winsField.setVisibility(TextView.GONE);
        }

        TextView totsField = rowView.findViewById(R.id.total);
        if (totalCounts.get(pos).length() > 0) {
            totsField.setText(totalCounts.get(pos));
            totsField.setVisibility(TextView.VISIBLE);
        } else {
            totsField.setVisibility(TextView.GONE);
        }
        return rowView;
    }
}
