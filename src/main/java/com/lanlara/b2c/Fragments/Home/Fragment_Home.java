/*
 * Builds a home screen of five themed SVG buttons and turns their taps into events for a shared
 * callback. createFragment stores the callback, theme and claim reference in static fields, and
 * onCreateView reads them, so createFragment must run first. One shared listener plays a press
 * animation and switches on each button's command. Some commands first check whether GPS or
 * network location is on, showing a dialog if neither is. Live assist records the pressed button's
 * screen bounds, flashes it and fades the others. onResume then restores them.
 */
package com.lanlara.b2c.Fragments.Home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;

import java.util.ArrayList;

public class Fragment_Home extends Fragment {

	/**
	 * Parallel to mInnerSVGs and mButtonCommands: index i gives the label, SVG asset and command
	 * of the i-th inner button built in onCreateView.
	 */
	public static final String[] mInnerLabels = new String[]{ "Photo", "Video", "Logout", "Send" } ;
	public static final String[] mInnerSVGs = new String[]{ "svg_inner_photo.svg", "svg_inner_video.svg", "LVB2CExit.svg","LVB2CMockupSend.svg" } ;
	public static final String YOUR_CLAIM_SVG = "LVB2CMockupYourDetails.svg" ;
	
	/**
	 * Index 3 pairs the "Send" label and send SVG with the LIBRARY command, so tapping Send raises
	 * SWITCH_FRAGMENT_LIBRARY.
	 */
	public static SVGButton.MENU_BUTTON_COMMANDS mButtonCommands[] = new SVGButton.MENU_BUTTON_COMMANDS[]{ 
			SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_PHOTO,
			SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_VIDEO,
			SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_LOGOUT,
			SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_LIBRARY
	} ;
	
	private boolean 				bLandscape  ;
	private Context					mContext	 ;
	/**
	 * Buttons that take part in the live-assist fade and the restore in onResume; only
	 * addYourClaimButton adds to this list.
	 */
	private ArrayList<SVGButton> 	mButtonLayouts  = new ArrayList<SVGButton>() ;
	/**
	 * Written by checkIfLocationIsAvailable and read straight after it by the location-gated
	 * commands in the click listener.
	 */
	private boolean					mLocationisEnabled	;
	private Activity				mActivity		;
	/**
	 * Screen bounds of the button that launched live assist, passed along with the
	 * LAUNCH_LIVE_ASSIST event.
	 */
	private Rect					mLiveAssistRect ;
	private Animation				mFlashingAnimation ;
	/**
	 * Non-null from a live-assist launch until the next onResume, which uses it to undo the fade
	 * and then clears it.
	 */
	private SVGButton				mFlashingSVG ;
	private RelativeLayout			mRootView		;
	private FrameLayout				mTopView			;
	private FrameLayout				mBottomRightView 	;
	private FrameLayout				mMidRightView 		;
	private FrameLayout				mBottomLeftView		;
	private FrameLayout				mMidLeftView		;

	/**
	 * Static, so every instance shares the theme, callback and claim reference from the most
	 * recent createFragment call.
	 */
	static private ThemePack		mThemePack ;
	static private Fragment_CallBack		mCallback ; 
	static private String			mClaimRef ; 

	
	/**
	 * Stores its arguments in the static fields before returning a new instance. A fragment
	 * created any other way sees whatever values a previous call left, or null.
	 */
	static public Fragment_Home createFragment(
			Fragment_CallBack callBack,
			ThemePack	themePack,
			String 		claimReference){

		mClaimRef = claimReference ;
		mCallback = callBack ;
		mThemePack = themePack ;			
		return new Fragment_Home() ;
		
		
	}	// end of createFragment()

	// **************************************************************************** //
	
	private void checkIfLocationIsAvailable(){
		
		// mContext is set in onCreateView, so this may only run after the view exists, as it does
		// from the click listener.
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE) ;
		
		boolean GPSIsEnabled	= false ;
		boolean networkIsEnabled = false ;

