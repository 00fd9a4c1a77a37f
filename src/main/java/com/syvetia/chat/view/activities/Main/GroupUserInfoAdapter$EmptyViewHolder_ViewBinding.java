/*
 * Binds the empty-state holder's message text view from the inflated row and releases it again.
 * The constructor looks up tv_message under the source view as a TextView, and unbind may run only
 * once, since a second call finds target already null and throws.
 */
package com.syvetia.chat.view.activities.Main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvetia.chat.R;

public class GroupUserInfoAdapter$EmptyViewHolder_ViewBinding implements Unbinder {
  private GroupUserInfoAdapter.EmptyViewHolder target;

  @UiThread
  public GroupUserInfoAdapter$EmptyViewHolder_ViewBinding(GroupUserInfoAdapter.EmptyViewHolder target,
      View source) {
    this.target = target;

    target.messageTextView = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'messageTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupUserInfoAdapter.EmptyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messageTextView = null;
  }
}
