/*
 * Lets the user pick a district and then a nagar nikaya from locally stored lists, then fetches
 * and shows the result for that pair. onCreateView opens the databases and fills the district
 * spinner. Choosing a district reloads the nikaya spinner from the "wards" table, and choosing a
 * nikaya runs loadResults. When both choices are real entries, loadResults starts ResultTask,
 * which posts the two codes to resultUrl. That task stores each returned record in the "result"
 * table inside a transaction and builds label/value pairs in its own lists. On success it swaps
 * those lists into the fragment and shows them with DetailListAdapter; otherwise it shows the
 * error as a toast.
 */
package uk.selteza.uknagarelection.fragment;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.selteza.uknagarelection.HomeActivity;
import uk.selteza.uknagarelection.R;
import uk.selteza.uknagarelection.a.DetailListAdapter;
import uk.selteza.uknagarelection.b.DatabaseHelper;
import uk.selteza.uknagarelection.b.NetworkChecker;

/**
 * Mayor election result fragment.
 */
public class MayorFragment extends BaseDataFragment {

    protected View rootView;
    protected TextView lastUpdatedView;
    /**
     * The endpoint is decoded from Base64 text when the fragment is constructed and is used only
     * by ResultTask.
     */
    protected String resultUrl = decodeBase64("aHR0cDovL3NlY3Jlc3VsdC51ay5nb3YuaW4vTlBFbGVjdGlvbjIwMTgvRWxlY3Rpb25XUy5hc214L1Jlc3VsdA==");
    Spinner districtSpinner, nikayaSpinner;
    ListView listView;
    ArrayAdapter<String> districtAdapter, nikayaAdapter;
    DetailListAdapter resultAdapter;
    /**
     * These lists are what the ListView shows. A successful ResultTask replaces both with its own
     * lists, and loadResults clears them when the selection is incomplete.
     */
    private List<String> resultLabels = new ArrayList<>();
    private List<String> resultValues = new ArrayList<>();
    /**
     * District names and codes run in parallel with the spinner positions. When the table has
     * rows, index 0 is the "choose district" prompt with code "0", and index i selects
     * districtCodes.get(i).
     */
    private List<String> districtNames = new ArrayList<>();
    private List<String> districtCodes = new ArrayList<>();
    /**
     * These follow the same layout for nikayas: a prompt at index 0 with code "0", then one entry
     * per stored ward row.
     */
    private List<String> nikayaNames = new ArrayList<>();
    private List<String> nikayaCodes = new ArrayList<>();

    /**
     * Fetches result from api.
     */
    class ResultTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;
        /**
         * The codes are captured when the task is created, so changing the spinners during a fetch
         * does not alter the request.
         */
        private String districtCode;
        private String nikayaCode;
        // Filled in the background, these replace the shown lists only once the fetch succeeds.
        private List<String> resultLabels = new ArrayList<>();
        private List<String> resultValues = new ArrayList<>();

        ResultTask(String districtCode, String nikayaCode) {
            progressDialog = new ProgressDialog(getActivity());
            this.districtCode = districtCode;
            this.nikayaCode = nikayaCode;
        }

