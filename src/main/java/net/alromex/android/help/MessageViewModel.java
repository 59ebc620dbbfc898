/*
 * Holds the help-message threads and the messages of one selected thread as LiveData for the UI.
 * Calling setThreadId feeds the switchMap in the constructor, which runs fetchMessages and hands
 * back the shared messages LiveData. fetchMessages loads the list on a TaskRunner background task
 * and sets the loading flag around it. getThreads builds and loads its LiveData only on the first
 * call. appendMessage adds to the list already in memory without a network call.
 */
package net.alromex.android.help;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.alromex.android.net.NetworkManager;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.TaskRunner;
import net.alromex.protocols.json.messaging.MessageData;
import net.alromex.protocols.json.messaging.ThreadData;

public class MessageViewModel extends AndroidViewModel {

    private final MutableLiveData<String> threadId = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private MutableLiveData<List<ThreadData>> threads;
    private MutableLiveData<List<MessageData>> messages = new MutableLiveData<>();
    private final LiveData<List<MessageData>> visibleMessages;

    public MessageViewModel(Application app) {
        super(app);

        MessageViewModel self = this;

        // reloads the messages whenever the selected thread changes
        visibleMessages = Transformations.switchMap(threadId, threadId -> {
            self.fetchMessages(threadId);
            return messages;
        });

    }

    /**
     * Clears the list for a null or empty id with setValue, so that path must run on the main
     * thread; the background path has to use postValue instead.
     */
    private void fetchMessages(final String threadId) {
        if (threadId == null || threadId.isEmpty()) {
            messages.setValue(new ArrayList<MessageData>());
            loading.setValue(false);
            return;
        }
        loading.postValue(true);
        TaskRunner.execute(new BackgroundTask<Void, Object>() {

            @Override
            protected Object doInBackground(Void param) throws IOException {
                NetworkManager.ensureReady();
                List<MessageData> data = NetworkManager.requireService().getThreadMessages(threadId).execute().body();
                // postValue is needed because this runs off the main thread; observers get the
                // list later on the main thread.
                MessageViewModel.this.messages.postValue(data);
                return null;
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                MessageViewModel.this.loading.setValue(false);
            }

            @Override
            protected void onPostExecute(Object resp) {
                MessageViewModel.this.loading.setValue(false);
            }
        });
    }

    /**
     * Adds to the current list in place and sets it again so observers are notified; does nothing
     * while no list has been loaded yet.
     */
    public void appendMessage(MessageData msg) {
        if (messages != null) {
            List<MessageData> current = messages.getValue();
            if (current != null) {
                current.add(msg);
                messages.setValue(current);
            }
        }
    }

    /**
     * The first call creates the LiveData and starts a single load; later calls return the same
     * object without reloading.
     */
    public LiveData<List<ThreadData>> getThreads() {
        if (threads == null) {
            threads = new MutableLiveData<>();
            loadThreads();
        }
        return threads;
    }

    private void loadThreads() {
        TaskRunner.execute(new BackgroundTask<Void, List<ThreadData>>() {
            @Override
            protected List<ThreadData> doInBackground(Void param) throws IOException {
                return NetworkManager.requireService().getThreads().execute().body();
            }

            @Override
            protected void onPostExecute(List<ThreadData> resp) {
                MessageViewModel.this.threads.setValue(resp);
            }

            @Override
            protected void onError(Exception e) {
                // On failure threads keeps no value, and getThreads will not retry because the
                // LiveData already exists.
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
     * Calls fetchMessages directly with the current id, skipping the switchMap, which only reacts
     * to a change of id.
     */
    public void refreshMessages() {
        fetchMessages(threadId.getValue());
    }

    public void setThreadId(String id) {
        threadId.setValue(id);
    }
}
