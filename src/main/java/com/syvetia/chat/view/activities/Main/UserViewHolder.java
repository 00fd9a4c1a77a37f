/*
 * Finds the row's views once in the constructor and fills them for a ChatUser in bind. Rows are
 * recycled, so bind sets every view on each call and replaces whatever the previous user left
 * there. getSwipeMovingContentView exposes the inner content view for swipe handling.
 */
package com.syvetia.chat.view.activities.Main;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetia.chat.R;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.utils.StringUtils;

/**
 * One user row: company, country, membership star, online state and unread count of the user's
 * one-on-one chat.
 */
public class UserViewHolder extends RecyclerView.ViewHolder {
    private final View contentView;
    private final ImageView onlineImage;
    private final ImageView memberImage;
    private final TextView companyName;
    private final TextView country;
    private final TextView unreadCount;

    public UserViewHolder(View itemView) {
        super(itemView);
        // The views are looked up once here rather than on every bind.
        contentView = itemView.findViewById(R.id.user_row_content);
        onlineImage = itemView.findViewById(R.id.user_image);
        memberImage = itemView.findViewById(R.id.member_type);
        companyName = itemView.findViewById(R.id.user_compname);
        country = itemView.findViewById(R.id.user_country);
        unreadCount = itemView.findViewById(R.id.user_unread);
    }

    public void bind(ChatUser user) {
        companyName.setText(StringUtils.toTitleCase(user.getCompname()));
        country.setText(StringUtils.toTitleCase(user.getCountryName()));
        onlineImage.setImageResource(user.isOnline() ? R.drawable.online_status_on : R.drawable.offline);
        // Gold is checked before silver, so a user marked as both shows the orange star.
        if (user.isGoldMember()) {
            memberImage.setImageResource(R.drawable.ic_filled_star_orange);
        } else if (user.isSilverMember()) {
            memberImage.setImageResource(R.drawable.ic_filled_star_grey);
        } else {
            // Clears the star so that a recycled row from a gold or silver member does not keep
            // it.
            memberImage.setImageDrawable(null);
        }
        // getOneOnOneChannel must not be null. A count of 0 gives empty text and 4 gives "4".
        int unread = user.getOneOnOneChannel().getUnreadMessageList().size();
        unreadCount.setText(unread > 0 ? String.valueOf(unread) : "");
    }

    /**
     * The part of the row that follows a swipe.
     */
    public View getSwipeMovingContentView() {
        // Swipe code moves this inner view rather than the whole item view.
        return contentView;
    }
}
