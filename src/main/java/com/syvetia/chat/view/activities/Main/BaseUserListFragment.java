/*
 * Shared base for fragments that list chat users in a RecyclerView with search, swipe-to-remove
 * and tap-to-open-chat. onCreate caches the App and its AppUser. A subclass then calls setupUI
 * with its root view and users, which builds the adapter, layout manager, swipe helper and
 * listeners. A confirmed left swipe is handed to onUserListItemRemovalRequest for subclasses to
 * override, and search text goes to the adapter's filter.
 */
package com.syvetia.chat.view.activities.Main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.syvetia.chat.R;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.IChatUserDataChangeListener;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.model.users.ChatUser;
import com.syvetia.chat.view.activities.Chat.ChatActivity;
import com.syvetia.chat.view.utils.AppAlertDialog;
import com.syvetia.chat.view.utils.ItemClickSupport;
import com.syvetia.chat.view.utils.KeyboardManager;

import java.util.Set;

public abstract class BaseUserListFragment extends Fragment implements IChatUserDataChangeListener, SearchView.OnQueryTextListener {

	private static final String Tag = "go4Chat:UserList";
	App app;
	AppUser appUser;
	Context context;
	UserListAdapter userListAdapter;
	RecyclerView userListView;
	LinearLayoutManager userListLayoutManager;
	ItemTouchHelper userListItemTouchHelper;

	SearchView searchChatsEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((App) getActivity().getApplication());
		appUser = app.getAppUser();

	}

	/**
	 * Must run after onCreate, because the adapter is built with the cached app; chatsToDisplay is
	 * the set the adapter lists and filters.
	 */
	protected void setupUI(final View rootView, Set<ChatUser> chatsToDisplay) {
		context = getActivity();

		userListView = rootView.findViewById(R.id.user_list);
		userListAdapter = new UserListAdapter(chatsToDisplay,app);
		userListView.setAdapter(userListAdapter);

		userListLayoutManager = new LinearLayoutManager(context);
		userListView.setLayoutManager(userListLayoutManager);

		searchChatsEdit = rootView.findViewById(R.id.search_chats);

		// Drag flags of 0 disable reordering, and only leftward swipes are recognized.
		ItemTouchHelper.SimpleCallback touchCallback = new ItemTouchHelper.SimpleCallback(0,
				ItemTouchHelper.LEFT) {
			@Override
			public boolean onMove(RecyclerView recyclerView,
								  RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
									float dX, float dY, int actionState, boolean isCurrentlyActive) {
				// The drawing, selection and clearing callbacks all act on the holder's
				// swipe-moving content view, so only that inner view slides with the finger.
				View itemView = ((UserViewHolder) viewHolder).getSwipeMovingContentView();
				getDefaultUIUtil().onDraw(c, recyclerView, itemView, dX, dY, actionState, isCurrentlyActive);
			}

			@Override
			public void onSwiped(final RecyclerView.ViewHolder viewHolderPassed, int direction) {

				// Non-cancelable, so Back or an outside tap cannot dismiss it; the row stays
				// swiped until a button is chosen.
				AlertDialog.Builder dialog= new AlertDialog.Builder(context);
				dialog.setCancelable(false);
				dialog.setTitle("Remove Chat User?");
				dialog.setMessage("Please Confirm");
				dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Position is read when the button is pressed, and notifying a change
						// rebinds that row so it slides back into place.
						int position = viewHolderPassed.getAdapterPosition();
						userListAdapter.notifyItemChanged(position);
					}
				});
				dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						int position = viewHolderPassed.getAdapterPosition();
						// Removal is delegated to the overridable hook, whose base version does
						// nothing.
						onUserListItemRemovalRequest(position);
					}
				});
				AlertDialog alert=dialog.create();
				alert.show();

			}

			@Override
			public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
				if (viewHolder != null) {
					View itemView = ((UserViewHolder) viewHolder).getSwipeMovingContentView();
					getDefaultUIUtil().onSelected(itemView);
				}
			}

			@Override
			public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				View itemView = ((UserViewHolder) viewHolder).getSwipeMovingContentView();
				getDefaultUIUtil().clearView(itemView);
			}

			@Override
			public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
										float dX, float dY, int actionState, boolean isCurrentlyActive) {
				View itemView = ((UserViewHolder) viewHolder).getSwipeMovingContentView();
				getDefaultUIUtil().onDrawOver(c, recyclerView, itemView, dX, dY, actionState, isCurrentlyActive);
			}
		};
		userListItemTouchHelper = new ItemTouchHelper(touchCallback);
		userListItemTouchHelper.attachToRecyclerView(userListView);

		searchChatsEdit.setOnQueryTextListener(this);

		searchChatsEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expands the search view when any part of it is tapped, not only its icon.
				searchChatsEdit.setIconified(false);
			}
		});
		searchChatsEdit.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Returning true consumes the close event, so SearchView skips its default
				// clearing and collapsing.
				KeyboardManager.hideKeyboard(BaseUserListFragment.this.getActivity() ,searchChatsEdit);
				searchChatsEdit.clearFocus();
				return true;

			}
		});

		userListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the list, so scrolling and item clicks still
				// work after the keyboard hides.
				KeyboardManager.hideKeyboard(BaseUserListFragment.this.getActivity() ,userListView);
				searchChatsEdit.clearFocus();
				return false;
			}
		});

		ItemClickSupport.addTo(userListView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView recyclerView, int position, View v) {

				KeyboardManager.hideKeyboard(BaseUserListFragment.this.getActivity() ,v);
				searchChatsEdit.clearFocus();

				ChatUser user = userListAdapter.getUserFromDisplayList(position);

				// The adapter can return null for a position; the user is told to retry and no
				// chat opens.
				if (user == null) {
					 new AppAlertDialog(getActivity(), "This Chat is not available, Retry again after some time");
					 return;
				}
				String viewId = String.valueOf(rootView.getId());


				if (viewId.equals(String.valueOf(R.id.user_image)) && ! app.getIsInternetOn() ){


						new AppAlertDialog(getActivity(), "Your Device is Offline");


				}else 	{


					// ChatActivity gets the chat only through the uuid extra, and SINGLE_TOP
					// reuses an instance already on top instead of stacking a new one.
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					Log.i("UUID-->",user.getUuid());
					intent.putExtra("uuid", user.getUuid());
					startActivity(intent);
				}
			}
		});

		userListAdapter.notifyDataSetChanged();
	}


	/**
	 * Receives the adapter position after a confirmed swipe; override it to actually remove the
	 * entry.
	 */
	protected void onUserListItemRemovalRequest(int position) {
	}


	public boolean onQueryTextChange(String newText) {
		// Each text change refilters the adapter, and returning false leaves SearchView its
		// default handling.
		userListAdapter.applyFilter(newText);
		return false;
	}

	public boolean onQueryTextSubmit(String query) {
		return false;
	}
}
