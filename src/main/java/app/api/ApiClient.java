/*
 * Builds one OkHttp client and Retrofit instance with these parts: a cookie jar persisted through
 * the app context, a five-minute read timeout, an optional disk cache, and Gson with a Date
 * adapter. Every request passes through intercept, which adds the current user id, client type and
 * device time zone. When a 403 comes back for a request that had no Authorization header,
 * intercept resends it once with the saved session token. The pendingCalls list and the
 * openGroupIds set are both guarded by the pendingCalls monitor. cancelRequests cancels and
 * removes all calls in a group.
 */
package app.api;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.branenex.base.DateConverter;

import requests.PendingCall;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
	public final Retrofit retrofit;
	public final List<PendingCall> pendingCalls = new ArrayList<>();
	/**
	 * Guarded by the pendingCalls lock, not by its own monitor.
	 */
	public final Set<Integer> openGroupIds = new HashSet<>();
	public final OkHttpClient httpClient;

	public final AppContextProvider sessionProvider;
	public int sequence = 1;
	/**
	 * Read once at class load, so later changes to the device's default time zone are not seen by
	 * requests.
	 */
	public static final String defaultTimeZoneId = TimeZone.getDefault().getID();

	public ApiClient(String baseUrl, AppContextProvider sessionProvider, File appCacheDir) {
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		this.sessionProvider = sessionProvider;
		// sessionProvider must be non-null here, since its context backs cookie persistence.
		PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(sessionProvider.getAppContext()));
		OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

		httpClientBuilder
				.cookieJar(cookieJar)
				.readTimeout(5L, TimeUnit.MINUTES)
				.retryOnConnectionFailure(true)
				.addInterceptor(chain -> intercept(chain));
		if (appCacheDir != null) {
			if (!appCacheDir.exists())
				appCacheDir.mkdirs();

			// Upper bound, in bytes, for the HTTP disk cache kept in appCacheDir.
			Cache cache = new Cache(appCacheDir, 102410240L);
			httpClientBuilder.cache(cache);
		}
		httpClient = httpClientBuilder.build();

		// Gson configured with a converter for Date values
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(Date.class, new DateConverter())
				.create();
		retrofit = new Retrofit.Builder()
				.baseUrl(baseUrl)
				.client(httpClient)
				.addConverterFactory(GsonConverterFactory.create(gson))
				.build();
	}

	private Response intercept(Interceptor.Chain chain) throws IOException {
		Request original = chain.request();
		HttpUrl originalHttpUrl = original.url();
		// addQueryParameter appends, so a URL that already carries currentUserId or clientType
		// ends up with both values.
		HttpUrl url = originalHttpUrl.newBuilder()
				.addQueryParameter("currentUserId", "" + PermissionCache.currentUserId)
				.addQueryParameter("clientType", "android")
				.build();

		Request.Builder requestBuilder = original.newBuilder()
				.addHeader("x-timezone-id", defaultTimeZoneId)
				.url(url);

		Request request = requestBuilder.build();

		Response response = chain.proceed(request);
		// A request rejected without an Authorization header is sent once more with the saved token
		if (response.code() == 403 && sessionProvider != null) {
			String authHeader = response.request().header("Authorization");
			if (authHeader == null || authHeader.isEmpty()) {
				String savedToken = sessionProvider.getSessionToken();
				if (savedToken != null && !savedToken.isEmpty()) {
					Request newRequest = response.request().newBuilder().header("Authorization", savedToken).build();
					response.close();
					// Whatever this second attempt returns is passed on, so there is at most one
					// retry per request.
					return chain.proceed(newRequest);
				}
			}
		}

		return response;
	}

	/**
	 * Removes only the first entry with a matching id; an unknown id leaves the list unchanged.
	 */
	public void removeRequest(int requestId) {
		synchronized (pendingCalls) {
			int index = -1;
			for (int idx = 0; idx < pendingCalls.size(); idx++) {
				PendingCall pendingCall = pendingCalls.get(idx);
				if (pendingCall.requestId == requestId) {
					index = idx;
					break;
				}
			}

			if (index >= 0) {
				pendingCalls.remove(index);
			}
		}
	}

	public <T> T create(Class<T> entity) {
		return retrofit.create(entity);
	}

	public void openGroup(int groupId) {
		synchronized (pendingCalls) {
			openGroupIds.add(groupId);
		}
	}

	/**
	 * Cancels and drops every pending call in the group under the same lock used for open group
	 * ids.
	 */
	public void cancelRequests(int groupId) {
		synchronized (pendingCalls) {
			// Removes groupId from the open set before the calls are cancelled.
			openGroupIds.remove(groupId);
			// Rebuilding the list avoids removing entries while iterating, which would throw
			// ConcurrentModificationException.
			List<PendingCall> filteredPendingCalls = new ArrayList<>();
			for (PendingCall pendingCall : pendingCalls) {
				if (pendingCall.groupId == groupId) {
					pendingCall.call.cancel();
				} else {
					filteredPendingCalls.add(pendingCall);
				}
			}

			pendingCalls.clear();
			pendingCalls.addAll(filteredPendingCalls);
		}
	}

	public Retrofit getRetrofit() {
		return retrofit;
	}

	public OkHttpClient getHttpClient() {
		return httpClient;
	}
}
