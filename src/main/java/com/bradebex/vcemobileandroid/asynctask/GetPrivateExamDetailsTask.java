/*
 * Looks up a private exam by its key by posting a JSON command to an uploader service, behind an
 * indeterminate, non-cancelable dialog. The background step first asks for the exam in "vce"
 * format. If that yields no JSON object, it repeats the request once without a format. A parsed
 * response object is stored as the task's result data and the task completes with true; otherwise
 * it completes with false, and the base class passes both to the listener.
 */
package com.bradebex.vcemobileandroid.asynctask;

import android.app.ProgressDialog;
import android.content.Context;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.util.HttpUtil;
import com.bradebex.vcemobileandroid.util.PackageUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPrivateExamDetailsTask extends ResultableAsyncTask<Void, Void, Boolean> {

    private static final int STATUS_OK = 200;
    private final String mPrivateExamKey;
    private ProgressDialog mProgressDialog;

    public GetPrivateExamDetailsTask(Context context, String privateExamKey) {
        super(context);
        mPrivateExamKey = privateExamKey;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getContext().getString(R.string.notification_waitWhileLoading));
        mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return getPrivateExam(true);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            mProgressDialog.dismiss();
        } catch (Exception ignore) {
        }
        super.onPostExecute(result);
    }


    /**
     * The recursive call flips vce to false, and the false branch never recurses, so at most two
     * requests are sent.
     */
    private boolean getPrivateExam(boolean vce) {
        boolean result = false;

        String query = buildQuery(vce);
        JSONObject resultData;
        if ((resultData = getPrivateExamObject(query)) != null) {
            setResultData(resultData);
            result = true;
        } else {
            if (vce) {
                result = getPrivateExam(!vce);
            }
        }

        return result;
    }

    /**
     * Returns null on a non-200 status, on any thrown exception or on an unparsable body; only a
     * 200 response whose lines join into a JSON object yields a result.
     */
    private JSONObject getPrivateExamObject(String query) {

        JSONObject result = null;

        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("query", query));

            HttpResponse response = HttpUtil.sendPostQuery(getUploaderUrl(), params);

            if (response.getStatusLine().getStatusCode() == STATUS_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                StringBuilder rawResponseBody = new StringBuilder();

                String inputLine;
                // readLine drops line breaks, so the body is joined without them before it is
                // parsed.
                while ((inputLine = reader.readLine()) != null) {
                    rawResponseBody.append(inputLine);
                }

                result = new JSONObject(rawResponseBody.toString());
            }

        } catch (Exception ignore) {
        }

        return result;
    }

    /**
     * With key k and vce true, the query holds version "1.0", locale "en", cmd "exam:show" and
     * params with password k and format "vce". With vce false, params hold only the password. If
     * building fails, the empty string is returned and still sent as the query.
     */
    private String buildQuery(boolean vce) {

        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", "1.0");
            jsonObject.put("locale", "en");
            jsonObject.put("cmd", "exam:show");

            JSONObject params = new JSONObject();
            params.put("password", mPrivateExamKey);
            if (vce) {
                params.put("format", "vce");
            }

            jsonObject.put("params", params);

            result = jsonObject.toString();

        } catch (JSONException ignore) {
        }

        return result;
    }

    /**
     * The URL is the string read through PackageUtil under the base package name followed by
     * ".uploaderUrl".
     */
    private String getUploaderUrl() {
        return PackageUtil.getStringMeta(getContext(), PackageUtil.getBasePackageName(getContext()).concat(".uploaderUrl"));
    }
}
