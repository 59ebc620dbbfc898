/*
 * Backs an expandable list whose groups are five fixed tsumego categories and whose children are
 * the collections stored under each category code. Children are queried from the collections
 * provider on first use and cached per group position. A content observer on the same URI empties
 * that cache and calls notifyDataSetChanged, so the next count or view request queries again. The
 * last group ends with an extra placeholder row for adding an own collection, and tapping a
 * collection's details reports group and child positions to the list fragment.
 */
package app.problems;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.ArrayList;
import java.util.HashMap;

import net.alromex.android.content.SgfContract.TsumegoCollectionsContract;
import net.alromex.android.help.HelpSgfAct;
import net.alromex.android.navigation.TsumegoCategoryListFrag;
import net.alromex.hactarLite.R;

public class TsumegoCategoryAdapter extends BaseExpandableListAdapter {

	/**
	 * One list entry, used for a category group (id, category, title, details, custom) and for a
	 * collection child, which also fills solved, percent and counts.
	 */
	public class CategoryRow {
		
		public long id;
		
		public int category;
		
		public int solved;
		
		public CharSequence title;
		
		public CharSequence details;
		
		public boolean highlighted;
		
		public boolean custom;
		
		public CharSequence percent;
		
		public CharSequence counts;
		
	}
	
	/**
	 * Unknown codes give 0, which is not a valid string resource for the getText call in
	 * addCategory.
	 */
	public static int categoryTitleRes(int category) {
		switch (category) {
		case 20:
			 return R.string.tsumego_category_beginner;
		case 30:
			 return R.string.tsumego_category_easy;
		case 40:
			 return R.string.tsumego_category_intermediate;
		case 50:
			 return R.string.tsumego_category_advanced;
		case 60:
			 return R.string.tsumego_category_expert;
		case 100:
			 return R.string.tsumego_category_custom;
		default:
			return 0;
		}
	}
	
