/*
 * Connects the host app's script layer to Android services through one plugin object. It covers
 * native alerts and prompts, toasts, progress dialogs, web views, email, SMS and share intents,
 * scheduled local notifications, text-to-speech, photo and video capture, album picking, a review
 * prompt, contact loading, an inline web view and a camera preview. Most public methods pass their
 * work to runSafelyOnUiThread and report results later through UnitySendMessage as an event name
 * plus a string payload, rather than returning them. Instance fields carry state between a prompt
 * and its later callback, and SharedPreferences keep notification request codes and review-prompt
 * counters across launches.
 */
package com.ixsafen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin acts as its own listener in three roles: engine start-up and utterance completion for
 * text-to-speech, and surface availability for the camera preview TextureView created in
 * startCameraCapture.
 */
@SuppressLint("DefaultLocale")
public class EtceteraPlugin extends EtceteraPluginBase implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, TextureView.SurfaceTextureListener
{
	/**
	 * Static so the static lifecycle hooks below can set it without an instance;
	 * receivedNotification reads it to decide whether to forward a notification right away.
	 */
	private static boolean _isAppInForeground;
	/**
	 * Set by onNewIntent; checkForNotifications prefers it over the activity's original launch
	 * intent, so extras from a later relaunch are the ones inspected.
	 */
	private Intent _lastIntent;
	/**
	 * Created lazily by tts() and set back to null by teardownTTS, so the next tts() call builds a
	 * fresh engine and a new onInit callback follows.
	 */
	private TextToSpeech _tts;
	/**
	 * Public flag read by openReviewPageInPlayStore to pick between the two store URI schemes;
	 * callers set it before the review page is opened.
	 */
	public boolean isAmazonAppStore = false;
	
	// Used for showAlert
	@SuppressLint("InlinedApi")
	private int _alertTheme = AlertDialog.THEME_TRADITIONAL;
	
	// used for TTS
	private int _utteranceId = 0;
	
	// used for saving the last image chosen with either promptToTakePhoto or promptForPictureFromAlbum
	private int _desiredWidth = 512;
	private int _desiredHeight = 512;
	/**
	 * Name of the file under the cache directory that cameraPhotoTaken and photoAlbumItemChosen
	 * copy their result into, and that promptToTakeVideo builds its recording path from. It is
	 * shared, so starting a second prompt before the first result arrives changes where the first
	 * result is written.
	 */
	private String _desiredFileName = "image.jpg";
	
	// ask for review values
	private String _askForReviewRemindMeLater = "Remind me later";
	private String _askForReviewDontAskAgain = "Don't ask again";
	/**
	 * Button labels for askForReviewNow; askForReviewSetButtonTitles replaces all three at once,
	 * and the new labels apply to dialogs built after that call.
	 */
	private String _askForReviewRateIt = "Yes, rate it!";
	
	/**
	 * Keys inside the "RTA" preferences file. resetAskForReview clears that whole file, so all
	 * four values return to their defaults together.
	 */
	private final String DONT_SHOW_AGAIN_KEY = "RTADontShowAgain";
	private final String LAUNCH_COUNT_KEY = "RTALaunchCount";
	private final String FIRST_LAUNCH_DATE_KEY = "RTAFirstLaunchDate";
	private final String LAST_TIME_ASKED = "RTALastTimeAsked";
    
    

    /**
     * Static lifecycle hooks that the host activity calls; onStart and onResume mark the app as
     * foreground, onStop and onPause mark it as background.
     */
    public static void onStart()
    {
    	_isAppInForeground = true;
    }
    
    
    public static void onResume()
    {
    	_isAppInForeground = true;
    }


    public static void onStop()
    {
    	_isAppInForeground = false;
    }
    
    public static void onPause()
    {
    	_isAppInForeground = false;
    	// Only the pause hook forwards to the camera helper; stopping the activity does not call
    	// it.
    	CameraHelper.instance().onPause();
    }


    public static void onNewIntent( Intent intent )
    {
        Log.i( TAG, "got new intent: " + intent );
        // Stored on the singleton returned by instance(), because this hook is static and has no
        // instance of its own.
        instance()._lastIntent = intent;
    }
    
    /**
     * Converts the permission callback into JSON for the script side. For example, request code 7
     * with two permissions and grant codes [PERMISSION_GRANTED, PERMISSION_DENIED] becomes
     * {"requestCode":7,"permissions":[...],"grantResults":[true,false]}. The two arrays keep the
     * same order as the platform's arrays, so index i in grantResults belongs to index i in
     * permissions.
     */
    public static void onRequestPermissionsResult( int requestCode, String [] permissions, int[] grantResults) {
    	JSONObject jsonData = new JSONObject();
    	try {
    		jsonData.put("requestCode", requestCode);

    		JSONArray permissionsArray = new JSONArray();
    		for (int i = 0; i < permissions.length; i++) {
    			permissionsArray.put(permissions[i]);
    		}
    		JSONArray resultsArray = new JSONArray();
    		for (int i = 0; i < grantResults.length; i++) {
    			resultsArray.put(grantResults[i] == PackageManager.PERMISSION_GRANTED);
    		}


    		jsonData.put("permissions", permissionsArray);
    		jsonData.put("grantResults", resultsArray);

    	} catch (JSONException e) {
			// When a put fails, the partly filled object is still sent below rather than dropped.
			e.printStackTrace();
		}

        instance().UnitySendMessage("onRequestPermissionsResult", jsonData.toString());
    }

    
    /**
     * Builds the engine on first use. Engine start-up is asynchronous, and onInit reports its
     * outcome later, so speech requested before onInit fires can come back as an error.
     */
    private TextToSpeech tts()
    {
    	if( _tts == null )
    	{
    		_tts = new TextToSpeech( getActivity(), this );
    		// Registers this object for completion callbacks, which onUtteranceCompleted forwards
    		// as ttsUtteranceCompleted carrying the id built by getTtsUtteranceIdHashMap.
    		_tts.setOnUtteranceCompletedListener( this );
    	}

    	return _tts;
    }


	/**
	 * Each call hands out the current counter as the utterance id and then increments it, so
	 * successive calls give "0", "1", "2" and so on. The counter is not synchronized; its callers
	 * all run inside UI-thread runnables.
	 */
	private HashMap<String, String> getTtsUtteranceIdHashMap()
	{
    	HashMap<String, String> hash = new HashMap<String,String>();
    	hash.put( "utteranceId", Integer.toString( _utteranceId ) );
    	_utteranceId++;

    	return hash;
	}
	

