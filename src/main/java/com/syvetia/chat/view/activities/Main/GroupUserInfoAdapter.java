/*
 * Shows a group's members as RecyclerView rows, with a search filter over member logins and
 * tap-to-chat on other members' rows. Two lists are kept: groupList holds every member and
 * filtergroupList holds the rows on screen. The filter and addItems replace filtergroupList and
 * call notifyDataSetChanged, after which getItemCount and each holder's onBind read it by
 * position. A group with no members yields a single empty-state row instead. Tapping a row first
 * checks the App connectivity flag, then either opens ChatActivity for that member's uuid or asks
 * the host Callback to show an alert.
 */
package com.syvetia.chat.view.activities.Main;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.syvetia.chat.R;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.view.activities.Chat.ChatActivity;
import com.syvetia.chat.view.activities.Login.StartupActivity;
import com.syvetia.chat.view.activities.Main.GroupChatModel.GroupMembers;

import java.util.ArrayList;
import java.util.List;

public class GroupUserInfoAdapter extends RecyclerView.Adapter<BaseViewHolder>  implements Filterable {
   public static final int VIEW_TYPE_EMPTY = 0;
   public static final int VIEW_TYPE_NORMAL = 1;
   /**
    * Set from the application context on each bind and read later by the row click listeners.
    */
   App app;
    private Context context;
    private List<GroupMembers> groupList = new ArrayList<>();
    private List<GroupMembers> filtergroupList = new ArrayList<>();
    private Callback mCallback;
    private String[] searchFilterWords = new String[0];

    public GroupUserInfoAdapter(Context context, List<GroupMembers> groupList) {
        this.context = context;
        // Both fields start as the caller's list itself, so the full list and the shown list are
        // the same object until a non-empty filter runs.
        this.groupList=groupList;
        this.filtergroupList=groupList;

    }

