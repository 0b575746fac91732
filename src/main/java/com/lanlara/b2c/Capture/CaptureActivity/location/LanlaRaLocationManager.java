/*
 * Collects fused-provider location fixes through a GoogleApiClient and keeps the ones far enough
 * apart as LocationItem entries. start connects the client, and onConnected sets mConnected and
 * tells the LocationManagerListener. startRecordingLocations then requests updates, whose fixes
 * pass through onLocationChanged into updateLocation. updateLocation shares mLastLocation and
 * mLocationItems with the getters and the recording methods. stop and stopRecordingLocations
 * remove the updates and feed the last fix through once more.
 */
package com.lanlara.b2c.Capture.CaptureActivity.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class LanlaRaLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{
	private Activity mActivity;
	private LocationManagerListener				mListener;
	private static final String TAG = "LocationManager";
	private ArrayList<LocationItem> mLocationItems = new ArrayList<LocationItem>();
	private boolean								mConnected = false;
	private Location							mLastLocation;
	private LocationRequest 					mLocationRequest;
	private GoogleApiClient				mGoogleApiClient;
	private boolean								mIsGooglePlayServicesAvailable;
	private int									mLastErrorCode;
	private String								mLastErrorMessage;
	private double 								mLocationUpdateDistance;
	private double 								mLocationUpdateInterval;
	private LanlaRaLocationManager.LocationChangedListener	mLocationChangedListener;

	public LanlaRaLocationManager(Context context, LocationManagerListener listener) {
		mListener = listener;

		mGoogleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}

	public interface LocationChangedListener {
		void onLocationChanged(Location loc);
	}
	public interface LocationManagerListener {
		public abstract void onGooglePlayServicesError(int errorCode);
		public abstract void onConnected();
	}	
	
	/**
	 * Play Services are checked before the client is built; when they are missing, the listener's
	 * error callback runs inside this constructor and the client stays null, so start and stop
	 * only change mConnected. The interval is in seconds and the distance in metres.
	 */
	public LanlaRaLocationManager(Activity activity, LocationManagerListener listener, double locationUpdateInterval, double locationUpdateDistance){
		mActivity					= activity;
		mListener					= listener;
		mLocationUpdateDistance		= locationUpdateDistance;
		mLocationUpdateInterval		= locationUpdateInterval;
		
		mIsGooglePlayServicesAvailable = isGooglePlayServicesAvailable();
		if (mIsGooglePlayServicesAvailable) {
			mGoogleApiClient = new GoogleApiClient.Builder(activity)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		} else
			mListener.onGooglePlayServicesError(mLastErrorCode);
	}
	
	public void onLocationChanged(Location location) {
		// Fixes that arrive before onConnected, or after a suspension, a failure or stop, are
		// dropped.
		if (!mConnected || null == location)
			return;
		
		updateLocation( location );
	}

	public boolean locationAvailable() {
		if (mLastLocation != null)
			return true;
		
		return false;
	}

	public Location getLocation() {
		return mLastLocation;
	}

	public void start() {
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}
	public void stop() {
		if (mConnected && mGoogleApiClient != null) {

			LocationServices.FusedLocationApi.removeLocationUpdates( mGoogleApiClient, this );
			
            // The last fix is compared with itself, a distance of 0, so it is recorded again only
            // when the update distance is 0 or less.
            if (null != mLastLocation) {
            	updateLocation( mLastLocation );
            }
		}
		
		mConnected = false;
		
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();
	}

	@Override
	public void onConnected(Bundle bundle) {
		mConnected = true;
		mListener.onConnected();
	}

	public void onConnectionSuspended(int i) {
		mConnected = false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mConnected = false;
	}

	public void stopRecordingLocations() {
		// Unlike stop, this leaves the client connected and mConnected unchanged.
		if (mGoogleApiClient != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates( mGoogleApiClient, this );
			if (null != mLastLocation) {
				updateLocation( mLastLocation );
			}
		}
	}

	public ArrayList<LocationItem> getLocationItems() {

		return mLocationItems;
	}
	
	private boolean isGooglePlayServicesAvailable() {
		// Stores the status code and, on failure, its error string as side effects; the
		// constructor passes mLastErrorCode to the listener.
		mLastErrorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( mActivity );
		if (ConnectionResult.SUCCESS == mLastErrorCode) {
			return true;
		} else {
			mLastErrorMessage = GooglePlayServicesUtil.getErrorString(mLastErrorCode);
			return false;
		}
	}

	private void updateLocation(Location location) {

		if( null == location )
		{
			// A null fix becomes one at latitude 0, longitude 0, so it is still recorded and
			// compared like any other.
			location = new Location( "locationFail" );
			location.setLatitude( 0 );
			location.setLongitude( 0 );
		}

		LocationItem item = new LocationItem();
		
		item.latitude = location.getLatitude();
		item.longitude = location.getLongitude();

		// record only the first fix or one far enough from the previous fix
		boolean useIt = false;
		if (null != mLastLocation) {
			float []results = new float[1];

			Location.distanceBetween( mLastLocation.getLatitude(), mLastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);

			if (results[0] >= mLocationUpdateDistance) {
				useIt = true;
			}

		}
		else
			useIt = true;

		if( useIt )
		{
			mLocationItems.add( item );
			
			if( null != mLocationChangedListener )
				mLocationChangedListener.onLocationChanged(location);
		}
		
		// This is set whether or not the fix was recorded, so each fix is compared with the one
		// received just before it; with a distance of 10 m and fixes arriving 6 m apart, only the
		// first is ever recorded.
		mLastLocation = location;
	}

	public void startRecordingLocations( LanlaRaLocationManager.LocationChangedListener listener ) {
		mLocationChangedListener = listener;
		
		// getLocationItems returns this same list object, so anyone holding it sees it emptied.
		mLocationItems.clear();

		if( null != mLastLocation ) {
			// The last fix seeds the list as a first fix, not compared with itself.
			Location lastFix = mLastLocation;
			mLastLocation = null;
			updateLocation( lastFix );
		}
		
		LocationRequest request = new LocationRequest();
		// Seconds become milliseconds truncated to int, so 2.5 gives 2500 ms and anything below
		// 0.001 gives 0; the fastest interval uses the same value.
		request.setInterval( (int) (mLocationUpdateInterval*1000) );
		request.setFastestInterval( (int) (mLocationUpdateInterval*1000) );
		// The provider may also skip fixes closer than the update distance, which updateLocation
		// then filters again.
		request.setSmallestDisplacement( (float) mLocationUpdateDistance );
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, request, this);
	}

}
