/*
 * Lets the user pick a district and then a nagar nikaya from local SQLite tables, then lists that
 * nikaya's candidates as one expandable group per ward. The data comes only from the local
 * candidate and wards tables, and this code makes no network call. Both spinners pair names with
 * codes by index, with slot 0 a prompt coded "0". A district pick reloads the nikayas, and a
 * nikaya pick either prompts for a choice or builds the groups.
 */
package uk.selteza.uknagarelection.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import uk.selteza.uknagarelection.HomeActivity;
import uk.selteza.uknagarelection.R;
import uk.selteza.uknagarelection.a.ExpandableResultAdapter;
import uk.selteza.uknagarelection.a.a.ResultGroup;
import uk.selteza.uknagarelection.b.DatabaseHelper;
import uk.selteza.uknagarelection.b.NetworkChecker;

public class KnowCandidatesFragment extends BaseDataFragment {
    protected View rootView;

    Spinner districtSpinner;
    Spinner nikayaSpinner;

    ArrayAdapter<String> districtAdapter;
    ArrayAdapter<String> nikayaAdapter;

    private ExpandableListView resultList;
    private ExpandableResultAdapter resultAdapter;
    /**
     * Groups keyed 0 to n-1 in the order the ward query returns them; this one instance is cleared
     * and refilled, and each new adapter is given it.
     */
    private SparseArray<ResultGroup> resultGroups = new SparseArray<ResultGroup>();

    private List<String> candidateNames = new ArrayList<String>();
    private List<String> candidateCodes = new ArrayList<String>();
    private List<String> districtNames = new ArrayList<String>();
    private List<String> districtCodes = new ArrayList<String>();
    private List<String> nikayaNames = new ArrayList<String>();
    private List<String> nikayaCodes = new ArrayList<String>();

    protected String resultUrl = "http://results.example/NPElection2018/ElectionWS.asmx/Result";