    /**
     * Clears and refills groupList in place, so the list passed to the constructor changes too,
     * and shows it whole again.
     */
    public void addItems(List<GroupMembers> contactListDao) {
        groupList.clear();
        groupList.addAll(contactListDao);
        filtergroupList = groupList;
        notifyDataSetChanged();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }


    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the group has members, not on position, so every row is
        // normal whenever groupList is non-empty.
        if (groupList != null && groupList.size() > 0) {
            return VIEW_TYPE_NORMAL;
        } else {
            return VIEW_TYPE_EMPTY;
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_NORMAL:

                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_info_item_list, parent, false));
            // Covers VIEW_TYPE_EMPTY and any other view type value.
            default:
                return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_retry_view, parent, false));

        }
    }

    @Override
    public int getItemCount() {

        // Counts the shown list, so an empty match gives zero rows. A group with no members
        // shows the one empty-state row.
        if (groupList == null || groupList.isEmpty()) {
            return 1;
        }
        // Example: with five members and a query matching two logins, filtergroupList has two
        // entries and two rows are shown.
        return filtergroupList.size();

    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {

        // Each holder reads its own data; the member holder uses this position as an index into
        // filtergroupList.
        holder.onBind(position);
    }

    public class ViewHolder extends BaseViewHolder {
        AppUser appUser;

        @BindView(R.id.grp_infoname)
        TextView groupNameTxt;

        @BindView(R.id.member_type)
        ImageView memberImg;

        @BindView(R.id.img_online)
        ImageView online;

        @BindView(R.id.table_row_1)
        TableRow layout_grp;


        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
        @Override
        public void onBind(int position) {
            super.onBind(position);
            // App is looked up on each bind and stored in the adapter's shared field, which the
            // click listener below reads at tap time.
            app = (App) context.getApplicationContext();
            appUser = app.getAppUser();


            // The position indexes the shown list, so rows follow the current search result.
            String login = filtergroupList.get(position).getLogin();
            String uuid = filtergroupList.get(position).getUuid();
            String membership_type = filtergroupList.get(position).getMembership_type();
            boolean isOnline = filtergroupList.get(position).isOnline();


            // uuid must be non-null, since equals is called on it. The signed-in user's own row
            // reads You and gets no click listener here.
            if (uuid.equals(appUser.getUuid())) {
                groupNameTxt.setText("You");
            } else {
                groupNameTxt.setText(login);

                if (!uuid.equals(appUser.getUuid())) {
                    layout_grp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // When the app flag says offline, connectivity is checked again. If
                            // Wi-Fi or mobile data is actually connected, the user is logged out,
                            // messaging is stopped and the startup screen opens, and no chat. With
                            // neither Wi-Fi nor mobile info the flag stays false.
                            if (app.getIsInternetOn() == false) {
                                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                NetworkInfo mobileNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                if (wifiNetInfo == null && mobileNetInfo == null) {
                                    app.setIsInternetOn(false);
                                }
                                // Either Wi-Fi or mobile data is connected
                                else if ((wifiNetInfo != null && wifiNetInfo.isConnected()) || (mobileNetInfo != null && mobileNetInfo.isConnected())) {
                                    app.setIsInternetOn(true);
                                    app.logOut();
                                    app.getMessageController().stop();
                                    app.getMessagingService().stop(false);
                                    Intent intent = new Intent(context, StartupActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    return;
                                }
                            }
                            // This is true only if the flag was already true before the tap,
                            // because the recheck above either leaves it false or returns.
                            if (app.getIsInternetOn() == true) {

                                // The adapter position is read at tap time, because the bound
                                // position may be stale after the list changes. It is
                                // NO_POSITION while the row is being removed or redrawn.
                                int position = getAdapterPosition();
                                if (position != RecyclerView.NO_POSITION && filtergroupList.get(position) != null) {
                                    // The self check is repeated against the member at tap time,
                                    // because the row at this position may now hold a different
                                    // member.
                                    if (!appUser.getUuid().equals(filtergroupList.get(position).getUuid())) {
                                        Intent intent = new Intent(context, ChatActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("uuid",filtergroupList.get(position).getUuid());
                                        context.startActivity(intent);
                                    }

                                }
                            } else {
                                // setCallback must have been called before a row is tapped while
                                // offline, because mCallback is used here without a null check.
                                mCallback.onAlertDialog();
                            }
                        }
                    });
                }
            }

            // The status icon is reloaded on every bind, so a recycled row does not keep the
            // previous member's status.
            if(isOnline){
                Glide.with(context).load(R.drawable.online_status_on).apply(RequestOptions.circleCropTransform()).into(online);

            }else {
                Glide.with(context).load(R.drawable.offline).apply(RequestOptions.circleCropTransform()).into(online);

            }
            // membership_type must be non-null, since equals is called on it. S selects the grey
            // star, G selects the orange star, and any other value takes the last branch.
            if(membership_type.equals("S")){
                Glide
                        .with(context)
                        .load(R.drawable.ic_filled_star_grey)
                        .apply(RequestOptions.circleCropTransform())
                        .into(memberImg);

            }else   if(membership_type.equals("G")){
                Glide
                        .with(context)
                        .load(R.drawable.ic_filled_star_orange)
                        .apply(RequestOptions.circleCropTransform())
                        .into(memberImg);

            }else{
                Glide
                        .with(context)
                        .load("")
                        .apply(RequestOptions.circleCropTransform())
                        .into(memberImg);

            }
        }

        @Override
        protected void clear() {

        }


    }

    public class EmptyViewHolder extends BaseViewHolder {

        @BindView(R.id.tv_message)
        TextView messageTextView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        protected void clear() {

        }
    }


    /**
     * Implemented by the host to show an alert when a row is tapped while the app reports no
     * internet.
     */
    public interface Callback {
        void onAlertDialog();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // A null query would throw here, since toString is called on it.
                String charString = charSequence.toString();
                // Runs on a worker thread, so the shown list is only replaced in publishResults.
                List<GroupMembers> filteredList;
                if (charString.isEmpty()) {
                    // An empty query returns the full list itself, not a copy, so every member is
                    // shown.
                    filteredList = groupList;
                }

                else {



                    filteredList = new ArrayList<>();
                    for (GroupMembers cn : groupList) {

                        // This is a case-insensitive substring match on login: the query an
                        // matches Dana and ANNA but not Bob. Both sides are lowercased in the
                        // default locale, and a member with a null login would throw.
                        if (cn.getLogin().toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(cn);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread. The cast holds because performFiltering always stores a
                // List of GroupMembers.
                filtergroupList = (List<GroupMembers>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
