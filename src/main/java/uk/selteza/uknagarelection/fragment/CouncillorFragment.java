/*
 * Lets the user narrow an election lookup through three cascading spinners (district, nagar
 * nikaya, ward) filled from local SQLite tables, then fetches that ward's results over the network
 * and shows them as title/value rows. Each spinner's names list is paired index for index with a
 * codes list whose slot 0 is a prompt coded "0", so a selected position maps straight to a code.
 * Picking a district reloads the nikayas, picking a nikaya reloads the wards and checks the
 * selection, and picking a ward checks it again. A complete selection starts ResultFetchTask,
 * which caches the rows in the result table and hands its lists back for display.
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

public class CouncillorFragment extends BaseDataFragment {
    protected View rootView;

    /**
     * Shows the result rows; its adapter is rebuilt on every change rather than updated in place.
     */
    ListView listView;
    DetailListAdapter adapter;

    /**
     * Shows the readLastUpdated text, set when the view is built and again after each successful
     * fetch.
     */
    protected TextView lastUpdatedView;

    Spinner districtSpinner;
    Spinner nikayaSpinner;
    Spinner wardSpinner;

    ArrayAdapter<String> districtAdapter;
    ArrayAdapter<String> nikayaAdapter;
    ArrayAdapter<String> wardAdapter;

    /**
     * Rows shown in listView, seven title/value pairs per result; ResultFetchTask replaces these
     * references outright on success, so the adapter has to be rebuilt to show them.
     */
    private List<String> resultTitles = new ArrayList<String>();
    private List<String> resultValues = new ArrayList<String>();
    /**
     * Each names list pairs by index with the codes list after it; both are cleared and refilled
     * together and get a prompt entry coded "0" only when the query returns rows.
     */
    private List<String> districtNames = new ArrayList<String>();
    private List<String> districtCodes = new ArrayList<String>();
    private List<String> nikayaNames = new ArrayList<String>();
    private List<String> nikayaCodes = new ArrayList<String>();
    private List<String> wardNames = new ArrayList<String>();
    private List<String> wardCodes = new ArrayList<String>();

    /**
     * Address that ResultFetchTask posts the selected codes to through postQuery, worked out once
     * when the fragment instance is created.
     */
    protected String resultUrl = decodeBase64("aHR0cDovL3NlY3Jlc3VsdC51ay5nb3YuaW4vTlBFbGVjdGlvbjIwMTgvRWxlY3Rpb25XUy5hc214L1Jlc3VsdA==");

    /**
     * Fills the district spinner from every row of the districts table sorted by dname. Example:
     * two rows sorted as A, B give names [prompt, A, B] and codes ["0", codeA, codeB], so position
     * 2 selects codeB. With no rows both lists stay empty and no prompt is added.
     */
    private void loadDistricts() {
        try {
            // Cleared before the query so repeated calls never append duplicates.
            districtNames.clear();
            districtCodes.clear();

            Cursor cursor = readDatabase.rawQuery("select * from districts order by dname",null);
            if (cursor != null && cursor.moveToFirst()) {
                // Added only once a row exists, which keeps index 0 as the placeholder and puts
                // real rows from index 1.
                districtNames.add(getString(R.string.choose_district));
                districtCodes.add("0");
                do {
                    districtNames.add(cursor.getString(cursor.getColumnIndex("dname")));
                    districtCodes.add(cursor.getString(cursor.getColumnIndex("dcode")));
                } while (cursor.moveToNext());
            }
            cursor.close();

            districtAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,districtNames);
            districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            districtSpinner.setAdapter(districtAdapter);
        }
        catch(Exception ex) {
            // Any failure is only logged, and the method returns without rethrowing.
            Log.d("Error Message",ex.getMessage().toString());
        }
    }

    /**
     * Rows in wards with wcode 0 stand for a nagar nikaya itself, so this lists the nikayas of the
     * selected district in npcode then nn_np_name order, using ward_name as the label and npcode
     * as the code.
     */
    private void loadNikayas() {
        try {
            nikayaNames.clear();
            nikayaCodes.clear();

            // The district code is looked up by spinner position, which relies on the index
            // pairing built in loadDistricts.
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

            nikayaAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,nikayaNames);
            nikayaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nikayaSpinner.setAdapter(nikayaAdapter);
        }
        catch(Exception ex) {
            Log.d("Error Message",ex.getMessage().toString());
        }
    }

    /**
     * Lists the real wards (wcode other than 0) of the selected district and nikaya in wcode
     * order, with the prompt coded "0" at index 0.
     */
    private void loadWards() {
        try {
            wardNames.clear();
            wardCodes.clear();

            // Both codes come from the current spinner positions, so loadNikayas must already have
            // run for the present district.
            Cursor cursor = readDatabase.rawQuery("select * from wards  where dcode = ? and npcode = ? and wcode != 0 order by wcode",new String[]{districtCodes.get(districtSpinner.getSelectedItemPosition()), nikayaCodes.get(nikayaSpinner.getSelectedItemPosition())});
            if (cursor != null && cursor.moveToFirst()) {
                wardNames.add(getString(R.string.choose_ward));
                wardCodes.add("0");
                do {
                    wardNames.add(cursor.getString(cursor.getColumnIndex("ward_name")));
                    wardCodes.add(cursor.getString(cursor.getColumnIndex("wcode")));
                } while (cursor.moveToNext());
            }
            cursor.close();

            wardAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item,wardNames);
            wardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            wardSpinner.setAdapter(wardAdapter);
        }
        catch(Exception ex) {
            Log.d("Error Message",ex.getMessage().toString());
        }
    }

    /**
     * Checks the three spinners in cascade order, and the first one still on its prompt gets a
     * toast and an empty list. Only a full selection goes to the network, and then the method
     * returns early, leaving listView to ResultFetchTask.
     */
    private void showResults() {
        if (districtSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(),getString(R.string.choose_district),Toast.LENGTH_SHORT).show();
            resultTitles.clear();
            resultValues.clear();
            adapter = new DetailListAdapter(getActivity(), resultTitles, resultValues);
        }
        else if (nikayaSpinner.getSelectedItemPosition() <= 0) {
            Toast.makeText(getActivity(),getString(R.string.choose_nagar_nikaya),Toast.LENGTH_SHORT).show();
            resultTitles.clear();
            resultValues.clear();
            adapter = new DetailListAdapter(getActivity(), resultTitles, resultValues);
        }
        else if (wardSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getActivity(),getString(R.string.choose_ward),Toast.LENGTH_SHORT).show();
            resultTitles.clear();
            resultValues.clear();
            adapter = new DetailListAdapter(getActivity(), resultTitles, resultValues);
        }
        else {
            // Without a network the current list is left as it is and only a toast is shown.
            if (connectivityChecker.isNetworkAvailable()) {
                // Sends the three codes found by position; for example positions (2, 1, 3) send
                // districtCodes[2], nikayaCodes[1] and wardCodes[3].
                new ResultFetchTask(districtCodes.get(districtSpinner.getSelectedItemPosition()), nikayaCodes.get(nikayaSpinner.getSelectedItemPosition()), wardCodes.get(wardSpinner.getSelectedItemPosition())).execute();
                return;
            }
            else {
                Toast.makeText(getActivity(),getString(R.string.msg_error_internet_connection),Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Reached only from the prompt branches, which show their empty adapter.
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds the list from the fragment's result lists, which onPostExecute has just swapped in,
     * and refreshes the last-updated text.
     */
    private void refreshResults() {
        try {
            adapter = new DetailListAdapter(getActivity(),resultTitles,resultValues);
            listView.setAdapter(adapter);
            lastUpdatedView.setText(readLastUpdated());
            // An empty results array from the server leaves no rows, so the user is told there is
            // no result.
            if (resultTitles.size() == 0) {
                Toast.makeText(getActivity(),getString(R.string.no_result),Toast.LENGTH_SHORT).show();
            }
        }
        catch(Exception ex) {
            Log.d("Error Message",ex.getMessage().toString());
        }
    }

    /**
     * Runs one result query. The UI is cleared and a dialog shown, the POST and the database
     * writes run off the main thread, and onPostExecute decides from the returned string whether
     * to show the new rows.
     */
    class ResultFetchTask extends AsyncTask<Void,Void,String> {
        /**
         * Built with the fragment's activity when the task is constructed, so the task must be
         * created while the fragment is attached.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        private String districtCode,nikayaCode,wardCode;
        // Filled in the background, these replace the shown lists only once the fetch succeeds.
        private List<String> resultTitles = new ArrayList<String>();
        private List<String> resultValues = new ArrayList<String>();

        ResultFetchTask(String districtCode,String nikayaCode,String wardCode) {
            this.districtCode = districtCode;
            this.nikayaCode = nikayaCode;
            this.wardCode = wardCode;
        }

        @Override
        protected void onPreExecute() {
            // Emptied first, so a failed fetch leaves no stale rows from an earlier ward.
            listView.setAdapter(null);
            progressDialog.setMessage(getString(R.string.please_wait));
            // Touches outside do not close the dialog; it stays until onPostExecute dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * Returns "true" on success, or else the text to show: the server's own message when it
         * reports failure, a JSON error message, or the service-connection string. It writes the
         * inherited status and statusMessage fields, which onPostExecute reads later.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                String result = postQuery(resultUrl,districtCode,this.nikayaCode,this.wardCode);
                // responseCode holds the status that postQuery left, and only HTTP 200 is parsed.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject = new JSONObject(result);
                    // Expected shape: a top-level object whose "message" object holds "status" and
                    // "message", plus a "results" array of per-ward rows.
                    JSONObject jsonMessage = jsonObject.getJSONObject("message");

                    if (debug) Log.d("message",jsonMessage.toString());
                    status = jsonMessage.getString("status");
                    statusMessage = jsonMessage.getString("message");
                    if (debug) Log.d("statusMessage",statusMessage.toString());

                    // status is compared as the text "true", not as a JSON boolean.
                    if (status.equals("true")) {
                        try {
                            // The delete and all inserts share one transaction, so a parse error
                            // partway through also rolls back the delete.
                            writeDatabase.beginTransaction();

                            JSONArray jsonArray = jsonObject.getJSONArray("results");
                            // Old cached rows are dropped only when new ones arrived; an empty
                            // array leaves the result table as it was and gives an empty display.
                            if (jsonArray.length() > 0) writeDatabase.delete("result",null,null);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put("dcode", jsonObject.getString("dcode"));
                                values.put("npcode",jsonObject.getString("npcode"));
                                values.put("wcode",jsonObject.getString("wcode"));
                                values.put("ward_name",jsonObject.getString("ward_name"));
                                values.put("no_candidate",jsonObject.getString("no_candidate"));
                                values.put("seat_category",jsonObject.getString("seat_category"));
                                values.put("winner_candidate",jsonObject.getString("winner_candidate"));
                                values.put("first_runnerup",jsonObject.getString("first_runnerup"));
                                values.put("remark",jsonObject.getString("remark"));
                                values.put("cancelled_votes",jsonObject.getString("cancelled_votes"));
                                values.put("vote_margin",jsonObject.getString("vote_margin"));
                                values.put("result",jsonObject.getString("result"));
                                values.put("winner_party",jsonObject.getString("winner_party"));
                                values.put("runner_party",jsonObject.getString("runner_party"));
                                values.put("winner_symbol",jsonObject.getString("winner_symbol"));
                                values.put("runner_symbol",jsonObject.getString("runner_symbol"));

                                // Seven title/value pairs per result row in a fixed order, so two
                                // results give fourteen list rows.
                                resultTitles.add(getString(R.string.seat_category));
                                resultValues.add(jsonObject.getString("seat_category"));
                                resultTitles.add(getString(R.string.winner_candidate));
                                resultValues.add(jsonObject.getString("winner_candidate"));
                                resultTitles.add(getString(R.string.winner_party));
                                resultValues.add(jsonObject.getString("winner_party"));
                                resultTitles.add(getString(R.string.cancel_vote));
                                resultValues.add(jsonObject.getString("cancelled_votes"));
                                resultTitles.add(getString(R.string.vote_margin));
                                resultValues.add(jsonObject.getString("vote_margin"));
                                resultTitles.add(getString(R.string.runnerup_candidate));
                                resultValues.add(jsonObject.getString("first_runnerup"));
                                resultTitles.add(getString(R.string.runnerup_party));
                                resultValues.add(jsonObject.getString("runner_party"));

                                // insert returns the new row id, or -1 on failure, and the id is
                                // only logged when debug is on.
                                long id = writeDatabase.insert("result", null, values);
                                if (debug) Log.d("result :", id + "");
                                values.clear();
                            }

                            // Marks the transaction for commit; endTransaction in the finally
                            // block then commits it, even though the return comes first.
                            writeDatabase.setTransactionSuccessful();

                            return "true";
                        }
                        catch (JSONException e) {
                            // The transaction was not marked successful here, so endTransaction
                            // rolls it back and the exception text becomes the message.
                            return e.getMessage();
                        }
                        finally {
                            // Runs on every exit from the inner try, including the returns and any
                            // non-JSON exception that goes on to the outer catch.
                            writeDatabase.endTransaction();
                        }
                    }
                    else {
                        return statusMessage;
                    }
                }
                else {
                    // A non-200 reply falls through to return this generic message.
                    statusMessage = getResources().getString(R.string.msg_error_service_connection);
                }
            }
            catch(Exception ex) {
                statusMessage = getResources().getString(R.string.msg_error_service_connection);
            }
            return statusMessage;
        }

        /**
         * On failure only the returned text is toasted and the emptied list stays empty.
         */
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // contains, not equals: any returned text that holds "true" counts as success.
            if (result.contains("true")) {
                // On success the toast shows the server's statusMessage, not the result string.
                Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_LONG).show();
                // The task's lists replace the fragment's, and refreshResults then builds the
                // adapter over them.
                CouncillorFragment.this.resultTitles = resultTitles;
                CouncillorFragment.this.resultValues = resultValues;
                refreshResults();
            }
            else {
                Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets up the inherited network checker and database handles before anything loads, since
     * loadDistricts queries readDatabase and the task writes through writeDatabase.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        connectivityChecker = new NetworkChecker(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        readDatabase = dbHelper.getReadableDatabase();
        writeDatabase = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_councillor, container, false);
        lastUpdatedView = (TextView) rootView.findViewById(R.id.lastUpdated);
        lastUpdatedView.setText(readLastUpdated());

        TextView toHome = (TextView) rootView.findViewById(R.id.fragmentTitle);
        toHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reopens HomeActivity with fragmentIndex "0", sent as a String like the other
                // screens' links.
                Intent intent = new Intent(CouncillorFragment.this.getActivity(), HomeActivity.class);
                intent.putExtra("fragmentIndex", "0");
                v.getContext().startActivity(intent);
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listView);
        districtSpinner  = (Spinner) rootView.findViewById(R.id.spinner_choose_district);
        nikayaSpinner = (Spinner) rootView.findViewById(R.id.spinner_choose_nagar_nikaya);
        wardSpinner = (Spinner) rootView.findViewById(R.id.spinner_choose_ward);

        // Districts are loaded before the listeners are attached; the nikaya and ward spinners
        // stay empty until a district selection runs loadNikayas.
        loadDistricts();

        districtSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadNikayas();
                // A district with no nikaya rows leaves nikayaNames empty, so the earlier results
                // are taken off the screen.
                if (nikayaNames.isEmpty()) listView.setAdapter(null);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        nikayaSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Wards are reloaded first so that showResults reads the ward spinner of the new
                // nikaya.
                loadWards();
                showResults();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        wardSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every ward pick, the prompt included, goes through the same checks before any
                // fetch.
                showResults();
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
