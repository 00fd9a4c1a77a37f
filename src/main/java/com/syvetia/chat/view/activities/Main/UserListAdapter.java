package com.syvetia.chat.view.activities.Main;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetia.chat.R;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.users.ChatUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Rows of chat users. It keeps its own copy of the users it was given, so changes here never touch
 * AppUser's sets, and shows those that match the search text.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserViewHolder> {
    App app;
    private final List<ChatUser> users;
    private List<ChatUser> displayList;
    private String filterText = "";

    public UserListAdapter(Set<ChatUser> chatUsers, App app) {
        this.app = app;
        // Copied in the set's iteration order. Inserted users go at the end.
        this.users = new ArrayList<>(chatUsers);
        // A separate list, so filtering rebuilds it without touching users.
        this.displayList = new ArrayList<>(users);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_item, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        // Positions index displayList. Callers map them back with getUserFromDisplayList.
        holder.bind(displayList.get(position));
    }

    @Override
    public int getItemCount() {
        return displayList.size();
    }

    /**
     * Redraws the user's row; false when the user is not in this list.
     */
    public boolean Update(ChatUser chatUser) {
        if (!users.contains(chatUser)) {
            return false;
        }
        // Reapplies the current filter, so a user whose search contents changed may appear or
        // disappear.
        applyFilter(filterText);
        return true;
    }

    public boolean Remove(ChatUser chatUser) {
        boolean removed = users.remove(chatUser);
        if (removed) {
            applyFilter(filterText);
        }
        return removed;
    }

    public void Insert(ChatUser chatUser) {
        // The check keeps a user from being listed twice.
        if (!users.contains(chatUser)) {
            users.add(chatUser);
        }
        applyFilter(filterText);
    }

    /**
     * Keeps the users whose search contents hold the text; an empty text shows them all.
     */
    public void applyFilter(String text) {
        // Stored trimmed and lower-cased ("  Ann " becomes "ann"). Update, Remove and Insert reuse
        // it, so the filter survives list changes. Null counts as empty.
        filterText = text == null ? "" : text.trim().toLowerCase();
        displayList = new ArrayList<>();
        for (ChatUser user : users) {
            if (filterText.isEmpty() || user.getContentsForSearch().contains(filterText)) {
                displayList.add(user);
            }
        }
        // Redraws every row after each rebuild.
        notifyDataSetChanged();
    }

    public ChatUser getUserFromDisplayList(int position) {
        // Out-of-range positions, such as a row that has since disappeared, give null instead of
        // throwing.
        if (position < 0 || position >= displayList.size()) {
            return null;
        }
        return displayList.get(position);
    }
}
