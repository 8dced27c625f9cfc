/*
 * Shared base for fragments that show stored data and refresh it over HTTP. It holds the database
 * handles, the connectivity checker and the last request's results, and subclasses fill these in.
 * Its helpers read the stored last-update label, format the current time, and send POST requests
 * whose reply is read into a string. Subclasses must assign readDatabase before calling
 * readLastUpdated. The POST helpers store the HTTP status in responseCode for the caller to check
 * afterwards. Failures are never thrown; they come back as "Error " followed by the exception
 * message.
 */
package uk.selteza.uknagarelection.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import uk.selteza.uknagarelection.R;
import uk.selteza.uknagarelection.b.DatabaseHelper;
import uk.selteza.uknagarelection.b.NetworkChecker;

public class BaseDataFragment extends Fragment {

    /**
     * When true, status codes, exceptions and other intermediate values are written to the Android
     * log; in this code it gates nothing but logging.
     */
    protected boolean debug = false;

    protected SQLiteDatabase readDatabase;
    protected SQLiteDatabase writeDatabase;
    protected DatabaseHelper dbHelper;
    protected NetworkChecker connectivityChecker;
    /**
     * Set by postQuery and postUrl to the HTTP status of their request and read by callers after
     * the call returns, so it always reflects whichever request finished last.
     */
    protected int responseCode;
    protected String statusMessage;
    protected String status;
    // Service endpoint, stored Base64-encoded
    String serviceUrl = decodeBase64("aHR0cDovL3NlY3Jlc3VsdC51ay5nb3YuaW4vTlBFbGVjdGlvbjIwMTgvRWxlY3Rpb25XUy5hc214L0luaXRpYWxpc2F0aW9u");

    /**
     * Uses the platform Base64 DEFAULT flags and builds the result from the decoded bytes with the
     * platform default charset.
     */
    protected static String decodeBase64(String encodedString){
        byte[] decoded = Base64.decode(encodedString, Base64.DEFAULT);
        return new String(decoded);
    }

    /**
     * Returns the localized "last updated" label, a space, and the last_update value of the first
     * row by id. It returns an empty string when the table is empty or the query throws.
     */
    protected String readLastUpdated(){
        String lastUpdatedText = "";
        try {
            Cursor cursor = readDatabase.query("last_update", new String[] { "last_update" },
                    null, null, null, null, "id ASC");
            if (cursor != null && cursor.moveToFirst()) {
                lastUpdatedText = getString(R.string.last_updated)+ " " + cursor.getString(cursor.getColumnIndex("last_update"));
            }
            cursor.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return lastUpdatedText;
    }

    /**
     * Formats the current local time as a two-digit day, full month name and four-digit year
     * joined by hyphens, then " at " and a 12-hour time with an AM/PM marker. Locale.ENGLISH keeps
     * the month name and marker in English whatever the device locale.
     */
    protected String currentTimestamp() {
        final Date now = Calendar.getInstance().getTime();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH);
        final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        return dateFormat.format(now) +" at "+ timeFormat.format(now);
    }

    /**
     * Collects every line with a '\n' appended, so a non-empty result ends in a newline. A read
     * error returns whatever was gathered so far, and the stream is closed in every case.
     */
    protected String readStream(InputStream inputStream){
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        StringBuilder response = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null)
                response.append(line).append('\n');
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response.toString();
    }

    /**
     * Sends the three codes as a URL-encoded form body and returns the reply text. The read
     * timeout is 10 seconds and the connect timeout is 15 seconds.
     */
    protected String postQuery(String address, String dcode, String npcode, String wcode){
        try  {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("wcode", wcode)
                    .appendQueryParameter("npcode", npcode)
                    .appendQueryParameter("dcode", dcode);
            // With values 1, 2 and 3 this gives wcode=1&npcode=2&dcode=3, each value
            // percent-encoded, and it is written to the request body as UTF-8.
            String query = builder.build().getEncodedQuery();
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8")
            );
            bufferedWriter.write(query);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            connection.connect();
            // The status is read before the body, so it is recorded even when getInputStream then
            // throws for an error status and the call returns an "Error " string.
            responseCode = connection.getResponseCode();
            if(debug) Log.d("statusCode", ""+responseCode);
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            return readStream(inputStream);
        } catch(MalformedURLException error) {
            return "Error "+ error.getMessage();
        } catch(ProtocolException error) {
            return "Error "+ error.getMessage();
        } catch(IOException error){
            return "Error "+ error.getMessage();
        } catch(Exception error) {
            if(debug) Log.e("Exception: ",error.getMessage());
            return "Error "+ error.getMessage();
        }
    }

    /**
     * Sends a POST with no body and with default timeouts. getResponseCode opens the connection
     * implicitly, and the status is stored before the body is read.
     */
    protected String postUrl(String address){
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            responseCode = connection.getResponseCode();
            if(debug) Log.d("statusCode", ""+responseCode);
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            return readStream(inputStream);
        } catch(MalformedURLException error) {
            return "Error "+ error.getMessage();
        } catch(ProtocolException error) {
            return "Error "+ error.getMessage();
        } catch(IOException error){
            return "Error "+ error.getMessage();
        } catch(Exception error) {
            if(debug) Log.e("Exception: ",error.getMessage());
            return "Error "+ error.getMessage();
        }
    }
}
