/*
 * Keeps one shared manager that sets up the config store, fetches configuration and hands out
 * typed views of it. The init methods record the app id, context and demo flags in a ConfigDB, and
 * all but the WithoutFetch ones then call fetchConfigInfo. Callers that arrive while a fetch is
 * running are queued and told the outcome once, either through onConfigFetchSuccess or through the
 * failure handler. The isInitialising flag and sdkMode gate the config getters, which throw
 * ConfigDBException unless a fetch has left the SDK ACTIVE and no fetch is running. External IP
 * lookups work the same way with their own flag and queue, under the same class lock.
 */
package tv.belsario.config.api;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.config.api.applet.AppletConfig;
import tv.belsario.config.controller.ConfigDB;
import tv.belsario.config.controller.ConfigFetcher;
import tv.belsario.config.controller.ConfigLocalStorageManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.UtilsManager;
import tv.belsario.utils.BelsarioError;

/**
 * 
 * Interface to fetch and query config parameters.
 * 
 */
public class ConfigManager {
	
	private static final String LOG_TAG = ConfigManager.class.getSimpleName();
	
	/**
	 * Callbacks queued while a config fetch is in flight. Each leaves the list as it is notified,
	 * so one queued meanwhile waits for the next fetch. The copy-on-write list lets a fetch
	 * callback iterate it while other threads add to it.
	 */
	private CopyOnWriteArrayList<ICommandCallback<SDKMode>> configCallbacks = new CopyOnWriteArrayList<ICommandCallback<SDKMode>>();
	/**
	 * Callbacks waiting on the external IP lookup. The lookup's success or failure handler drains
	 * them, removing each one before notifying it, as with configCallbacks.
	 */
	private CopyOnWriteArrayList<ICommandCallback<SDKMode>> ipV4Callbacks = new CopyOnWriteArrayList<ICommandCallback<SDKMode>>();

	/**
	 * Only onConfigFetchSuccess sets this to true, and a fetch failure sets it back to false. Once
	 * it is true, init answers at once and does not fetch again.
	 */
	private boolean isInitialised = false;
	/**
	 * True from the start of a fetch until its result arrives. While it is set, a second
	 * fetchConfigInfo only queues its callback, and the getters throw.
	 */
	private boolean isInitialising = false;
	/**
	 * Guards fetchExternalIPV4Address so that only one lookup runs at a time.
	 */
	private boolean isFetchingIP = false; 
	
	/**
	 * Only the non-demo fetch result sets this: CONFIG_SERVICE_MODE on success, NO_CONFIG_MODE on
	 * failure. It stays null until then, and the demo path leaves it unchanged.
	 */
	private volatile ConfigMode configMode;
	/**
	 * Volatile so that a value written by a fetch callback is seen by threads calling the getters.
	 */
	private volatile SDKMode sdkMode = SDKMode.INACTIVE;
	
	/**
	 * Copied from init; fetchConfigInfo reads mConfigDemo to choose the synchronous demo path.
	 */
	public boolean mChannelDemo = false;
	public boolean mConfigDemo = false;
	
	//
	// config manager is allowed only 1 db
	//
	private ConfigDB configDB = null;
	private static ConfigManager configManager = null;
	
	/**
	 * Creates the instance lazily. The second null check, inside the class lock, stops two racing
	 * threads from each building one.
	 */
	public static ConfigManager getInstance() {
		if (configManager == null)
			synchronized (ConfigManager.class) {
				if (configManager == null) {
					configManager = new ConfigManager();
				}
			}
		return configManager;
	}
	
	private ConfigManager() {
		super();
	}
	
	public void init(Context context, String appId, ICommandCallback<SDKMode> callback) {
		// Both demo flags default to false.
		init(context, appId, false, false, callback);
	}
	
