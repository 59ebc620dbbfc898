/*
 * Keeps a single message of the day in a static in-memory cache backed by a JSON file in app
 * storage, together with the time it arrived. storeMessage replaces or deletes both and posts the
 * message to the one registered listener on the main thread. loadMessage reads the file lazily and
 * hides the message once its show time has passed. handleAction dispatches on the message's action
 * string to open screens, URLs or the first unread feedback thread, and a feedback_response
 * message is removed when a thread is acknowledged.
 */
package net.alromex.android.help;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import access.AccessChecker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import net.alromex.android.AlroMex;
import net.alromex.android.navigation.SelectTsumegoCategoryAct;
import net.alromex.android.net.ApiService;
import net.alromex.android.net.NetworkManager;
import net.alromex.android.tsumego.DownloadTsumegoCollectionAct;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.BundleUtil;
import net.alromex.android.util.TaskRunner;
import net.alromex.protocols.json.messaging.MessageOfDayMsg;
import net.alromex.util.NoObfuscation;

/** Helper class to manage message of the day. */
public class MessageOfTheDay {

    /** Event handler for message events. */
    public interface MessageOfDayListener {
        /** Called after message of the day has arrived. */
        void onMessage(MessageOfDayMsg msg);
    }

    /**
     * Stored as JSON; arrival is the System.currentTimeMillis value taken when the message was
     * stored.
     */
    static class MessageInfo implements NoObfuscation {
        final MessageOfDayMsg msg;
        final long arrival;

        MessageInfo(MessageOfDayMsg msg, long arrival) {
            this.msg=msg;
            this.arrival=arrival;
        }
    }

    /**
     * Guards writes to cachedInfo; reads happen without it.
     */
    private static final Object lock = new Object();
    private static MessageInfo cachedInfo;

    /**
     * Only one listener is held; setting a new one replaces the previous.
     */
    private static MessageOfDayListener listener;

    /** Load message of the day. Null if none. */
    public static MessageOfDayMsg loadMessage(Context context) {
        // The file is read outside the lock and assigned only if the cache is still null, so a
        // message stored meanwhile is not overwritten by older file contents. A missing file
        // leaves the cache null, and the read is retried on the next call.
        if (cachedInfo == null) {
            // Load to memory.
            try {
                MessageInfo info = BundleUtil.loadJson(context, "msgOfTheDayInfo.json", MessageInfo.class);
                synchronized (lock) {
                    if(cachedInfo==null) { // check that message was not added in the mean time
                        cachedInfo=info;
                    }
                }
            } catch (FileNotFoundException fnf) {
                // expected, do nothing
            } catch (IOException e) {
                AlroMex.logWarningWithMessage(e, "Cannot store messages locally");
            }
        }
        MessageInfo info=cachedInfo;
        if(info!=null && info.msg!=null) {
            // Example: arrival 1,000,000 and showTimeMax 60,000 hide the message from time
            // 1,060,000 on; the expired message stays cached and on disk.
            if (info.arrival + info.msg.getShowTimeMax() < System.currentTimeMillis())
                return null;
            return info.msg;
        }
        return null;
    }

    /**
     * Clears only when the given instance is the one registered.
     */
    public static void removeListener(MessageOfDayListener listener) {
        if(MessageOfTheDay.listener == listener)
            MessageOfTheDay.listener = null;
    }

    public static void storeMessage(Context context, final MessageOfDayMsg message) {
        // Null removes both the cache and the file; the listener is still notified, with null.
        if (message == null) {
            synchronized (lock) {
                cachedInfo = null;
            }
            context.deleteFile("msgOfTheDayInfo.json");
        } else {
            // Stamping arrival now means storing the message again restarts its show time.
            MessageInfo info=new MessageInfo(message,System.currentTimeMillis());
            synchronized (lock) {
                cachedInfo = info;
            }
            try {
                BundleUtil.saveJson(context, "msgOfTheDayInfo.json", info);
            } catch (IOException e) {
                AlroMex.logWarningWithMessage(e, "Cannot store messages locally");
            }
        }
        if(listener!=null) {
            // Captures the listener now so the posted call reaches the listener registered at
            // store time.
            final MessageOfDayListener current = listener;
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    current.onMessage(message);
                }
            });
        }
    }

    /**
     * An unexpired message is delivered at once on the calling thread, loaded through the
     * application context.
     */
    public static void setListener(MessageOfDayListener listener) {
        MessageOfTheDay.listener = listener;
        if(listener!=null) {
            MessageOfDayMsg msg=loadMessage(AlroMex.getContext());
            if(msg!=null) {
                MessageOfTheDay.listener.onMessage(msg);
            }
        }
    }

    /**
     * Actions not listed in the switch do nothing.
     */
    public static void handleAction(final Context context) {
        MessageOfDayMsg msg = loadMessage(context);
        if (msg == null)
            return;
        switch (msg.getAction()) {
            case "tsumego_download":
                context.startActivity(new Intent(context, DownloadTsumegoCollectionAct.class));
                break;
            case "purchases":
                AccessChecker accessChecker = AccessChecker.getInstance(context);
                accessChecker.showPurchases(context);
                break;
            case "tsumegos":
                context.startActivity(new Intent(context, SelectTsumegoCategoryAct.class));
                break;
            case "hactar_update": {
                // Open app page in the market
                final String appPackageName = context.getPackageName();
                // Tries the market scheme first and falls back to the web store page when no
                // activity handles it.
                try {
                    AlroMex.openUrl(context, "market://details?id=" + appPackageName);
                } catch (ActivityNotFoundException anfe) {
                    AlroMex.openUrl(context, "https://play.google.com/store/apps/details?id=" + appPackageName);
                }
                break;
            }
            case "open_url": {
                // Reads the URL from the action extras; a missing or empty URL does nothing.
                String url = (String) msg.getActionExtra().get("url");
                if (url != null && url.length() > 0) {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse(url));
                    context.startActivity(urlIntent);
                }
                break;
            }
            case "feedback_response":
                // Fetches unread thread ids in the background and opens FeedbackAct on the first
                // one; with none left, the stale feedback_response message is cleared.
                TaskRunner.execute(new BackgroundTask<Void, List<String>>(context) {
                    @Override
                    protected List<String> doInBackground(Void vo) throws IOException {
                        NetworkManager.ensureReady();
                        ApiService service = NetworkManager.requireService();
                        return service.getUnreadThreads().execute().body();
                    }

                    @Override
                    protected void onPostExecute(List<String> ids) {
                        if (ids != null && ids.size() > 0) {
                            Intent intent = new Intent(context, FeedbackAct.class);
                            intent.putExtra(FeedbackAct.THREAD_EXTRA, ids.get(0));
                            context.startActivity(intent);
                        } else {
                            clearFeedbackResponse(context);
                        }
                    }
                });
                break;
        }
    }

    /** Clear feeback response message. */
    public static void clearFeedbackResponse(Context context) {
        // Works only on an already loaded cache, and removes the message only when its action is
        // feedback_response.
        if (cachedInfo == null)
            return;
        if (cachedInfo.msg.getAction().equals("feedback_response"))
            storeMessage(context, null);
    }
    /**
     * Acknowledging any thread clears a pending feedback_response message.
     */
    public static void onMessageAcknowledged(Context context, String threadId) {
        clearFeedbackResponse(context);
    }
}
