/*
 * Runs a first-launch onboarding carousel and starts a background refresh of the local election
 * database. The PreferenceHelper first-time flag picks the path: once it is cleared, onCreate goes
 * straight to HomeActivity and neither the slides nor the sync run. Otherwise a ViewPager shows
 * five slide layouts through SlidePagerAdapter, the page listener redraws the dot indicators and
 * toggles Skip, and Skip, or Next past the last slide, clears the flag and opens HomeActivity.
 * When the database check passes and the network is up, DataSyncTask posts to the service,
 * replaces several tables inside one transaction and reports the result in a toast.
 */
package uk.selteza.uknagarelection;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.selteza.uknagarelection.b.PreferenceHelper;

public class SplashActivity extends MainActivity {

    private ViewPager viewPager;
    private SlidePagerAdapter adapter;
    private LinearLayout layoutDots;
    /**
     * Rebuilt on every page change, with one TextView per slide.
     */
    private TextView[] dots;
    private int[] slideLayouts;
    private Button skipButton;
    private Button nextButton;
    /**
     * Persisted first-launch flag; launchHome clears it.
     */
    private PreferenceHelper onboardingState;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            updateDots(position);

            // Skip is hidden on the last slide; there Next leads to launchHome through its click
            // handler.
            if (position == slideLayouts.length - 1) {

                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.GONE);
            } else {

                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Recreates every dot rather than recolouring, giving each dot the inactive colour at index
     * currentPage and then the current dot the active colour at that index; both colour arrays
     * therefore need an entry for every slide. For page 2 of 5, five dots are drawn and dots[2] is
     * active.
     */
    private void updateDots(int currentPage) {
        dots = new TextView[slideLayouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        layoutDots.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[currentPage]);
            layoutDots.addView(dots[i]);
        }

        // Guards against an empty slide list, where there is no dot to highlight.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    /**
     * Index of the page i steps ahead; from the last page, 4 of 5, a step of 1 gives 5, which is
     * outside the slides.
     */
    private int getOffsetPosition(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * The flag is cleared first so the next start of this activity skips the slides, and finish
     * removes the splash so Back from HomeActivity does not return here.
     */
    private void launchHome() {
        onboardingState.setFirstTimeLaunch(false);
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    private void setStatusBarTransparent() {
        // setStatusBarColor exists only from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
        // needed for the window to paint that colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        onboardingState = new PreferenceHelper(this);


        // Returning users skip both onboarding and sync; the return stops the rest of onCreate
        // from touching views that are never used.
        if (!onboardingState.isFirstTimeLaunch()) {
            launchHome();
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets content draw under the status bar, paired with the transparent status bar
            // colour set below.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        setContentView(R.layout.activity_splash);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        layoutDots = (LinearLayout) findViewById(R.id.layoutDots);
        skipButton = (Button) findViewById(R.id.btn_skip);
        nextButton = (Button) findViewById(R.id.btn_next);

        // Array order sets slide order, and its length drives the dot count, the adapter count and
        // the last-page checks.
        slideLayouts = new int[]{
                R.layout.splash_slide1,
                R.layout.splash_slide2,
                R.layout.splash_slide3,
                R.layout.splash_slide4,
                R.layout.splash_slide5};

        // Drawn up front because onPageSelected is not fired for the initial page.
        updateDots(0);

        setStatusBarTransparent();
        adapter = new SlidePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchHome();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances one page while one remains; on the last slide the target equals the
                // slide count, so the click opens HomeActivity instead.
                int current = getOffsetPosition(1);
                if (current < slideLayouts.length) {
                    viewPager.setCurrentItem(current);
                } else {
                    launchHome();
                }
            }
        });

        // Sync is attempted only when isDatabaseCopied returns true; if district data is missing,
        // the bundled database is copied first. Any exception here is shown as a short toast of
        // its message.
        try {
            if (isDatabaseCopied()) {
                if (!hasDistrictData()) {
                    copyDatabaseFromAssets();
                }
                // Without a network the sync is skipped and the app keeps its existing local data.
                if (networkChecker.isNetworkAvailable())
                    new DataSyncTask().execute();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    e.getMessage().toString(), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * doInBackground runs the network call and database writes off the UI thread, while
     * onPreExecute and onPostExecute show and dismiss the progress dialog on it; the result is
     * "true" on success or error text otherwise.
     */
    class DataSyncTask extends AsyncTask<Void, Void, String> {
        /**
         * Created with the activity as context when the task is constructed, before execute is
         * called.
         */
        private ProgressDialog progressDialog = new ProgressDialog(SplashActivity.this);

        @Override
        protected String doInBackground(Void... voids) {
            return runSync(voids);
        }

        /**
         * statusCode is read right after postRequest, and only HTTP 200 has its body parsed; any
         * other code or any exception, such as a failed request or malformed JSON, returns the
         * service connection error string.
         */
        protected String runSync(Void... voids) {
            try {
                String result = postRequest(serviceUrl);
                if (debug == true) {
                    Log.d("initialisationURL", serviceUrl);
                }
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    JSONObject serverResponse = new JSONObject(result);
                    JSONObject message = serverResponse.getJSONObject("message");
                    if (debug == true) {
                        Log.d("message", message.toString());
                    }
                    // The "status" flag is compared as the string "true". The server's "message"
                    // text is shown to the user on success.
                    status = message.getString("status");
                    statusMessage = message.getString("message");

                    if (debug == true) {
                        Log.d("statusMessage", statusMessage.toString());
                    }
                    // A status other than "true" returns the server message as the result without
                    // touching any table.
                    if (status.equals("true")) {
                        try {
                            // All deletes and inserts share one transaction, so if parsing fails
                            // partway, endTransaction in the finally block runs without
                            // setTransactionSuccessful and rolls back, keeping the previous data.
                            writeDb.beginTransaction();
                            JSONArray districts = serverResponse.getJSONArray("districts");
                            // Districts and wards are cleared only when the response has rows, so
                            // an empty array keeps the old ones; candidate and dashboards below
                            // are cleared unconditionally, so an empty array empties them.
                            if (districts.length() > 0) {
                                writeDb.delete("districts", null, null);
                            }
                            for (int i = 0; i < districts.length(); i++) {
                                JSONObject district = districts.getJSONObject(i);
                                ContentValues districtValues = new ContentValues();
                                // Every field is read with getString; a missing key throws
                                // JSONException and aborts the whole sync through the rollback.
                                districtValues.put("dcode", district.getString("dcode"));
                                districtValues.put("dname", district.getString("dname"));
                                districtValues.put("no_nn", district.getString("no_nn"));
                                districtValues.put("no_npp", district.getString("no_npp"));
                                districtValues.put("no_np", district.getString("no_np"));
                                districtValues.put("no_ward", district.getString("no_ward"));

                                long districtId = writeDb.insert("districts", null, districtValues);
                                if (debug == true) {
                                    Log.d("districts :", districtId + "");
                                }
                                districtValues.clear();
                            }

                            JSONArray wards = serverResponse.getJSONArray("wards");
                            if (wards.length() > 0) {
                                writeDb.delete("wards", null, null);
                            }
                            for (int i = 0; i < wards.length(); i++) {
                                JSONObject ward = wards.getJSONObject(i);
                                ContentValues wardValues = new ContentValues();
                                wardValues.put("dcode", ward.getString("dcode"));
                                wardValues.put("npcode", ward.getString("npcode"));
                                wardValues.put("wcode", ward.getString("wcode"));
                                wardValues.put("nn_np_name",
                                        ward.getString("nn_np_name"));
                                wardValues.put("ward_name", ward.getString("ward_name"));
                                wardValues.put("seat_category", ward.getString("seat_category"));
                                wardValues.put("result", ward.getString("result"));
                                long wardId = writeDb.insert("wards", null, wardValues);
                                if (debug == true) {
                                    Log.d("wards :", wardId + "");
                                }
                                wardValues.clear();
                            }

                            JSONArray candidates = serverResponse.getJSONArray("candidates");
                            writeDb.delete("candidate", null, null);
                            for (int i = 0; i < candidates.length(); i++) {
                                JSONObject candidate = candidates.getJSONObject(i);
                                ContentValues candidateValues = new ContentValues();
                                candidateValues.put("dcode", candidate.getString("dcode"));
                                candidateValues.put("npcode", candidate.getString("npcode"));
                                candidateValues.put("wcode", candidate.getString("wcode"));
                                candidateValues.put("Mayor_President",
                                        candidate.getString("Mayor_President"));
                                candidateValues.put("candname", candidate.getString("candname"));
                                candidateValues.put("candcode", candidate.getString("candcode"));
                                candidateValues.put("cand_pname", candidate.getString("cand_pname"));

                                long candidateId = writeDb.insert("candidate", null, candidateValues);
                                if (debug == true) {
                                    Log.d("candidate :", candidateId + "");
                                }
                                candidateValues.clear();
                            }

                            JSONArray dashboards = serverResponse.getJSONArray("dashboards");
                            writeDb.delete("dashboards", null, null);
                            for (int i = 0; i < dashboards.length(); i++) {
                                JSONObject dashboard = dashboards.getJSONObject(i);
                                ContentValues dashboardValues = new ContentValues();
                                dashboardValues.put("pname", dashboard.getString("pname"));
                                dashboardValues.put("isWard", dashboard.getString("isWard"));
                                dashboardValues.put("pending", dashboard.getString("pending"));
                                dashboardValues.put("win", dashboard.getString("win"));
                                dashboardValues.put("total", dashboard.getString("total"));
                                long dashboardId = writeDb.insert("dashboards", null, dashboardValues);
                                if (debug == true) {
                                    Log.d("dashboards :", dashboardId + "");
                                }
                                dashboardValues.clear();
                            }

                            // last_update keeps a single row with id 1 holding the current
                            // timestamp, replaced on each successful sync.
                            writeDb.delete("last_update", null, null);
                            ContentValues lastUpdate = new ContentValues();
                            lastUpdate.put("id", "1");
                            lastUpdate.put("last_update", currentTimestamp());
                            long updateId = writeDb.insert("last_update", null, lastUpdate);
                            if (debug == true) {
                                Log.d("last_update", updateId + "");
                            }

                            // Marked successful before returning, so the endTransaction in finally
                            // commits instead of rolling back.
                            writeDb.setTransactionSuccessful();
                            return "true";
                        } catch (JSONException ex) {
                            // The parse error text becomes the result and is shown as the toast.
                            return ex.getMessage();
                        } finally {
                            writeDb.endTransaction();
                        }
                    }
                    return statusMessage;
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
         * A result containing "true" counts as success and shows the server message held in
         * statusMessage. Anything else shows the result text itself.
         */
        protected void showResult(String result) {
            // Dismisses the dialog opened in onPreExecute before reporting.
            progressDialog.dismiss();
            Toast toast;
            if (result.contains("true")) {
                toast = Toast.makeText(getApplicationContext(), statusMessage,
                        Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(getApplicationContext(), result,
                        Toast.LENGTH_LONG);
            }
            toast.show();
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    public class SlidePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched for each page that is created.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // position is bounded by getCount, which is the slide count, so it always indexes
            // slideLayouts.
            View view = inflater.inflate(slideLayouts[position], container, false);
            // By the PagerAdapter contract, instantiateItem adds its view to the container itself
            // and returns a key; the view itself serves as the key, which isViewFromObject checks
            // by identity.
            container.addView(view);

            return view;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes a page view that the ViewPager has dropped from its window of kept pages.
            container.removeView(view);
        }

        @Override
        public int getCount() {

            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }
}