	public void init(Context context, String appId, boolean configDemo, boolean channelDemo, ICommandCallback<SDKMode> callback) {
		Logger.d(LOG_TAG, "Initializing Config Manager");
		
		// An already initialised manager keeps its old app id, context and demo flags; the
		// callback just gets the current sdkMode.
		if(configManager.isInitialised) {
			if(callback != null)
				callback.onSuccess(sdkMode);
			return;
		}
	
		UtilsManager.init(context);
		
		// The ConfigDB is built once and reused, so a retry after a failed fetch only overwrites
		// its app id and context.
		if(configDB == null)
			configDB = new ConfigDB();
		configDB.setAppId(appId);
		configDB.setContext(context);
		
		mChannelDemo = channelDemo;
		mConfigDemo = configDemo;
		
		// Must come after the demo flags are set, because fetchConfigInfo reads mConfigDemo to
		// pick its path.
		configManager.fetchConfigInfo(callback);	
	}
	public void init(Context context, String appId, boolean configDemo, boolean channelDemo, ICommandCallback<SDKMode> callback, URLMode urlMode) {
		Logger.d(LOG_TAG, "Initializing Config Manager in URLMOde " + urlMode);
		// urlMode is static on ConfigFetcher, so it also applies to every later fetch, including
		// applet and IP fetches.
		ConfigFetcher.urlMode = urlMode;
		init(context, appId, configDemo, channelDemo, callback);
	}
	
	public void initWithoutFetch(Context context, String appId, boolean configDemo, boolean channelDemo) {
		// Defaults to the production environment.
		initWithoutFetch(context, appId, configDemo, channelDemo, URLMode.PRODUCTION);
	}
	
	public void initWithoutFetch(Context context, String appId, boolean configDemo, boolean channelDemo, URLMode urlMode) {
		Logger.v(LOG_TAG, "Initializing config manager in mode = " + urlMode.toString());
		
		/*****************************************************************
		 * Tells config manager which environment we want to interact with
		 *****************************************************************/
		ConfigFetcher.urlMode = urlMode; 
		
		// Unlike init, urlMode above changes even when already initialised. Nothing is fetched
		// here, so sdkMode stays as it is and the getters keep throwing until fetchConfigInfo
		// succeeds.
		if(!configManager.isInitialised) {
			/*****************************************************************
			 * Sets up device ID
			 *****************************************************************/
			UtilsManager.init(context);
			
			/*****************************************************************
			 * Sets up config fields for 
			 * 		- constructing req URL
			 * 		- recording demo params
			 *****************************************************************/
			if(configDB == null)
				configDB = new ConfigDB();
			configDB.setAppId(appId);
			configDB.setContext(context);
			
			mChannelDemo = channelDemo;
			mConfigDemo = configDemo;
		}
	}


	
	/**
	 * Runs whether or not the manager is initialised and leaves sdkMode and the init flags alone.
	 */
	public void initAppletFetch(Context context, String appId, final ICommandCallback<AppletConfig> callback) {
		Logger.v(LOG_TAG, "Initializing config manager for applet id = " + appId);
		
		// sets up device id
		UtilsManager.init(context);
		
		if(configDB == null) configDB = new ConfigDB();
		
		// writes application id into the database
		configDB.setAppId(appId);
		configDB.setContext(context);
		
		// sets old applet config to null
		configDB.setAppletConfig(null);
		
		/*****************************************************************
		 * Actual fetch
		 *****************************************************************/
		ConfigFetcher.fetchAppletConfig(new ICommandCallback<AppletConfig>(){
			@Override
			public void onSuccess(AppletConfig appletConfig) {
				// Stored before the caller is told, so getAppletConfig inside the callback already
				// returns the new value.
				configDB.setAppletConfig(appletConfig);
				callback.onSuccess(appletConfig);
			}

			@Override
			public void onFailure(BelsarioError error) {
				// The applet config stays null after a failure, because it was cleared before the
				// fetch.
				callback.onFailure(error);
			}
		});
		
	}
	
	
	
	/**
	 * The next getInstance then builds a fresh manager with INACTIVE mode, no ConfigDB and empty
	 * queues.
	 */
	public static void removeInstance() {
		configManager = null;
	}
	
	public void putInDB(String key, String value) {
		// Each call uses a new ConfigLocalStorageManager; nothing is kept on the manager.
		new ConfigLocalStorageManager().putInDB(key, value);
	}
	
	public String getFromDB(String key) {
		return new ConfigLocalStorageManager().getFromDB(key);
	}
	
	/***************************************
	 *  Querying fetch status
	 ***************************************/

	public SDKMode getSdkMode() {
		return sdkMode;
	}
	
	/***************************************
	 *  Querying config source
	 ***************************************/
	public ConfigMode getConfigMode() {
		return configMode;
	}
	
	/***************************************
	 *  Getting IDs
	 ***************************************/
	
	public Context getContext() {
		return configDB.getContext();
	}
	
