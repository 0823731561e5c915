package org.ixsadex.airforceleaders;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.ixsadex.airforceleaders.api.ApiManager;
import org.ixsadex.airforceleaders.api.ILeadersMobileApi;
import org.ixsadex.airforceleaders.leadersapi.LeadersApiServer;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the Leaders API replacement, and waiting for the app's server replies, which
 * arrive on the main looper as on a device.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the replacement once per JVM and points the app at it (before ApiManager loads). */
    public static void startServer() {
        LeadersApiServer.start();
    }

    /**
     * Runs the action while the app's API answers every call with the given answer, such as 200
     * with the JSON body "null" as a server or cache may, then gives the app its API back.
     */
    public static void withApiAnswer(final MockResponse answer, Runnable action) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer;
            }
        });
        ApiManager manager = ApiManager.getInstance();
        ILeadersMobileApi api = manager.getLeadersMobileApi();
        ReflectionHelpers.setField(manager, "leadersMobileApi", new Retrofit.Builder().baseUrl(server.url("/api/"))
                .addConverterFactory(GsonConverterFactory.create(manager.getGson())).build().create(ILeadersMobileApi.class));
        try {
            action.run();
        } finally {
            ReflectionHelpers.setField(manager, "leadersMobileApi", api);
            server.shutdown();
        }
    }

    /** The file a download screen looks for in the public Downloads folder, removed. */
    public static File download(String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File f = new File(dir, name);
        f.delete();
        return f;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
