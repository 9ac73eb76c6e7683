/*
 * Wraps one shared OkHttpClient with 30-second connect, read and write timeouts and sends JSON
 * bodies by asynchronous POST. getInstance builds the client once and hands the same object to all
 * later callers. postJson enqueues a call whose result goes to the caller's Callback or, when none
 * is given, to a default one that only logs.
 */
package com.kk.xx.player;

import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpsClient {
	private final OkHttpClient client;
	/**
	 * volatile so that the double-checked lock in getInstance publishes the fully built instance
	 * to other threads.
	 */
	private static volatile HttpsClient instance;
	private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

	private HttpsClient(boolean trustAllCertificates) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS);

		if (trustAllCertificates) {
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				X509TrustManager trustManager =
						new X509TrustManager() {
							@Override
							public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {}

							@Override
							public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {}

							@Override
							public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
						};
				sslContext.init(null, new TrustManager[]{trustManager}, null);
				builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
				builder.hostnameVerifier(new HostnameVerifier() {

					@Override
					public boolean verify(String s, SSLSession sslSession) {
						return true;
					}
				});
			} catch (NoSuchAlgorithmException | KeyManagementException e) {
				// A setup failure is logged, and the client is still built, without the custom
				// socket factory.
				Log.e("HttpsClient", "Failed to setup SSL context", e);
			}
		}
		client = builder.build();
	}

	/**
	 * Only the first call's flag takes effect; later calls get the existing client whatever they
	 * pass.
	 */
	public static HttpsClient getInstance(boolean trustAllCertificates){
		if (instance == null){
			synchronized (HttpsClient.class){
				if (instance == null){
					instance = new HttpsClient(trustAllCertificates);
				}
			}
		}
		return instance;
	}

	/**
	 * Returns at once: the request runs on OkHttp's dispatcher threads and callbacks arrive there,
	 * not on the calling thread. json must be non-null because toString is called on it.
	 */
	public void postJson(String url, JSONObject json, @Nullable Callback callback) {
		RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();
		Callback callbackToUse = callback == null ? new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e("HttpsClient", "Request failed: " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					// string() reads the whole body into memory, and a body can be consumed only
					// once.
					Log.d("HttpsClient", "Response: " + response.body().string());
				} else {
					Log.e("HttpsClient", "Unexpected code " + response.code());
				}
			}
		} : callback;
		client.newCall(request).enqueue(callbackToUse);
	}
}
