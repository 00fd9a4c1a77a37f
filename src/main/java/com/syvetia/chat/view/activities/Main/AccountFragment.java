/*
 * Shows the signed-in account's company, country, membership type and trade lists, and offers
 * sign-out plus two browser links. onCreateView inflates the layout, binds the views and sets the
 * sign-out listener once. onStart then fills the views from the App's current AppUser each time
 * the fragment starts, so the text follows the latest account data.
 */
package com.syvetia.chat.view.activities.Main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvetia.chat.R;
import com.syvetia.chat.model.App;
import com.syvetia.chat.model.users.AppUser;
import com.syvetia.chat.utils.StringUtils;
import com.syvetia.chat.view.activities.Login.LoginNewUserActivity;

public class AccountFragment extends Fragment {
	/**
	 * Set from getActivity() in setupUI and used to build and start the intents fired by the click
	 * listeners.
	 */
	private Context context;
	TextView title, country,memtype,supplier,buyer,services,linkToprofile,linkToUpgrade;

	private Button buttonSignOut;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_account, container, false);
		setupUI(rootView);
		return rootView;
	}

	private void setupUI(View rootView) {
		context = getActivity();
		title = rootView.findViewById(R.id.title);
		country = rootView.findViewById(R.id.country);
		memtype = rootView.findViewById(R.id.memtype);
		supplier = rootView.findViewById(R.id.supplier);
		buyer = rootView.findViewById(R.id.buyer);
		services = rootView.findViewById(R.id.services);
		linkToprofile = rootView.findViewById(R.id.linkToProfile);
		linkToUpgrade = rootView.findViewById(R.id.linkToUpgrade);

		buttonSignOut = rootView.findViewById(R.id.buttonSignOut);
		
		setupEventListeners();
	}
	
	private void setupEventListeners() {
		buttonSignOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((App) getActivity().getApplication()).logOut(true);
				Intent intent = new Intent(context, LoginNewUserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				getActivity().finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		loadDataToDisplay();
	}

	/**
	 * Runs on every onStart, so each call replaces the two link listeners set by the previous
	 * call.
	 */
	private void loadDataToDisplay() {
		final AppUser appUser = ((App) getActivity().getApplication()).getAppUser();

		// Company and country names pass through StringUtils.toTitleCase, while membership and the
		// exports, imports and services text are shown exactly as AppUser returns them.
		title.setText(StringUtils.toTitleCase(appUser.getCompanyName()));

		country.setText(StringUtils.toTitleCase(appUser.getCountryName()));

		memtype.setText(appUser.getMembershipTypeAsText());

		supplier.setText(appUser.getExports());
		buyer.setText(appUser.getImports());
		services.setText(appUser.getServices());



		linkToprofile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The profile URL is the member_profile string resource with the user's login
				// appended, and it opens in whatever app handles ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.member_profile)+appUser.getLogin()));
				context.startActivity(intent);
			}
		});
		linkToUpgrade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.pricing)));
				context.startActivity(intent);
			}
		});
	}
}
