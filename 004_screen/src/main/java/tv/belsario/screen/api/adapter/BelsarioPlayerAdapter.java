package tv.belsario.screen.api.adapter;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * @class BelsarioPlayerAdapter
 *
 * @brief This class provides basic player controls to Belsario
 * Notes:
 * <p/>
 * The class maintains a WeakReference to the activity to be able to
 * handle control requests at any time.
 */
public class BelsarioPlayerAdapter extends VZBAdapter {

    //
    // Instance variables
    //
    public WeakReference<Activity> mActivityRef;

    public BelsarioPlayerAdapter() {
        super();
    }

    public BelsarioPlayerAdapter(VZBAdapter adapter) {
        super(adapter);
    }

    //
    // Public interface
    //

    public void setActivity(Activity activity) {
        // First remove previous reference, if any
        removeActivity();

        // A weak reference, so the adapter does not keep a destroyed activity alive. getActivity()
        // returns null once it has been collected.
        mActivityRef = new WeakReference<Activity>(activity);
    }

    public void removeActivity() {
        if (mActivityRef != null) {
            // clear() empties the reference but mActivityRef stays non-null, so getActivity()
            // returns null after removal.
            mActivityRef.clear();
        }
    }

    /**
     * Returns the activity being managed by this adapter
     */
    public Activity getActivity() {
        if(mActivityRef != null) {
            return mActivityRef.get();
        }
        return null;
    }

}
