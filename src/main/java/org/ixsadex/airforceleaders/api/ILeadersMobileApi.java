/*
 * Declares the leaders API endpoints as Retrofit calls, with paths relative to
 * ApiManager.LEADERS_API_URL and bodies converted by ApiManager's Gson. Most GET methods take two
 * boolean headers that switch on ApiManager's offline and response caching for that call; the
 * notification endpoints and the latest motivational message carry neither. Each method returns an
 * unexecuted Call that the caller runs with execute or enqueue.
 */
package org.ixsadex.airforceleaders.api;

import java.util.List;

import okhttp3.ResponseBody;

import org.ixsadex.airforceleaders.model.vo.categories.Protocol;
import org.ixsadex.airforceleaders.model.vo.categories.ProtocolCategory;
import org.ixsadex.airforceleaders.model.vo.guides.Guide;
import org.ixsadex.airforceleaders.model.vo.library.AppList;
import org.ixsadex.airforceleaders.model.vo.library.LibraryItem;
import org.ixsadex.airforceleaders.model.vo.messages.Message;
import org.ixsadex.airforceleaders.model.vo.motivationalmessages.MotivationalMessage;
import org.ixsadex.airforceleaders.model.vo.notifications.NotificationRegisterRequest;
import org.ixsadex.airforceleaders.model.vo.notifications.NotificationRegisterResponse;
import org.ixsadex.airforceleaders.model.vo.notifications.SubscriptionRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ILeadersMobileApi
{

    /**
     * applyOfflineCache true lets the call be served from disk when there is no network.
     * applyResponseCache true lets a fresh response be cached for 60 seconds.
     */
    @GET("library/lists")
    Call<List<AppList>> getLibraryLists(
            @Header("ApplyOfflineCache") boolean applyOfflineCache,
            @Header("ApplyResponseCache") boolean applyResponseCache
    );

    /**
     * type becomes the type query parameter; Retrofit leaves the parameter out when the value is
     * null.
     */
    @GET("library/items")
    Call<List<LibraryItem>> getLibraryItems(
            @Header("ApplyOfflineCache") boolean applyOfflineCache,
            @Header("ApplyResponseCache") boolean applyResponseCache,
            @Query("type") String type
    );


    /**
     * str is sent as text with no formatting applied. Each distinct value gives a distinct URL and
     * so its own cache entry.
     */
    @GET("leadershipmessages")
    Call<List<Message>> getLeadershipMessages(
            @Header("ApplyOfflineCache") boolean applyOfflineCache,
            @Header("ApplyResponseCache") boolean applyResponseCache,
            @Query("publishedOrUpdatedAfter") String str
    );


    /**
     * It carries no cache headers. Since OkHttp's cache is keyed by URL, a different cb value
     * never matches an earlier cached response.
     */
    @GET("motivationalmessages/latest")
    Call<MotivationalMessage> getLatestMotivationalMessages(@Query("cb") String uniqueCallId);

    @GET("motivationalmessages")
    Call<List<MotivationalMessage>> getMotivationalMessages(
            @Header("ApplyOfflineCache") boolean applyOfflineCache,
            @Header("ApplyResponseCache") boolean applyResponseCache
    );


    @GET("guides")
    Call<List<Guide>> getGuides(
            @Header("ApplyOfflineCache") boolean applyOfflineCache,
            @Header("ApplyResponseCache") boolean applyResponseCache
    );


    @GET("protocols/categories")
    Call<List<ProtocolCategory>> getProtocolCategories(
            @Header("ApplyOfflineCache") boolean applyOfflineCache,
            @Header("ApplyResponseCache") boolean applyResponseCache
    );

    @GET("protocols")
    Call<List<Protocol>> getProtocols(
            @Header("ApplyOfflineCache") boolean applyOfflineCache,
            @Header("ApplyResponseCache") boolean applyResponseCache,
            @Query("type") String card
    );


    /**
     * The request object is sent as a JSON body and autoSubscribeToTopics as a query flag.
     */
    @POST("notifications/register")
    Call<NotificationRegisterResponse> register(@Body NotificationRegisterRequest request, @Query("autoSubscribeToTopics") boolean autoSubscribeToTopics);

    /**
     * The reply is returned raw as ResponseBody, which the caller must close after reading.
     */
    @POST("notifications/subscriptions")
    Call<ResponseBody> setSubscriptions(@Body SubscriptionRequest request, @Query("removeExistingSubscriptions") boolean removeExistingSubscriptions);

    /**
     * Retrofit URL-encodes userId into the path segment.
     */
    @GET("notifications/subscriptions/{userId}")
    Call<List<String>> getSubscriptions(@Path("userId") String userId);

    //DELETE with a request body
    @HTTP(method = "DELETE", path = "notifications/subscriptions", hasBody = true)
    Call<ResponseBody> deleteSubscriptions(@Body SubscriptionRequest request);

}
