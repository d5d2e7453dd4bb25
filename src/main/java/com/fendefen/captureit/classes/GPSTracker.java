package com.fendefen.captureit.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.fendefen.captureit.R;

/**
 * Reads the device position from the LocationManager when created: the last known fix of the GPS
 * provider, or of the network provider when GPS has none. It also listens for updates until
 * stopUsingGPS() is called. canGetLocation() is true only once a position is known; otherwise
 * showSettingsAlert() offers the location settings.
 */
public class GPSTracker implements LocationListener
{
	// Updates at most once a minute or every 10 metres.
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final Context context;
	private LocationManager locationManager;
	private Location location;
	private boolean canGetLocation = false;
	private double latitude;
	private double longitude;

	public GPSTracker(Context context)
	{
		this.context = context;
		getLocation();
	}

	private void getLocation() {
		try {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null)
				return;

			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// GPS first, as it is the more accurate; the network fix only when GPS has none.
			if (isGPSEnabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
				setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}
			if (isNetworkEnabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
				if (location == null)
					setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
			}
		} catch (SecurityException e) {
			// No location permission: canGetLocation stays false.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setLocation(Location newLocation) {
		if (newLocation != null) {
			location = newLocation;
			latitude = newLocation.getLatitude();
			longitude = newLocation.getLongitude();
			canGetLocation = true;
		}
	}

	/**
	 * Stops the location updates started by the constructor. The last position stays readable.
	 */
	public void stopUsingGPS() {
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	/**
	 * Tells the user no position is available and offers to open the location settings.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.DarkPopUpTheme);
		alertDialog.setTitle("Location Settings");
		alertDialog.setMessage("Your location is not available. Do you want to open the location settings?");
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(intent);
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		setLocation(newLocation);
	}
}
