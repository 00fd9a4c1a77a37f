/*
 * Holds the views of one message row and fills them from a ChatMessage. The constructor looks up
 * both the received and sent view ids, since one class serves both layouts, and prepares two date
 * formats. bind writes only the views for the message's type and uses the short time-only format
 * for messages dated today. areVisuallySame is the identity and content test the adaptor's sorted
 * list relies on.
 */
package com.syvetia.chat.view.activities.Chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syvetia.chat.R;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.ChatMessage;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.utils.DateUtils;

import java.text.SimpleDateFormat;

public class MessageGroupViewHolder extends RecyclerView.ViewHolder {
    TextView msgReceived;
    TextView msgSent;
    TextView msgReceivedUser;
    TextView msgReceivedDate;
    TextView msgSendUser;
    TextView msgSentDate;
    String companyName;
    Context context;
    SimpleDateFormat dateFormatForCurrentDay;
    SimpleDateFormat dateFormatForOtherDays;

    public MessageGroupViewHolder(View itemView, Context passedCtx) {
        super(itemView);
        // Ids absent from the inflated layout come back null; bind touches only the views of the
        // message's type, which matches how the adaptor picks the layout.
        this.msgReceived = itemView.findViewById(R.id.msgReceived);
        this.msgReceivedUser = itemView.findViewById(R.id.msg_user);
        this.msgSent = itemView.findViewById(R.id.msgSent);
        this.msgSendUser = itemView.findViewById(R.id.msgsenduser);
        this.msgReceivedDate = itemView.findViewById(R.id.msgReceiveDate);
        this.msgSentDate = itemView.findViewById(R.id.msgSentDate);

        // The context's application must be App, since its app user supplies the company name.
        App app = (App)  passedCtx.getApplicationContext();
        AppUser appUser = app.getAppUser();
        this.context = passedCtx;
        this.companyName = appUser.getCompanyName();
        // Today's messages show only hour, minutes and AM/PM; other days add weekday, day, month
        // name and year in front.
        this.dateFormatForCurrentDay = new SimpleDateFormat("h:mm a");
        this.dateFormatForOtherDays = new SimpleDateFormat("EEE, d MMM yyyy h:mm a");

    }

    public void bind(ChatMessage message) {
        if (message.getMessageType() == ChatMessage.MessageType.RECEIVED) {
                msgReceived.setText(message.getMessageText());
                msgReceivedUser.setText(message.getUsername());
            if(DateUtils.isToday(message.getMessageDate())) {
                msgReceivedDate.setText(this.dateFormatForCurrentDay.format(message.getMessageDate()));
            } else {
                msgReceivedDate.setText(this.dateFormatForOtherDays.format(message.getMessageDate()));
            }
        } else {
                msgSent.setText(message.getMessageText());
                msgSendUser.setText(message.getUsername());
            if(DateUtils.isToday(message.getMessageDate())) {
                msgSentDate.setText(this.dateFormatForCurrentDay.format(message.getMessageDate()));
            } else {
                msgSentDate.setText(this.dateFormatForOtherDays.format(message.getMessageDate()));
            }
        }
    }


    /**
     * True only when message type, time token and text are all equal, so an edited text or a
     * changed token counts as a different row.
     */
    static boolean areVisuallySame(ChatMessage lhs, ChatMessage rhs) {
        return (lhs.getMessageType().equals(rhs.getMessageType()))
                && (lhs.getTimeToken().equals(rhs.getTimeToken()))
                && (lhs.getMessageText().equals(rhs.getMessageText()));
    }
}
