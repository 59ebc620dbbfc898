/*
 * Declares the authenticated REST endpoints that Retrofit turns into HTTP requests against the
 * server's /api1 paths. They cover subscriptions and purchases, games against the server,
 * analysis, game database search, tsumego collections, private messaging, user settings and
 * notification polling. Most methods return a Retrofit Call, which the caller runs with execute()
 * or enqueue(). The analysis methods return an RxJava Single instead, so they only run when
 * something subscribes. No method here sets the x-hactarNoAuth header, so RetryAuthInterceptor
 * treats each of these requests as one that needs a logged-in session.
 */
package net.alromex.android.net;

import io.reactivex.Single;

import retrofit2.Call;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import net.alromex.protocols.json.NotifyPollResponse;
import net.alromex.protocols.json.StatisticsData;
import net.alromex.protocols.json.analysis.AnalyseGameRequest;
import net.alromex.protocols.json.analysis.AnalysePositionRequest;
import net.alromex.protocols.json.analysis.AnalysisConfigResponse;
import net.alromex.protocols.json.analysis.AnalysisResponse;
import net.alromex.protocols.json.analysis.AnalysisStartResponse;
import net.alromex.protocols.json.analysis.ScoreRequest;
import net.alromex.protocols.json.analysis.ScoreResponse;
import net.alromex.protocols.json.messaging.MessageData;
import net.alromex.protocols.json.messaging.PrivateMessage;
import net.alromex.protocols.json.messaging.PrivateMessageResponse;
import net.alromex.protocols.json.messaging.ThreadData;
import net.alromex.protocols.json.play.CatalogResponse;
import net.alromex.protocols.json.play.GameEventResponse;
import net.alromex.protocols.json.play.LevelUpdateResponse;
import net.alromex.protocols.json.play.PurchaseReferenceResponse;
import net.alromex.protocols.json.play.PurchaseReferencesFrame;
import net.alromex.protocols.json.play.SubsStoredResponse;
import net.alromex.protocols.json.search.DatabaseStatusResponse;
import net.alromex.protocols.json.search.GameReadResponse;
import net.alromex.protocols.json.search.SearchResultResponse;
import net.alromex.protocols.json.search.SearchStartRequest;
import net.alromex.protocols.json.search.SearchStartResponse;
import net.alromex.protocols.json.session.UpdateUserResponse;
import net.alromex.protocols.json.tsumego.TsumegoCatalogResponse;
import net.alromex.protocols.json.tsumego.TsumegoDownloadResponse;

public interface ApiService {

