package tv.belsario.screen.api;

import android.app.Activity;
import android.app.Application;

import tv.belsario.screen.device.ScreenController;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.PhysicalRemoteAdapter;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.api.adapter.VZBBaseAdapter;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.utils.Logger;

/**
 * This class is the main class for managing the adapter chain and
 * initializing the Belsario screen SDK.
 */
public class Belsario {

	private static final String TAG = Belsario.class.getSimpleName();

	private static Belsario instance;
	private VZBBaseAdapter baseAdapter;
	private VZBBaseAdapter currentAdapter;
	
	private VZBAdapter videoAdapter;
	private VZBAdapter adAdapter;
	private PhysicalRemoteAdapter physicalRemoteAdapter;
	private Activity activity;
    private VideoInfo videoInfo;
    private IAppAdapter appAdapter;
    
    /**
     * Set once a log level has been chosen explicitly
     */
    private boolean initialized = false;

    /**
     * Returns the current instance of the Belsario submodule
     * 
     * @return current instance of the Belsario submodule
     */
	public static Belsario getInstance() {
		if (null == instance) {
			instance = new Belsario();
		}
		return instance;
	}

	/*
	 * Objects are instantiated via the getInstance method
	 */
	private Belsario() {
		baseAdapter = new VZBBaseAdapter();
		// currentAdapter is the top of the chain; each VZBAdapter links down through getBase,
		// ending at baseAdapter, which is not a VZBAdapter.
		currentAdapter = baseAdapter;
		
		/** Add physical remote adapter */
        addPhysicalRemoteAdapter();
        
        // The physical remote adapter is the first extension, directly above the base; later
        // adapters stack above it.
        Logger.d(TAG, "Initialized Belsario with adapters");
		logAdapterChain();
	}

    //////////////////////////////////////////////////////////////////////////
    // 
    // Logging 
    //
    //////////////////////////////////////////////////////////////////////////
	
    /**
     * Disables all logging by the Belsario SDK.
     */
	public void disableLogging() {
		this.initialized = true;
		Logger.setLogLevel(Logger.TYPE.NONE);
	}

    /**
     * Sets log level to "INFO". In this mode, the log level will be set to show "INFO" and above logs
     * <ul>
     *     <li> Filters VERBOSE and DEBUG logs
     *     <li> Allows all INFO, WARNING ERROR logs
     * </ul>
     */
	public void enableInfoLogging() {
		this.initialized = true;
		Logger.setLogLevel(Logger.TYPE.INFO);
	}

    /**
     * Sets log level to "VERBOSE". In this mode, the log level will be set to show everything (VERBOSE)
     */
	public void enableVerboseLogging() {
		this.initialized = true;
		Logger.setLogLevel(Logger.TYPE.VERBOSE);
	}
	
    //////////////////////////////////////////////////////////////////////////
    // 
    // Initialization 
    //
    //////////////////////////////////////////////////////////////////////////


    /**
     * Stores the app adapter and sets up the ScreenController instance
     *
     * @param context the application instance
     * @param appDelegate Your implementation of {@link IAppAdapter}
     */
	public void init(Application context, String appId, IAppAdapter appDelegate, boolean isForScreen) {

        // getAppAdapter returns null until init has run.
        this.appAdapter = appDelegate;

		// Init ScreenController (main driver for the SDK)
        ScreenController.getInstance().init(context, appId, isForScreen);

    }

    public void release() {

    }
	
    //////////////////////////////////////////////////////////////////////////
    // 
    // ScreenController  
    //
    //////////////////////////////////////////////////////////////////////////

	///////////////
	// Adapter methods
	///////////////

    /**
     * Get current adapter chain
     */
	public VZBBaseAdapter getCurrentAdapter() {
		return currentAdapter;
	}

    /**
     * Get the IAppAdapter being used curently
     *
     * @return {@link IAppAdapter}
     */
    public IAppAdapter getAppAdapter() {
        return appAdapter;
    }

