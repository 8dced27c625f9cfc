/*
 * Shows a list of dashboard summaries, first from the local SQLite cache and then refreshed from a
 * web service. onCreateView opens the read and write databases, fills the list from the
 * "dashboards" table and, if a network is available, starts DashboardTask. That task posts to
 * serviceUrl in the background and, on a "true" status, rewrites the "dashboards" table and the
 * single "last_update" row in one transaction. Back on the UI thread, showResult reloads the list
 * from the database. The database handles, status fields and service helpers are shared through
 * BaseDataFragment, so they must be set before either path runs.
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

/**
 * Mayor dashboard fragment.
 */
public class MayorDashboardFragment extends BaseDataFragment {

    protected View rootView;
    /**
     * Shows the stored last-update time; it is set when the view is created and again after every
     * list load, so it catches up once a refresh has committed.
     */
    protected TextView lastUpdatedView;
    ListView listView;
    DashboardAdapter dashboardAdapter;
    /**
     * These four lists run in parallel: index i of each holds the name, pending, win and total
     * values of the same database row, so they are always cleared and filled together.
     */
    private List<String> dashboardNames = new ArrayList<>();
    private List<String> pendingCounts = new ArrayList<>();
    private List<String> winCounts = new ArrayList<>();
    private List<String> totalCounts = new ArrayList<>();

    public MayorDashboardFragment() {
    }

    /**
     * Fetches list of dashboards from api.
     */
    class DashboardTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog;

        public DashboardTask() {
            // The dialog is built from the host activity, so the task has to be created while the
            // fragment is attached, as it is in onCreateView.
            progressDialog = new ProgressDialog(getActivity());
        }

        /**
         * Prepares and executes POST query of fetching dashboards.
         */
        @Override
        protected String doInBackground(Void... params) {
            // Returns "true" on success or else a message that showResult shows as a toast. No
            // exception escapes, because every failure becomes the connection-error string.
            try {
                String json = postUrl(serviceUrl);
                // Any non-200 response skips parsing and reports the generic service-connection
                // error.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonRootObject = new JSONObject(json);
                    JSONObject jObject = jsonRootObject.getJSONObject("message");
                    if (debug)
                        Log.d("message", jObject.toString());
                    status = jObject.getString("status");
                    statusMessage = jObject.getString("message");
                    if (debug)
                        Log.d("statusMessage", statusMessage.toString());
                    // Only the exact string "true" counts as success; any other status returns the
                    // server's own message.
                    if (status.equals("true")) {
                        try {
                            // The delete and all inserts commit together. If a JSONException is
                            // thrown part way through, endTransaction runs without
                            // setTransactionSuccessful, which rolls back, so the old cached rows
                            // survive.
                            writeDatabase.beginTransaction();
                            //get dashboards array
                            JSONArray jsonArray = jsonRootObject.getJSONArray("dashboards");
                            // Clearing the table first makes it mirror the latest response
                            // exactly; a response with an empty "dashboards" array leaves the
                            // table empty.
                            writeDatabase.delete("dashboards", null, null);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject dashboard = jsonArray.getJSONObject(i);
                                ContentValues values = new ContentValues();
                                values.put("pname", dashboard.getString("pname"));
                                values.put("isWard", dashboard.getString("isWard"));
                                values.put("pending", dashboard.getString("pending"));
                                values.put("win", dashboard.getString("win"));
                                values.put("total", dashboard.getString("total"));
                                long _id = writeDatabase.insert("dashboards", null, values);
                                if (debug)
                                    Log.d("dashboards :", _id + "");
                                values.clear();
                            }
                            // last_update is kept as a single row with id 1, which is replaced on
                            // every successful refresh.
                            writeDatabase.delete("last_update", null, null);
                            ContentValues values = new ContentValues();
                            values.put("id", "1");
                            values.put("last_update", currentTimestamp());
                            long _id = writeDatabase.insert("last_update", null, values);
                            if (debug)
                                Log.d("last_update", _id + "");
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
                statusMessage = getResources().getString(R.string.msg_error_service_connection);
                return statusMessage;
            }
        }

        /**
         * Shows Toast message after completing operation.
         */
        protected void showResult(String result) {
            progressDialog.dismiss();
            Toast toast;
            // The check matches "true" anywhere in the string. On success the list is rebuilt from
            // the just-committed table and the server's statusMessage is shown.
            if (result.contains("true")) {
                loadDashboards();
                toast = Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(getActivity(), result, Toast.LENGTH_LONG);
            }
            toast.show();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.please_wait));
            // With outside touches disabled, the dialog stays up until showResult dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            showResult(s);
        }
    }

    /**
     * load dashboard to ListView from database.
     */
    private void loadDashboards() {
        try {
            dashboardNames.clear();
            pendingCounts.clear();
            winCounts.clear();
            totalCounts.clear();
            // Only rows whose isWard is 'N' are shown; any other rows stored by the task are
            // skipped.
            Cursor dashboardsCursor = readDatabase.rawQuery("SELECT * FROM dashboards WHERE isWard = 'N' ", null);
            if (dashboardsCursor != null && dashboardsCursor.moveToFirst()) {
                do {
                    dashboardNames.add(dashboardsCursor.getString(dashboardsCursor.getColumnIndex("pname")));
                    pendingCounts.add(dashboardsCursor.getString(dashboardsCursor.getColumnIndex("pending")));
                    winCounts.add(dashboardsCursor.getString(dashboardsCursor.getColumnIndex("win")));
                    totalCounts.add(dashboardsCursor.getString(dashboardsCursor.getColumnIndex("total")));
                } while (dashboardsCursor.moveToNext());
            }
            dashboardsCursor.close();
            // A new adapter is built over the same four list objects on every load.
            dashboardAdapter = new DashboardAdapter(getActivity(), dashboardNames, pendingCounts, winCounts, totalCounts);
            listView.setAdapter(dashboardAdapter);
            lastUpdatedView.setText(readLastUpdated());
        } catch (Exception e) {
            // Load failures are only logged, and only when debug is on, so the list simply keeps
            // its previous contents.
            if (debug)
                Log.d("Error Message", e.getMessage().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These must be set before loadDashboards or the task touch the databases or the network
        // check.
        connectivityChecker = new NetworkChecker(getActivity());
        dbHelper = new DatabaseHelper(getActivity());
        readDatabase = dbHelper.getReadableDatabase();
        writeDatabase = dbHelper.getWritableDatabase();

        rootView = inflater.inflate(R.layout.fragment_mayor_dashboard, container, false);
        TextView title = (TextView) rootView.findViewById(R.id.fragmentTitle);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title opens HomeActivity with the extra fragmentIndex "0".
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("fragmentIndex", "0");
                v.getContext().startActivity(intent);
            }
        });

        lastUpdatedView = (TextView) rootView.findViewById(R.id.lastUpdated);
        lastUpdatedView.setText(readLastUpdated());
        listView = (ListView) rootView.findViewById(R.id.listView);
        // The cached rows are shown first, so the screen has data even offline. The network
        // refresh then replaces them if it succeeds.
        loadDashboards();
        if (connectivityChecker.isNetworkAvailable()) {
            new DashboardTask().execute();
        } else {
            // When offline, only a short toast is shown and the cached list stays as loaded.
            Toast.makeText(getActivity(), getString(R.string.msg_error_internet_connection), Toast.LENGTH_SHORT).show();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