    @POST("/api1/user/listsubs")
    Call<CatalogResponse> listSubscriptions(@Query("locale") String locale);
    /**
     * The purchase data and its signature go as query parameters rather than a body, so they
     * appear in the request URL.
     */
    @POST("/api1/user/googlesubs")
    Call<SubsStoredResponse> storeGoogleSubs(@Query("id") long id, @Query("data") String data, @Query("sign") String sign);
    /**
     * This shares its path with startGameWithOptions; this variant sends only the game guid, with
     * no move number or position parameters.
     */
    @POST("/api1/play/startgame")
    Call<GameEventResponse> startGameByGuid(@Query("guid") String guid);
    @POST("/api1/play/startgame")
    Call<GameEventResponse> startGameWithOptions(@Query("guid") String guid, @Query("n") int n, @Query("p") String p, @Query("c") String c);
    /**
     * This uses the same play path as playMove but omits p and c, so the server gets only the guid
     * and the move number n.
     */
    @POST("/api1/play/play")
    Call<GameEventResponse> play(@Query("guid") String guid, @Query("n") int n);
    @POST("/api1/play/undo")
    Call<GameEventResponse> undoMove(@Query("guid") String guid, @Query("n") int n);
    /**
     * side is sent as p and coords as c, the same parameter names startGameWithOptions uses.
     */
    @POST("/api1/play/play")
    Call<GameEventResponse> playMove(@Query("guid") String guid, @Query("n") int n, @Query("p") String side, @Query("c") String coords);
    @POST("/api1/play/hints")
    Call<GameEventResponse> requestHints(@Query("guid") String guid);
    @POST("/api1/play/resign")
    Call<GameEventResponse> resign(@Query("guid") String guid);
    @POST("/api1/play/sync")
    Call<GameEventResponse> syncGame(@Query("guid") String guid);
    /**
     * The analysis endpoints return Single, unlike the Call-based methods around them, so their
     * callers compose with RxJava rather than calling execute().
     */
    @POST("/api1/analyse/game")
    Single<AnalysisStartResponse> startGameAnalysis(@Body AnalyseGameRequest request);
    @POST("/api1/analyse/position")
    Single<AnalysisStartResponse> startPositionAnalysis(@Body AnalysePositionRequest request);
    /**
     * Although this is a read, it is declared as POST; the id is placed into the URL path.
     */
    @POST("/api1/analyse/game/{id}")
    Single<AnalysisResponse> getGameAnalysis(@Path("id") String id);
    @POST("/api1/analyse/position/{id}")
    Single<AnalysisResponse> getPositionAnalysis(@Path("id") String id);
    @POST("/api1/analyse/score")
    Single<ScoreResponse> scoreAnalysis(@Body ScoreRequest request);
    @GET("/api1/analyse/config")
    Single<AnalysisConfigResponse> getAnalysisConfig();
    @GET("/api1/search/dbstatus")
    Call<DatabaseStatusResponse> getDatabaseStatus();
    @POST("/api1/search/start")
    Call<SearchStartResponse> startSearch(@Body SearchStartRequest request);
    /**
     * The search id goes into the path of a POST; the request sends no body.
     */
    @POST("/api1/search/result/{id}")
    Call<SearchResultResponse> getSearchResult(@Path("id") String id);
    /**
     * Both the database name and the game id are path segments, so each must be a value that is
     * valid in a URL segment.
     */
    @GET("/api1/search/db/{db}/game/{id}")
    Call<GameReadResponse> readGame(@Path("db") String db, @Path("id") String id);
    @POST("/api1/user/levels")
    Call<LevelUpdateResponse> getLevels(@Query("start") int startLevel);
    @POST("/api1/play/newgame")
    Call<GameEventResponse> startNewGame(@Query("coll") String collection, @Query("level") int level);

    /**
     * EventManagement.uploadCache calls this synchronously with its whole cached event list. Void
     * means any response body is ignored; only the call completing without an IOException counts.
     */
    @POST("/api1/stat/event")
    Call<Void> uploadStats(@Body List<StatisticsData> events);

    @POST("/api1/tsumego/collections")
    Call<TsumegoCatalogResponse> getTsumegoCollections();
    @POST("/api1/tsumego/collection/{id}")
    Call<TsumegoDownloadResponse> downloadTsumegoCollection(@Path("id") String id);

    /**
     * The message travels as the JSON body, while the version, client id, language and type go in
     * the query string.
     */
    @POST("/api1/messaging/post")
    Call<PrivateMessageResponse> postMessage(@Query("v") int apiVersion, @Query("cl") String clientId, @Query("lang") String lang, @Query("type") String mode, @Body PrivateMessage message);
    /**
     * This takes the same query parameters as postMessage, plus the thread id in the path.
     */
    @POST("/api1/messaging/thread/{threadid}/reply")
    Call<PrivateMessageResponse> replyToThread(@Path("threadid") String threadId, @Query("v") int apiVersion, @Query("cl") String clientId, @Query("lang") String lang, @Query("type") String mode, @Body PrivateMessage message);
    @GET("/api1/messaging/threads")
    Call<List<ThreadData>> getThreads();
    /**
     * This returns bare strings rather than ThreadData objects.
     */
    @GET("/api1/messaging/threads/unread")
    Call<List<String>> getUnreadThreads();
    @GET("/api1/messaging/thread/{threadid}/messages")
    Call<List<MessageData>> getThreadMessages(@Path("threadid") String threadId);
    /**
     * The message id fills the {message} path segment.
     */
    @POST("/api1/messaging/message/{message}/markread")
    Call<PrivateMessageResponse> markMessageRead(@Path("message") String id);

    @POST("/api1/user/updateuser")
    Call<UpdateUserResponse> updateUser(@Query("nick") String nickname, @Query("mail") String email);

    @POST("/api1/user/purchases")
    Call<PurchaseReferenceResponse> submitPurchases(@Body PurchaseReferencesFrame frame);

    /**
     * This POST carries no parameters; the server works out the user from the session header that
     * RetryAuthInterceptor adds.
     */
    @POST("/api1/user/notify")
    Call<NotifyPollResponse> pollNotifications();

}
