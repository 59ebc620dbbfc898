package net.alromex.android.help;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.w_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.alromex.android.net.NetworkManager;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.TaskRunner;
import net.alromex.protocols.json.messaging.MessageData;
import net.alromex.protocols.json.messaging.ThreadData;

/**
 * Holds the message list for one selected thread, plus the thread list and a loading flag for the
 * screen.
 */
public class MessageViewModel extends AndroidViewModel {

    private final w_2<String> threadId = new w_2<>();
    private final w_2<Boolean> loading = new w_2<>();
    private w_2<List<ThreadData>> threads;
    private w_2<List<MessageData>> messages = new w_2<>();
    private final LiveData<List<MessageData>> visibleMessages;

    public MessageViewModel(Application app) {
        super(app);

        MessageViewModel self = this;

        // reloads the messages whenever the selected thread changes
        visibleMessages = Transformations.a(threadId, threadId -> {
            self.fetchMessages(threadId);
            return messages;
        });

    }

    private void fetchMessages(final String threadId) {
        // A null or empty id sends no request; it shows an empty list and clears the loading flag.
        if (threadId == null || threadId.isEmpty()) {
            messages.p(new ArrayList<MessageData>());
            loading.p(false);
            return;
        }
        loading.n(true);
        TaskRunner.execute(new BackgroundTask<Void, Object>() {

            @Override
            protected Object doInBackground(Void param) throws IOException {
                NetworkManager.ensureReady();
                List<MessageData> data = NetworkManager.requireService().getMessages(threadId).f().a();
                // The result is stored here, so the task itself returns null.
                MessageViewModel.this.messages.n(data);
                return null;
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                MessageViewModel.this.loading.p(false);
            }

            @Override
            protected void onResult(Object resp) {
                super.onResult(resp);
                MessageViewModel.this.loading.p(false);
            }
        });
    }

    public void appendMessage(MessageData msg) {
        // Nothing is appended until a list has loaded. The list is changed in place and the same
        // instance is published again.
        if (messages != null) {
            List<MessageData> current = messages.g();
            if (current != null) {
                current.add(msg);
                messages.p(current);
            }
        }
    }

    public LiveData<List<ThreadData>> getThreads() {
        // Only the first call creates the holder and starts the load; later calls reuse it without
        // reloading.
        if (threads == null) {
            threads = new w_2<>();
            loadThreads();
        }
        return threads;
    }

    private void loadThreads() {
        TaskRunner.execute(new BackgroundTask<Void, List<ThreadData>>() {
            @Override
            protected List<ThreadData> doInBackground(Void param) throws IOException {
                return NetworkManager.requireService().getThreads().f().a();
            }

            @Override
            protected void onResult(List<ThreadData> resp) {
                super.onResult(resp);
                MessageViewModel.this.threads.p(resp);
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
            }
        });
    }

    public LiveData<List<MessageData>> getVisibleMessages() {
        return visibleMessages;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    /**
     * Fetches the current thread again; with no thread set, this clears the list.
     */
    public void refreshMessages() {
        fetchMessages(threadId.g());
    }

    public void setThreadId(String id) {
        threadId.p(id);
    }
}
