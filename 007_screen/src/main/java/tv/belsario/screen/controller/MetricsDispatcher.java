package tv.belsario.screen.controller;

import android.app.Activity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.utils.Logger;

public class MetricsDispatcher {

	private static final String LOG_TAG = "VZBSDK_MetricsDispat";

	private boolean launchedFromBelsario = false;
	private String belsarioLaunchParams = "NOT_FOUND";
	
	
	/**
	 * Reads the DIAL launch extra and removes it from the intent, so a second call on the same
	 * intent sees no DIAL launch. When the extra is present, it wakes the TV and screen, then
	 * reports the launch 2 seconds later.
	 */
	public void logAppLaunchedEvent(Activity mainActivity) {

		boolean containsDIALParam = false;
		
		String DIALParamString = "NOT_FOUND";
		String vzbDIALParamString = "NOT_FOUND";

		if ( (null != mainActivity) && (null != mainActivity.getIntent()) && (null != mainActivity.getIntent().getExtras()) ) {
			
			String mDIALParamKey = "com.amazon.extra.DIAL_PARAM";
			
			// See if our activity was launched using DIAL.. In this case we'll have the DIAL parameters in an 
			// intent extra keyed on mDIALParamKey.
			containsDIALParam = mainActivity.getIntent().getExtras().containsKey(mDIALParamKey);
			DIALParamString = mainActivity.getIntent().getStringExtra(mDIALParamKey);
			
			Logger.i(LOG_TAG, "contains dial param = " + containsDIALParam + " dial param string = " + DIALParamString);
			
			// Remove this from the activity intent so we don't repeat it.
			mainActivity.getIntent().removeExtra(mDIALParamKey);
		}
				
		if (containsDIALParam) {
			
			Logger.i(LOG_TAG, "Found activity with DIAL parameters = " + DIALParamString);
			
			// Any failure while decoding or parsing leaves vzbDIALParamString as "NOT_FOUND", but
			// the TV wake steps below still run.
			try {
				String unescapedDIALParams = URLDecoder.decode(DIALParamString, "UTF-8");
				
				// unescapedDIALParams is a list of key=value pairs separated by '&'
				Map<String,String> paramMap= new HashMap<String,String>();
				String[] pairs = unescapedDIALParams.split("&");
	            for  (int i=0 ; i<pairs.length; i++){
	                String pair = pairs[i];
	                // Every '=' splits, so "vzb=a=b" stores "a". A pair with no '=' is skipped.
	                // For duplicate keys the last one wins.
	                String[] keyValue = pair.split("=");
	                if (keyValue.length > 1) {
	                    paramMap.put(keyValue[0], keyValue[1]);
	                }
	            }
	            
	            if ( paramMap.containsKey("vzb") ) {
	            	vzbDIALParamString = paramMap.get("vzb");
	            }
	            
			} catch( Exception e) {
				Logger.e(LOG_TAG, "Could not decode DIAL params!");
			}
			
			
			// - HACK. Special handling for when we start using DIAL.
			//   Setup HDMI to TV (CEC) so that the TV turns on.
			HDMIController.turnOnTVIfSupported();			
			
			// Remove the screen saver
			HDMIController.removeScreenSaver(mainActivity);

		}

		// Set before scheduling; the delayed task reports the values captured for this call,
		// not the fields as they are when it runs.
		this.launchedFromBelsario = containsDIALParam;
		this.belsarioLaunchParams = vzbDIALParamString;
		final boolean launched = containsDIALParam;
		final String launchParams = vzbDIALParamString;
		
		// Delay sending this event out by 2 seconds
		final Timer timer = new Timer();
		timer.schedule( new TimerTask() {
		    @Override
		    public void run() {
		    	Logger.i(LOG_TAG, "Invoking trackScreenLaunched on MetricsAdapter launchedFromBelsario = " + launched);
		    	MetricsAdapter.trackScreenLaunched(launched, launchParams);
		    	timer.cancel();
		    }
		}, 2000 );	
		
	}
	
	public boolean wasAppLaunchedFromBelsario() {
		return this.launchedFromBelsario;
	}

}
