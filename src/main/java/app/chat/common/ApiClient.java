/*
 * Builds one shared Retrofit client. Its OkHttp stack adds the session's Authorization header to
 * requests that lack one, then passes every call through LogSwitch's logger. getInstance rebuilds
 * the client whenever the configured base URL differs from the one it was built with. Services
 * created before a rebuild keep pointing at the old server. Replies are parsed with Gson, and
 * calls can be returned as RxJava 2 types.
 */
package app.chat.common;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** Retrofit on the server's base URL; the session's token goes with every request that has none. */
public class ApiClient {
    public static ApiClient instance;
    public final Retrofit retrofit;

    public ApiClient(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            // A header already set on the call is kept as is. The token is only checked for being
            // non-empty here; the header value itself comes from RequestOptions.
            if (request.header("Authorization") == null && StringUtils.isNotEmpty(UserSession.getAccessToken())) {
                request = request.newBuilder().header("Authorization", RequestOptions.getAuthorization()).build();
            }
            return chain.proceed(request);
        }).addInterceptor(LogSwitch::log)
                .build();
        retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /** A new client when the server setting has changed. */
    public static synchronized ApiClient getInstance() {
        String baseUrl = RequestOptions.getBaseUrl();
        // The rebuild compares the full URL string, including any trailing slash, against the
        // Retrofit base URL.
        if (instance == null || !instance.retrofit.baseUrl().toString().equals(baseUrl)) {
            instance = new ApiClient(baseUrl);
        }
        return instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }
}