	/**
	 * Adds an extension adapter to the top of the stack
     * 
	 * @param adapter an extension adapter
	 */
	public void addAdapter(VZBAdapter adapter) {
		// Pushes onto the top. The adapter must not already be in the chain, or the links form a
		// loop that the chain walks never leave.
		adapter.setBase(currentAdapter);
		currentAdapter = adapter;
		Logger.v(TAG,"After addAdapter");
		logAdapterChain();
	}

	/**
	 * Removes an extension adapter from the stack
     * 
	 * @param adapter the adapter to remove
	 */
	public void removeAdapter(VZBAdapter adapter) {
		
		VZBAdapter previous = null;
		// Walks down only while links are VZBAdapters, so the base adapter is never removed; an
		// adapter not in the chain leaves it unchanged.
		for (VZBBaseAdapter current = currentAdapter; current instanceof VZBAdapter; previous = (VZBAdapter) current, current = ((VZBAdapter) current).getBase()) {
			Logger.v(TAG, " current = "
					+ (null != current ? current.getClass().getSimpleName()
							: "NULL"));
			logAdapterChain();
			
            if (current == adapter) {
            	if (null != previous) {
            	  // Removing from the middle: the predecessor skips over it, and its own base link
            	  // is cleared.
            	  previous.setBase(((VZBAdapter) current).getBase());
            	  ((VZBAdapter) current).setBase(null);
                  return;
            	}
            	
            	// Removing the top makes its base the new top.
            	currentAdapter = ((VZBAdapter) current).getBase();
            	((VZBAdapter) current).setBase(null);
            	return;
            }

			Logger.v(
							TAG,
							" current adapter's base = "
									+ (null != ((VZBAdapter) current) && null != ((VZBAdapter) current).getBase() ? ((VZBAdapter) current)
											.getBase().getClass().getSimpleName()
											: "NULL"));
		}		
	}

	/**
	 * Loads the physical remote adapter into the adapter chain
     * 
	 */
	public void addPhysicalRemoteAdapter() {
		// Remove previously instantiated adapter
		removePhysicalRemoteAdapter();
		// Removing first keeps a single physical remote adapter in the chain.
		physicalRemoteAdapter = new PhysicalRemoteAdapter();

		// Set activity if available
		if (activity != null) {
			// activity is only set by setVideoAdapter, so it is null when called from the
			// constructor.
			physicalRemoteAdapter.setActivity(activity);
		}

		// Add adapter to the stack
		addAdapter(physicalRemoteAdapter);
	}

	/**
	 * Releases the physical remote adapter from the stack
     * 
	 */
	public void removePhysicalRemoteAdapter() {
		// Remove if existing
		if (null != physicalRemoteAdapter) {

			removeAdapter(physicalRemoteAdapter);
			physicalRemoteAdapter.removeActivity();
			physicalRemoteAdapter = null;
		}

		Logger.v(TAG, "After removePhysicalRemoteAdapter");
		logAdapterChain();
	}
	
	/**
	 * Registers an extension adapter and loads it into the adapter stack, 
     * right above the base adapter
     * 
	 * @param adapter video adapter to add
	 */
	public void setVideoAdapter(Activity activity, VideoInfo videoInfo, VZBAdapter adapter) {

	    Logger.d(TAG, "starting setVideoAdapter with video: " + videoInfo);

		// Remove previously instantiated adapter
		removeVideoAdapter();
        // removeVideoAdapter also clears the activity and selected video; both are set again
        // below.
        this.videoAdapter = adapter;
		
		// Set adapter to have a reference to base adapter
		this.videoAdapter.setBase(baseAdapter);
		
		// Insert video adapter to the chain
    	VZBAdapter pred = findPredecessor(baseAdapter);
    	if (null != pred) {
    	    // Inserts directly above the base, under every other extension: remote, ad, base
    	    // becomes remote, ad, video, base. An ad adapter set earlier thus stays above the
    	    // video.
    	    pred.setBase(this.videoAdapter);
    	} else {
    		// pred is null only when the base adapter is the top, or is not reachable from it.
    		currentAdapter = this.videoAdapter;
    	}
    	Logger.v(TAG,"After setVideoAdapter");
		logAdapterChain();

        /** Set activity on the physical remote adapter */
		this.activity = activity;
        if (null != physicalRemoteAdapter) {
        	physicalRemoteAdapter.setActivity(activity);
        }

	    /** Set selected video */
		this.videoInfo = videoInfo;
	    Logger.v(TAG, "Invoking setSelectedVideo() video = " + this.videoInfo);
	    ScreenController.getInstance().setSelectedVideo(videoInfo);
		
	}