	/**
	 * Clears every cached child list on any change below the collections URI, including this app's
	 * own writes since deliverSelfNotifications returns true; the Handler ties onChange to the
	 * looper of the thread that built the adapter.
	 */
	private class CategoryObserver extends ContentObserver {
		
		
		public CategoryObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			childrenByCategory.clear();
			TsumegoCategoryAdapter.this.notifyDataSetChanged();
		}
		
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}
		
	}
	
	/**
	 * Stores itself as the view's tag so recycled views skip findViewById; an id argument of 0
	 * leaves that optional view null, which is how group rows leave out the add button and status
	 * fields.
	 */
	static class ViewHolder {
		
		public final TextView titleView;
		
		public final TextView detailsView;
			
		public final ImageButton addButton;
		
		public final TextView explanationView;
		
		public final TextView statusDetailsView;
			
		ViewHolder(View view, int title, int details, int explain, int add, int status, int statusDetails) {
			titleView = (TextView) view.findViewById(title);
			detailsView = (TextView) view.findViewById(details);
			explanationView = status != 0 ? (TextView) view.findViewById(status) : null;
			statusDetailsView = statusDetails != 0 ? (TextView) view.findViewById(statusDetails) : null;
			addButton = add != 0 ? (ImageButton) view.findViewById(add) : null;
			view.setTag(this);
		}
		
	}
	
	private FragmentActivity activity;

	private TsumegoCategoryListFrag tsumegoListener;
	
	private ArrayList<CategoryRow> rows = new ArrayList<TsumegoCategoryAdapter.CategoryRow>();
	
	/**
	 * Keyed by group position, not by category code; filled by loadChildren and cleared by
	 * CategoryObserver.
	 */
	private HashMap<Integer, ArrayList<CategoryRow>> childrenByCategory = new HashMap<>();
	
	public TsumegoCategoryAdapter(FragmentActivity activity, TsumegoCategoryListFrag listener) {
		super();
		this.activity = activity;
		this.tsumegoListener = listener;
		// Group positions 0 to 4 double as group ids, and the custom group must stay last because
		// loadChildren adds the placeholder only to the final group.
		addCategory(0, 20, R.string.tsumego_category_beginner_detail, false);
		addCategory(1, 30, R.string.tsumego_category_easy_detail, false);
		addCategory(2, 40, R.string.tsumego_category_intermediate_detail, false);
		addCategory(3, 50, R.string.tsumego_category_advanced_detail, false);
		addCategory(4, 100, R.string.tsumego_category_custom_detail, true);
		final CategoryObserver observer = new CategoryObserver();
		// Descendant notifications are on, so a change to any single collection URI below the base
		// URI also invalidates the cache; the lifecycle observer unregisters it when the activity
		// is destroyed.
		activity.getContentResolver().registerContentObserver(TsumegoCollectionsContract.CONTENT_URI, true, observer);
		activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
			if (event == Lifecycle.Event.ON_DESTROY) {
				activity.getContentResolver().unregisterContentObserver(observer);
			}
		});
	}

	private void addCategory(long id, int category, int details, boolean custom) {
		CategoryRow row = new CategoryRow();
		row.id = id;
		row.category =	category;
		row.title = activity.getText(categoryTitleRes(category));
		row.details = activity.getString(details);
		row.custom = custom;
		rows.add(row);
	}
	
	/**
	 * The query selects collections whose category equals the group's code, taking id from column
	 * 0, solved from 1 and category from 6; title, details and counts come from the cursor helpers
	 * in TsumegoCollection.
	 */
	private ArrayList<CategoryRow> loadChildren(int position) {
		if (!childrenByCategory.containsKey(position)) {
			ArrayList<CategoryRow> list = new ArrayList<>();
			 String[] args = new String[] { Integer.toString(rows.get(position).category)};
			Cursor c = null;
			try {
				c = activity.getContentResolver().query(TsumegoCollectionsContract.CONTENT_URI, TsumegoCollectionsContract.PROJECTION, "((category = ? ))", args, null);
				while (c != null && c.moveToNext()) {
					CategoryRow row = new CategoryRow();
					row.id = c.getLong(0);
					row.category = c.getInt(6);
					row.solved = c.getInt(1);
					row.title =	TsumegoCollection.readTitle(activity, c);
					row.details =	TsumegoCollection.readDetails(activity, c);
					int[] pos = TsumegoCollection.readCounts(activity, c);
					// A first count of 0 would divide by zero, so the row shows "0%" and no
					// counts. Otherwise the percent uses integer division: counts {40, 12, 10}
					// give 10*100/40 = "25%" and the text "10/12/40".
					if (pos[0]==0) {
						row.percent = "0%";
						row.counts = "";
					} else {
						row.percent = pos[2]*100/pos[0] + "%";
						row.counts = pos[2]+ "/" +pos[1] + "/" +pos[0];
					}
					list.add(row);
				}
			} finally {
				 if (c != null) 
					 c.close();
			}
			// Its id Short.MAX_VALUE is the marker getChildView checks, and its other fields stay
			// null or zero. An empty result list is cached as well, until the observer clears the
			// map.
			if (position == rows.size()-1) {
				// placeholder row for adding an own collection
				CategoryRow row = new CategoryRow();
				row.id = Short.MAX_VALUE;
				list.add(row);
			}
			childrenByCategory.put(position, list);
		}
		return childrenByCategory.get(position);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildRow(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getChildRow(groupPosition, childPosition).id;
	}

	private CategoryRow getChildRow(int groupPosition, int childPosition) {
		return loadChildren(groupPosition).get(childPosition);
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.tsumego_collection_row, parent, false);
			holder = new ViewHolder(convertView, 
					R.id.tsumego_collection_row_title,
					R.id.tsumego_collection_row_details,
					R.id.tsumego_collection_row_explanation,
					R.id.tsumego_collection_row_add,
					R.id.tsumego_collection_row_status,
					R.id.tsumego_collection_row_status_details);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final View rowView = convertView;

		final CategoryRow row = getChildRow(groupPosition, childPosition);
		
		if (row.id == Short.MAX_VALUE) {
			holder.addButton.setVisibility(View.VISIBLE);
			holder.titleView.setText(R.string.tsumego_collection_add_own_title);
			holder.detailsView.setText(R.string.tsumego_collection_add_own);
		} else {
			holder.addButton.setVisibility(View.GONE);
			holder.titleView.setText(row.title);
			CharSequence sequence = row.details;
			// Swaps each URLSpan for one whose click starts HelpSgfAct with an action built from
			// the URL, e.g. a URL "x" gives an action ending "TACTICS_x", in place of the default
			// view intent. The old span is removed only after its start and end have been read.
			Spannable ss = new SpannableString(sequence);
			for (final URLSpan span : ss.getSpans(0, ss.length(), URLSpan.class)) {
				URLSpan change = new URLSpan(span.getURL()) {
					@Override
					public void onClick(View widget) {
						Intent data =  new Intent("net.alromex.android.intent.TACTICS_" + span.getURL());
						data.setClass(activity, HelpSgfAct.class);
						activity.startActivity(data);
					}
				};
				ss.setSpan(change, ss.getSpanStart(span), ss.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.removeSpan(span);
			}
			holder.detailsView.setText(ss);
			holder.detailsView.setMovementMethod(LinkMovementMethod.getInstance());
			holder.detailsView.setOnClickListener(view -> openTsumego(groupPosition, childPosition, view));
			holder.detailsView.setFocusable(false);
			holder.explanationView.setText(row.percent);
			holder.statusDetailsView.setText(row.counts);
		}
		// The animator runs 0 to 2 over 2000 ms, and v = |1 - x| goes 1, 0, 1, so the background
		// blends from the second color to the first at one second and back; at 500 ms v is 0.5,
		// half way. Clearing highlighted makes the flash play once.
		if (row.highlighted) {
			ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 2);
			valueAnimator.setDuration(2000);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float v = Math.abs(1f - (float) animation.getAnimatedValue());
					rowView.setBackgroundColor(ColorUtils.blendARGB(
							Color.parseColor("#FF808080"), 
							Color.parseColor("#00808080"), 
							v));
				}
			});
			valueAnimator.start();
			row.highlighted = false;
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return loadChildren(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return rows.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return rows.size();
	}

	/**
	 * Positions work as stable ids because the group list does not change after construction;
	 * child ids are collection row ids, or Short.MAX_VALUE for the placeholder.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.tsumego_category_row, parent, false);		
			holder = new ViewHolder(convertView, 
					R.id.tsumego_category_row_title,
					R.id.tsumego_category_row_details,
					R.id.tsumego_category_row_explanation,
					0, 0, 0);
		}

		CategoryRow row = rows.get(groupPosition);
		holder = (ViewHolder) convertView.getTag();
		holder.titleView.setText(row.title);
		holder.detailsView.setText(row.details);
		return convertView;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * The listener gets the group position, not the category code.
	 */
	private void openTsumego(int groupPosition, int position, View rowView) {
		tsumegoListener.onChildSelected(groupPosition, position);
	}


}
