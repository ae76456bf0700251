/*
 * Binds a list of deviceListItem entries to bubble rows, reusing the list_item layout and the
 * ViewHolder pattern of the chat list. Each bind sets the background from isSiri, the text colour
 * from beer, and the text from message, then lets the offline flags override the background. The
 * caller's list is kept by reference, so counts and items are always read from it live.
 */
package com.velraria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velraria.bean.deviceListItem;
import com.tech.humiture.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

	private ArrayList<deviceListItem> items;

	private LayoutInflater inflater;

	private Context context;

	public DeviceListAdapter(Context context, ArrayList<deviceListItem> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it is not stable when items move.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// Read before any view work, so an out-of-range position throws before a row is inflated.
		final deviceListItem listItem = this.items.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item, null);
			holder = new ViewHolder(convertView.findViewById(R.id.list_child),
					(TextView) convertView.findViewById(R.id.chat_msg));

			convertView.setTag(holder);
		} else {
			// Assumes the recycled row carries the ViewHolder set as its tag in the branch above.
			holder = (ViewHolder) convertView.getTag();
		}

		if (listItem.isSiri) {
			holder.container.setBackgroundResource(R.drawable.msgbox_rec);
		} else {
			holder.container.setBackgroundResource(R.drawable.msgbox_send);
		}

		// Colour is set on every bind, not only on red, because a recycled row may still carry the
		// previous item's colour.
		if (listItem.beer) {
			holder.messageView.setTextColor(context.getResources().getColor(R.color.red));
		} else {
			holder.messageView.setTextColor(context.getResources().getColor(R.color.black));
		}
		
		holder.messageView.setText(listItem.message);
		
		// Applied after the isSiri choice, so it wins whenever isOfflineValid is true: for
		// example, isSiri true with isOffline true first sets msgbox_rec and then replaces it with
		// msgbox_send.
		if (listItem.isOfflineValid) 
		{
			if (listItem.isOffline) {
				holder.container.setBackgroundResource(R.drawable.msgbox_send);
			}
			else
			{
				holder.container.setBackgroundResource(R.drawable.msgbox_rec);
			}
		}

		return convertView;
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