        /**
         * Prepares and executes POST query of fetching results.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                // The selected district and nikaya codes are sent along with a fixed fourth
                // argument of "0".
                String json = postQuery(resultUrl, districtCode, nikayaCode, "0");
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonRootObject = new JSONObject(json);
                    JSONObject jObject = jsonRootObject.getJSONObject("message");
                    if (debug)
                        Log.d("message", jObject.toString());
                    status = jObject.getString("status");
                    statusMessage = jObject.getString("message");
                    if (debug)
                        Log.d("statusMessage", statusMessage.toString());
                    if (status.equals("true")) {
                        try {
                            writeDatabase.beginTransaction();
                            //get results array
                            JSONArray jsonArray = jsonRootObject.getJSONArray("results");
                            // Stored rows are deleted only when something came back. An empty
                            // array keeps the old table contents but still returns "true" with
                            // empty lists, which makes refreshResults show the no_result toast.
                            if (jsonArray.length() > 0)
                                writeDatabase.delete("result", null, null);
                            // Each record is stored with all sixteen fields but adds seven display
                            // pairs in a fixed order. For example, two records produce 14 list
                            // rows, with the seven pairs of the first record followed by the seven
                            // of the second.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject result = jsonArray.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put("dcode", result.getString("dcode"));
                                values.put("npcode", result.getString("npcode"));
                                values.put("wcode", result.getString("wcode"));
                                values.put("ward_name", result.getString("ward_name"));
                                values.put("no_candidate", result.getString("no_candidate"));
                                values.put("seat_category", result.getString("seat_category"));
                                values.put("winner_candidate", result.getString("winner_candidate"));
                                values.put("first_runnerup", result.getString("first_runnerup"));
                                values.put("remark", result.getString("remark"));
                                values.put("cancelled_votes", result.getString("cancelled_votes"));
                                values.put("vote_margin", result.getString("vote_margin"));
                                values.put("result", result.getString("result"));
                                values.put("winner_party", result.getString("winner_party"));
                                values.put("runner_party", result.getString("runner_party"));
                                values.put("winner_symbol", result.getString("winner_symbol"));
                                values.put("runner_symbol", result.getString("runner_symbol"));

                                resultLabels.add(getString(R.string.seat_category));
                                resultValues.add(result.getString("seat_category"));

                                resultLabels.add(getString(R.string.winner_candidate));
                                resultValues.add(result.getString("winner_candidate"));

                                resultLabels.add(getString(R.string.winner_party));
                                resultValues.add(result.getString("winner_party"));

                                resultLabels.add(getString(R.string.cancel_vote));
                                resultValues.add(result.getString("cancelled_votes"));

                                resultLabels.add(getString(R.string.vote_margin));
                                resultValues.add(result.getString("vote_margin"));

                                resultLabels.add(getString(R.string.runnerup_candidate));
                                resultValues.add(result.getString("first_runnerup"));

                                resultLabels.add(getString(R.string.runnerup_party));
                                resultValues.add(result.getString("runner_party"));

                                long _id = writeDatabase.insert("result", null, values);
                                if (debug)
                                    Log.d("result :", _id + "");
                                values.clear();
                            }
                            // Committing happens only after every record has parsed. A
                            // JSONException rolls the table back, and the partly filled task lists
                            // are dropped because showResult never adopts them.
                            writeDatabase.setTransactionSuccessful();
                            return "true";
                        } catch (JSONException e) {
                            return e.getMessage();
                        } finally {
                            writeDatabase.endTransaction();
                        }
                    } else {
                        return statusMessage;
                    }
                } else {
                    statusMessage = getResources().getString(R.string.msg_error_service_connection);
                    return statusMessage;
                }
            } catch (Exception e) {
                // Any other failure, including a network or database error, ends here with the
                // generic connection message.
                statusMessage = getResources().getString(R.string.msg_error_service_connection);
                return statusMessage;
            }
        }

        /**
         * Shows Toast message and load results to ListView after completing operation.
         */
        protected void showResult(String result) {
            progressDialog.dismiss();
            // Success is judged by the substring "true". Unlike the dashboard task, this task
            // writes no last_update row, so refreshResults shows whatever time was stored earlier.
            if (result.contains("true")) {
                Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_LONG).show();
                MayorFragment.this.resultLabels = resultLabels;
                MayorFragment.this.resultValues = resultValues;
                refreshResults();
            } else {
                Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // The old results are removed from view before fetching, so a previous selection's
            // data is not shown during or after a failed fetch.
            listView.setAdapter(null);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            showResult(s);
        }
    }

    public MayorFragment() {
    }

    /**
     * Load district names, codes and create adapter.
     */
    private void loadDistricts() {
        try {
            districtNames.clear();
            districtCodes.clear();
            Cursor districtCursor = readDatabase.rawQuery("select * from districts order by dname", null);
            // The prompt entry is added only when at least one district exists. With an empty
            // table both lists stay empty and the spinner has no items.
            if (districtCursor != null && districtCursor.moveToFirst()) {
                districtNames.add(getString(R.string.choose_district));
                districtCodes.add("0");
                do {
                    districtNames.add(districtCursor.getString(districtCursor.getColumnIndex("dname")));
                    districtCodes.add(districtCursor.getString(districtCursor.getColumnIndex("dcode")));
                } while (districtCursor.moveToNext());
            }
            districtCursor.close();
            districtAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, districtNames);
            districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            districtSpinner.setAdapter(districtAdapter);
        } catch (Exception e) {
            Log.d("Error Message", e.getMessage().toString());
        }
    }

    /**
     * Load nagar nikaya names, codes and create adapter.
     */
    private void loadNikayas() {
        try {
            nikayaNames.clear();
            nikayaCodes.clear();
            // The nikaya list is filtered to ward rows of the selected district whose wcode is 0.
            // With the prompt selected, code "0" is used as the filter.
            Cursor nikayaCursor = readDatabase.rawQuery("select * from wards  where dcode = ? and wcode = 0 order by npcode,nn_np_name", new String[]{districtCodes.get(districtSpinner.getSelectedItemPosition())});
            if (nikayaCursor != null && nikayaCursor.moveToFirst()) {
                nikayaNames.add(getString(R.string.choose_nagar_nikaya));
                nikayaCodes.add("0");
                do {
                    nikayaNames.add(nikayaCursor.getString(nikayaCursor.getColumnIndex("ward_name")));
                    nikayaCodes.add(nikayaCursor.getString(nikayaCursor.getColumnIndex("npcode")));
                } while (nikayaCursor.moveToNext());
            }
            nikayaCursor.close();
            nikayaAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, nikayaNames);
            nikayaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nikayaSpinner.setAdapter(nikayaAdapter);
        } catch (Exception e) {
            Log.d("Error Message", e.getMessage().toString());
        }
    }

    /**
     * Clears the results unless both a district and a nagar nikaya are chosen.
     * Otherwise fetches results from api and load it to the ListView.
     */
    private void loadResults() {
        // Position 0 is the prompt entry, so no real district or nikaya has been chosen yet.
        if (districtSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), getString(R.string.choose_district), Toast.LENGTH_SHORT).show();
            // The shown results are cleared and an empty adapter is prepared, so the list goes
            // blank instead of keeping an earlier selection's data.
            resultLabels.clear();
            resultValues.clear();
            resultAdapter = new DetailListAdapter(getActivity(), resultLabels, resultValues);
        } else if (nikayaSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(), getString(R.string.choose_nagar_nikaya), Toast.LENGTH_SHORT).show();
            resultLabels.clear();
            resultValues.clear();
            resultAdapter = new DetailListAdapter(getActivity(), resultLabels, resultValues);
        } else {
            if (connectivityChecker.isNetworkAvailable()) {
                // Codes are looked up by spinner position in the parallel code lists, which relies
                // on the prompt occupying index 0 of both.
                new ResultTask(districtCodes.get(districtSpinner.getSelectedItemPosition()), nikayaCodes.get(nikayaSpinner.getSelectedItemPosition())).execute();
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_error_internet_connection), Toast.LENGTH_SHORT).show();
            }
            // The early return leaves the adapter alone; ResultTask blanks the list in
            // onPreExecute and sets the new adapter in showResult.
            return;
        }
        listView.setAdapter(resultAdapter);
    }

    /**
     * Load results data to the ListView.
     */
    private void refreshResults() {
        try {
            // A fresh adapter is built over whichever lists are current, which after a successful
            // task are the task's own lists.
            resultAdapter = new DetailListAdapter(getActivity(), resultLabels, resultValues);
            listView.setAdapter(resultAdapter);
            lastUpdatedView.setText(readLastUpdated());
            // An empty result after a successful fetch shows the no_result toast.
            if (resultLabels.size() == 0)
                Toast.makeText(getActivity(), getString(R.string.no_result), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.d("Error Message", e.getMessage().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectivityChecker = new NetworkChecker(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        readDatabase = dbHelper.getReadableDatabase();
        writeDatabase = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_mayor, container, false);
        TextView title = (TextView) rootView.findViewById(R.id.fragmentTitle);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("fragmentIndex", "0");
                v.getContext().startActivity(intent);
            }
        });

        lastUpdatedView = (TextView) rootView.findViewById(R.id.lastUpdated);
        lastUpdatedView.setText(readLastUpdated());

        listView = (ListView) rootView.findViewById(R.id.listView);
        districtSpinner = (Spinner) rootView.findViewById(R.id.spinner_choose_district);
        nikayaSpinner = (Spinner) rootView.findViewById(R.id.spinner_choose_nagar_nikaya);

        // Districts are loaded before the listeners are attached; the district listener then fills
        // the nikaya spinner.
        loadDistricts();

        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reloading the nikaya spinner replaces its adapter. If the district has no stored
                // wards, the list is cleared as well.
                loadNikayas();
                if (nikayaNames.isEmpty()) listView.setAdapter(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        nikayaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every nikaya selection goes through loadResults, so picking the prompt clears
                // the list and picking a real entry starts a fetch.
                loadResults();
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
