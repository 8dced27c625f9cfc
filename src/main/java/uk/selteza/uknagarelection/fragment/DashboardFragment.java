/*
 * Shows rows of pname with pending, win and total counts from the local dashboards table, and
 * refreshes that table from the remote service. On view creation it opens the database and draws
 * the cached rows at once. If a network is available, it then runs a background task that POSTs to
 * the inherited serviceUrl and parses the JSON reply. In one transaction that task replaces the
 * dashboards rows and the single last_update row. On success the list is rebuilt from the table,
 * so the adapter only ever receives database values.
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
import android.widget.ListView;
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
import uk.selteza.uknagarelection.a.DashboardAdapter;
import uk.selteza.uknagarelection.b.DatabaseHelper;
import uk.selteza.uknagarelection.b.NetworkChecker;

public class DashboardFragment extends BaseDataFragment {
    protected TextView lastUpdatedView;
    protected View rootView;

    ListView listView;
    DashboardAdapter adapter;

    /**
     * Four parallel lists, one entry per dashboard row at the same index, handed together to
     * DashboardAdapter; they are cleared and refilled on each load.
     */
    private List<String> names = new ArrayList<String>();
    private List<String> pendingCounts = new ArrayList<String>();
    private List<String> winCounts = new ArrayList<String>();
    private List<String> totalCounts = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These fields must be set before readLastUpdated and loadDashboard run below, since both
        // read from readDatabase.
        connectivityChecker = new NetworkChecker(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        readDatabase = dbHelper.getReadableDatabase();
        writeDatabase = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_councillor_dashboard, container, false);
        TextView fragmentTitle = (TextView) rootView.findViewById(R.id.fragmentTitle);
        // Tapping the title opens HomeActivity with fragmentIndex passed as the string "0".
        fragmentTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("fragmentIndex", "0");
                v.getContext().startActivity(intent);
            }
        });
        lastUpdatedView = (TextView) rootView.findViewById(R.id.lastUpdated);
        lastUpdatedView.setText(readLastUpdated());
        listView = (ListView)rootView.findViewById(R.id.listView);
        // Cached rows are drawn first, so the list has content offline and while the refresh runs.
        loadDashboard();
        if(connectivityChecker.isNetworkAvailable()){
            new DashboardLoader().execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.msg_error_internet_connection), Toast.LENGTH_SHORT)
                    .show();
        }
        return rootView;
    }

    /**
     * Only rows whose isWard column equals 'W' are listed, and values stay strings as stored. Any
     * exception, such as a missing column, is swallowed and logged only in debug mode.
     */
    private void loadDashboard() {
        try {
            names.clear();
            pendingCounts.clear();
            winCounts.clear();
            totalCounts.clear();
            final String query = "SELECT * FROM dashboards WHERE isWard = 'W' ";
            Cursor cursor = this.readDatabase.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    names.add(cursor.getString(cursor.getColumnIndex("pname")));
                    pendingCounts.add(cursor.getString(cursor.getColumnIndex("pending")));
                    winCounts.add(cursor.getString(cursor.getColumnIndex("win")));
                    totalCounts.add(cursor.getString(cursor.getColumnIndex("total")));
                } while (cursor.moveToNext());
            }
            cursor.close();
            adapter = new DashboardAdapter(getActivity(), names, pendingCounts, winCounts, totalCounts);
            listView.setAdapter(adapter);
            // The label is refreshed here too, so after a successful download it shows the newly
            // written timestamp.
            lastUpdatedView.setText(readLastUpdated());
        } catch(Exception e){
            if (debug)  Log.d("Error Message", e.getMessage().toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * doInBackground runs off the UI thread and does the network and database work. onPreExecute
     * and onPostExecute run on the UI thread and show, then dismiss, a dialog that tapping outside
     * cannot close.
     */
    class DashboardLoader extends AsyncTask<Void, Void, String> {

        /**
         * Built when the task object is constructed, so the fragment must be attached to an
         * activity at that moment.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        protected void onPreExecute(){
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * Returns "true" on success. Otherwise it returns the text to show: the service's message
         * when status is not "true", a JSON error message, or the localized service-connection
         * error for a non-200 status or any other exception.
         */
        protected String doInBackground(Void...params) {
            try {
                final String jsonResponse = postUrl(serviceUrl);
                // postUrl returns an error string instead of throwing, so the stored status code,
                // not the body, decides whether parsing is attempted.
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    // The reply is expected as an object with a "message" object holding "status"
                    // and "message", plus a "dashboards" array of objects with pname, isWard,
                    // pending, win and total.
                    final JSONObject mainObject = new JSONObject(jsonResponse);
                    final JSONObject messageObject = mainObject.getJSONObject("message");
                    if (debug) Log.d("message", messageObject.toString());
                    status = messageObject.getString("status");
                    statusMessage = messageObject.getString("message");
                    if (debug) Log.d("statusMessage", statusMessage.toString());
                    if (status.equals("true")) {
                        try {
                            // The deletes and inserts share one transaction, and
                            // setTransactionSuccessful is reached only after every row and the
                            // timestamp are written. A JSONException partway through the array
                            // therefore rolls back in endTransaction, and the old rows remain.
                            writeDatabase.beginTransaction();
                            final JSONArray dashboards = mainObject.getJSONArray("dashboards");
                            // The table is emptied only after the dashboards array has been found,
                            // so a reply without it leaves the stored rows untouched.
                            writeDatabase.delete("dashboards", null, null);
                            for (int i = 0; i < dashboards.length(); i++) {
                                final JSONObject dashboard = dashboards.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put("pname", dashboard.getString("pname"));
                                values.put("isWard", dashboard.getString("isWard"));
                                values.put("pending", dashboard.getString("pending"));
                                values.put("win", dashboard.getString("win"));
                                values.put("total", dashboard.getString("total"));
                                long id = writeDatabase.insert("dashboards", null, values);
                                if(debug) Log.d("dashboards :", id+"");
                                values.clear();
                            }
                            // last_update is kept as one row with id 1, holding the local time of
                            // this refresh rather than any time sent by the server.
                            writeDatabase.delete("last_update", null, null);
                            ContentValues values = new ContentValues();
                            values.put("id", "1");
                            values.put("last_update", currentTimestamp());
                            long id = writeDatabase.insert("last_update", null, values);
                            if (debug) Log.d("last_update", id+"");
                            writeDatabase.setTransactionSuccessful();
                            return "true";
                        } catch (final JSONException e) {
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
            } catch (Exception err) {
                statusMessage = getResources().getString(R.string.msg_error_service_connection);
                return statusMessage;
            }
        }

        protected void onPostExecute(final String result) {
            progressDialog.dismiss();
            Toast toast;
            // Success is detected by the result containing "true". The list is then reloaded from
            // the database, and the service's status message is shown instead of the result.
            if (result.contains("true")){
                loadDashboard();
                toast = Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(getActivity(), result, Toast.LENGTH_LONG);
            }
            toast.show();
        }
    }
}
