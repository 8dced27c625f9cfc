/*
 * Adapter for a two-column list of label/value rows, backed by two parallel lists. The label list
 * sets the row count, and the values list must be at least as long.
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

public class DetailListAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private List<String> labels;

    private List<String> values;


    public DetailListAdapter(Activity activity, List<String> labels, List<String> values) {
        super(activity, R.layout.custom_listing, labels);
        this.activity = activity;
        this.labels = labels;
        this.values = values;
    }

    /**
     * Builds a new custom_listing row for each position. An empty label or value is hidden with
     * GONE instead of shown blank, so a row can show one column or none.
     */
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.custom_listing, null, false);
        TextView label = (TextView) rowView.findViewById(R.id.label);

        if (labels.get(pos).length() > 0) {
            label.setText(labels.get(pos));
            label.setVisibility(TextView.VISIBLE);
        } else {
            label.setVisibility(TextView.GONE);
        }

        TextView value = (TextView) rowView.findViewById(R.id.value);
        if (values.get(pos).length() > 0) {
            value.setText(values.get(pos));
            value.setVisibility(TextView.VISIBLE);
        } else {
            value.setVisibility(TextView.GONE);
        }

        return rowView;
    }
}
