package net.alromex.android.sgfflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.alromex.android.util.BaseFragment;
import net.alromex.hactarLite.R;

/**
 * Lists comment strings. The adapter is installed once both the strings and the view exist,
 * whichever arrives last.
 */
public class CommentedContentListFrag extends BaseFragment {

	/**
	 * Receives messages on an item on this fragment being pressed.
	 * The index of the item is passed to the listener.
	 */
	public interface OnCommentClickListener {
	  
	    /**
	     * Receives a message that the item at this index was clicked.
	     */
	    void onCommentClick(int index);
    }

	/**
	 * ListView displaying this fragment's content.
	 */
	protected ListView listView;

	/**
	 * Current strings of comment contents.
	 */
	protected String[] commentContents;

	/**
	 * Observer of which comment is clicked.
	 */
	protected OnCommentClickListener clickListener;


	/**
	 * Loads the list view of this fragment with information
	 * from the given data.  Replaces the current list view
	 * content, if previously filled.
	 */
	public void setCommentContents(String[] commentContents) {

		this.commentContents = commentContents;
		// Before the view exists this only stores the strings, and onViewCreated installs them
		// later.
		updateAdapter();
	}

	/**
	 * Highlights the given index as the current comment.
	 */
	public void setCheckedItem(int index) {
		if (listView != null) {
			// Ignored before the view exists; the index is not kept for later.
			listView.setItemChecked(index, true);
		}
	}


	@Override
	public void onViewCreated(View view,
                 	  Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		listView = getView().findViewById(R.id.comment_content_list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					                int pos, long itemId) {

				if (clickListener != null) {
					// pos equals the index in commentContents, because the adapter maps the array
					// one row per entry.
					clickListener.onCommentClick(pos);
				}
			}
		});
		// Covers strings that were set before the view was created.
		updateAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			                 ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.comment_content_list_frag,
				                container, false);
	}

	/**
	 * Sets the observer of which comment is clicked.
	 */
	public void setClickListener(OnCommentClickListener newListener) {
		clickListener = newListener;
	}


	/**
	 * Loads the content into the adapter class and installs the 
	 * adapter in the content list view, if possible.
	 */
	private void updateAdapter() {

		// Any of the three may still be missing here; the later of setCommentContents and
		// onViewCreated installs the adapter.
		if (getActivity() == null
		    || commentContents == null
		    || listView == null)
		{
			return;
		}
		// The activated row layout lets the item marked by setCheckedItem show as highlighted. A
		// new adapter replaces the old one, so the whole list is rebuilt.
		ArrayAdapter<String> entries =
		             new ArrayAdapter<String>(getActivity(),
		                                      android.R.layout.simple_list_item_activated_1,
		                                      commentContents);
		listView.setAdapter(entries);
	}
	
	
}
