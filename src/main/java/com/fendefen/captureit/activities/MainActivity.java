/*
 * Entry screen that copies the saved username and user id from the PrefsFile preferences into
 * MyApplication's current user, creating that user if there is none. On a fresh start it then adds
 * a LogonFragment to fragmentContainer. Back presses are ignored, and changeBackground lets
 * callers recolour the container.
 */
package com.fendefen.captureit.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fendefen.captureit.R;
import com.fendefen.captureit.classes.User;
import com.fendefen.captureit.fragments.LogonFragment;
import com.fendefen.captureit.helpers.MyApplication;

public class MainActivity extends ActionBarActivity{
	FrameLayout frameLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		frameLayout = (FrameLayout) findViewById(R.id.fragmentContainer);

		// Shared preferences
		SharedPreferences sharedPrefs = getSharedPreferences("PrefsFile",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			// Missing preferences fall back to an empty username and user id 0.
			String prefUsername = sharedPrefs.getString("username", "");
			int prefUserId = sharedPrefs.getInt("userID", 0);
			// An existing user object is updated in place, so anything already holding it sees the
			// stored values.
			if (MyApplication.getCurrentUser() != null) {
				MyApplication.getCurrentUser().setUsername(prefUsername);
				MyApplication.getCurrentUser().setUserId(prefUserId);
			} else {
				MyApplication.setCurrentUser(new User(prefUsername, prefUserId));
			}
		}
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// After recreation the fragment manager restores the LogonFragment itself, so adding
		// another here would put a second one in the container.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();

			Fragment fragment = new LogonFragment();
			
			fragmentTransaction.add(R.id.fragmentContainer, fragment);
			fragmentTransaction.commit();
		}

	}
	
	@Override
	public void onBackPressed() {
		// Don't allow back
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Takes an ARGB colour int, not a colour resource id.
	 */
	public void changeBackground(int c)
	{
		frameLayout.setBackgroundColor(c);
	}
}
