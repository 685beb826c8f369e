/*
 * Adapter for the popup list of account names. Each row shows the name, a marker when its position
 * equals the selected index, and a delete icon that reports its position to a DeleteListener. Rows
 * reuse views through ViewHolder tags. setList replaces the data and refreshes the list, but
 * setSelected only stores the index, so the marker moves on the next getView.
 */
package com.lannoria.sdk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoria.util.LayoutUtils;

import java.util.List;

/**
 * 登录界面下拉账号列表
 */
public class AccountListAdapter extends BaseAdapter {

	public interface DeleteListener {
		void onDelete(int position);
	}

	public static class ViewHolder {
		public ImageView ivSelected;
		public TextView tvAccount;
		public ImageView ivDelete;
	}

	private List<String> list;
	/**
	 * Starts at 0, so the first account is marked; an index past the end leaves every row
	 * unmarked.
	 */
	private int selected = 0;
	private DeleteListener listener;

	public AccountListAdapter(List<String> list) {
		this.list = list;
	}

	public void setList(List<String> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public void setListener(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when an earlier item is deleted.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// A null convertView means there is no recycled row: the layout is inflated and its
			// child views are cached in a holder tag. Otherwise the cached holder is reused, so
			// findViewById is not run on each bind.
			convertView = LayoutUtils.getView(R.layout.popup_list_item);
			holder = new ViewHolder();
			holder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_selected);
			holder.tvAccount = (TextView) convertView.findViewById(R.id.tv_account);
			holder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvAccount.setText(list.get(position));
		holder.ivSelected.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
		// The handler is reset on every bind so a recycled row reports its current position. The
		// listener field is read at click time, so a click is ignored while no listener is set.
		holder.ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDelete(position);
				}
			}
		});
		return convertView;
	}
}