    /**
     * Names and codes come from districts sorted by dname, with the prompt coded "0" at index 0
     * only when rows exist, so position k selects districtCodes[k].
     */
    private void loadDistricts() {
        try {
            districtNames.clear();
            districtCodes.clear();

            Cursor cursor = readDatabase.rawQuery("select * from districts order by dname",null);
            if (cursor != null && cursor.moveToFirst()) {
                districtNames.add(getString(R.string.choose_district));
                districtCodes.add("0");
                do {
                    districtNames.add(cursor.getString(cursor.getColumnIndex("dname")));
                    districtCodes.add(cursor.getString(cursor.getColumnIndex("dcode")));
                } while (cursor.moveToNext());
            }
            cursor.close();

            districtAdapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_item,districtNames);
            districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            districtSpinner.setAdapter(districtAdapter);
        }
        catch(Exception ex) {
            Log.d("Error Message",ex.getMessage().toString());
        }
    }

    /**
     * Nikayas are the wards rows with wcode 0 for the selected district, labelled by ward_name and
     * coded by npcode.
     */
    private void loadNikayas() {
        try {
            nikayaNames.clear();
            nikayaCodes.clear();

            Cursor cursor = readDatabase.rawQuery("select * from wards  where dcode = ? and wcode = 0 order by npcode,nn_np_name",new String[]{districtCodes.get(districtSpinner.getSelectedItemPosition())});
            if (cursor != null && cursor.moveToFirst()) {
                nikayaNames.add(getString(R.string.choose_nagar_nikaya));
                nikayaCodes.add("0");
                do {
                    nikayaNames.add(cursor.getString(cursor.getColumnIndex("ward_name")));
                    nikayaCodes.add(cursor.getString(cursor.getColumnIndex("npcode")));
                } while (cursor.moveToNext());
            }
            cursor.close();

            nikayaAdapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_item,nikayaNames);
            nikayaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nikayaSpinner.setAdapter(nikayaAdapter);
        }
        catch(Exception ex) {
            Log.d("Error Message",ex.getMessage().toString());
        }
    }

    /**
     * While the district or nikaya spinner is still at position 0, this shows an emptied list with
     * a prompt toast. Otherwise loadCandidates builds and sets its own adapter, which is why that
     * branch returns early.
     */
    private void updateResultList() {
        if (districtSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(),getString(R.string.choose_district),Toast.LENGTH_SHORT).show();
            resultGroups.clear();
            resultAdapter = new ExpandableResultAdapter(getActivity(), resultGroups, resultList);
        }
        else if (nikayaSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(),getString(R.string.choose_nagar_nikaya),Toast.LENGTH_SHORT).show();
            resultGroups.clear();
            resultAdapter = new ExpandableResultAdapter(getActivity(), resultGroups, resultList);
        }
        else {
            loadCandidates();
            return;
        }
        resultList.setAdapter(resultAdapter);
    }

    /**
     * Reads in two levels: an outer query gives one row per ward, then an inner query per ward
     * gives its candidates. For example, two wards with three and two candidates give groups 0 and
     * 1 holding three and two name/party pairs.
     */
    private void loadCandidates() {
        try {
            resultGroups.clear();

            // The join matches candidate to wards on district, nikaya and ward codes, and grouping
            // by wcode collapses each ward's candidates into one row carrying its ward_name and a
            // Mayor_President value.
            Cursor cursor = readDatabase.rawQuery("select  c.wcode,w.ward_name,c.Mayor_President from candidate c  inner join wards w on w.dcode = c.dcode and w.npcode = c.npcode and c.wcode = w.wcode where c.dcode = ? and c.npcode = ?  group by c.wcode",new String[]{districtCodes.get(districtSpinner.getSelectedItemPosition()), nikayaCodes.get(nikayaSpinner.getSelectedItemPosition())});
            if (cursor != null && cursor.moveToFirst()) {
                int i = 0;
                do {
                    // The group header is the Mayor_President value, a comma and the ward name.
                    String candidateType = cursor.getString(cursor.getColumnIndex("Mayor_President")) + ", " + cursor.getString(cursor.getColumnIndex("ward_name"));
                    String candWardCode = cursor.getString(cursor.getColumnIndex("wcode"));

                    ResultGroup group = new ResultGroup(candidateType);

                    Cursor candidateCursor = readDatabase.rawQuery("select * from candidate  where dcode = ? and npcode = ?  and wcode = ? order by candcode",new String[]{districtCodes.get(districtSpinner.getSelectedItemPosition()), nikayaCodes.get(nikayaSpinner.getSelectedItemPosition()),candWardCode});
                    if (candidateCursor != null && candidateCursor.moveToFirst()) {
                        do {
                            // names hold candname and values hold cand_pname, kept at the same
                            // index; the inner query orders them by candcode.
                            group.names.add(candidateCursor.getString(candidateCursor.getColumnIndex("candname")));
                            group.values.add(candidateCursor.getString(candidateCursor.getColumnIndex("cand_pname")));
                        } while (candidateCursor.moveToNext());
                    }
                    // Each inner cursor is closed before the next ward is read.
                    candidateCursor.close();

                    resultGroups.append(i, group);
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();

            // The adapter is built after every group is added, so it sees the finished
            // SparseArray.
            resultAdapter = new ExpandableResultAdapter(getActivity(),resultGroups,resultList);
            resultList.setAdapter(resultAdapter);
            // The first group opens by default; with no groups a no-result toast is shown instead.
            if (resultAdapter.getGroupCount() > 0) {
                resultList.expandGroup(0);
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.no_result), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex) {
            Log.d("Error Message",ex.getMessage().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited handles are set here because loadDistricts below queries readDatabase.
        connectivityChecker = new NetworkChecker(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        readDatabase = dbHelper.getReadableDatabase();
        writeDatabase = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_know_your_candidates, container, false);

        // navigate to home activity
        TextView toHome = (TextView) rootView.findViewById(R.id.fragmentTitle);
        toHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(KnowCandidatesFragment.this.getActivity(), HomeActivity.class);
                intent.putExtra("fragmentIndex", "0");
                v.getContext().startActivity(intent);
            }
        });

        resultList = (ExpandableListView) rootView.findViewById(R.id.listView);
        districtSpinner  = (Spinner) rootView.findViewById(R.id.spinner_choose_district);
        nikayaSpinner = (Spinner) rootView.findViewById(R.id.spinner_choose_nagar_nikaya);

        // The nikaya spinner stays empty until a district selection runs loadNikayas.
        loadDistricts();

        districtSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadNikayas();
                // The cast picks one of ExpandableListView's setAdapter overloads, because a bare
                // null matches more than one and would not compile.
                if (nikayaNames.isEmpty()) resultList.setAdapter((ExpandableResultAdapter) null);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        nikayaSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every nikaya pick, the prompt included, goes through updateResultList's checks
                // before candidates are read.
                updateResultList();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
