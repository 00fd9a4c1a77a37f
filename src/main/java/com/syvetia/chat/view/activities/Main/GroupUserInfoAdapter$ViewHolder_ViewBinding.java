/*
 * Fills the four view fields of a member-row holder from the inflated row and clears them again on
 * unbind. The constructor must run before the holder binds any data, because the holder's onBind
 * writes to these fields. findRequiredViewAsType fails at construction if an id is missing or
 * names a view of another type.
 */
package com.syvetia.chat.view.activities.Main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvetia.chat.R;

public class GroupUserInfoAdapter$ViewHolder_ViewBinding implements Unbinder {
  private GroupUserInfoAdapter.ViewHolder target;

  @UiThread
  public GroupUserInfoAdapter$ViewHolder_ViewBinding(GroupUserInfoAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.groupNameTxt = Utils.findRequiredViewAsType(source, R.id.grp_infoname, "field 'groupNameTxt'", TextView.class);
    target.memberImg = Utils.findRequiredViewAsType(source, R.id.member_type, "field 'memberImg'", ImageView.class);
    target.online = Utils.findRequiredViewAsType(source, R.id.img_online, "field 'online'", ImageView.class);
    target.layout_grp = Utils.findRequiredViewAsType(source, R.id.table_row_1, "field 'layout_grp'", TableRow.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupUserInfoAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any later unbind call throw instead of clearing the
    // fields twice.
    this.target = null;

    target.groupNameTxt = null;
    target.memberImg = null;
    target.online = null;
    target.layout_grp = null;
  }
}