	public String getAppID() {
		return configDB.getAppId();
	}
	
	public String getDeviceID() {
		return IDUtils.getMyDeviceID();
	}
	
	public String getDeviceType() {
		return IDUtils.getMyDeviceType();
	}
	
	public boolean isScreen() {
		// Any device type other than exactly "android", including null, counts as a screen.
		return !"android".equals(IDUtils.getMyDeviceType());
	}
	
	public String getSessionID() {
		return IDUtils.getSessionID();
	}
	
	public AppletConfig getAppletConfig() {
		return configDB.getAppletConfig();
	}
	
	public boolean isConnectedToLAN() {
		return IDUtils.isConnectedToLAN();
	}
	
	public String getInternalIPV4Address() {
		return IDUtils.getInternalIPV4Address();
	}
	
	/**
	 * Checks only isInitialising, not sdkMode, so it can answer while the SDK is INACTIVE.
	 */
	public String getExternalIPV4Address() throws ConfigDBException {
		
		// only send back IP address if we aren't initialising config manager
		// we want the caller to come back later
		if(isInitialising)
			throw new ConfigDBException();
		
		return configDB.getExternalIPV4Address();
	}
	
	public String getChannelIDWithMD5Hash(String appId, String deviceType, String rendezvousDeviceId) {
		return IDUtils.getChannelIDWithMD5Hash(appId, deviceType, rendezvousDeviceId);
	}
	
	/***************************************
	 *  Getters
	 ***************************************/
	
	private boolean isActiveMode() {
		boolean result = true;
		// An INACTIVE SDK, or any fetch still running, makes every getter that calls this throw
		// ConfigDBException.
		if (sdkMode == SDKMode.INACTIVE || isInitialising) {
			prettyPrint("isActiveMode failed! " + "isInitialising=" + isInitialising);
			result = false;
		}
		return result;
	}
	
	public ChannelConfig getChannelConfig() throws ConfigDBException {
		ChannelConfig rtnConfig = null;
		if (isActiveMode()) {
			rtnConfig = configDB.getChannelKeys();
		}
		else {
			Logger.v(LOG_TAG, "getChannelConfig failed");
			throw new ConfigDBException();
		}
		return rtnConfig;
	}
	
	public Set<String> getAllowedDeviceSet() throws ConfigDBException {
		Set<String> allowedDetails = null;
		if (isActiveMode()) {
			allowedDetails = configDB.getAllowedDeviceSet();
		}
		else {
			Logger.v(LOG_TAG, "getAllowedDeviceSet failed");
			throw new ConfigDBException();
		}
		return allowedDetails;
	}
	
	public ScreenDeviceConfig getScreenDeviceConfig(String dt) throws ConfigDBException {
		
		ScreenDeviceConfig sdConfig = null;
		
		if (isActiveMode()) {
			sdConfig = configDB.getScreenDeviceConfig(dt);
		}
		else {
			Logger.v(LOG_TAG, "ScreenDeviceConfig failed");
			throw new ConfigDBException();
		}
		
		return sdConfig;
	}
		
	public MetricsConfig getMetricsConfig() throws ConfigDBException {
		MetricsConfig returnConfig = null;
		if (isActiveMode()) {
			// Builds a new MetricsConfig around the stored params on each call.
			returnConfig = new MetricsConfig(configDB.getMetricsParams());
		}
		else {
			Logger.v(LOG_TAG, "GetMetricsConfig failed");
			throw new ConfigDBException();
		}
		return returnConfig;
	}
	
	public SystemConfig getSystemConfig() throws ConfigDBException {
		SystemConfig returnConfig = null;
		if (isActiveMode()) {
			returnConfig = configDB.getSystemConfig();
		} else {
			Logger.v(LOG_TAG, "GetSystemConfig failed");
			throw new ConfigDBException();
		}
		return returnConfig;
	}

	public UIConfig getUIConfig() throws ConfigDBException {
		UIConfig returnConfig = null;
		if (isActiveMode()) {
			returnConfig = configDB.getUIConfig();
		} else {
			Logger.v(LOG_TAG, "GetUIConfig failed");
			throw new ConfigDBException();
		}
		return returnConfig;
	}
	
