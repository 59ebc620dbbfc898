/*
 * Feedback screen: a spinner lists reply threads behind a leading "new thread" entry, a
 * RecyclerView shows the selected thread's messages, and the send button posts the typed text plus
 * optional SGF text through a background task. The thread id and SGF text come from intent extras
 * on first creation and from saved state afterwards. setThreadId keeps the field and
 * MessageViewModel in step, and the view model's LiveData drive the message list, the thread
 * spinner and the progress bar. Switching threads, stopping the screen and a successful send each
 * mark the thread's unread messages as read on the server.
 */
package net.alromex.android.help;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.BasicTwolineRowBinding;
import app.ui.binding.FeedbackBinding;
import app.ui.binding.MessageBinding;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import access.UserSession;
import app.diagram.DiagramCursor;
import net.alromex.android.AlroMex;
import net.alromex.android.board.Board;
import net.alromex.android.net.ApiService;
import net.alromex.android.net.NetworkManager;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.BaseActivity;
import net.alromex.android.util.TaskRunner;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.messaging.Attachment;
import net.alromex.protocols.json.messaging.MessageData;
import net.alromex.protocols.json.messaging.ThreadData;
import net.alromex.sgf.Variation;
import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.property.ValueFigure;

public class FeedbackAct extends BaseActivity {
	public static String SGF_TEXT_EXTRA = "net.alromex.a.help.sgftext";
	public static String THREAD_EXTRA = "net.alromex.a.help.thread";

	/**
	 * Saved-state keys reuse the extra key strings; they go into the state bundle rather than the
	 * intent, so they do not clash.
	 */
	protected static String STATE_SGF_TEXT = "net.alromex.a.help.sgftext";
	protected static String STATE_THREAD_ID = "net.alromex.a.help.thread";
	protected UserSession user;
	protected String sgfText ="";
	/**
	 * Kept so onDestroy can cancel a send that is still running.
	 */
	protected SendFeedbackTask sendTask;

	/**
	 * Null stands for the "new thread" entry, i.e. no existing thread selected.
	 */
	protected String threadId=null;
	private MessageViewModel viewModel;
	private FeedbackBinding binding;

    private ArrayAdapter<ThreadData> threadAdapter;

    private final MessageAdapter messageAdapter=new MessageAdapter();

	/**
	 * Observer of the visible-message LiveData; scrolls by the list's bottom coordinate so the
	 * newest messages come into view after the list is replaced.
	 */
	private void onMessagesLoaded(List<MessageData> messages) {
		messageAdapter.submitList(messages);
		markMessagesRead(messages);
		RecyclerView rw = binding.messageList;
		rw.smoothScrollBy(0, rw.getBottom());
	}

