/*
 * Base activity that prepares the app's local election-results database and network access, and
 * asks for any missing runtime permissions. onCreate builds a NetworkChecker and a DatabaseHelper
 * and opens read and write handles; the other methods use the readDb field. The helpers check for
 * or copy the bundled database, test whether the districts table has rows, POST to a URL decoded
 * into serviceUrl, and format a display timestamp. HTTP status and error text are reported through
 * the shared statusCode field and an "Error " string prefix rather than exceptions.
 */
package uk.selteza.uknagarelection;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.selteza.uknagarelection.b.DatabaseHelper;
import uk.selteza.uknagarelection.b.NetworkChecker;

public class MainActivity extends AppCompatActivity {

    /**
     * The endpoint is stored Base64-encoded and decoded once, when each activity instance is
     * created.
     */
    String serviceUrl = decodeBase64("aHR0cDovL3NlY3Jlc3VsdC51ay5nb3YuaW4vTlBFbGVjdGlvbjIwMTgvRWxlY3Rpb25XUy5hc214L0luaXRpYWxpc2F0aW9u");

    protected String statusMessage, status;

    protected boolean debug = false;
    protected DatabaseHelper dbHelper;
    protected SQLiteDatabase readDb, writeDb;
    protected NetworkChecker networkChecker;

    protected int statusCode;

    /**
     * The bytes are turned into a String with the platform default charset.
     */
    protected static String decodeBase64(String input) {
        byte[] data = Base64.decode(input, Base64.DEFAULT);
        String text = new String(data);
        return text;
    }

    /**
     * Reads the whole stream line by line and puts '\n' after every line, so non-empty output
     * always ends with a newline and an empty stream gives "". If reading fails partway, the text
     * read so far is returned, and the stream is closed in every case.
     */
    protected String readStream(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder result = new StringBuilder();

        try {
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line).append('\n');
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return result.toString();
    }

    /**
     * Sends a body-less POST and returns the response text, or "Error " plus the exception message
     * on any failure. Callers must tell the two apart by that prefix. statusCode is set before the
     * body is read, so it holds the server's code even when reading the body then fails. If the
     * connection fails before a code arrives, statusCode keeps its earlier value.
     */
    protected String postRequest(String url_string) {
        String response;
        try {
            URL url = new URL(url_string);
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setRequestMethod("POST");
            statusCode = client.getResponseCode();
            if (debug) Log.d("statusCode", statusCode + "");
            InputStream inputStream = new BufferedInputStream(client.getInputStream());
            response = readStream(inputStream);
        } catch (MalformedURLException e) {
            response = "Error " + e.getMessage();
        } catch (ProtocolException e) {
            response = "Error " + e.getMessage();
        } catch (IOException e) {
            response = "Error " + e.getMessage();
        } catch (Exception e) {
            if (debug) Log.e("Exception: ", e.getMessage());
            response = "Error " + e.getMessage();
        }
        return response;
    }

    /**
     * Only checks that the database file exists; its contents are not checked. Any exception while
     * resolving the path is reported as false.
     */
    protected boolean isDatabaseCopied() {
        boolean is_found = false;
        try {
            File dbFile = getBaseContext().getDatabasePath("secmresult.db");
            is_found = dbFile.exists();
        } catch (Exception e) {
        }
        return is_found;
    }

    /**
     * Copies the bundled asset byte for byte into the app's database path in 1 KB chunks. It uses
     * the same file name as DatabaseHelper, so the helper then opens the copied file. read returns
     * -1 at end of stream, which ends the loop.
     */
    protected void copyDatabaseFromAssets() throws IOException {
        InputStream in = getBaseContext().getAssets().open("secmresult.db");
        File dbFile = getBaseContext().getDatabasePath("secmresult.db");
        OutputStream out = new FileOutputStream(dbFile);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Returns false only when the districts query yields zero rows. readDb must already be open,
     * which onCreate does.
     */
    protected boolean hasDistrictData() {
        String[] cols = {"dcode"};
        Cursor cur = readDb.query("districts", cols, null, null, null, null, null);
        if (cur != null && cur.getCount() == 0) {
            cur.close();
            return false;
        }
        cur.close();
        return true;
    }

    /**
     * Produces text shaped like "dd-MMMM-yyyy at hh:mm a": the full English month name and a
     * 12-hour clock with an AM/PM marker, fixed to English whatever the device locale.
     */
    protected String currentTimestamp() {
        Date date = Calendar.getInstance().getTime();

        SimpleDateFormat date_format = new SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH);
        SimpleDateFormat time_format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

        String date_string = date_format.format(date);
        String time_string = time_format.format(date);

        return date_string + " at " + time_string;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used here so the checker does not hold on to this activity.
        networkChecker = new NetworkChecker(getApplicationContext());
        dbHelper = new DatabaseHelper(getBaseContext());
        readDb = dbHelper.getReadableDatabase();
        writeDb = dbHelper.getWritableDatabase();


        // Collects only the permissions that are not yet granted and requests them in one call
        // with request code 11. If all are granted the list is empty and nothing is requested. Any
        // exception is shown to the user as a long toast instead of ending onCreate.
        try {
            List<String> permissions = new ArrayList<>();
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.INTERNET)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.INTERNET);
            }
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_NETWORK_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissions.isEmpty()) {
                android.support.v4.app.ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                        11);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error ::" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
