/*
 * Shows two status indicator views, one for the "NET" key and one for the "LOCAL" key of a status
 * map, hiding an indicator whose key is absent or whose map is null, and colouring a shown one by
 * its value: ok colour, error colour or transparent.
 */
package net.alromex.android.search;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;

import net.alromex.hactarLite.R;

public class SearchStatusLayout extends LinearLayout {

	public SearchStatusLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void setIndicator(int viewId, String indicatorKey, Map<String,Object> status) {
		View v= findViewById(viewId);
		if (status==null || !status.containsKey(indicatorKey)) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
			Object indicatorValue= status.get(indicatorKey);
			// This compares by identity, so only the Boolean.TRUE instance (which autoboxing
			// yields) counts as ok; a present key mapped to null, false or any other non-Throwable
			// value falls through to transparent.
			if (indicatorValue==Boolean.TRUE) {
				v.setBackgroundColor(getResources().getColor(R.color.SearchIndicatorBackgroundOk));
			} else if (indicatorValue instanceof Throwable) {
				v.setBackgroundColor(getResources().getColor(R.color.SearchIndicatorBackgroundError));
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
	
    /**
     * Updates the net and local search indicators from the status map.
     * 
     * @param status
     */
    void updateStatus(Map<String,Object> status) {
    	setIndicator(R.id.search_status_net, "NET", status);
    	setIndicator(R.id.search_status_local, "LOCAL", status);
    }

}