	void markMessagesRead(List<MessageData> messages) {
		for(MessageData msg : messages) {
			if(msg.isRead()) {
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlroMex.initActivity(this);
		binding = FeedbackBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		viewModel = new ViewModelProvider(this).get(MessageViewModel.class);
		user=AlroMex.getDataStore();
		// Restored state wins over intent extras; a null SGF text becomes "" so later code can
		// call isEmpty on it.
		if(savedInstanceState!=null) {
			// restore data
			sgfText=savedInstanceState.getString(STATE_SGF_TEXT);
			threadId=savedInstanceState.getString(STATE_THREAD_ID);
			if(sgfText==null)
				sgfText="";
		} else {
			// First creation: Intent.EXTRA_TEXT pre-fills the edit box; sgfText may become null
			// here if the extra is absent, which the check before showSgf handles.
			Bundle b=getIntent().getExtras();
			if(b!=null) {
				String presetText=b.getString(Intent.EXTRA_TEXT);
				binding.feedbackEdit.setText(presetText);
				sgfText =b.getString(SGF_TEXT_EXTRA);
				threadId=b.getString(THREAD_EXTRA);
			}
		}
		binding.messageList.setLayoutManager(new LinearLayoutManager(this));
		binding.messageList.setAdapter(messageAdapter);
		viewModel.getVisibleMessages().observe(this,this::onMessagesLoaded);
		viewModel.getLoading().observe(this,this::onLoadingChanged);
		binding.feedbackSend.setOnClickListener(this::onSendClick);
        // The adapter is created with resource id 0, so both views are inflated here from the
        // two-line row binding; getView delegates so the closed spinner looks like a drop-down
        // row.
        threadAdapter = new ArrayAdapter<ThreadData>(this,0) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                BasicTwolineRowBinding b;
                // Reuses a recycled row by binding to it instead of inflating a new one.
                if (convertView == null) {
                    b = BasicTwolineRowBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
                } else {
                    b = BasicTwolineRowBinding.bind(convertView);
                }
                ThreadData item = getItem(position);
                String firstMessage = item.getFirstMessage();
				b.row1.setText(firstMessage);
                // A start time of 0, as used by the "new thread" entry, leaves the second line
                // empty.
                if (item.getStarted() > 0) {
                    String started = DateFormat.getInstance().format(item.getStarted());
					b.row2.setText(started);
                } else {
					b.row2.setText("");
                }

                return b.getRoot();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getDropDownView(position, convertView, parent);
            }
        };
        threadAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.messageThreadList.setAdapter(threadAdapter);
        binding.messageThreadList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The "new thread" entry has a null id and is routed to onNothingSelected, which
				// clears the thread.
				ThreadData item = threadAdapter.getItem(position);
				if(item.getThreadId()!=null) {
					// Reacts only to a real change: switching from "t1" to "t2" first marks "t1"
					// read, then loads "t2".
					if(!item.getThreadId().equals(threadId)) {
						if(threadId!=null)
							markThreadRead(threadId);
						setThreadId(item.getThreadId());
					}
				} else {
					onNothingSelected(parent);
				}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
				setThreadId(null);
            }
        });
		viewModel.getThreads().observe(this,this::onThreadsLoaded);
		// Pushes the restored or intent-supplied thread id into the view model so its messages
		// start loading.
		setThreadId(threadId);

		// The board stays hidden unless showSgf parses the text and makes it visible.
		binding.feedbackBoard.setVisibility(View.GONE);
		if(sgfText!=null && !sgfText.isEmpty()) {
			showSgf(binding.feedbackBoard,sgfText);
		}
	}

	void setThreadId(String threadId) {
		this.threadId = threadId;
		viewModel.setThreadId(threadId);
	}

	/**
	 * Prepends a synthetic entry with null id and start 0, so position 0 is always "new thread"
	 * and the real threads follow.
	 */
	private void onThreadsLoaded(List<ThreadData> threadData) {
		List<ThreadData> data=new ArrayList<>();
		data.add(new ThreadData(null,0,getString(R.string.feedback_thread_new)));
		data.addAll(threadData);
        threadAdapter.clear();
        threadAdapter.addAll(data);
        binding.messageThreadSelection.setVisibility(data.size()==0 ? View.GONE : View.VISIBLE);
		// Reselects the current thread by id; Objects.equals lets a null threadId match the entry
		// at index 0, and setSelection is called only when the position differs.
		for(int i = 0; i< data.size(); i++) {
			ThreadData m = data.get(i);
			if(Objects.equals(m.getThreadId(), threadId)) {
				if(binding.messageThreadList.getSelectedItemPosition()!=i) {
					binding.messageThreadList.setSelection(i);
				}
				break;
			}
		}
    }

    private void onSendClick(View view) {
		sendMessage();
	}

	/**
	 * Sender and contact default to empty strings when there is no session or no profile.
	 */
	private void sendMessage() {
		String sender ="";
		String contact ="";
		if(user!=null) {
			sender = user.name;
			if(user.profile!=null)
				contact = user.profile.contact;
		}
		String msg= binding.feedbackEdit.getText().toString();
		// Typing exactly "crashnow" throws a test RuntimeException instead of sending.
		if(msg.equals("crashnow")) {
			throw new RuntimeException("Test exception");
		}
		// Not silent, so a successful result is appended to the list and the success dialog is
		// shown.
		sendTask=new SendFeedbackTask(false);
		// Parameter order must match the indices read in SendFeedbackTask.doInBackground: sender,
		// contact, text, SGF text, thread id.
		TaskRunner.execute(new String[] {sender, contact, msg, sgfText, threadId},sendTask);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a send task still referenced when the screen is destroyed.
		if(sendTask!=null) {
			sendTask.cancel();
		}
	}

	/**
	 * Loads SGF into a board, limits the view to the first node's figure area when one exists,
	 * turns on coordinates, moves the cursor to the root variation's last node and only then shows
	 * the board; on a read or parse error the board keeps its previous visibility.
	 */
	static void showSgf(Board board, String sgf) {
		try {
			board.setSgf(sgf);
			DiagramCursor cursor = board.getCursor();
			Variation root = cursor.getGame().getRoot();
			ValueFigure vf = root.getNodeAt(0).getValueFigure();
			if(vf!=null) {
				board.setFixedArea(vf.getVisibleArea());
			}
			board.setShowCoordinates(true);
			cursor.jumpTo(root.getLastNode());
			board.setVisibility(View.VISIBLE);
		} catch (IOException e) {
		} catch (SGFReadError sgfReadError) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Used to lock the send button and text field while a send is running.
	 */
	void setInputEnabled(boolean enable) {
		binding.feedbackSend.setEnabled(enable);
		binding.feedbackEdit.setEnabled(enable);
	}
	
	public void showSendFailedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.feedback_execution_fail_msg)
		.setPositiveButton(R.string.dialog_error_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setTitle(R.string.feedback_execution_fail_title);
		dialog.show();
	}
	
	/**
	 * Marks the current thread read before confirming; pressing OK closes the screen.
	 */
	public void showSendSuccessDialog() {
		markThreadRead(threadId);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.feedback_execution_ok_msg)
		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK button
				FeedbackAct.this.finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setTitle(R.string.feedback_execution_ok_title);
		dialog.show();
	}

	/**
	 * With a null id it returns at once. Otherwise it clears a pending feedback_response message
	 * of the day, takes the currently visible messages on the calling thread, and in the
	 * background marks each unread message of that thread read with one request per message, then
	 * asks the view model to refresh. If no messages are loaded yet, only the message of the day
	 * is cleared.
	 */
	void markThreadRead(final String threadId) {
		if(threadId==null)
			return;
		MessageOfTheDay.onMessageAcknowledged(this,threadId);
		final List<MessageData> messages = viewModel.getVisibleMessages().getValue();
		if(messages==null)
			return;
		TaskRunner.execute(new BackgroundTask<Void, Object>() {
			@Override
			protected Object doInBackground(Void vo) throws IOException {
				NetworkManager.ensureReady();
				ApiService service= NetworkManager.requireService();
				for(MessageData msg : messages) {
					if(threadId.equals(msg.getThreadId()) && !msg.isRead()) {
						service.markMessageRead(msg.getMessageId()).execute();
					}
				}
				viewModel.refreshMessages();
				return null;
			}
		});
	}

	void showProgress() {
		binding.feedbackProgressBar.setVisibility(View.VISIBLE);
		setInputEnabled(false);
	}
	
	void hideProgress() {
		binding.feedbackProgressBar.setVisibility(View.GONE);
		setInputEnabled(true);
	}
	
	/**
	 * Background send; with silent set, success only hides the progress bar without updating the
	 * list or showing a dialog.
	 */
	private class SendFeedbackTask extends BackgroundTask<String[], MessageData> {
		boolean silent;
		
		SendFeedbackTask(boolean silent) {
			super(FeedbackAct.this);
			this.silent=silent;
		}

		@Override
		protected MessageData doInBackground(String[] params) throws IOException {
			return NetworkManager.sendPrivateMessage(context, params[0], params[1], params[2], params[3], params[4]);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress();
		}
		
		@Override
		protected void onError(Exception e) {
			super.onError(e);
			// Skips UI work once the activity is finishing.
			if(isFinishing()) return;
			hideProgress();
			showSendFailedDialog();
		}

		@Override
		protected void onPostExecute(MessageData msg) {
			if(isFinishing()) return;
			hideProgress();
			if(!silent) {
				if(msg!=null) {
					// Adds the message returned by the server to the view model's list.
					viewModel.appendMessage(msg);
				}
				showSendSuccessDialog();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// save data
		outState.putString(STATE_SGF_TEXT, sgfText);
		outState.putString(STATE_THREAD_ID, threadId);
    }

	@Override
	protected void onStop() {
		// Runs each time the screen leaves the foreground, so messages seen in the current thread
		// are reported read.
		markThreadRead(threadId);
		super.onStop();
	}

	/**
	 * Driven by view-model loading only; unlike showProgress it does not change whether input is
	 * enabled.
	 */
	private void onLoadingChanged(Boolean isInProgress) {
    	binding.feedbackProgressBar.setVisibility(isInProgress ? View.VISIBLE :View.GONE);
	}

	/**
	 * Items match only when they are the same object and contents never compare equal, so a
	 * resubmitted identical object is always rebound, while an equal but distinct object is
	 * handled as a removal plus an insertion.
	 */
	public static final DiffUtil.ItemCallback<MessageData> MESSAGE_DIFF_CALLBACK = new DiffUtil.ItemCallback<MessageData>() {

		@Override
		public boolean areContentsTheSame(MessageData oldItem, MessageData newItem) {
			return false;
		}

		@Override
		public boolean areItemsTheSame(MessageData oldItem, MessageData newItem) {
			return oldItem == newItem;
		}
	};

	public class MessageViewHolder extends RecyclerView.ViewHolder {
		MessageBinding binding;

		public MessageViewHolder(View itemView) {
			super(itemView);
		}

		/**
		 * Both branches set every padding, rule and colour because holders are recycled between
		 * admin and user messages.
		 */
		void bind(MessageData message) {
			binding = MessageBinding.bind(itemView);
			binding.messageText.setText(message.getMessage().getMessage());
			// Messages from "admin" go right-aligned in secondary colours; all others go
			// left-aligned in primary colours.
			boolean fromAdmin=message.getSender().equals("admin");

			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) binding.messageTextBackground.getLayoutParams();
			if(fromAdmin) {
				binding.padLeft.setVisibility(View.VISIBLE);
				binding.padRight.setVisibility(View.GONE);
				params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				binding.messageTextBackground.setBackgroundResource(R.drawable.rounded_corner_shape_secondary);
				binding.messageText.setTextColor(getResources().getColor(R.color.design_default_color_on_secondary));
			} else {
				binding.padLeft.setVisibility(View.GONE);
				binding.padRight.setVisibility(View.VISIBLE);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				binding.messageTextBackground.setBackgroundResource(R.drawable.rounded_corner_shape_primary);
				binding.messageText.setTextColor(getResources().getColor(R.color.design_default_color_on_primary));
			}
			Board board=binding.messageBoard;
			// Hidden first so a recycled holder never keeps a previous message's board.
			board.setVisibility(View.GONE);
			Attachment sgf = message.getMessage().getAttachment("sgf");
			if(sgf!=null && sgf.getTextContent()!=null) {
				showSgf(board,sgf.getTextContent());
			}
		}
	}

	/**
	 * Rows use the message layout and are diffed with MESSAGE_DIFF_CALLBACK.
	 */
	public class MessageAdapter extends ListAdapter<MessageData, MessageViewHolder> {
		public MessageAdapter() {
			super(MESSAGE_DIFF_CALLBACK);
		}

		@Override
		public void onBindViewHolder(MessageViewHolder holder, int position) {
			MessageData msg=getItem(position);
			holder.bind(msg);
		}

		@Override
		public MessageViewHolder onCreateViewHolder(ViewGroup parent, int i) {
			View v= LayoutInflater.from(parent.getContext())
					.inflate(R.layout.message_layout, parent, false);
			return new MessageViewHolder(v);
		}
	}
}
