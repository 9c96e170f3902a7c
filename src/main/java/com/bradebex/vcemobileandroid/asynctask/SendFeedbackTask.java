/*
 * Sends user feedback text, together with account, device and app details, as a form POST to a
 * configured URL, behind an indeterminate, non-cancelable dialog. The task completes with true
 * when the post returns without throwing and false otherwise, and the base class passes that value
 * to the listener.
 */
package com.bradebex.vcemobileandroid.asynctask;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.util.HttpUtil;
import com.bradebex.vcemobileandroid.util.PackageUtil;
import com.bradebex.vcemobileandroid.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendFeedbackTask extends ResultableAsyncTask<Void, Void, Boolean> {
    private final String mFeedbackContent;
    private ProgressDialog mProgressDialog;

    public SendFeedbackTask(Context context, String feedbackContent) {
        super(context);
        mFeedbackContent = feedbackContent;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getContext().getString(R.string.notification_waitWhileSending));
        mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The names of all accounts AccountManager returns are joined with ", " into one field;
        // for example, two accounts a and b give "a, b".
        String emails = StringUtil.join(AccountManager.get(getContext()).getAccounts(), ", ", new StringUtil.GetTextValueCallback<Account>() {
            @Override
            public String getValue(Account item) {
                return item.name;
            }
        });
        // The target URL is looked up through PackageUtil under the base package name followed by
        // ".feedbacksTargetUrl".
        String url = PackageUtil.getStringMeta(getContext(), PackageUtil.getBasePackageName(getContext()).concat(".feedbacksTargetUrl"));

        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("messageBody", mFeedbackContent));
        postData.add(new BasicNameValuePair("emails", emails));
        // Device model, device name, OS release and API level are sent so that each report
        // identifies the platform it came from.
        postData.add(new BasicNameValuePair("model", Build.MODEL));
        postData.add(new BasicNameValuePair("device", Build.DEVICE));
        postData.add(new BasicNameValuePair("androidVersion", Build.VERSION.RELEASE));
        postData.add(new BasicNameValuePair("apiVersion", String.valueOf(Build.VERSION.SDK_INT)));
        postData.add(new BasicNameValuePair("appName", PackageUtil.getBasePackageName(getContext())));
        postData.add(new BasicNameValuePair("appVersionName", PackageUtil.getVersionName(getContext())));
        postData.add(new BasicNameValuePair("appVersionCode", Integer.toString(PackageUtil.getVersionCode(getContext()))));
        // The response is not examined: any returned response counts as success, whatever its
        // status, and only a thrown exception gives false.
        try {
            HttpUtil.sendPostQuery(url, postData);
        } catch (Exception ignore) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            mProgressDialog.dismiss();
        } catch (Exception ignore) {
        }
        super.onPostExecute(result);
    }
}
