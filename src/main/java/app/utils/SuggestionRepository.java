/*
 * Supplies suggestion items. When the network is available it fetches them with a form-encoded
 * POST; otherwise it reads the list the last fetch serialized to a private file. A fetch whose
 * response parses overwrites that cache, so a non-success status caches an empty list. A failed
 * fetch leaves the cache as it was and returns whatever items were collected. The online path
 * always returns a non-null list, while the offline path returns null when no readable cache
 * exists.
 */
package app.utils;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kk.helper.AppHelper;
import kk.security.SuggestionItem;

public class SuggestionRepository {


    /**
     * Joins the pairs as key=value with & between them, URL-encoding both sides in UTF-8. For
     * example, (Method, Suggestion) and (AppName, applications) become
     * Method=Suggestion&AppName=applications. An empty list gives an empty string.
     */
    private static String buildQuery(List<Pair> data) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        boolean first = true;

        for (Pair pair : data) {
            if (first) first = false;
            else query.append("&");

            query.append(URLEncoder.encode(pair.first.toString(), "UTF-8"));
            query.append("=");
            query.append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
        }

        return query.toString();
    }


    // Fetches fresh suggestions when online, otherwise falls back to the cached list
    public static ArrayList<SuggestionItem> loadSuggestions(Activity activity)
    {
        if(AppHelper.isNetworkAvailable(activity))
            return fetchFromServer(activity);
        else
            return loadCache(activity);
    }

    /**
     * Any write error is logged and the file closed; a partly written cache then reads as absent.
     */
    private static void saveCache(ArrayList<SuggestionItem> items, Activity activity)
    {
        FileOutputStream fileStream = null;
        try
        {
            // Uses the same file name that loadCache reads and replaces any earlier cache.
            fileStream = new FileOutputStream(activity.getFilesDir() + "/notification_data");
            ObjectOutputStream out = new ObjectOutputStream(fileStream);
            // writeObject throws unless the list's elements are Serializable.
            out.writeObject(items);
            out.close();
        }
        catch (Exception ex)
        {
            Log.i("Error", ex.toString());
            try { if (fileStream != null) fileStream.close(); } catch (Exception e) { }
        }
    }

    private static ArrayList<SuggestionItem> fetchFromServer(Activity activity)
    {
        ArrayList<SuggestionItem> items = new  ArrayList<SuggestionItem>();
        HttpURLConnection conn = null;
        try {

            // The endpoint comes from the system property messagelocker.suggestion_url when it is
            // set, and otherwise from the built-in default.
            URL url = new URL(System.getProperty("messagelocker.suggestion_url", "https://api.example/mobileAPI/index.php"));
            conn = (HttpURLConnection) url.openConnection();
            // Timeouts are 10 s for reading and 15 s for connecting; a timeout throws into the
            // catch below, so the cache is not rewritten.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            List<Pair> params = new ArrayList<Pair>();
            params.add(new Pair("Method", "Suggestion"));
            params.add(new Pair("AppName", "applications"));


            // The body must be fully written and closed before the status is requested.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            String query = buildQuery(params);
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            String response="";
            // Any status other than 200 leaves the response empty. The JSONObject constructor
            // rejects that, so the method returns the empty list and leaves the cache untouched.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer buffer=new StringBuffer("");
                while ((line=br.readLine()) != null) {
                    buffer.append(line);
                }
                br.close();
                response=buffer.toString();

            }else {
                response="";

            }

            JSONObject jsonObject = new JSONObject(response);
            // Expected shape: output.Result.status, plus output.Suggestion as an array of objects
            // when the status is success.
            JSONObject output = jsonObject.getJSONObject("output");

            JSONObject result = output.getJSONObject("Result");
            String status = result.getString("status");
			Logger.json(response);

            if(status.equals("success")) {
                JSONArray suggestions = output.getJSONArray("Suggestion");
                for (int i = 0; i < suggestions.length(); i++) {

                    JSONObject rowObject = suggestions.getJSONObject(i);
            		SuggestionItem item = new SuggestionItem();
					item.setTitle(rowObject.getString("Title"));
					item.setDescription(rowObject.getString("Description"));
					item.setLink(rowObject.getString("Link"));
					item.setImagePath(rowObject.getString("ImgPath"));
					// Any Notification value other than the string "0" turns the flag on. A
					// missing key in any row throws, which keeps the earlier rows in the returned
					// list but skips the cache write.
					item.setNotification(!rowObject.getString("Notification").equals("0"));
					items.add(item);
                }
            }

            saveCache(items, activity);
        }
        catch(Exception ex)
        {
            Log.i("Error", ex.toString());
        }
        finally
        {
            // Also closes the reader's stream when reading failed.
            if (conn != null) conn.disconnect();
        }
        return items;
    }

    private static ArrayList<SuggestionItem> loadCache(Activity activity)
    {
        FileInputStream fileStream = null;
        try {
            File file = new File(activity.getFilesDir() + "/notification_data");
            if(file.exists()){
            fileStream = new FileInputStream(activity.getFilesDir() + "/notification_data");
            ObjectInputStream inputStream = new ObjectInputStream(fileStream);
            // The cast is unchecked for the element type, so only an object that is not an
            // ArrayList fails here.
            ArrayList<SuggestionItem> items = (ArrayList<SuggestionItem>) inputStream.readObject();
            inputStream.close();
            return items;
            }
        }
        catch (Exception ex)
        {
            // A corrupt or outdated cache throws before the close above.
            try { if (fileStream != null) fileStream.close(); } catch (Exception e) { }
        }
        // Reached when no cache file exists or reading it failed, so offline callers must handle
        // null.
        return null;
    }


}
