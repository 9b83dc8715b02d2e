/*
 * Extends VZBAdapter with an Activity held through a WeakReference, so the adapter does not keep
 * the Activity from being garbage collected. getActivity returns null when none was set or the
 * Activity was collected.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class BelsarioPlayerAdapter extends VZBAdapter {

    public WeakReference<Activity> mActivityRef;

    public BelsarioPlayerAdapter() {
        super();
    }

    public BelsarioPlayerAdapter(VZBAdapter aNext) {
        super(aNext);
    }

    public void setActivity(Activity activity) {
        removeActivity();
        mActivityRef = new WeakReference<Activity>(activity);
    }

    public void removeActivity() {
        if (mActivityRef != null) {
            mActivityRef.clear();
        }
    }

    public Activity getActivity() {
        return null != mActivityRef ? mActivityRef.get() : null;
    }
}
