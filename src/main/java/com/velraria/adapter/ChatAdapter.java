/*
 * Binds a list of SiriListItem messages to rows of a list view, one row per list element, each
 * drawn as a bubble whose background depends on the item's isSiri flag. getView inflates list_item
 * only when the list view has no row to recycle, and caches the bubble container and text view in
 * a ViewHolder kept as the row's tag, so later rebinds skip the view lookups. The adapter keeps a
 * reference to the caller's list rather than a copy, and getCount and getItem read that list on
 * every call.
 */
package com.velraria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velraria.util.Logger;
import com.velraria.bean.SiriListItem;
import com.tech.humiture.R;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {

	private String logTag = ChatAdapter.class.getSimpleName();

	/**
	 * Shared with the caller: whatever that list holds when the list view asks is what gets shown.
	 */
	private ArrayList<SiriListItem> messages;

	private LayoutInflater inflater;

	private Context context;

	public ChatAdapter(Context context, ArrayList<SiriListItem> messages) {
		this.messages = messages;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public Object getItem(int position) {
		return this.messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an item's id changes when items before it are inserted
		// or removed.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// falls back to the parent when the item view could not be built
		View itemView = parent;

		ViewHolder holder = null;

		try {

			// Only OutOfMemoryError is caught below, so a position outside the list still throws
			// from here.
			final SiriListItem listItem = this.messages.get(position);

			if (convertView == null) {
				// Inflating with a null root means the row gets no layout params from the parent
				// at this point.
				convertView = inflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder(convertView.findViewById(R.id.list_child),
									 (TextView) convertView.findViewById(R.id.chat_msg));
				
				// The tag is what lets the else branch reuse the holder; that branch assumes every
				// recycled row came from this adapter.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// True selects the msgbox_rec background, false the msgbox_send one; the text is set
			// the same way in both cases.
			if (listItem.isSiri) {
				holder.container.setBackgroundResource(R.drawable.msgbox_rec);
			} else {
				holder.container.setBackgroundResource(R.drawable.msgbox_send);
			}

			holder.messageView.setText(listItem.message);
			// Reached only when binding finished, so a half-bound row is never returned.
			itemView = convertView;
			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// After an out-of-memory error the method returns parent, the value itemView was given
			// before the try.
			Logger.error(logTag, "out of memory getView");
		}
		return itemView;
	}

	class ViewHolder {
		
		protected View container;
		
		protected TextView messageView;

		public ViewHolder(View container, TextView tv_chatcontent) {
			this.container = container;
			this.messageView = tv_chatcontent;
		}

	}
}