	public void fetchConfigInfo(ICommandCallback<SDKMode> callback) {
		
		Logger.v(LOG_TAG, "In fetchConfigInfo");
		
		// The lock covers both the enqueue and the isInitialising test. Only one caller can start
		// a fetch; the others just join the queue.
		synchronized(ConfigManager.class) {
			if (null != callback) {
				configCallbacks.add(callback);
			}
			
			// If a fetch is already running, the callback added above waits for that fetch's
			// result.
			if (!isInitialising) {
				isInitialising = true;
				
				if(this.mConfigDemo) {
					
					// This path finishes synchronously on the calling thread, inside the lock. It
					// does not change configMode; sdkMode turns ACTIVE when the demo config is
					// active.
					Logger.v(LOG_TAG, "Sending cdemo config");
					ConfigFetcher.fetch();
					if (configDB.isActive())
						sdkMode = SDKMode.ACTIVE;
					onConfigFetchSuccess();
					
				} else {
			
					ConfigFetcher.fetch(new ICommandCallback<Boolean>(){
						@Override
						public void onSuccess(Boolean config) {
							// Both modes are set before draining, so listeners see
							// CONFIG_SERVICE_MODE and ACTIVE.
							configMode = ConfigMode.CONFIG_SERVICE_MODE;
							sdkMode = SDKMode.ACTIVE;
							prettyPrint("Finished fetching config data from config service");
							onConfigFetchSuccess();
						}
			
						@Override
						public void onFailure(BelsarioError error) {
							// Clearing both flags lets a later init or fetchConfigInfo try again
							// from scratch.
							isInitialised = false;
							isInitialising = false;
							
							configMode = ConfigMode.NO_CONFIG_MODE;
							sdkMode = SDKMode.INACTIVE;
							// No retry
							for (ICommandCallback<SDKMode> listener : configCallbacks) {
								// remove returns true only for the thread that actually removed
								// the listener, so each listener is notified once even if two
								// drains overlap.
								if (configCallbacks.remove(listener))
									listener.onFailure(error);
							}
							
							prettyPrint("Failed fetching config data from config service");
					}});
				}
			}
		}
	}
	
	private void onConfigFetchSuccess() {
		Logger.v(LOG_TAG, "In onConfigFetchSuccess");
		// The flags flip before any listener runs, so a listener that calls a getter sees the
		// manager as initialised and not fetching.
		isInitialised = true;
		isInitialising = false;
		for (ICommandCallback<SDKMode> listener : configCallbacks) {
			if (configCallbacks.remove(listener))
				listener.onSuccess(sdkMode);
		}
	}
	
	public void fetchExternalIPV4Address(ICommandCallback<SDKMode> callback)  {
		synchronized(ConfigManager.class) {
			if (isFetchingIP) {
				// a fetch is already running; the callback is notified when it completes
				if (callback != null)
					ipV4Callbacks.add(callback);
				return;
			}
			
			// The flag is set and the callback queued under the lock, so a concurrent caller
			// either starts the lookup or joins this one.
			isFetchingIP = true;
			
			if (callback != null)
				ipV4Callbacks.add(callback);
			
			ConfigFetcher.fetchExternalIPV4Address(new ICommandCallback<Boolean>(){
				@Override
				public void onSuccess(Boolean arg0) {
					// Cleared before draining, so a listener may start a new lookup. Listeners get
					// sdkMode, not the address; they read it through getExternalIPV4Address.
					isFetchingIP = false;
					for (ICommandCallback<SDKMode> listener : ipV4Callbacks) {
						if (ipV4Callbacks.remove(listener))
							listener.onSuccess(sdkMode);
					}
				}

				@Override
				public void onFailure(BelsarioError error) {
					// A failure empties the queue the same way, so no listener waits for a retry.
					isFetchingIP = false;
					for (ICommandCallback<SDKMode> listener : ipV4Callbacks) {
						if (ipV4Callbacks.remove(listener))
							listener.onFailure(error);
					}
				}
				
			});
		}
	}
	
	/**
	 * Logs a framed snapshot of the message with both modes, to trace state changes.
	 */
	private void prettyPrint(String str) {
		Logger.d(LOG_TAG, "----------------------------------------------------");
		Logger.d(LOG_TAG, str);
		Logger.d(LOG_TAG, "Config API Mode : " + configMode);
		Logger.d(LOG_TAG, "SDK Mode : " + sdkMode);
		Logger.d(LOG_TAG, "Config DB : " + new ConfigDB());
		Logger.d(LOG_TAG, "----------------------------------------------------");	
	}
	
}
