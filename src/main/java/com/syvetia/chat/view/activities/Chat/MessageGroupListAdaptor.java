/*
 * Backs the group message RecyclerView with a SortedList ordered by time token, seeded from a
 * channel's read and unread lists. The SortedList callback forwards each insert, removal, move and
 * change to the matching RecyclerView notification, so insert needs no notify of its own. Received
 * messages and all others use two layouts chosen by view type, and each row is drawn by
 * MessageGroupViewHolder.
 */
package com.syvetia.chat.view.activities.Chat;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvetia.chat.R;
import com.syvetia.chat.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageGroupListAdaptor extends RecyclerView.Adapter<MessageGroupViewHolder> {
    /**
     * Ordered ascending by time token, so index 0 holds the oldest message and the last index the
     * newest.
     */
    private SortedList<ChatMessage> messageList;

    public MessageGroupListAdaptor(ArrayList<ChatMessage> readMessageList, ArrayList<ChatMessage> unreadMessageList) {
        super();

        this.messageList = new SortedList<>(ChatMessage.class, new SortedList.Callback<ChatMessage>() {
            @Override
            public int compare(ChatMessage o1, ChatMessage o2) {
                return o1.getTimeToken().compareTo(o2.getTimeToken());
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(ChatMessage oldItem, ChatMessage newItem) {
                return MessageGroupViewHolder.areVisuallySame(oldItem, newItem);
            }

            @Override
            public boolean areItemsTheSame(ChatMessage item1, ChatMessage item2) {
                // Items with the same type, time token and text count as one, so the SortedList
                // replaces rather than duplicates a repeated add, and a message present in both
                // seed lists shows once.
                return MessageGroupViewHolder.areVisuallySame(item1, item2);
            }
        });

        // Read messages are added before unread ones, but order of addition doesn't matter since
        // each add places its item by time token.
        for (ChatMessage message: readMessageList) {
            this.messageList.add(message);
        }
        for (ChatMessage message: unreadMessageList) {
            this.messageList.add(message);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messageList.get(position);

        // Returns 1 for received messages and 2 for every other type; onCreateViewHolder maps
        // these to the recv and send layouts.
        if (message.getMessageType() == ChatMessage.MessageType.RECEIVED) {
            // If the message was received from another user
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public MessageGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.groupmessage_recv, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.groupmessage_send, parent, false);
        }
        return new MessageGroupViewHolder(view, parent.getContext());
    }

    @Override
    public void onBindViewHolder(MessageGroupViewHolder holder, int position) {
        holder.bind(messageList.get(position));
    }

    /**
     * Returns the sorted index where the message ended up, so the caller can scroll to it. The
     * SortedList callback has already told the list about the insertion.
     */
    public int insert(ChatMessage item) {
        return this.messageList.add(item);
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    public void clear() {
        // SortedList.clear already reports the removal through onRemoved; notifyDataSetChanged
        // then redraws every row.
        this.messageList.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<ChatMessage> moreItems) {
        // Each added item is placed by time token, and duplicates are merged by the same identity
        // test as in the constructor.
        this.messageList.addAll(moreItems);
        notifyDataSetChanged();
    }
}
