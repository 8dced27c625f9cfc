/*
 * Adapter for an expandable list where each group is a ResultGroup whose title heads the group and
 * whose names and values lists give the children. Groups are looked up in the SparseArray by
 * position as a key, so keys must run 0 to size−1 to match getGroupCount. Expanding a group
 * collapses the one recorded in expandedGroup through the list view it was given, which keeps one
 * group open at a time.
 */
package uk.selteza.uknagarelection.a;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import uk.selteza.uknagarelection.R;
import uk.selteza.uknagarelection.a.a.ResultGroup;

/**
 * Builds child and group rows and keeps track of which group is open.
 */
public class ExpandableResultAdapter extends BaseExpandableListAdapter {
    public Activity activity;
    public LayoutInflater inflater;
    private final SparseArray<ResultGroup> groups;

    public ExpandableListView listView;
    /**
     * Position of the group expanded last; -1 before any expansion.
     */
    public int expandedGroup = -1;

    public ExpandableResultAdapter(Activity act, SparseArray<ResultGroup> groups, ExpandableListView listView) {
        this.activity = act;
        this.groups = groups;
        inflater = act.getLayoutInflater();
        this.listView = listView;
    }

    /**
     * Gives the value paired with getChild's name at the same index of the group's parallel lists.
     */
    public Object getChildDetail(int groupPosition, int childPosition) {
        return groups.get(groupPosition).values.get(childPosition);
    }

    /**
     * Gives the child's display name from the group's names list.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).names.get(childPosition);
    }

    /**
     * IDs are constant, and hasStableIds returns false to match, so the list does not rely on IDs.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Reuses the recycled row when one is given. Name and count are both set on every call, so no
     * stale text from a reused row remains.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        String cName = (String) getChild(groupPosition, childPosition);
        String cValue = (String) getChildDetail(groupPosition, childPosition);

        if (view == null) {
            view = inflater.inflate(R.layout.exp_row_candidate_details, null);
        }
        TextView children = view.findViewById(R.id.name);
        children.setText(cName);
        TextView count = view.findViewById(R.id.count);
        count.setText(cValue);
        return view;
    }

    /**
     * The names list sets the child count, so values must be at least as long.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).names.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    /**
     * Collapses the group opened earlier before recording the new one. Re-expanding the same group
     * skips the collapse.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        if (groupPosition != expandedGroup) {
            listView.collapseGroup(expandedGroup);
        }
        super.onGroupExpanded(groupPosition);
        expandedGroup = groupPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * The root of exp_row_group must be a CheckedTextView, because the whole row is cast to one.
     * Its checked state follows isExpanded, so it can serve as the open/closed marker.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.exp_row_group, null);
        }
        ResultGroup group = (ResultGroup) getGroup(groupPosition);
        CheckedTextView groupView = (CheckedTextView) view;
        groupView.setText(group.title);
        groupView.setChecked(isExpanded);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