		// A failed provider query is caught and leaves its flag false, so it counts as disabled.
		try { GPSIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ; }
		catch (Exception ex) {} ;
		
		try { networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ; }
		catch (Exception ex) {} ;

		// one of the two must be enabled
		if(!GPSIsEnabled && !networkIsEnabled){
			// no GPS or network access
			// prompt user to enable location settings
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext) ;
			// The dialog is shown without blocking. The flag is already false when the caller
			// reads it, so the gated action is skipped and the user must tap again after enabling
			// location.
			builder.setMessage("Location Not Enabled") ;
			
			builder.setPositiveButton(
					"Open Location Settings",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) ;
							// Opens the system location settings screen using the context from
							// onCreateView.
							mContext.startActivity(i);  
														
						}	// end of onClick()
					}	// end of onClickListener

					);	// end of setPositiveButton

			builder.setNegativeButton(
					"Cancel", 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel was clicked - do nothing
							
						}	// end of onClick()

					}	// end of onClickListener

					);	// end of setNegativeButton

			// Set before show() so callers see the disabled state at once, whatever the user later
			// picks.
			mLocationisEnabled = false ;
			
			builder.show() ;
				
			
		}	// end of no GPS and no Network
		else {
			mLocationisEnabled = true ;
		}	// end of some GPS/Network is available		
		
		
	}	// end of checkIfLocationIsAvailable

	// **************************************************************************** //
	
	private View.OnClickListener mViewOnClickListener = new View.OnClickListener() {

		// Every tap first resets the view to the theme's start alpha and scale, then animates
		// toward the theme's end values with its duration, delay and interpolator. The command
		// switch runs right away and does not wait for the animation.
		@Override
		public void onClick(View v) {

			// for all buttons - scale up and change alpha
			v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom) ;
			v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom) ;
			v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom) ;

			v.animate()	
				.scaleX(mThemePack.mAnim_Buttons.mScaleTo)
				.scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
				.scaleY(mThemePack.mAnim_Buttons.mScaleTo)
				.scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
				.alpha(mThemePack.mAnim_Buttons.mAlphaTo)
				.alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
				.setDuration(mThemePack.mAnim_Buttons.mDuration)
				.setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
				.setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
				.start() ;
			
			// Every view given this listener is an SVGButton, so the cast holds for all buttons
			// built here.
			SVGButton button = (SVGButton) v ;
			
			// now process specific buttons and commands issued
			switch(button.getCommand())
			{
			
			case SVG_BUTTON_COMMAND_LIBRARY:		// go to library fragment
				mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_LIBRARY) ;
				break ;

			case SVG_BUTTON_COMMAND_MESSAGES:		// go to messages fragment
				mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_MESSAGES) ;
				break ;

			case SVG_BUTTON_COMMAND_LIVEASSIST :

				checkIfLocationIsAvailable() ;

				if(mLocationisEnabled){
					
					// Remembered so onResume can tell the pressed button from the faded ones and
					// stop its flashing.
					mFlashingSVG = button ;
					
					// launch live assist intent - get bounds
					int loc[] = new int[2] ;
					mFlashingSVG.getLocationOnScreen(loc) ;

					// Bounds come from on-screen coordinates plus current size. For example, a 360
					// px button at (100, 400) gives Rect(100, 400, 460, 760).
					mLiveAssistRect = new Rect (
							loc[0],		// left bound
							loc[1],		// top bound
							loc[0] + mFlashingSVG.getWidth(),
							loc[1] + mFlashingSVG.getHeight()	) ;
					
					// Reset so the shared flashing animation restarts from its beginning on every
					// launch.
					mFlashingAnimation.reset() ;
					mFlashingSVG.startOuterAnimation(mFlashingAnimation) ;
					
					// fade and shrink all not pressed buttons
					for(SVGButton b : mButtonLayouts){
						// Each other button is set to full alpha and scale, then after a 2000 ms
						// delay shrinks to 0.9 and fades to half alpha over 750 ms.
						if(b != mFlashingSVG) {
							b.setAlpha(1.0f) ;
							b.setScaleX(1.0f) ;
							b.setScaleY(1.0f) ;
						
							b.animate()
								.setDuration(750)
								.setInterpolator(new DecelerateInterpolator())
								.setStartDelay(2000)	
								.scaleX(0.9f)
								.scaleXBy(-0.1f)
								.scaleY(0.9f)
								.scaleYBy(-0.1f)
								.alpha(0.5f)
								.alphaBy(-0.5f)
								.start() ;
							
						}	// end of if not flashing button
						
					}	// end of for all buttons 
					
					// The event is raised at once; the 2 s fade delay and the flashing keep
					// running while the callback acts.
					mCallback.processNewEvent(Fragment_CallBack.EVENT.LAUNCH_LIVE_ASSIST, mLiveAssistRect) ;
						
				}	// end of if launch location is enabled
				break ;

			case SVG_BUTTON_COMMAND_LOGOUT:
				mCallback.processNewEvent(Fragment_CallBack.EVENT.LOG_OUT) ;
				break ;
				
			case SVG_BUTTON_COMMAND_HELP:				
				mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_HELP) ;
				break ;
				
			case SVG_BUTTON_COMMAND_PHOTO:	// launch camera activity
				
				// Photo, video, your claim and virtual visit are all gated the same way: their
				// event is sent only when a location provider is on.
				checkIfLocationIsAvailable() ;

				if(mLocationisEnabled){
					mCallback.processNewEvent(Fragment_CallBack.EVENT.LAUNCH_CAPTURE_PHOTO) ;
				}
				
				break ;
								
			case SVG_BUTTON_COMMAND_YOURCLAIM:
				
				checkIfLocationIsAvailable() ;

				if(mLocationisEnabled){
					mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_QUESTIONNAIRE) ;
				}
				
				break ;
			// EXIT, SHARE and SPEAK, like any command without a case, get only the press
			// animation.
			case SVG_BUTTON_COMMAND_EXIT :
				
				break ;
			case SVG_BUTTON_COMMAND_SHARE :
				
				break ;
			case SVG_BUTTON_COMMAND_SPEAK :
				
				break ;

			case SVG_BUTTON_COMMAND_STATUS :
				
				mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_STATUS) ;
				break ;
				
			case SVG_BUTTON_COMMAND_VIDEO :
				checkIfLocationIsAvailable() ;

				if(mLocationisEnabled){
					mCallback.processNewEvent(Fragment_CallBack.EVENT.LAUNCH_CAPTURE_VIDEO) ;
				}
		        
				break ;
				
			case SVG_BUTTON_COMMAND_VIRTUALVISIT :
				
				checkIfLocationIsAvailable() ;

				if(mLocationisEnabled){
					mCallback.processNewEvent(Fragment_CallBack.EVENT.LAUNCH_VIRTUAL_VISIT) ;
				}
				
				break ;

			default :

				
			}	// end of switch on command id
			
		}	// end of onClick()
		
	
	};	// mViewOnClickListener
	
	// **************************************************************************** //		
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// Passing false for attachToRoot lets the framework attach the returned root to the
		// container.
		mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_home
				, container
				,false) ;
		
		// With clipping off, buttons scaled up by the press animation can draw outside their
		// parent's bounds.
		mRootView.setClipChildren(false);
		
		mActivity 	= getActivity() ;
		mContext 	= mRootView.getContext() ;	

		// prepare the flashing animation resource
		
		mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button) ;
				
		Resources resources = mContext.getResources() ;
				
		DisplayMetrics metrics = resources.getDisplayMetrics();

		// now find the frames that hold the buttons
		
		mTopView = (FrameLayout) mRootView.findViewById(R.id.frameLayoutTop) ;
		// The mid and bottom fields are crossed with their ids: mMidRightView holds
		// frameLayoutMidLeft, mMidLeftView holds frameLayoutMidRight, and likewise for the bottom
		// pair.
		mMidRightView = (FrameLayout) mRootView.findViewById(R.id.frameLayoutMidLeft) ;
		mMidLeftView = (FrameLayout) mRootView.findViewById(R.id.frameLayoutMidRight) ;
		mBottomRightView = (FrameLayout) mRootView.findViewById(R.id.frameLayoutBottomLeft) ;
		mBottomLeftView = (FrameLayout) mRootView.findViewById(R.id.frameLayoutBottomRight) ;
		
		// Always false here, and both branches below use the same formula anyway.
		bLandscape = false ;
				
		float butMultiplier ;
		
		int butSize ;
		SVGButton but ;
			
		// Buttons are sized as a fraction of screen height. For example, 1920 px × 0.188 = 360.96,
		// which truncates to 360 px square.
		butMultiplier  	= 0.188f ;

		if(bLandscape)
			butSize = (int) (metrics.heightPixels * butMultiplier) ;
		else
			butSize = (int) (metrics.heightPixels * butMultiplier) ;
		
		// 1 - inner photo button
		SVGButton photoBut = new SVGButton(
				mContext
				, mButtonCommands[0]
				,butSize 
				,mThemePack.mSVGButtonBack
				, mInnerSVGs[0] ) ;
		
		// Every inner button gets its label at a 0.9 factor; the top button below uses 0.8.
		photoBut.addLabel(mInnerLabels[0], mThemePack, 0.9f) ;
		
		photoBut.setOnClickListener( mViewOnClickListener) ;
		
		// 2 - inner video button
		SVGButton videoBut = new SVGButton(
				mContext
				, mButtonCommands[1]
				,butSize 
				,mThemePack.mSVGButtonBack
				, mInnerSVGs[1] ) ;
		
		videoBut.addLabel(mInnerLabels[1], mThemePack, 0.9f) ;
		
		videoBut.setOnClickListener( mViewOnClickListener) ;

		// 3- inner logout button
		
		SVGButton logoutBut = new SVGButton(
				mContext
				, mButtonCommands[2]
				,butSize 
				,mThemePack.mSVGButtonBack
				, mInnerSVGs[2] ) ;
		
		logoutBut.addLabel(mInnerLabels[2], mThemePack, 0.9f) ;
		
		logoutBut.setOnClickListener( mViewOnClickListener) ;

		// 4 - inner send button
		
		SVGButton sendBut = new SVGButton(
				mContext
				, mButtonCommands[3]
				,butSize 
				,mThemePack.mSVGButtonBack
				, mInnerSVGs[3] ) ;
	
		sendBut.addLabel(mInnerLabels[3], mThemePack, 0.9f) ;
		
		sendBut.setOnClickListener( mViewOnClickListener) ;

		// 5- your claim
		but = new SVGButton(
				mContext
				, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM
				,butSize 
				,mThemePack.mSVGButtonBack
				, YOUR_CLAIM_SVG) ;

		// Command YOURCLAIM, so a tap is gated on location and then opens the questionnaire
		// fragment.
		but.setOnClickListener( mViewOnClickListener) ;
		
		but.addLabel("Your Details", mThemePack, 0.8f) ;
	
		// None of these five buttons is added to mButtonLayouts, so the live-assist fade and the
		// onResume restore do not reach them.
		mTopView.addView(but) ;
		
		// Because of the crossed lookups, photo lands in frameLayoutMidRight, video in
		// frameLayoutMidLeft, logout in frameLayoutBottomRight and send in frameLayoutBottomLeft.
		mMidLeftView.addView(photoBut) ;
		mMidRightView.addView(videoBut) ;		
		mBottomLeftView.addView(logoutBut) ;
		mBottomRightView.addView(sendBut) ;		
			
		return mRootView ;
	}	// end of onCreateView()

	// **************************************************************************** //
	
	
	private LinearLayout addYourClaimButton(Context context, int butSize, int horizontalMargin, int verticalMargin){
		
		// Outer centred container whose margins space the button from its neighbours. Clipping is
		// off so the press animation can draw past its edges.
		LinearLayout layout = new LinearLayout(context) ;
		
		layout.setGravity(Gravity.CENTER) ;
		LinearLayout.LayoutParams linLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) ;

		linLayoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
				
		layout.setClipChildren(false);								
		layout.setLayoutParams(linLayoutParams) ;

		SVGButton 	button ;
		
		// now create the your claim button
		button = new SVGButton(
				context
				, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM
				,butSize 
				,mThemePack.mSVGButtonBack
				, YOUR_CLAIM_SVG) ;

		// Registered so this button joins the live-assist fade and the onResume restore.
		mButtonLayouts.add(button) ;
		
		button.setOnClickListener( mViewOnClickListener) ;
		
		// Labelled "Your Claim" at full scale, unlike the "Your Details" top button made in
		// onCreateView.
		button.addLabel("Your Claim", mThemePack, 1.0f) ;
		
		// now set the params for the button height
		LinearLayout.LayoutParams butSizeParams = new LinearLayout.LayoutParams(
				butSize
				, butSize) ;
							
		// now place the button in the inner layout 
		linLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) ;
		// The button wraps its content inside a horizontal inner layout. That inner layout is
		// fixed at butSize by butSize within the outer container.
		LinearLayout innerLayout = new LinearLayout(context) ;
		innerLayout.setOrientation(LinearLayout.HORIZONTAL) ;
		innerLayout.setGravity(Gravity.CENTER) ;
		innerLayout.addView(button, linLayoutParams) ;
	
		// put into a container
		layout.addView(innerLayout, butSizeParams) ;
		
		return layout ;
		
	}	// end of addYourClaimButton()
	
	// **************************************************************************** //
	
	
	@Override
	public void onSaveInstanceState(final Bundle outState){
		// Nothing goes into the bundle. A recreated instance depends on the static theme, callback
		// and claim reference still being set.
		super.onSaveInstanceState(outState) ;
		
	}	// end of onSaveInstanceState ;
	
	// **************************************************************************** //		
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		// No extra setup after creation; all buttons and listeners are wired in onCreateView.
		super.onViewCreated(view,savedInstanceState) ;

	}	// end of onViewCreated()


	// **************************************************************************** //
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		// Only the superclass runs on a configuration change, so the button size stays as computed
		// in onCreateView.
		super.onConfigurationChanged(newConfig) ;

	}	// end of onConfigurationChanged()


	// **************************************************************************** //
	
	@Override
	public void onPause() {
		// Nothing is paused here; running button animations are left as they are.
		super.onPause();

		
				
	}	// end of onPause()

	// **************************************************************************** //

	@Override
	public void onDestroy() {
		
		// The static fields are not cleared and keep their values for the next instance.
		super.onDestroy(); 

	}	// end of onDestroy()
		
	// **************************************************************************** //

	@Override
	public void onResume(){
		super.onResume() ;	
		
		// Runs only after a live-assist launch. It undoes that launch's fade: every other listed
		// button goes from half alpha and 0.9 scale back to full after a 1200 ms delay over 750
		// ms.
		if(mFlashingSVG != null){
			for(SVGButton button : mButtonLayouts){
				if(button != mFlashingSVG){
					
					button.setAlpha(0.5f) ;
					button.setScaleX(0.9f) ;
					button.setScaleY(0.9f) ;

					button.animate()
						.setDuration(750)
						.setStartDelay(1200)
						.scaleX(1.0f)
						.scaleXBy(0.1f)
						.scaleY(1.0f)
						.scaleYBy(0.1f)
						.setInterpolator(new AccelerateInterpolator())
						.alpha(1.0f)
						.alphaBy(0.5f)
						.start() ;
				}	// end of if not a flashing svg
				
			}	// end of for all svgs
			
			// Stopping the flash and clearing the field means the restore runs once per launch,
			// and a later resume with no new launch does nothing.
			mFlashingSVG.stopAnimation() ;
			mFlashingSVG = null ;
									
		}	// end of if flashingSVG was launched
				
	}	// end of onResume()

	// **************************************************************************** //


	
}	// end of class Fragment_Home
