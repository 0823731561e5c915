/*
 * Builds, once per process, the Retrofit client for the leaders API. It combines a lenient Gson
 * that can read lists of RealmString, an OkHttp client with 30-second timeouts, a 5 MB disk cache
 * and three interceptors, and the ILeadersMobileApi proxy over them. Each request passes the
 * offline-cache and auth interceptors, then OkHttp's cache, then the response-cache interceptor on
 * the network side. The two cache interceptors act only when a caller sets the ApplyOfflineCache
 * or ApplyResponseCache header to true. The application context must exist before getInstance is
 * first called, since the cache folder comes from it.
 */
package org.ixsadex.airforceleaders.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmList;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.ixsadex.airforceleaders.AFLeadersApplication;
import org.ixsadex.airforceleaders.model.realmadapters.RealmStringListTypeAdapter;
import org.ixsadex.airforceleaders.model.vo.primitives.RealmString;
import org.ixsadex.airforceleaders.util.NetworkUtil;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class ApiManager
{
    // The system property leaders.root.url points the app at another server, such as the
    // replacement in stubs/leaders-api.
    public static final String LEADERS_ROOT_URL = System.getProperty("leaders.root.url", "https://leaders-api.example/");
    /**
     * Retrofit resolves relative paths such as "guides" under this URL. The root URL needs its
     * trailing slash, as the default has, or "api/" is glued onto its last path segment.
     */
    public static final String LEADERS_API_URL = LEADERS_ROOT_URL + "api/";
    /**
     * Sent as the API_Key header on every request by AuthInterceptor.
     */
    public static final String KEY = "YOUR_API_KEY";


    private static ApiManager instance;

    /**
     * Creates the manager on the first call; later calls return the same instance, so they share
     * one Gson, one HTTP cache and one API proxy.
     */
    public static ApiManager getInstance()
    {
        if (instance == null)
            instance = new ApiManager();

        return instance;
    }

    private Gson gson;

    public Gson getGson()
    {
        return gson;
    }

    private ApiManager()
    {
        // Lenient parsing accepts loosely formed JSON, and the adapter applies only to values
        // declared exactly as RealmList<RealmString>.
        this.gson = new GsonBuilder()
                .setLenient()
                .registerTypeAdapter(new TypeToken<RealmList<RealmString>>(){}.getType(), RealmStringListTypeAdapter.INSTANCE)
                .create();




        // 5 * 1024 * 1024 = 5,242,880 bytes; OkHttp evicts the least recently used entries once
        // the apiResponses folder grows past this.
        final int SIZE_5MB = 5 * 1024 * 1024;

        // As a network interceptor, ResponseCacheInterceptor sits between the cache and the
        // server, so the Cache-Control it writes is what the cache reads when deciding whether to
        // store a response.
        this.httpClientBuilder =
                new OkHttpClient.Builder()
                        .readTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .addNetworkInterceptor(new ResponseCacheInterceptor())
                        .addInterceptor(new OfflineResponseCacheInterceptor())
                        .addInterceptor(new AuthInterceptor())
                        .cache(new Cache(new File(AFLeadersApplication.getAppContext().getCacheDir(), "apiResponses"), SIZE_5MB));

        leadersMobileApi = new Retrofit.Builder()
                .baseUrl(LEADERS_API_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callFactory(httpClientBuilder.build())
                .build()
                .create(ILeadersMobileApi.class);
    }

    private static class ResponseCacheInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Retrofit sends the boolean parameter as "true" or "false". Boolean.valueOf yields
            // true only for "true" in any case, and false when the header is absent.
            if (Boolean.valueOf(chain.request().header("ApplyResponseCache")))
            {
                Timber.i("Response cache applied");
                // Replaces the server's Cache-Control so the cache may store this response and
                // serve it for 60 seconds.
                return chain.proceed(chain.request())
                        .newBuilder()
                        .removeHeader("ApplyResponseCache")
                        .header("Cache-Control", "public, max-age=" + 60)
                        .build();

            }
            Timber.i("Response cache not applied");
            return chain.proceed(chain.request());
        }
    }

    private static class OfflineResponseCacheInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {

            Request request = chain.request();

            // With a network, or without the flag, the request goes out unchanged.
            if (Boolean.valueOf(request.header("ApplyOfflineCache"))) {
                Timber.i("Offline cache applied");
                // Without a network, only-if-cached makes OkHttp answer from the cache, accepting
                // entries up to 2419200 seconds (28 days) stale, or return a 504 when nothing
                // usable is cached.
                if (!NetworkUtil.hasNetwork()) {
                    request = request.newBuilder()
                            .removeHeader("ApplyOfflineCache")
                            .header("Cache-Control", "public, only-if-cached, max-stale=2419200")
                            .build();
                }
            }
            else
                Timber.i("Offline cache not applied");

            return chain.proceed(request);
        }
    }

    private static class AuthInterceptor implements Interceptor
    {
        @Override
        public Response intercept(Chain chain) throws IOException
        {
            // header() replaces any API_Key value already on the request rather than adding a
            // second one.
            Request request = chain.request()
                    .newBuilder()
                    .header("API_Key", KEY)
                    .build();

            return chain.proceed(request);
        }
    }

    private OkHttpClient.Builder httpClientBuilder;



    /**
     * Set once by the constructor and handed out unchanged by the getter.
     */
    ILeadersMobileApi leadersMobileApi = null;

    public ILeadersMobileApi getLeadersMobileApi()
    {
        return leadersMobileApi;
    }


}