	/**
	 * Compares the package of the top activity in the most recent running task with this app's
	 * package. A null context, an empty task list (get(0) throws) or any other exception makes the
	 * result false.
	 */
	private boolean isAppInForeground( Context context )
	{
		if( context == null )
			return false;

		String topPkgName;
		try
		{
			ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
			topPkgName = activityManager.getRunningTasks( 1 ).get( 0 ).topActivity.getPackageName();
		}
		catch( Exception e )
		{
			return false;
		}

		return context.getPackageName().equals( topPkgName );
	}
	
	
	/**
	 * Before Honeycomb the themed constructor does not exist, so _alertTheme is ignored there.
	 * From Honeycomb on, the theme set through setAlertDialogTheme is applied to every builder
	 * made here.
	 */
	@SuppressLint("NewApi")
	private AlertDialog.Builder getAlertBuilder()
	{
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			return new AlertDialog.Builder( getActivity() );
		else
			return new AlertDialog.Builder( getActivity(), _alertTheme );
	}
	
	
	// returns the display density truncated to a whole number
	public int getScreenDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );
		// The cast drops the fraction: a density of 2.75 gives 2 and 1.5 gives 1. The inline web
		// view multiplies its coordinates by this value.
		return  (int)metrics.density;
	}
	
	
	/**
	 * Must run on the UI thread because it changes the decor view; enableImmersiveMode calls it
	 * only from inside its UI runnable. Turning immersive mode off keeps the three layout flags,
	 * so content still lays out as if fullscreen while the bars become visible again.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setImmersiveModeFlags( boolean makeImmersive )
	{
		int flags;
		
    	if( makeImmersive )
    	{
    		Log.i( TAG, "enabling immersive mode" );
    		// The sticky immersive flag lets the user swipe the bars back in temporarily, and the
    		// system hides them again on its own.
    		flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    	}
    	else
    	{
	   		flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    	}
    	
		getActivity().getWindow().getDecorView().setSystemUiVisibility( flags );
	}
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setSystemUiVisibilityToLowProfile( final boolean setLowProfile )
	{
		// If the method is absent, getMethod throws rather than returning, and the catch below
		// logs the error instead of letting it reach the caller.
		runSafelyOnUiThread( new Runnable()
		{
			@SuppressLint("InlinedApi")
			public void run()
			{
				try
				{
			        // this will only succeed if we have the method which means that we have the API available to us
			        Method method = View.class.getMethod( "setSystemUiVisibility", new Class[] {int.class} );  
			        
			        if( method != null )
			        {
			        	// get the DecorView. this view will match the on-screen dimensions
						View decor = getActivity().getWindow().getDecorView();
			        	
				        if( setLowProfile )
				        	decor.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
				        else
				        	decor.setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE );
			        }
				}
				catch( Exception e )
				{
					Log.i( TAG, "error locating setSystemUiVisibility. API not available on this Android OS version: " + e.getMessage() );
				}
			}
		});
	}
	
	
	/**
	 * Passes every playback option as a Bundle extra; the keys "path", "showControls", "color",
	 * "scalingMode" and "closeOnTouch" form the contract with P31VideoPlayerActivity.
	 */
	public void playMovie( final String path, final int bgColor, final boolean showControls, final int scalingMode, final boolean closeOnTouch )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Bundle b = new Bundle();
				b.putString( "path", path );
				b.putBoolean( "showControls", showControls );
				b.putInt( "color", bgColor );
				b.putInt( "scalingMode", scalingMode );
				b.putBoolean( "closeOnTouch", closeOnTouch );
				
				// The intent is built with the application context but started from the activity,
				// so it joins the activity's task.
				Intent iMoviePlayer = new Intent( getActivity().getApplicationContext(), P31VideoPlayerActivity.class );
				iMoviePlayer.putExtras( b );
				getActivity().startActivity( iMoviePlayer );
			}
		});
	}
	
	
	/**
	 * Returns true only when the event was sent, which requires both a live activity and the
	 * foreground flag. When it returns false, nothing is queued here for later delivery.
	 */
	public boolean receivedNotification( String notificationId )
	{
		if( isActivityAlive() && _isAppInForeground )
		{
			Log.i( TAG, "app IS in the foreground. sending notification to Unity" );
			UnitySendMessage( "notificationReceived", notificationId );
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Reads every field with a getX call, and getX throws JSONException when a key is missing, so
	 * each key listed below (plus "vibrate" and "sound") must be present or the method returns -1.
	 * On success the given requestCode is returned and recorded so cancelAllNotifications can find
	 * the alarm again.
	 */
	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public int scheduleNotification( final String json )
	{
        try
        {
            // build or get the data from the jsonobject
            JSONObject json_data = new JSONObject( json );
            // Delay relative to now: 90 seconds gives a trigger time of now plus 90000 ms.
            final long seconds = json_data.getLong( "secondsFromNow" );
            final int requestCode = json_data.getInt( "requestCode" );
            
	    	String title = json_data.getString( "title" );
	    	String subTitle = json_data.getString( "subtitle" );
	    	String tickerText = json_data.getString( "tickerText" );
	    	String extraData = json_data.getString( "extraData" );
	    	Boolean isGroupSummary = json_data.getBoolean( "isGroupSummary" );
	    	String groupKey = json_data.getString( "groupKey" );
	    	String smallIcon = json_data.getString( "smallIcon" );
	    	String largeIcon = json_data.getString( "largeIcon" );
	    	int color = json_data.getInt( "color" );
	    	int cancelsNotificationId = json_data.getInt( "cancelsNotificationId" );
	    	Boolean useExactTiming = json_data.getBoolean( "useExactTiming" );
	    	String soundUri = json_data.getString( "soundUri" );

        	final Activity act = getActivity();
	        final Intent intent = new Intent( act, AlarmManagerReceiver.class );
	        intent.putExtra( "title", title );
	        intent.putExtra( "subtitle", subTitle );
	        intent.putExtra( "tickerText", tickerText );
	        intent.putExtra( "extraData", extraData );
	        intent.putExtra( "isGroupSummary", isGroupSummary );
	        intent.putExtra( "requestCode", requestCode );
	        intent.putExtra( "soundUri", soundUri );
	        
	        // Optional extras are added only when the string has characters; otherwise the
	        // receiver sees no such extra at all.
	        if( smallIcon != null && smallIcon != "" && smallIcon.length() > 0 )
	        {
	        	Log.i( TAG, "using smallIcon value: " + smallIcon );
	        	intent.putExtra( "smallIcon", smallIcon );
	        }
	        
	        if( largeIcon != null && largeIcon != "" && largeIcon.length() > 0 )
	        {
	        	Log.i( TAG, "using largeIcon value: " + largeIcon );
	        	intent.putExtra( "largeIcon", largeIcon );
	        }
	        
	        // A color of 0 counts as unset and is left out of the intent.
	        if( color != 0 )
	        	intent.putExtra( "color", color );
	        
	        // Only positive ids are forwarded; 0 and negative values mean this notification
	        // replaces nothing.
	        if( cancelsNotificationId > 0 )
	        	intent.putExtra( "cancelsNotificationId", cancelsNotificationId );
	        	
	        if( groupKey != null && groupKey != "" && groupKey.length() > 0 )
	        {
	        	intent.putExtra( "groupKey", groupKey );
	        }

	        intent.putExtra( "contextClassName", getActivity().getClass().getName() );
	        
	        Log.i( TAG, "requested vibrate: " + json_data.getBoolean( "vibrate" ) );
	        // Vibrate and sound travel as the int 1 when requested and are left out otherwise, so
	        // the receiver must test for presence or value rather than read a boolean.
	        if( json_data.getBoolean( "vibrate" ) )
	        	intent.putExtra( "vibrate", 1 );
	        
	        Log.i( TAG, "requested sound: " + json_data.getBoolean( "sound" ) );
	        if( json_data.getBoolean( "sound" ) )
	        	intent.putExtra( "sound", 1 );
        
            // The PendingIntent is keyed by requestCode. Scheduling again with the same code
            // updates the extras of the existing PendingIntent, and AlarmManager replaces an alarm
            // already set with that PendingIntent, so the old alarm does not fire as well.
            final PendingIntent sender = PendingIntent.getBroadcast( act, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );

            // gives us an AlarmManager
            final AlarmManager am = (AlarmManager)act.getSystemService( Context.ALARM_SERVICE );

            // sets the intent to run after the specified delay
            if( useExactTiming && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
            {
            	Log.i( TAG, "using exact timing for notification. Note that this is not suggested by Google for use due to the extra battery power it requires." );
            	// RTC uses wall-clock time and does not wake a sleeping device; the alarm is
            	// delivered once the device wakes.
            	am.setExact( AlarmManager.RTC, System.currentTimeMillis() + ( seconds * 1000 ), sender );
            }
            else
            {
            	// On KitKat and later the system may batch or delay an alarm set this way; below
            	// KitKat it is treated as exact.
            	am.set( AlarmManager.RTC, System.currentTimeMillis() + ( seconds * 1000 ), sender );
            }
            
            // remember the code so cancelAllNotifications can find this alarm again
            SharedPreferences prefs = act.getSharedPreferences( "EtceteraNotifications", Context.MODE_PRIVATE );
            // The set returned by getStringSet must not be modified in place, so it is copied
            // before the new code is added.
            Set<String> requestCodes = new HashSet<String>( prefs.getStringSet( "requestCodes", new HashSet<String>() ) );
            requestCodes.add( String.valueOf( requestCode ) );
            // commit writes synchronously, so the code is on disk before the method returns.
            prefs.edit().putStringSet( "requestCodes", requestCodes ).commit();
            
    		return requestCode;
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        
    	// Only a JSON parsing failure ends up here; other exceptions reach the caller.
    	return -1;
	}
	
	
	/**
	 * Rebuilds a PendingIntent that matches the scheduled one. Intent matching ignores extras, so
	 * the same receiver class and request code are enough for the alarm to be found and cancelled.
	 * The code is not removed from the stored requestCodes set.
	 */
	public void cancelNotification( int notificationId )
	{
		try
		{
            Intent myIntent = new Intent( getActivity(), AlarmManagerReceiver.class );
            PendingIntent pendingIntent = PendingIntent.getBroadcast( getActivity(), notificationId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT );
            AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService( Context.ALARM_SERVICE );
            alarmManager.cancel( pendingIntent );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling notification: " + e.getMessage() );
		}
		
		// also cancel the local immediate notification
		try
		{
			// A notification already on screen is separate from the alarm, so it is cancelled by
			// the same numeric id as well.
			NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
	    	notificationManager.cancel( notificationId );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling notification part deux: " + e.getMessage() );
		}
	}
	
	
	/**
	 * Clears every notification on screen, then every alarm this plugin can still identify:
	 * request code 0 plus each code recorded by scheduleNotification. The stored set is deleted
	 * only if the loop finishes.
	 */
	public void cancelAllNotifications()
	{
		try
		{
			NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService( Context.NOTIFICATION_SERVICE );
			notificationManager.cancelAll();
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling all notifications: " + e.getMessage() );
		}
		
		// also cancel all the scheduled ones
		try
		{
	    	AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService( Context.ALARM_SERVICE );
        	Intent myIntent = new Intent( getActivity(), AlarmManagerReceiver.class );
	    	PendingIntent pendingIntent = PendingIntent.getBroadcast( getActivity(), 0, myIntent, 0 );
	    	alarmManager.cancel( pendingIntent );
	    	
	    	SharedPreferences prefs = getActivity().getSharedPreferences( "EtceteraNotifications", Context.MODE_PRIVATE );
	    	// Codes were stored with String.valueOf, so parseInt turns them back into the same
	    	// ints; if a parse throws, the remaining codes and the removal below are skipped.
	    	for( String requestCode : prefs.getStringSet( "requestCodes", new HashSet<String>() ) )
	    		alarmManager.cancel( PendingIntent.getBroadcast( getActivity(), Integer.parseInt( requestCode ), myIntent, 0 ) );
	    	prefs.edit().remove( "requestCodes" ).commit();
		}
		catch( Exception e )
		{
			Log.e( TAG, "Error cancelling all notifications: " + e.getMessage() );
		}
	}
	
	
	public void checkForNotifications()
	{
		// Uses the intent from onNewIntent when there is one; otherwise it uses the intent that
		// launched the activity.
		Intent intent = _lastIntent != null ? _lastIntent : getActivity().getIntent();
		Bundle bundle = intent.getExtras();
		
		if( bundle != null )
		{
			// Passes whatever string is under "notificationData", which is null when the extra is
			// absent even though other extras exist.
			receivedNotification( bundle.getString( "notificationData" ) );
		}		
	}

	
	
	/**
	 * The result is not returned here; it arrives only when the host activity forwards its
	 * callback to the static onRequestPermissionsResult above.
	 */
	public void requestPermissions( String[] permissions, int requestCode)
	{
		ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
	}

	public boolean shouldShowRequestPermissionRationale( String permission )
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
	}

	public boolean checkSelfPermission( String permission )
	{
		return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
	}
	

	
	
	/**
	 * Takes effect for dialogs built after this call; dialogs already on screen keep their theme.
	 */
	public void setAlertDialogTheme( int theme )
	{
		_alertTheme = theme;
	}

	
	public void showToast( final String text, final boolean isShortDuration )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				int duration = isShortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
				Toast.makeText( getActivity(), text, duration ).show();
			}
		});
	}
		
	
	/**
	 * The clicked button's own title is sent back as the payload, so two buttons with the same
	 * title cannot be told apart. Backing out sends alertCancelled with an empty payload.
	 */
	public void showAlert( final String title, final String message, final String positiveButton, final String negativeButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
					getAlertBuilder().setTitle( title )
					.setMessage( message )
					.setCancelable( true )
					.setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int id )
						{
							UnitySendMessage( "alertButtonClicked", positiveButton );
						}
					})
					.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int id )
						{
							UnitySendMessage( "alertButtonClicked", negativeButton );
						}
					})
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						public void onCancel( DialogInterface dialog )
						{
							UnitySendMessage( "alertCancelled", "" );
						}
					})
					.show();
				}
		});
	}
	
	
	/**
	 * Sends the edited text on the positive button and promptCancelled on the negative button. The
	 * later setCancelable(false) overrides the earlier true, so the back key does not dismiss the
	 * dialog and the user leaves through a button.
	 */
	public void showAlertPrompt( final String title, final String message, final String promptHint, final String promptText, final String positiveButton, final String negativeButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				final EditText input = new EditText( getActivity() );		
				input.setHint( promptHint );
				input.setText( promptText );			
		
				AlertDialog.Builder ab = getAlertBuilder().setTitle( title )
				.setMessage( message )
				.setCancelable( true )
				.setView( input )
				.setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int id )
					{
						UnitySendMessage( "promptFinishedWithText", input.getText().toString() );
					}
				})
				.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface dialog )
					{
						UnitySendMessage( "promptCancelled", "" );
					}
				});
				
				// The negative button is added only for a non-empty label; negativeButton must not
				// be null because length() is called on it.
				if( negativeButton.length() > 0 )
				{
					ab.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int id )
						{
							UnitySendMessage( "promptCancelled", "" );
						}
					});
				}
				
				ab.setCancelable( false )
				.show();
			}
		});
	}

	
	/**
	 * On confirm, both field values are joined with "|||": "bob" and "pw" become "bob|||pw". A
	 * value that itself contains "|||" makes the joined string ambiguous to split. Both the
	 * negative button and a cancel send twoFieldPromptCancelled.
	 */
	public void showAlertPromptWithTwoFields( final String title, final String message, final String promptHintOne, final String promptTextOne, final String promptHintTwo, final String promptTextTwo, final String positiveButton, final String negativeButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				LinearLayout layout = new LinearLayout( getActivity() );
				layout.setOrientation( LinearLayout.VERTICAL );
				layout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );

				final EditText text1 = new EditText( getActivity() );
				final EditText text2 = new EditText( getActivity() );
				text1.setHint( promptHintOne );
				text1.setText( promptTextOne );
				
				text2.setHint( promptHintTwo );
				text2.setText( promptTextTwo );
				
				layout.addView( text1 );
				layout.addView( text2 );
				
				getAlertBuilder().setTitle( title )
				.setMessage( message )
				.setView( layout )
				.setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int id )
					{
						// send a pipe | separated string with both field values back to Unity
						UnitySendMessage( "promptFinishedWithText", text1.getText().toString() + "|||" + text2.getText().toString() );
					}
				})
				.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int id )
					{
						UnitySendMessage( "twoFieldPromptCancelled", "" );
					}
				})
				.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface dialog )
					{
						UnitySendMessage( "twoFieldPromptCancelled", "" );
					}
				})
				.setCancelable( true )
				.show();
			}
		});
	}
	
	
	/**
	 * Holds only the most recent dialog. A second showProgressDialog before hiding overwrites the
	 * reference, and hideProgressDialog then dismisses only the newer one.
	 */
	private ProgressDialog _dialog;
	public void showProgressDialog( final String title, final String message )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{				
	            _dialog = ProgressDialog.show( getActivity(), title, message, true ); //indeterminate
			}
		});
	}
	
	
	public void hideProgressDialog()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{				
				// A no-op when nothing is showing, so extra hide calls are harmless.
				if( _dialog != null )
				{
					_dialog.dismiss();
					_dialog = null;
				}
			}
		});
	}
	
	
	/**
	 * The URL travels as the "url" extra; loading and display are handled by WebViewActivity.
	 */
	public void showWebView( final String urlString )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent( getActivity(), WebViewActivity.class );
				intent.putExtra( "url", urlString );
			    getActivity().startActivity( intent );
			}
		});
	}
	
	
	/**
	 * Adds the "disableBackButton" and "disableTitle" extras on top of the "url" extra used by
	 * showWebView.
	 */
	public void showCustomWebView( final String urlString, final boolean disableTitleBar, final boolean disableBackButton )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent( getActivity(), WebViewActivity.class );
				intent.putExtra( "url", urlString );
				intent.putExtra( "disableBackButton", disableBackButton );
				intent.putExtra( "disableTitle", disableTitleBar );
			    getActivity().startActivity( intent );
			}
		});
	}
	
	
	/**
	 * HTML bodies are converted with Html.fromHtml, so EXTRA_TEXT carries styled text instead of
	 * markup. An attachment is sent as a file URI in EXTRA_STREAM, and the chooser lets the user
	 * pick the mail app.
	 */
	public void showEmailComposer( final String toAddress, final String subject, final String text, final boolean isHTML, final String attachmentFilePath )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Log.i( TAG, "preparing ACTION_SEND Intent" );
				Intent intent = new Intent( android.content.Intent.ACTION_SEND );
				if( isHTML )
				{
					intent.setType("text/html");
					intent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( text ) );
				}
				else
				{
					intent.setType("plain/text");
					intent.putExtra( Intent.EXTRA_TEXT, text );
				}
				
				if( toAddress != null && toAddress.length() > 5 ) // kind of a quick and dirty email validation
					intent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] { toAddress } );
				
				intent.putExtra( android.content.Intent.EXTRA_SUBJECT, subject);
				 
				if( attachmentFilePath != null && attachmentFilePath.length() > 0 )
				{
					intent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( new File( attachmentFilePath ) ) );
					Log.i( TAG, "added attachment to intent" );
				}
				
				Log.i( TAG, "starting Activity with Intent chooser" );
				getActivity().startActivity( Intent.createChooser( intent, "Send mail..." ) );
			}
		});
	}

	
	/**
	 * Uses the telephony hardware feature as the test; a device without telephony reports false
	 * even if some messaging app is installed.
	 */
	public boolean isSMSComposerAvailable()
	{
		return getActivity().getPackageManager().hasSystemFeature( PackageManager.FEATURE_TELEPHONY );
	}


	/**
	 * The feature check runs on the caller's thread, and the intent is started on the UI thread.
	 * On KitKat and later, a recipient URI longer than 10 characters selects ACTION_SENDTO with
	 * that URI; otherwise a plain-text ACTION_SEND is used. Both target the default SMS app when
	 * there is one. Older versions use the mms-sms VIEW intent with an "sms_body" extra.
	 */
	public void showSMSComposer( final String recipientDataUri, final String text )
	{
		if( !isSMSComposerAvailable() )
		{
			Log.i( TAG, "SMS is not available on this device" );
			return;
		}
		
		runSafelyOnUiThread( new Runnable()
		{
			@TargetApi(Build.VERSION_CODES.KITKAT)
			public void run()
			{
	            try
	            {   
	            	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
	            	{
	            		Intent sendIntent = null;
	            		
	            		// The length test treats any URI of 10 characters or fewer as no
	            		// recipient.
	            		if( (recipientDataUri != null && recipientDataUri.length() > 10) )
		            	{
		            		sendIntent = new Intent(Intent.ACTION_SENDTO);
		            		sendIntent.setData( Uri.parse( recipientDataUri ) );
		            		
		            		// send a note that we cant both fill the body and set the recipient
		            		Log.w(TAG,  "On KitKat and above there is no explicit way to both fill the message body and set the phone number for an SMS." );
		            		Log.w( TAG,  "The plugin will send the data via the Intent but there is no guarantee that it will be used by the users' SMS app." );
		            	}
		            	else
	            		{
	            			sendIntent = new Intent( Intent.ACTION_SEND );
	            			sendIntent.setType( "text/plain" );
	            		}
	            		
	            		sendIntent.putExtra( Intent.EXTRA_TEXT, text );
	            		
	            		// target the default SMS app if there is one
	            		String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage( getActivity() );
	            		if( defaultSmsPackageName != null )
							sendIntent.setPackage( defaultSmsPackageName );

	    				getActivity().startActivity( sendIntent );
	            	}
	            	else
	            	{
	    				Intent sendIntent = new Intent( Intent.ACTION_VIEW );
	    				sendIntent.setType( "vnd.android-dir/mms-sms" );
	    				sendIntent.putExtra( "sms_body", text );
	    				
	    				if( (recipientDataUri != null && recipientDataUri.length() > 10) )
	    					sendIntent.setData( Uri.parse( recipientDataUri ) );
	    				
	    				getActivity().startActivity( sendIntent );
	            	}
	            }
	            catch( ActivityNotFoundException e )
	            {
					Log.e( TAG, "no SMS activity found: " + e.getMessage() );
					Log.i( TAG, "Falling back to simple send via ACTION_VIEW" );
					
					// Only a missing activity triggers the fallback; any other failure is logged
					// and nothing else is tried.
					sendSMSSecondaryMethod( recipientDataUri, text );
	            }
	            catch( Exception e )
	            {
					Log.e( TAG, "SMS send failure: " + e.getMessage() );
	            }
			}
		});
	}
	
	
	/**
	 * Sends the bare recipient in an "address" extra rather than as intent data. Every "smsto:"
	 * and ";" is removed, so "smsto:12345678901" becomes "12345678901".
	 */
	void sendSMSSecondaryMethod( String recipientDataUri, String text )
	{
        try
        { 
			Intent sendIntent2 = new Intent( Intent.ACTION_VIEW );
			sendIntent2.setType( "vnd.android-dir/mms-sms" );
			sendIntent2.putExtra( "sms_body", text );
			
   		 	if( (recipientDataUri != null && recipientDataUri.length() > 10) )
   		 		sendIntent2.putExtra( "address", recipientDataUri.replaceAll( "smsto:", "" ).replaceAll( ";", "" ) );
			
   		 	getActivity().startActivity( sendIntent2 );
        }
        catch( ActivityNotFoundException e ) {	Log.e( TAG, "fallback failed. No SMS activity found: " + e.getMessage() ); }
        catch( Exception e ) {	Log.e( TAG, "fallback failed. SMS send failure: " + e.getMessage() ); }
	}
	
	
	/**
	 * The existence check runs on the caller's thread before anything is posted, so a missing file
	 * returns without starting any UI work or sending any event.
	 */
	public void shareImageWithNativeShareIntent( final String imagePath, final String chooserText )
	{
        final File file = new File( imagePath );
        if( !file.exists() )
        {
            Log.i( TAG, "No file could be found at path: " + imagePath + ". Bailing out on image share" );
            return;
        }
        
        runSafelyOnUiThread( new Runnable()
    	{    	
    		public void run()
    		{   			
    			Log.i( TAG, "preparing ACTION_SEND share Intent" );

    	        Intent intent = new Intent( android.content.Intent.ACTION_SEND );
    			Uri uri = Uri.fromFile( file );
    			
    			intent.setType( "image/*" );
    			intent.putExtra( Intent.EXTRA_STREAM, uri );
    			
    			Log.i( TAG, "starting Activity with Intent chooser" );
    			
    			// This flag lets the chosen share target be cleared from the task when the app's
    			// task is reset from the launcher.
    			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
    			getActivity().startActivity( Intent.createChooser( intent, chooserText ) );
    		}
    	});
	}

	
	public void shareWithNativeShareIntent( final String text, final String subject, final String chooserText, final String pathToImage )
	{
        runSafelyOnUiThread( new Runnable()
    	{    	
    		public void run()
    		{   			
    			Log.i( TAG, "preparing ACTION_SEND Intent" );

    	        Intent intent = new Intent( android.content.Intent.ACTION_SEND );
    			intent.setType( "text/plain" );
    			intent.putExtra( Intent.EXTRA_TEXT, text );
    			intent.putExtra( Intent.EXTRA_SUBJECT, subject );
    			
    			if( pathToImage != null )
    			{
    		        final File file = new File( pathToImage );
    		        if( file.exists() )
    		        {
    		        	Uri uri = Uri.fromFile( file );
    					intent.setType( "image/*" );
    					intent.putExtra( Intent.EXTRA_STREAM, uri );
    		        }
    		        else
    		        {
    		        	Log.i( TAG, "found a path to an image but it wasnt valid. Ensure the path points to an actual file." );
    		        }
    			}
    				
    			
    			Log.i( TAG, "starting Activity with Intent chooser" );
    			getActivity().startActivity( Intent.createChooser( intent, chooserText ) );
    		}
    	});
	}


	/**
	 * A value of 1 turns immersive mode on; any other value turns it off. The check below skips
	 * the whole call before KitKat, where the sticky flag is unavailable.
	 */
	public void enableImmersiveMode( final int isImmersive )
	{
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{
			Log.i( TAG, "bailing out. immersive mode is only supported on SDK 19 or above (KitKat)" );
			return;
		}
				
		runSafelyOnUiThread( new Runnable()
    	{    	
    		@SuppressLint("NewApi")
			public void run()
    		{
    			final View decorView = getActivity().getWindow().getDecorView();

    			// we need to remove the listener before setting the flags using the decor view otherwise we just infinitely recurse
    			decorView.setOnSystemUiVisibilityChangeListener( null );

                if( isImmersive == 1 )
                {
					setImmersiveModeFlags( true );
	        		
                	// Reapplies the immersive flags on every visibility change, so bars the system
                	// brings back are hidden again.
                	decorView.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener()
					{
						public void onSystemUiVisibilityChange( int newVisibility )
						{
							Log.i( TAG, "onSystemUiVisibilityChange. new visibility: " +  newVisibility );
							setImmersiveModeFlags( true );
						}
					});
                }
				else
				{
					setImmersiveModeFlags( false );
				}
    		}
    	});
	}
	

	
	
	/**
	 * Asks the user to take a picture. The resulting photo is copied to the cache directory.
	 * 
	 * @param fileName the filename to save the file to (including extension)
	 */
	public void promptToTakePhoto( String fileName )
	{
		_desiredWidth = 0;
		_desiredHeight = 0;
		// Stored before the proxy activity starts; cameraPhotoTaken later copies the capture into
		// the cache directory under this name.
		_desiredFileName = fileName;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// The "type" extra tells EtceteraProxyActivity which flow to run; this method
				// sends no event itself.
				Intent intent = new Intent( getActivity(), EtceteraProxyActivity.class );
				intent.putExtra( "type", "camera" );
				getActivity().startActivity( intent );
			}
		});
	}
	
	
	/**
	 * Forces a 3gp extension and records the final name, then passes a full cache-directory path
	 * to the proxy. "clip.mp4" becomes "clip.3gp", "clip" becomes "clip.3gp", and a name already
	 * ending in 3gp is kept as it is.
	 */
	public void promptToTakeVideo( String fileName )
	{			
		// it will be a .3gp file so fix the extension
		if( (fileName.endsWith( "3gp" ) == false) )
		{
			if( fileName.contains( "." ) )
				fileName = fileName.substring( 0, fileName.length() - 3 ) + "3gp";
			else
				fileName = fileName + ".3gp";
		}
		
		_desiredFileName = fileName;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent( getActivity(), EtceteraProxyActivity.class );
				intent.putExtra( "type", "video" );
				// Built inside the runnable from the field already set above, so it matches the
				// name stored synchronously.
				String path = getActivity().getCacheDir().getAbsolutePath() + "/" + _desiredFileName;
				intent.putExtra( "path", path );
				getActivity().startActivity( intent );
			}
		});
	}
	
	
	/**
	 * Asks the user to choose a picture from the photo album. The chosen image is copied to the cache directory.
	 * 
	 * @param fileName the filename to save the file to (including extension)
	 */
	public void promptForPictureFromAlbum( String fileName )
	{
		_desiredWidth = 0;
		_desiredHeight = 0;
		// Read later by photoAlbumItemChosen to name the copy in the cache directory.
		_desiredFileName = fileName;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent( getActivity(), EtceteraProxyActivity.class );
				intent.putExtra( "type", "album" );
				getActivity().startActivity( intent );
			}
		});
	}
	
	
	/**
	 * Creates the destination if needed; opening it for output truncates any existing content
	 * before the bytes are copied from position 0. Both channels are closed in the finally block,
	 * including when opening the second one fails.
	 */
	public static void copyFile( File src, File dst ) throws IOException
	{
		if( !dst.exists() )
			dst.createNewFile();
		
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;
	   
	    try
	    {
	        inChannel = new FileInputStream( src ).getChannel();
	        outChannel = new FileOutputStream( dst ).getChannel();
	        outChannel.transferFrom( inChannel, 0, inChannel.size() );
	    }
	    finally
	    {
	        if( inChannel != null )
	            inChannel.close();
	        
	        if( outChannel != null )
	            outChannel.close();
	    }
	}
	
	
	/**
	 * Carries orientation and GPS tags from one image to another; a tag missing in the source is
	 * left untouched in the destination. If either file cannot be opened as Exif, or saving fails,
	 * the IOException is logged and no tags change.
	 */
	private void copyExifData( String src, String dst )
	{
		try
		{                
			ExifInterface exifSource = new ExifInterface( src );
			ExifInterface exifDestination = new ExifInterface( dst );

			// copy all relevant data from the Exif data of the source image
			String attribute = exifSource.getAttribute( ExifInterface.TAG_ORIENTATION );
			if( attribute != null )
				exifDestination.setAttribute( ExifInterface.TAG_ORIENTATION, attribute );
			
			attribute = exifSource.getAttribute( ExifInterface.TAG_GPS_LATITUDE );
			if( attribute != null )
				exifDestination.setAttribute( ExifInterface.TAG_GPS_LATITUDE, attribute );
			
			attribute = exifSource.getAttribute( ExifInterface.TAG_GPS_LATITUDE_REF );
			if( attribute != null )
				exifDestination.setAttribute( ExifInterface.TAG_GPS_LATITUDE_REF, attribute );
			
			attribute = exifSource.getAttribute( ExifInterface.TAG_GPS_LONGITUDE );
			if( attribute != null )
				exifDestination.setAttribute( ExifInterface.TAG_GPS_LONGITUDE, attribute );
			
			attribute = exifSource.getAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF );
			if( attribute != null )
				exifDestination.setAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF, attribute );
			
			Log.i( TAG, "Exif data copied to new file" );
			
			exifDestination.saveAttributes();
		}
		catch( IOException e )
		{
			Log.i( TAG, "ExifInterface could not be created for both source and destination file so Exif data will not be copied over: " + e.getMessage() );
		}
	}
	
	
	/**
	 * Turns any copy IOException into FileNotFoundException, so callers handle every copy failure
	 * through one catch that reports a cancel.
	 */
	private void copyFileAtPath( String srcPath, String dstPath ) throws FileNotFoundException
	{
		File source = new File( srcPath );
		File destination = new File( dstPath );
		
		try
		{
			copyFile( source, destination );
		}
		catch( IOException e2 )
		{
			Log.e( TAG, "failed to perform fallback copy of file: " + e2.getMessage() );
			throw new FileNotFoundException();
		}
	}
	
	
	/**
	 * Decodes the file, scales it to exactly width by height and writes it back over the same
	 * path. The aspect ratio is not kept: a 1000x500 image asked for 512x512 is stretched. The
	 * output is PNG whatever the file's extension. Returns false when the image cannot be decoded.
	 */
	public boolean resizeImageAtPath( String path, int width, int height )
	{
		Bitmap bitmap = null;
		FileOutputStream stream2;
		
		try
		{  
			// get the imagedata from the file
            FileInputStream stream1 = new FileInputStream( path );
            bitmap = BitmapFactory.decodeFileDescriptor( stream1.getFD() );
            stream1.close();
            
            // overwrite the existing file with our resized image, once there is one
            stream2 = bitmap == null ? null : new FileOutputStream( path );
		}
		catch( Exception e )
        {
        	Log.e( TAG, "Image does not exist at path: " + path );
        	// Reached when decoding worked but opening the output did not; the file's contents are
        	// then left as they were.
        	if( bitmap != null )
        		return false;
        	
        	stream2 = null;
        }
		
		if( bitmap == null )
		{
			Log.e( TAG, "could not create Bitmap from file" );
			return false;
		}
		
		Log.i( TAG, "resizing image at path: " + path );
		Log.i( TAG, "desired image size: "  + width + " x " + height );
		Bitmap resized = Bitmap.createScaledBitmap( bitmap, width, height, true );
		// PNG is lossless, so the quality value 100 has no effect on the output.
		resized.compress( Bitmap.CompressFormat.PNG, 100, stream2 );
		try
		{
			stream2.close();
		}
		catch( IOException e )
		{
			Log.e( TAG, "error saving image to disk: " + e.getMessage() );
		}
		System.gc();
		return true;
	}
	
	
	/**
	 * Scales both axes by the same factor and overwrites the file as JPEG at quality 70: a scale
	 * of 0.5 turns 2000x1000 into 1000x500. An image that cannot be decoded is left untouched.
	 */
	public void scaleImageAtPath( String photoPath, float scale )
	{
		// decode, scale and re-encode the Bitmap
	    Bitmap sourceBitmap = BitmapFactory.decodeFile( photoPath );
	    
	    if( sourceBitmap == null )
	    {
	    	Log.e( TAG, "could not find image at path: " + photoPath );
	    	return;
	    }
	    
	    int currentBitmapWidth = sourceBitmap.getWidth();
	    int currentBitmapHeight = sourceBitmap.getHeight();

	    Matrix matrix = new Matrix();
	    matrix.postScale( scale, scale );

	    // Create a new bitmap
	    sourceBitmap = Bitmap.createBitmap( sourceBitmap, 0, 0, currentBitmapWidth, currentBitmapHeight, matrix, true );
	    
	    try
	    {
	        // Write the bitmap to disk
	        FileOutputStream stream = new FileOutputStream( photoPath );
	        sourceBitmap.compress( Bitmap.CompressFormat.JPEG, 70, stream );
	        stream.close();
	    }
	    catch( IOException ex )
	    {
	    	Log.i( TAG, "error saving image to disk: " + ex.getMessage() );
	    }
	    System.gc();
	}
	
	
	/**
	 * Decodes the whole bitmap just to read its size and returns it as "width,height", for example
	 * "640,480", or "0,0" when decoding fails.
	 */
	public String getImageSizeAtPath( String path )
	{
		Bitmap bitmap = BitmapFactory.decodeFile( path );
		
		if( bitmap == null )
		{
	    	Log.e( TAG, "could not find image at path: " + path );
	    	return "0,0";
		}
	    
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
			
		System.gc();
		
		return width + "," + height;
	}
	
	
	/**
	 * Names the album after the image's parent folder in lower case, so ".../Screens/a.png" goes
	 * to "screens". A path with no parent throws inside the try and returns false. Returns true
	 * only when the insert helper hands back a non-null string.
	 */
	@SuppressLint("DefaultLocale")
	public boolean saveImageToGallery( String path, String title )
	{
		try
		{
			File parentFile = new File( path ).getParentFile();
			
			// the album name is the name of the folder the image lives in
			String name = parentFile.getName().toLowerCase();

		    Bitmap bitmap = BitmapFactory.decodeFile( path );
		    
		    // save it to the album
			String url = ImageUtils.insertImageIntoGallery( getActivity().getContentResolver(), bitmap, name, null );
			
			if( url != null )
				return true;
		}
		catch( Exception e )
		{
			Log.i( TAG, "saveImageToGallery failed: " + e.getMessage() );
		}
		
		return false;
	}
	

	/**
	 * A null path means the user backed out. Otherwise the item is copied into the cache under
	 * _desiredFileName and the copy's path is sent, so the script side receives the cache path,
	 * not the original.
	 */
	public void photoAlbumItemChosen( String itemPath )
	{
		if( itemPath == null )
		{
			UnitySendMessage( "albumChooserCancelled", "" );
			return;
		}
		
		Log.i( TAG, "photoAlbumItemChosen with path: " + itemPath );
        String path = getActivity().getCacheDir().getAbsolutePath() + "/" + _desiredFileName;
        
		try
		{
			copyFileAtPath( itemPath, path );
			UnitySendMessage( "albumChooserSucceeded", path );
		}
		catch( FileNotFoundException e1 )
		{
			Log.i( TAG, "file could not be found: " + itemPath );
			UnitySendMessage( "albumChooserCancelled", "" );
		}
	}

	 
    /**
     * On a background thread, loads the bitmap behind selectedImage through the content resolver,
     * writes it to imagePath as JPEG at quality 90, and then hands that path to
     * photoAlbumItemChosen on the UI thread for the usual cache copy.
     */
    public void photoAlbumChosePicassaImage( final Uri selectedImage, final File imagePath )
    {
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					File tempDir = null;
					
					// check for SD card availability
					boolean isSDPresent = android.os.Environment.getExternalStorageState().equals( android.os.Environment.MEDIA_MOUNTED );
				    if( isSDPresent )
				    {
				        String obfStr = "OCFL";
				        String dataStr = "311";
				        tempDir = new File( Environment.getExternalStorageDirectory(),"." + ( obfStr + dataStr ) );
				    }
				    else// put it in safe internal storage
				    {
				    	tempDir =  getActivity().getCacheDir();
				    }
				    
				    // make sure the temp directory exists
				    if( !tempDir.exists() )
				    	tempDir.mkdirs();
					
		            FileOutputStream fos = new FileOutputStream( imagePath );
		            // getBitmap decodes the full image into memory before compressing, so a very
		            // large image can fail here, and that failure is reported as a cancel.
		            MediaStore.Images.Media.getBitmap( getActivity().getContentResolver(), selectedImage ).compress( Bitmap.CompressFormat.JPEG, 90, fos );
		            fos.close();

		            Log.i( TAG, "fetched Picassa bitmap and saved to disk: " + imagePath.getAbsolutePath() );
					
					System.gc();
					
					runSafelyOnUiThread( new Runnable()
					{
						public void run()
						{
							photoAlbumItemChosen( imagePath.getAbsolutePath() );
						}
					});
				}
				catch( Exception e )
				{
					Log.i( TAG, "error fetching picassa bitmap: " + e );
					// The failure path calls photoAlbumItemChosen straight from this worker thread
					// rather than posting it, so albumChooserCancelled is sent from off the UI
					// thread.
					photoAlbumItemChosen( null );
				}
			}
		}).start();
	}


	/**
	 * Downloads the image at urlString to destination. If that succeeds, the local copy is handed on to photoAlbumItemChosen.
	 * Otherwise albumChooserCancelled is fired.
	 * @param urlString the remote image location
	 * @param destination the file to save the image to
	 */
	public void photoAlbumChoseRemoteImage( final String urlString, final File destination )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
            		File tempDir = null;
            		
            		// check for SD card availability
            		boolean isSDPresent = android.os.Environment.getExternalStorageState().equals( android.os.Environment.MEDIA_MOUNTED );
            	    if( isSDPresent )
            	    {
            	        String obfStr = "OCFL";
            	        String dataStr = "311";
            	        tempDir = new File( Environment.getExternalStorageDirectory(),"." + ( obfStr + dataStr ) );
            	    }
            	    else// put it in safe internal storage
            	    {
            	    	tempDir =  getActivity().getCacheDir();
            	    }
            	    
            	    // make sure the temp directory exists
            	    if( !tempDir.exists() )
            	    	tempDir.mkdirs();
            	    
			        InputStream is = null;
			        OutputStream os = null;
			        
			        // Streams the body in 1 KB chunks until read returns -1; the success hand-off
			        // is posted only after the whole body has been written.
			        URL _url = new URL( urlString );
			        is = _url.openStream();
			        os = new FileOutputStream( destination );
			       
			        byte[] b = new byte[ 1024 ];
			        int length;
			        
			        try
			        {
				        while( ( length = is.read( b, 0, b.length ) ) >= 0 )
				        {
				            os.write( b, 0, length );
				        }
						
						runSafelyOnUiThread( new Runnable()
						{
							public void run()
							{
								photoAlbumItemChosen( destination.getAbsolutePath() );
							}
						});
			        }
			        finally
			        {
			        	os.close();
			        	is.close();
			        }
				}
				catch( Exception e )
				{
					Log.i( TAG, "error remote picassa bitmap: " + e );
					// Like the other album path, any failure here is reported through
					// photoAlbumItemChosen(null), which sends albumChooserCancelled.
					photoAlbumItemChosen( null );
				}
			}
		}).start();
	}


	/**
	 * A null path means the user cancelled. Otherwise the capture is copied to the cache under
	 * _desiredFileName and that copy's path is sent, so the result always ends up under the name
	 * chosen in promptToTakePhoto.
	 */
	public void cameraPhotoTaken( String capturePath )
	{
		// check to see if the user cancelled
		if( capturePath == null )
		{
			UnitySendMessage( "photoChooserCancelled", "" );
			return;
		}
		
        // save the file path to the cache directory
        String path = getActivity().getCacheDir().getAbsolutePath() + "/" + _desiredFileName;
        
		try
		{
			copyFileAtPath(  capturePath, path );
			UnitySendMessage( "photoChooserSucceeded", path );
		}
		catch( FileNotFoundException e1 )
		{
			Log.i( TAG, "file could not be found to resize it: " + capturePath );
			UnitySendMessage( "photoChooserCancelled", "" );
		}
	}
	

	/**
	 * Unlike photos, the recorded path is forwarded as given, with no copy into the cache.
	 */
	public void videoTaken( String capturePath )
	{
		// check to see if the user cancelled
		if( capturePath == null )
		{
			UnitySendMessage( "videoRecordingCancelled", "" );
			return;
		}
		
		UnitySendMessage( "videoRecordingSucceeded", capturePath );
	}
	
	
	/// TTS
	public void initTTS()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				tts();
			}
		});
	}

	
	/**
	 * stop interrupts any speech in progress and shutdown releases the engine; clearing the field
	 * makes the next TTS call build a new engine.
	 */
	public void teardownTTS()
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( _tts != null )
				{
					_tts.stop();
					_tts.shutdown();
					_tts = null;
				}
			}
		});
	}
	
	
    /**
     * queueMode takes the TextToSpeech queue constants: QUEUE_FLUSH drops pending speech and
     * QUEUE_ADD appends to it. The utterance id attached here is what onUtteranceCompleted later
     * sends back.
     */
    public void speak( final String text, final int queueMode )
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				HashMap<String, String> utteranceParams = getTtsUtteranceIdHashMap();
				// Only speak tells Unity about a failure; the other calls just log.
				if( tts().speak( text, queueMode, utteranceParams ) == TextToSpeech.ERROR )
					UnitySendMessage( "ttsFailedToSpeak", "" );
			}
		});
    }
    
    
    public void stop()
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// Goes through tts(), so stopping when no engine exists creates one first.
				int success = tts().stop();
				if( success == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to stop" );
			}
		});
    }


	/**
	 * duration is in milliseconds; the silence gets its own utterance id, so its end is reported
	 * like spoken text.
	 */
	public void playSilence( final long duration, final int queueMode )
	{
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				HashMap<String, String> utteranceParams = getTtsUtteranceIdHashMap();
				int success = tts().playSilence( duration, queueMode, utteranceParams );
				if( success == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to play silence" );
			}
		});
    }

    
    /**
     * 1.0 is the normal pitch; smaller values lower it and larger ones raise it.
     */
    public void setPitch( final float pitch )
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				int success = tts().setPitch( pitch );
				if( success == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to set pitch" );
			}
		});
    }
	
	
    /**
     * 1.0 is the normal speech rate; 2.0 is twice as fast.
     */
    public void setSpeechRate( final float rate )
    {
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				int success = tts().setSpeechRate( rate );
				if( success == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to set speech rate" );
			}
		});
    }
	
	
	@Override
	public void onInit( int status )
	{
		// Reports "1" for a successful start and "0" for anything else; speech requests only work
		// after a "1".
		if( status == TextToSpeech.SUCCESS )
			UnitySendMessage( "ttsInitialized", "1" );
		else
			UnitySendMessage( "ttsInitialized", "0" );
	}
	
	
	/**
	 * Forwards the id from getTtsUtteranceIdHashMap; the engine may invoke this off the UI thread.
	 */
	@Override
    public void onUtteranceCompleted( String utteranceId )
    {
		UnitySendMessage( "ttsUtteranceCompleted", utteranceId );
    }
	
	
	public void askForReviewSetButtonTitles( String remindMeLater, String dontAskAgain, String rateIt )
	{
		_askForReviewRemindMeLater = remindMeLater;
		_askForReviewDontAskAgain = dontAskAgain;
		_askForReviewRateIt = rateIt;
	}
	
	
	/**
	 * Every call counts as one launch, so the caller should make it once per launch. Prompts when
	 * the launch count reaches launchesUntilPrompt, hoursUntilFirstPrompt have passed since the
	 * first call, and either no prompt has been shown yet or hoursUntilPrompt have passed since
	 * the last one. With 3, 24 and 48: the first call stores the date; a third call a day later
	 * prompts; a fourth call within 48 hours does not. Returns true when a prompt was started.
	 */
	public boolean askForReview( int launchesUntilPrompt, int hoursUntilFirstPrompt, int hoursUntilPrompt, String title, String message )
	{
		// first, see if we are disabled (ie, we already asked and the user doesnt want to be asked again)
		SharedPreferences preferences = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );
		if( preferences.getBoolean( DONT_SHOW_AGAIN_KEY, false ) )
			return false;
		
		SharedPreferences.Editor editor = preferences.edit();
        // increment launch count
        long launchCount = preferences.getLong( LAUNCH_COUNT_KEY, 0 ) + 1;
        editor.putLong( LAUNCH_COUNT_KEY, launchCount );

        // Get date of first launch
        Long dateFirstLaunch = preferences.getLong( FIRST_LAUNCH_DATE_KEY, 0 );
        if( dateFirstLaunch == 0 )
		{
        	Log.i( TAG, "first launch date not set in prefs. setting it now" );
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong( FIRST_LAUNCH_DATE_KEY, dateFirstLaunch );
        }
        
        boolean ret = false;
        
        // only prompt once the app has been launched often enough
        if( launchCount >= launchesUntilPrompt )
        {
        	Log.i( TAG, "launch count > launchesUntilPrompt. checking to see if first launch was greater than hoursUntilPrompt" );
            // Multiplying by 60L first makes the product a long: 1000 hours is 3600000000 ms,
            // which would overflow an int.
            if( System.currentTimeMillis() >= dateFirstLaunch + (hoursUntilFirstPrompt * 60L * 60 * 1000) )
            {
            	Log.i( TAG, "hoursUntilFirstPrompt have expired so we are clear to proceed" );
            	
            	// ok, we are good to go but only if we havent asked previously or enough time has passed since the last prompt
            	Long lastPromptDate = preferences.getLong( LAST_TIME_ASKED, 0 );
            	if( lastPromptDate == 0 || System.currentTimeMillis() >= lastPromptDate + (hoursUntilPrompt * 60L * 60 * 1000) )
            	{
            		Log.i( TAG, "lastPromptDate is either 0 or enough time has elapsed to prompt again" );
            		
            		// Stored before the dialog appears, so the wait before the next prompt starts
            		// now whatever the user picks.
            		editor.putLong( LAST_TIME_ASKED, System.currentTimeMillis() );

            		askForReviewNow( title, message );
            		ret = true;
            	}
            }
        }
        
        // A single commit at the end saves the new launch count and any first-launch or last-asked
        // time, including when no prompt was shown.
        editor.commit();
		return ret;
	}
	
	
	/**
	 * Checks the don't-ask flag itself, so calling it directly still respects the user's earlier
	 * choice. The dialog cannot be dismissed with back or an outside tap, so it closes only
	 * through one of the three buttons. Rate it and Don't ask again both set the flag; Remind me
	 * later only sends an event.
	 */
	public void askForReviewNow( final String title, final String message )
	{
		final SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );
		if( prefs.getBoolean( DONT_SHOW_AGAIN_KEY, false ) )
			return;
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				final Dialog dialog = new Dialog( getActivity() );
				dialog.setTitle( title );
				dialog.setCancelable( false );
				dialog.setCanceledOnTouchOutside( false );

				LinearLayout layout = new LinearLayout( getActivity() );
				layout.setPadding( 5, 0, 5, 0 );
				layout.setOrientation( LinearLayout.VERTICAL );
				
				TextView text = new TextView( getActivity() );
				text.setIncludeFontPadding( true );
				text.setText( message );
				// A fixed width of 500 px; the window width set after show is what actually bounds
				// the dialog.
				text.setWidth( 500 );
				layout.addView( text );

				View empty = new View( getActivity() );
				// A 10x10 px empty view that spaces the message from the buttons.
				empty.setLayoutParams( new ViewGroup.LayoutParams( 10, 10 ) );
				layout.addView( empty );

				Button rateButton = new Button( getActivity() );
				rateButton.setText( _askForReviewRateIt );
				rateButton.setOnClickListener( new View.OnClickListener(){
					public void onClick( View arg0 )
					{
				        // save that we wont ask again
	                    SharedPreferences.Editor editor = prefs.edit();
	                    editor.putBoolean( DONT_SHOW_AGAIN_KEY, true );
	                    editor.commit();
	                    openReviewPageInPlayStore();
	                    dialog.dismiss();
					}});
				layout.addView( rateButton );
				

				Button remindLater = new Button( getActivity() );
				remindLater.setText( _askForReviewRemindMeLater );
				remindLater.setOnClickListener( new View.OnClickListener(){
					public void onClick( View arg0 )
					{
						// we dont do anything except tell Unity that the user chose Remind me later
						UnitySendMessage( "askForReviewRemindMeLater", "" );
	                    dialog.dismiss();					
					}});
				layout.addView( remindLater );
				

				Button dontAskAgain = new Button( getActivity() );
				dontAskAgain.setText( _askForReviewDontAskAgain );
				dontAskAgain.setOnClickListener( new View.OnClickListener(){
					public void onClick( View arg0 )
					{
						UnitySendMessage( "askForReviewDontAskAgain", "" );

						// save that we wont ask again
	                    SharedPreferences.Editor editor = prefs.edit();
	                    editor.putBoolean( DONT_SHOW_AGAIN_KEY, true );
	                    editor.commit();
	                    dialog.dismiss();					
					}});
				layout.addView( dontAskAgain );
				
				
				dialog.setContentView( layout );
				dialog.show();
				
				// Make the dialog 80% of the screen width
				int scale = 80;
				// On a display 1080 px wide this gives 864 px for the dialog window.
				float screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth() * (scale / 100.0f);
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom( dialog.getWindow().getAttributes() );
				lp.width = (int)screenWidth;
				dialog.getWindow().setAttributes( lp );
			}
		});
	}
	
	
	/**
	 * Clears the whole "RTA" file, which resets the launch count, first-launch date, last-asked
	 * time and the don't-ask flag together.
	 */
	public void resetAskForReview()
	{
		SharedPreferences prefs = getActivity().getSharedPreferences("RTA", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit(); 
		editor.clear();
		editor.commit();
	}
	

	/**
	 * The event is sent on the caller's thread before the store activity is posted. The SDK check
	 * below only logs; both branches after it run on every version.
	 */
	public void openReviewPageInPlayStore()
	{
		UnitySendMessage( "askForReviewWillOpenMarket", "" );
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
					Log.i( TAG, "we have Honeycomb so redirect to the webpage instead of the Market" );
				
				String packageName = getActivity().getPackageName();
				if( isAmazonAppStore )
		    		getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "amzn://apps/android?p=" + packageName ) ) );
		    	else
		    		getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + packageName ) ) );
			}
		});
	}
	
	/// CONTACTS

	public void loadContacts( final int startingIndex, final int totalToRetrieve )
	{
		// Runs on a new thread so reading contacts does not block the UI. The JSON array is sent
		// as a string in contactsLoaded; on a JSON error nothing is sent.
		new Thread( new Runnable()
		{
			public void run()
			{
				try
				{
					JSONArray contacts = ContactFetcher.readContacts( getActivity(), startingIndex, totalToRetrieve );
					UnitySendMessage( "contactsLoaded", contacts.toString() );
				}
				catch( JSONException e )
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/// CAMERA / VID RECORDING
	private RelativeLayout _webViewLayout;
	/**
	 * The last frame asked for in startCameraCapture, kept so cameraCaptureDidStart can apply it
	 * once the video size is known.
	 */
	int camX;
	int camY;
	int camWidth;
	int camHeight;

	/**
	 * Builds a TextureView at the given pixel frame inside a full-screen RelativeLayout laid over
	 * the activity content. Recording starts in onSurfaceTextureAvailable once the texture exists,
	 * not here. The in-progress check reads _webViewLayout on the caller's thread, while the field
	 * is set later on the UI thread.
	 */
	public void startCameraCapture(
			final boolean useFrontFacingCamera,
			final int x,
			final int y,
			final int width,
			final int height )
	{
		if( _webViewLayout != null )
		{
			Log.i( TAG, "NOT starting camera capture. There is already one in progress." );
			return;
		}
		
		runSafelyOnUiThread( new Runnable()
    	{
    		public void run()
    		{
    			// TextureView only draws in a hardware-accelerated window, so acceleration is
    			// switched on for the whole window first.
    			getActivity().getWindow().setFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
    			
    			// the camera preview is positioned in raw pixels so no density scaling is applied
    			// With zoomLevel 1 the divisions leave the requested pixels unchanged, e.g. an x
    			// of 40 stays a 40 px left margin.
    			int zoomLevel = 1;
    			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( width / zoomLevel, height / zoomLevel );
    			layoutParams.leftMargin = x / zoomLevel;
    			layoutParams.topMargin = y / zoomLevel;
				
				final TextureView tv = new TextureView( getActivity() );
				// Registering the plugin as the listener is what connects the new surface to
				// CameraHelper.startRecording.
				tv.setSurfaceTextureListener( EtceteraPlugin.this );
				tv.setLayoutParams( layoutParams );
				
				// CameraHelper's static preview field is how later frame updates,
				// stopCameraCapture and onSurfaceTextureAvailable find this view.
				CameraHelper.previewTextureView = tv;
				CameraHelper.instance()._useFrontFacingCamera = useFrontFacingCamera;
				
				// attach a layout holding the TextureView to the content view
				_webViewLayout = new RelativeLayout( getActivity() );
				_webViewLayout.addView( tv, layoutParams );
				getActivity().addContentView( _webViewLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

				Log.i( TAG, "TextureView is created and in the view hierarchy" );
				
				camX = x;
				camY = y;
				camWidth = width;
				camHeight = height;
    		}
		});
	}
	
	
	/**
	 * Reapplies the frame stored by startCameraCapture. cameraCaptureUpdateTextureViewSize returns
	 * early while CameraHelper's video frame size is still zero, so this call has an effect only
	 * once that size is known.
	 */
	public void cameraCaptureDidStart()
	{
		Log.i( TAG, "cameraCaptureDidStart. Updating the camera capture texture view" );
		
		try
		{
			cameraCaptureUpdateTextureViewSize( camX, camY, camWidth, camHeight );
		}
		catch( Exception e )
		{
			Log.e( TAG, "error updating texture view: " + e.getMessage() );
			Log.i( TAG, String.format( "attempted to use size: %d,%d %d,%d", camX, camY, camWidth, camHeight ) );
		}
	}


	/**
	 * Detaches the preview layout, clears the shared view reference and stops recording. A
	 * non-null path from stopRecording is sent as videoRecordingSucceeded and null as
	 * videoRecordingCancelled.
	 */
	public void stopCameraCapture()
	{
		if( _webViewLayout == null )
		{
			return;
		}
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{				
				_webViewLayout.removeAllViews();
				
				// The content view that addContentView attached the layout to is a FrameLayout,
				// which is why the parent is cast to that type.
				FrameLayout parentView = (FrameLayout)_webViewLayout.getParent();
				if( parentView != null )
					parentView.removeView( _webViewLayout );
				
				_webViewLayout.removeAllViews();
				_webViewLayout = null;
				
				CameraHelper.instance().previewTextureView = null;
				
				String path = CameraHelper.instance().stopRecording();
				
				// send the path back to Unity
				if( path == null )
					UnitySendMessage( "videoRecordingCancelled", "" );
				else
					UnitySendMessage( "videoRecordingSucceeded", path );
			}
		});
	}
	
	
	/**
	 * Returns at once when no preview exists. The layout params are edited in place, then
	 * recomputed together with the scaling matrix by cameraCaptureUpdateTextureViewSize.
	 */
	public void cameraCaptureSetFrame( final int x, final int y, final int width, final int height )
	{
		if( CameraHelper.instance().previewTextureView == null )
			return;
		
		runSafelyOnUiThread( new Runnable(){
			public void run()
			{
				// the camera preview is positioned in raw pixels so no density scaling is applied
				int zoomLevel = 1;
				TextureView textureView = CameraHelper.instance().previewTextureView;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)textureView.getLayoutParams();
				layoutParams.leftMargin = x * zoomLevel;
				layoutParams.topMargin = y * zoomLevel;
				layoutParams.width = width * zoomLevel;
				layoutParams.height = height * zoomLevel;
	
				cameraCaptureUpdateTextureViewSize( x, y, width, height );
			}
		});
	}
	
	
	/**
	 * Computes a scale matrix about the view's center that relates the camera frame size to the
	 * target box. Video 1280x720 into 320x480 is larger on both sides, giving 4.0 and 1.5. Video
	 * 320x240 into 640x480 is smaller on both sides, giving 2.0 and 2.0. Video 640x480 into
	 * 800x400 gives scaleY 1.25 / 0.833 = 1.5. Video 640x480 into 640x360 matches no branch and
	 * stays 1 by 1.
	 */
	private void cameraCaptureUpdateTextureViewSize( int x, int y, int width, int height )
	{
		if( CameraHelper.previewTextureView == null )
			return;
		
		// scale around the center of the view
		float pivotPointX = width / 2.0f;
		float pivotPointY = height / 2.0f;
		Matrix matrix = new Matrix();

		int videoFrameWidth = CameraHelper.videoFrameWidth;
		int videoFrameHeight = CameraHelper.videoFrameHeight;
		
		// The frame size stays 0 until recording reports it, and returning here also avoids
		// dividing by zero below.
		if( videoFrameWidth == 0 || videoFrameHeight == 0 )
		{
			Log.i( TAG, "we have no video size to work with yet so we cant update the texture view size" );
			return;
		}
		
		float scaleX = 1.0f;
		float scaleY = 1.0f;
		
		// figure out scaling
		if( videoFrameWidth > width && videoFrameHeight > height )
		{
			// video frame is bigger than the target on both sides
			scaleX = (float)videoFrameWidth / width;
			scaleY = (float)videoFrameHeight / height;	
		}
		else if( videoFrameWidth < width && videoFrameHeight < height )
		{
			// video frame is smaller on both sides
			scaleY = (float)width / videoFrameWidth;
			scaleX = (float)height / videoFrameHeight;
		}
		// only one side of the target is bigger so scale just one axis by the ratio of the two side scales
		else if( width > videoFrameWidth )
		{
			float targetScaleX = (float)width / videoFrameWidth;
			float targetScaleY = (float)height / videoFrameHeight;
			scaleY = targetScaleX / targetScaleY;
		}
		else if( height > videoFrameHeight )
		{
			float targetScaleY = (float)height / videoFrameHeight;
			float targetScaleX = (float)width / videoFrameWidth;
			scaleX = targetScaleY / targetScaleX;				
		}			
		
		// establish the matrix for the scaling and start pivot
		matrix.setScale( scaleX, scaleY, pivotPointX, pivotPointY );
		Log.i( TAG, "using scale: " + scaleX + ", " + scaleY );
		
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( width, height );
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		
		// turn around and set it all on the UI thread
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				// update the size and matrix
				CameraHelper.instance().previewTextureView.setLayoutParams( layoutParams );
				CameraHelper.instance().previewTextureView.setTransform( matrix );
			}
		});
	}
	
	
	/// WebView (Inline)
	private WebView _webView;
	
	/**
	 * Coordinates are in density-independent units and multiplied by the truncated density: x=10
	 * at density 3 gives a 30 px margin. Because the layout is shared, an open camera preview is
	 * detached as well. Page loads report webViewDidLoadURL, and page script can post strings back
	 * through the UnityBridge object.
	 */
	public void inlineWebViewShow( final String url, final int x, final int y, final int width, final int height )
	{
		if( _webViewLayout != null )
			inlineWebViewClose();
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				int zoomLevel = getScreenDensity();
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( width * zoomLevel, height * zoomLevel );
				layoutParams.leftMargin = x * zoomLevel;
				layoutParams.topMargin = y * zoomLevel;
				_webView = WebViewActivity.createWebView( getActivity() );

				_webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						EtceteraPlugin.instance().UnitySendMessage("webViewDidLoadURL", url);
					}
				});

				// Javascript
				_webView.addJavascriptInterface(new Object()
				{							
					@SuppressWarnings("unused")
					@JavascriptInterface
					public void sendMessage( String msg )
					{
						Log.i( TAG, "received a message from JS: " + msg );
						UnitySendMessage( "inlineWebViewJSCallback", msg  );
					}

					@SuppressWarnings("unused")
					@JavascriptInterface
					public void call( String msg )
					{
						Log.i( TAG, "received a message from JS to the call method: " + msg );
						UnitySendMessage( "inlineWebViewJSCallback", msg  );
					}
					
					@JavascriptInterface
					public void test()
					{
						Log.i( TAG, "received a message from JS to the test method" );
					}								
				}, "UnityBridge" );
				
				// attach a layout holding the webview to the content view
				_webViewLayout = new RelativeLayout( getActivity() );
				_webView.setLayoutParams( layoutParams );
				_webViewLayout.addView( _webView, layoutParams );
				getActivity().addContentView( _webViewLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

				// Loading starts only after the view is in the hierarchy, so the first
				// page-finished event comes from an attached view.
				_webView.loadUrl(url);
				Log.i( TAG, "webview is created and in the view hierarchy. javascript listener added." );
			}
		});
	}
	
	
	/**
	 * Also removes a camera preview, since it shares _webViewLayout, but it does not stop a
	 * recording.
	 */
	public void inlineWebViewClose()
	{
		if( _webViewLayout == null )
		{
			return;
		}
		
		runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{				
				_webViewLayout.removeAllViews();
				
				FrameLayout parentView = (FrameLayout)_webViewLayout.getParent();
				if( parentView != null )
					parentView.removeView( _webViewLayout );
				
				_webViewLayout.removeAllViews();
				_webViewLayout = null;
				_webView = null;
			}
		});
	}
	
	
	public void inlineWebViewSetUrl( final String url )
	{
		if( _webView == null )
			return;
		
		runSafelyOnUiThread( new Runnable(){
			public void run()
			{
				Log.i( TAG, "webview url changing to: " + url );
				_webView.loadUrl( url );
			}
		});
	}


	/**
	 * WebView must be used on the UI thread, so the lookup runs there and this thread blocks on
	 * get. When called on the UI thread itself, runOnUiThread runs the task at once, so get does
	 * not deadlock. Returns null when there is no web view or the lookup fails.
	 */
	public String inlineWebViewGetUrl()
	{
		if( _webView == null )
			return null;
		
		// a WebView may only be used on the UI thread, so the caller waits for the answer from there
		FutureTask<String> task = new FutureTask<String>( new Callable<String>()
		{
			public String call()
			{
				return _webView.getUrl();
			}
		});
		getActivity().runOnUiThread( task );
		
		try
		{
			return task.get();
		}
		catch( Exception e )
		{
			Log.e( TAG, "could not get the web view url: " + e.getMessage() );
			return null;
		}
	}
	

	/**
	 * Uses the same density scaling as inlineWebViewShow, so the frame units match the ones given
	 * when the view was shown.
	 */
	public void inlineWebViewSetFrame( final int x, final int y, final int width, final int height )
	{
		if( _webView == null )
			return;
		
		runSafelyOnUiThread( new Runnable(){
			public void run()
			{
				int zoomLevel = getScreenDensity();
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)_webView.getLayoutParams();
				layoutParams.leftMargin = x * zoomLevel;
				layoutParams.topMargin = y * zoomLevel;
				layoutParams.width = width * zoomLevel;
				layoutParams.height = height * zoomLevel;
				_webView.setLayoutParams( layoutParams );
			}
		});
	}

	
	/**
	 * Recording begins as soon as the preview texture exists, using the view and the camera choice
	 * stored by startCameraCapture.
	 */
	@Override
	public void onSurfaceTextureAvailable( SurfaceTexture surface, int width, int height )
	{
		Log.i( TAG, "onSurfaceTextureAvailable. width: " + width + ", height: " + height );
		CameraHelper.instance().startRecording( CameraHelper.instance().previewTextureView, CameraHelper.instance()._useFrontFacingCamera );
	}


	@Override
	public boolean onSurfaceTextureDestroyed( SurfaceTexture surface )
	{
		Log.i( TAG, "onSurfaceTextureDestroyed" );
		// Returning false tells TextureView that this code takes over releasing the
		// SurfaceTexture, so the view does not release it itself.
		return false;
	}


	@Override
	public void onSurfaceTextureSizeChanged( SurfaceTexture surface, int width, int height )
	{
		Log.i( TAG, "onSurfaceTextureSizeChanged" );
	}


	@Override
	public void onSurfaceTextureUpdated( SurfaceTexture surface ) {}
	
	
	/**
	 * Scans one file as soon as both the scanner reference and the connection are ready, whichever
	 * arrives first. If setScanner comes first, onMediaScannerConnected does the scan; if the
	 * connection comes first, setScanner does it. Either way the file is scanned once, and always
	 * reported as "image/png".
	 */
	public class P31MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
	{
		private MediaScannerConnection _scanner;
		private File _file;
		/**
		 * Records that the connection arrived before setScanner, so setScanner knows it has to
		 * start the scan itself.
		 */
		private boolean _scannerConnected;

		public P31MediaScanner( File file )
		{
			_file = file;
		}
		
		
		public void setScanner( MediaScannerConnection scanner )
		{
			Log.i( TAG, "scanner set" );
			_scanner = scanner;
		
			// if we are already connected we need to scan the file
			if( _scannerConnected)
				_scanner.scanFile( _file.getAbsolutePath(), "image/png" );
		}

		
		public void onMediaScannerConnected()
		{
			Log.i( TAG, "scanner connected" );
			if( _scanner != null )
				_scanner.scanFile( _file.getAbsolutePath(), "image/png" );
			
			_scannerConnected = true;
		}

		
		public void onScanCompleted( String path, Uri uri )
		{
			Log.i( TAG, "scanner finished for file: " + path );
		}
	}
}