	/**
	 * Unregisters a video adapter currently loaded in the adapter stack
     * 
	 */
	public void removeVideoAdapter() {

	    // Clears activity and selected video even when no video adapter is set.
	    Logger.d(TAG, "removing video adapter. Video = " + videoInfo);
	    
		// Remove if existing
		if (null != videoAdapter) {
			removeAdapter(videoAdapter);
			videoAdapter = null;
		}

		Logger.v(TAG, "After removeVideoAdapter");
		logAdapterChain();

        /** Remove activity on the physical remote */
		this.activity = null;
        if (null != physicalRemoteAdapter){
        	physicalRemoteAdapter.removeActivity();
        }

        /** Clear selected video */
	    ScreenController.getInstance().clearSelectedVideo(videoInfo);
	    // Cleared only after clearSelectedVideo has been passed the previous video.
	    this.videoInfo = null;
		
	}

	/**
	 * Adds an ad adapter directly above the video adapter, or above the base
	 * adapter if there is no video adapter
     * 
	 * @param adapter ad adapter to add
	 */
	public void setAdAdapter(VZBAdapter adapter) {
		// Remove previously instantiated adapter
		removeAdAdapter();

		// Determine the appropriate insertion location - it should occur 
		// directly above the video adapter
		VZBBaseAdapter base = null == videoAdapter ? baseAdapter : videoAdapter;

		// Set adapter to have a reference to base, which is usually a video
		// adapters or base adapter
		this.adAdapter = adapter;
		// Goes directly above the video adapter: remote, video, base becomes remote, ad, video,
		// base.
		this.adAdapter.setBase(base);

		// Insert ad adapter to the chain
		VZBAdapter pred = findPredecessor(base);
		if (null != pred) {
			pred.setBase(this.adAdapter);
		} else {
			currentAdapter = this.adAdapter;
		}
		Logger.v(TAG, "After setAdAdapter");
		logAdapterChain();
	}

	/**
	 * Removes the ad adapter from the stack
     * 
	 */
	public void removeAdAdapter() {
		// Remove if existing
		if (null != adAdapter) {
			removeAdapter(adAdapter);
			adAdapter = null;
		}

		Logger.v(TAG, "After removeAdAdapter");
		logAdapterChain();
	}

    /** 
     * Find the immediate predecessor of a given target adapter
     */
    private VZBAdapter findPredecessor(VZBBaseAdapter target) {
    	
		VZBAdapter previous = null;
		// Returns null when target is the top or is not reached before the first non-VZBAdapter
		// link.
		for (VZBBaseAdapter current = currentAdapter; current != null; previous = (VZBAdapter) current, current = ((VZBAdapter) current).getBase()) {
         if (current == target) {
	        return previous;
	     }
         if (!(current instanceof VZBAdapter)) {
       	  	break;
         }
		}
    	return null;
    }

    /** 
     * Log Adapter chain for debugging purposes
     */
	private void logAdapterChain() {
		VZBBaseAdapter current;
		// Logs extensions top-down, then the first non-extension link, or NULL.
		for (current = currentAdapter; current instanceof VZBAdapter; current = (((VZBAdapter) current)
				.getBase())) {
			Logger.v(TAG, "[EXT-] " + current.getClass().getName());
		}
		Logger.v(TAG, "[BASE] "
				+ (null != current ? current.getClass().getName() : "NULL"));
	}
	
}
