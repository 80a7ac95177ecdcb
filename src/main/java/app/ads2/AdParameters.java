package app.ads2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches ad parameters from a server and keeps interstitial timing in default shared preferences:
 * "interstitialAdInterval" in minutes and "interstitialAdShowedDate" in epoch milliseconds.
 */
public class AdParameters {

    private String serverResponse;

    /**
     * Fetch parameters from server
     * @param s include such as packagename
     * @return resulting json
     * @throws IOException
     */
    private String fetchParameters(String s) throws IOException {

        StringBuilder stringBuilder = new StringBuilder();

        // NO_WRAP keeps the encoded credentials on one line, so no line break ends up inside the
        // Authorization header.
        String authString = Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP);
        String auth = "Basic " + authString;

        HttpURLConnection urlConnection = null;

        URL url = new URL("https://server.example/ws/getServerParameters.php");
        urlConnection = (HttpURLConnection) url.openConnection();

        try {
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", auth);

            String postData = "package_name=" + s;

            // Must be set before getOutputStream is called so the connection sends a request body.
            urlConnection.setDoOutput(true);

            // Send the post body
            DataOutputStream wr = new DataOutputStream(
                    urlConnection.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();

            int statusCode = urlConnection.getResponseCode();
            // Any status other than 200 leaves the builder empty, so the method returns "" instead
            // of throwing.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // readLine drops line breaks, so the result is the body's lines joined
                        // with no separator.
                        stringBuilder.append(line);
                    }
                } finally {
                    //VERY important!
                    inputStream.close();
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                }
            }

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Static helper function to read parameter from preferences
     * @param preferences android preferences (optional)
     * @param context android context
     * @return parameter that server might have send
     */
    private static int getInterstitialInterval(SharedPreferences preferences, Context context) {
        
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // -1 means no value was ever saved, and shouldShowInterstitial then never shows an ad.
        return preferences.getInt("interstitialAdInterval", -1);
        
    }

    /**
     * Helper method to get time interstitial ad was last displayed
     *
     * @param preferences af they are different
     * @param context     context
     * @return date
     */
    private static long getInterstitialShowedDate(SharedPreferences preferences, Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // 0 means no display time has been recorded yet.
        return preferences.getLong("interstitialAdShowedDate", 0);

    }

    /**
     * Helper method to save preference for interstitial
     *
     * @param preferences af they are different
     * @param value       time in minutes
     * @param context     context
     */
    private static void saveInterstitialInterval(SharedPreferences preferences, int value, Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("interstitialAdInterval", value);
        editor.apply();
    }

    /**
     * Helper method to save time interstitial ad was last displayed
     *
     * @param preferences af they are different
     * @param value       date
     * @param context     context
     */
    public static void saveInterstitialShowedDate(SharedPreferences preferences, long value, Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("interstitialAdShowedDate", value);
        editor.apply();
    }

    /**
     * Method to check if ads should be shown
     *
     * @param context just context
     * @return show ads
     */
    public static boolean shouldShowInterstitial(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        int time = AdParameters.getInterstitialInterval(preferences, context);
        long lastDisplayed = AdParameters.getInterstitialShowedDate(preferences, context);
        // The first check with nothing stored starts the clock now, so the first interstitial
        // waits a full interval unless the interval is 0.
        if (lastDisplayed == 0) {
            lastDisplayed = System.currentTimeMillis();
            AdParameters.saveInterstitialShowedDate(preferences, lastDisplayed, context);
        }

        // The interval is in minutes and the cast to long keeps the product from overflowing int.
        // For example, an interval of 30 shown at T returns true from T + 1,800,000 ms.
        return (time >= 0 && System.currentTimeMillis() >= lastDisplayed + ((long) time * 60 * 1000));
    }

    /**
     * Load parameters from server
     *
     * @param include package name
     * @throws IOException
     */
    public void loadParameters(String include) throws IOException {

        // If the fetch throws, the previous response is kept.
        serverResponse = fetchParameters(include);

    }

    /**
     * Save parameters from server to android preferences
     *
     * @param context app context
     */
    public void applyInterstitialInterval(Context context) {
        try {
            //server response might be empty, make an exception if so
            int value = new JSONObject(serverResponse).getInt("interstitial_ad_interval");
            // Passing null selects the default preferences, which is the same store
            // shouldShowInterstitial reads.
            AdParameters.saveInterstitialInterval(null, value, context);
        } catch (JSONException e) {
            //do nothing
        }
    }
}
