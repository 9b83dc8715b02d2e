package tv.belsario.screen.api.adapter;

/**
 * Use this base adapter to forward commands to the physical remote device
 * of Android.
 * 
 * The Belsario SDK will forward commands received from remote devices to the
 * physical remote to which the {@link android.app.Activity} currently in
 * context is bound.
 *
 */
public class BasePhysicalRemoteAdapter extends BelsarioPlayerAdapter {
	
	public BasePhysicalRemoteAdapter() {
	}
	
	/**
	 * Create the adapter with the provided <code>adapter</code> as
	 * the adapter in the chain, or <code>null</code> for a non-chained
	 * adapter
	 * @param adapter
	 * 		Can be <code>null</code>  
	 */
	public BasePhysicalRemoteAdapter(VZBAdapter adapter) {
		// The given adapter is passed unchanged to the BelsarioPlayerAdapter constructor; null is
		// allowed, as the javadoc above says.
		super(adapter);
	}
}
