/*
 * Base RecyclerView holder that records its bound position in onBind, then calls the subclass's
 * clear() to reset content.
 */
package com.syvetia.chat.view.activities.Main;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
	private int position;

	public BaseViewHolder(View itemView) {
		super(itemView);
	}

	public void onBind(int position) {
		this.position = position;
		clear();
	}

	public int getCurrentPosition() {
		return position;
	}

	protected abstract void clear();
}
