package api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit clients for the default and the regional server. Their base URLs are the settings
 * "api.default.url" and "api.regional.url" (system properties); the regional one falls back to
 * the default, which falls back to a server on this machine. Callbacks run on the main thread.
 */
public final class ApiClient {
    private static final String LOCAL_URL = "http://localhost:8080/";

    private ApiClient() {
    }

    public static Retrofit getDefaultClient() {
        return build(System.getProperty("api.default.url", LOCAL_URL));
    }

    public static Retrofit getRegionalClient() {
        // The regional URL falls back to the default setting before the local server, so setting
        // only the default points both clients there.
        return build(System.getProperty("api.regional.url", System.getProperty("api.default.url", LOCAL_URL)));
    }

    private static Retrofit build(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
    }
}
