/*
 * Sends a form-encoded POST and hands back the raw response.
 */
package com.bradebex.vcemobileandroid.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class HttpUtil
{
    public static HttpResponse sendPostQuery(String targetUrl, List<NameValuePair> nameValuePairs)
            throws UnsupportedEncodingException, ClientProtocolException, IOException
    {
        // A new client is built for each call; the pairs are URL-encoded as UTF-8 into the body,
        // and I/O and protocol errors reach the caller uncaught.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(targetUrl);

        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

        return httpClient.execute(httpPost);
    }
}
