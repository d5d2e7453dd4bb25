/*
 * Shows form record details in a window that dims what is behind it. onCreate sets the static
 * title view, stores this instance for getInstance, and passes the formSet extra to a new
 * InstanceInfoFragment placed in activitiesContainer. Outside touches are delivered and consumed,
 * and setFinishOnTouchOutside(false) stops them from closing the window.
 */
package com.fendefen.captureit.activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fendefen.captureit.R;
import com.fendefen.captureit.fragments.InstanceInfoFragment;

public class InstanceInfoActivity extends FragmentActivity {

	private View activitiesContainer;
	InstanceInfoFragment instanceInfoFragment;
	public static  TextView title;
	/**
	 * Set in onCreate and not cleared here, so getInstance returns the latest created instance, or
	 * null before any has been created.
	 */
	private static InstanceInfoActivity instanceInfoActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_WATCH_OUTSIDE_TOUCH makes touches outside the window arrive as ACTION_OUTSIDE,
		// which onTouchEvent then consumes.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		setContentView(R.layout.new_form_set_dialog);
		title = (TextView)findViewById(R.id.title);
		title.setText("Form Record Details");

		setFinishOnTouchOutside(false);
		instanceInfoActivity = this;

		// Sets the dim level to half; the flag added next is what turns dimming on.
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		findViewById(android.R.id.content).setBackgroundColor(Color.parseColor("#00000000"));

		activitiesContainer = findViewById(R.id.activitiesContainer);
		showInstanceInfoList(getIntent());
	}

	public static InstanceInfoActivity getInstance(){
		return instanceInfoActivity;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Outside touches return true without reaching the superclass; every other event goes to
		// it as usual.
		return MotionEvent.ACTION_OUTSIDE == event.getAction() || super.onTouchEvent(event);
	}

    private void showInstanceInfoList(Intent intent) {
        if (activitiesContainer != null ) {
        	
        	Bundle args = new Bundle();
        	// Needs an intent with extras. The formSet value is handed to the fragment as is.
        	args.putSerializable("formSet", intent.getExtras().getSerializable("formSet"));
        	
        	instanceInfoFragment = new InstanceInfoFragment();

        	instanceInfoFragment.setArguments(args);
        	// Uses the platform FragmentManager rather than the support one, with fade animations.
        	FragmentTransaction  fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            fragmentTransaction.replace(R.id.activitiesContainer,instanceInfoFragment);
            fragmentTransaction.commit();
        }
    }
	
	

}
