package net.alromex.android.net;

import a4.e_2;

import i7.b_2;

import java.util.List;

import l7.a_2;
import l7.o_2;
import l7.s_2;
import l7.t_2;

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

/**
 * Declares no x-hactarNoAuth header. RetryAuthInterceptor therefore logs in before these calls
 * when no session exists, and may retry them after a new login.
 */
public interface ApiService {

    @o_2("/api1/user/listsubs")
    b_2<CatalogResponse> listSubscriptions(@t_2("locale") String locale);
    @o_2("/api1/user/googlesubs")
    b_2<SubsStoredResponse> storeGoogleSubs(@t_2("id") long id, @t_2("data") String data, @t_2("sign") String sign);
    /**
     * startGameByGuid and startGameWithOptions share this path; the second one also sends n, p and
     * c.
     */
    @o_2("/api1/play/startgame")
    b_2<GameEventResponse> startGameByGuid(@t_2("guid") String guid);
    @o_2("/api1/play/startgame")
    b_2<GameEventResponse> startGameWithOptions(@t_2("guid") String guid, @t_2("n") int n, @t_2("p") String p, @t_2("c") String c);
    /**
     * play and playMove share this path; playMove adds p and c.
     */
    @o_2("/api1/play/play")
    b_2<GameEventResponse> play(@t_2("guid") String guid, @t_2("n") int n);
    @o_2("/api1/play/undo")
    b_2<GameEventResponse> undoMove(@t_2("guid") String guid, @t_2("n") int n);
    @o_2("/api1/play/play")
    b_2<GameEventResponse> playMove(@t_2("guid") String guid, @t_2("n") int n, @t_2("p") String side, @t_2("c") String coords);
    @o_2("/api1/play/hints")
    b_2<GameEventResponse> requestHints(@t_2("guid") String guid);
    @o_2("/api1/play/resign")
    b_2<GameEventResponse> resign(@t_2("guid") String guid);
    @o_2("/api1/play/sync")
    b_2<GameEventResponse> syncGame(@t_2("guid") String guid);
    @o_2("/api1/analyse/game")
    e_2<AnalysisStartResponse> startGameAnalysis(@a_2 AnalyseGameRequest request);
    @o_2("/api1/analyse/position")
    e_2<AnalysisStartResponse> startPositionAnalysis(@a_2 AnalysePositionRequest request);
    /**
     * Each {id} placeholder must match the name given to its path parameter.
     */
    @o_2("/api1/analyse/game/{id}")
    e_2<AnalysisResponse> getGameAnalysis(@s_2("id") String id);
    @o_2("/api1/analyse/position/{id}")
    e_2<AnalysisResponse> getPositionAnalysis(@s_2("id") String id);
    @o_2("/api1/analyse/score")
    e_2<ScoreResponse> scoreAnalysis(@a_2 ScoreRequest request);
    @l7.f_2("/api1/analyse/config")
    e_2<AnalysisConfigResponse> getAnalysisConfig();
    @l7.f_2("/api1/search/dbstatus")
    b_2<DatabaseStatusResponse> getDatabaseStatus();
    @o_2("/api1/search/start")
    b_2<SearchStartResponse> startSearch(@a_2 SearchStartRequest request);
    @o_2("/api1/search/result/{id}")
    b_2<SearchResultResponse> getSearchResult(@s_2("id") String id);
    @l7.f_2("/api1/search/db/{db}/game/{id}")
    b_2<GameReadResponse> readGame(@s_2("db") String db, @s_2("id") String id);
    @o_2("/api1/user/levels")
    b_2<LevelUpdateResponse> getLevels(@t_2("start") int startLevel);
    @o_2("/api1/play/newgame")
    b_2<GameEventResponse> startNewGame(@t_2("coll") String collection, @t_2("level") int level);

    /**
     * Receives the EventCache. EventManagement clears it and deletes stats.log only after this
     * call returns without an IOException.
     */
    @o_2("/api1/stat/event")
    b_2<Void> uploadStats(@a_2 List<StatisticsData> events);

    @o_2("/api1/tsumego/collections")
    b_2<TsumegoCatalogResponse> getTsumegoCollections();
    @o_2("/api1/tsumego/collection/{id}")
    b_2<TsumegoDownloadResponse> downloadTsumegoCollection(@s_2("id") String id);

    /**
     * Sends the same v, cl, lang and type fields as NoAuthApi.sendFeedback, but through the path
     * that requires a login.
     */
    @o_2("/api1/messaging/post")
    b_2<PrivateMessageResponse> postMessage(@t_2("v") int apiVersion, @t_2("cl") String clientId, @t_2("lang") String lang, @t_2("type") String mode, @a_2 PrivateMessage message);
    @o_2("/api1/messaging/thread/{threadid}/reply")
    b_2<PrivateMessageResponse> replyToThread(@s_2("threadid") String threadId, @t_2("v") int apiVersion, @t_2("cl") String clientId, @t_2("lang") String lang, @t_2("type") String mode, @a_2 PrivateMessage message);
    @l7.f_2("/api1/messaging/threads")
    b_2<List<ThreadData>> getThreads();
    @l7.f_2("/api1/messaging/threads/unread")
    b_2<List<String>> getUnreadThreads();
    @l7.f_2("/api1/messaging/thread/{threadid}/messages")
    b_2<List<MessageData>> getThreadMessages(@s_2("threadid") String threadId);
    @o_2("/api1/messaging/message/{message}/markread")
    b_2<PrivateMessageResponse> markMessageRead(@s_2("message") String id);

    @o_2("/api1/user/updateuser")
    b_2<UpdateUserResponse> updateUser(@t_2("nick") String nickname, @t_2("mail") String email);

    @o_2("/api1/user/purchases")
    b_2<PurchaseReferenceResponse> submitPurchases(@a_2 PurchaseReferencesFrame frame);

    @o_2("/api1/user/notify")
    b_2<NotifyPollResponse> pollNotifications();

}
