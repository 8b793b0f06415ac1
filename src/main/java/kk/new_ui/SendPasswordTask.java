/*
 * Sends the recovery password to the stored recovery address by POSTing a form-encoded request off
 * the main thread. onPreExecute shows a progress dialog. doInBackground posts the email, passcode,
 * a fixed name and the app name, and returns the first response line. onPostExecute compares that
 * line with the success text: on a match it shows a dialog whose OK finishes the activity and
 * saves the send time as last_mail_sent; otherwise it shows a failure toast. The task holds the
 * activity for its whole life.
 */
package kk.new_ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import inno.messagelocker.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public  class SendPasswordTask extends AsyncTask<Void, Void, String> {

    private Activity activity;
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    private String password;


    public SendPasswordTask(Activity activity, SharedPreferences prefs, String password) {
        this.activity = activity;
        this.prefs = prefs;
        this.password = password;
    }

    // posts the recovery request and returns the first response line, or "" on failure
    private String postPasswordRequest(String email, String password, String appName) {
        String response = "";
        HttpURLConnection conn = null;

        try {
            // The endpoint can be replaced through the messagelocker.mail_url system property;
            // otherwise the built-in address is used.
            String urlString = System.getProperty("messagelocker.mail_url", "https://www.developer.example/verify/forgetpassword.php");
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            List<Pair> params = new ArrayList<Pair>();
            params.add(new Pair("email", email));
            params.add(new Pair("passcode", password));
            params.add(new Pair("name", "Dear"));
            params.add(new Pair("appname", appName));

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeParams(params));
            writer.flush();
            writer.close();
            os.close();

            // Any non-200 status leaves response empty, which handleResult treats as failure.
            // Exceptions are printed and give the same empty result.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuffer inputLine = new StringBuffer("");
                // Only the first line is read, because the success check in handleResult compares
                // that single line.
                String line = reader.readLine();
                if (line != null)
                    inputLine.append(line);

                reader.close();
                response = inputLine.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also closes the reader's stream when reading failed.
            if (conn != null) conn.disconnect();
        }
        return response;
    }

    private String encodeParams(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Pair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.first.toString(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * The activity finishes from OK, so the recovery screen closes only after the user
     * acknowledges success.
     */
    private void showMessage(final String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(activity.getString(R.string.message));
        alert.setMessage(message);
        alert.setPositiveButton(activity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.finish();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    protected String sendRecoveryMail(Void... voids) {
        // The address is read from prefs at send time, so it is what RecoveryEmailActivity last
        // committed, or empty if nothing was saved.
        return postPasswordRequest(prefs.getString("recovery_mail", ""), password,
                activity.getString(R.string.app_name));
    }

    protected void handleResult(String response) {
        super.onPostExecute(response);

        // This is a case-insensitive match against this exact text. Anything else, including the
        // empty string from a failed request, counts as failure.
        if(response.equalsIgnoreCase("Message has been sent")) {
            showMessage(activity.getString(R.string.password_sent_to_your_mailid));
            // Stored as a decimal string because PasswordRecoverySendActivity reads it with
            // getString and parses it with Long.parseLong.
            prefs.edit().putString("last_mail_sent",""+System.currentTimeMillis()).commit();
        } else {
            Toast.makeText(activity, activity.getString(R.string.sending_failed), Toast.LENGTH_LONG).show();
        }
        // The progress dialog is dismissed after either outcome, while the success dialog stays
        // up.
        progressDialog.dismiss();


    }

    @Override
    protected String doInBackground(Void... voids) {
        return sendRecoveryMail(voids);
    }

    @Override
    protected void onPostExecute(String response) {
        handleResult(response);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // This must run before handleResult, which dismisses the dialog it creates.
        progressDialog = ProgressDialog.show(activity, "",activity.getString(R.string.sending));

    }

}
