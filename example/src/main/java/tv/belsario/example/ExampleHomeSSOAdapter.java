package tv.belsario.example;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import tv.belsario.screen.homesso.BelsarioHomeSSOManager;
import tv.belsario.screen.homesso.BelsarioSignInStatusCallback;
import tv.belsario.screen.homesso.IBelsarioHomeSSOAdapter;
import tv.belsario.screen.homesso.model.BelsarioSenderSignInInfo;
import tv.belsario.screen.homesso.model.BelsarioSignInInfo;
import tv.belsario.screen.homesso.model.BelsarioSignInStatus;
import tv.belsario.utils.ICommandCallback;

/**
 * The app's side of home sign-in: the TV starts signed out for its one sign-in type, "mvpd". When the
 * phone asks it to sign in, it reports progress, then success after a moment (a real app would sign in
 * with its own service here); the first video after that starts with a short ad, which it tells the SDK
 * about with BelsarioHomeSSOManager.adStarted/adCompleted.
 */
public class ExampleHomeSSOAdapter implements IBelsarioHomeSSOAdapter {

    private static final String TAG = "BelsarioExample";
    static final String SIGN_IN_TYPE = "mvpd";
    private static final long SIGN_IN_MS = 3000, AD_AFTER_MS = 6000, AD_MS = 6000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean signedIn;

    @Override
    public void getSignInInfo(@NonNull ICommandCallback<List<BelsarioSignInInfo>> callback) {
        Log.i(TAG, "sso getSignInInfo: " + SIGN_IN_TYPE + " signed in " + signedIn);
        callback.onSuccess(Collections.singletonList(new BelsarioSignInInfo(SIGN_IN_TYPE, signedIn,
                signedIn ? "example-user" : "UNKNOWN", null, null, null, null, null)));
    }

    @Override
    public void onStartSignIn(@NonNull BelsarioSenderSignInInfo info, @NonNull BelsarioSignInStatusCallback callback) {
        Log.i(TAG, "sso onStartSignIn " + info);
        String type = info.getSignInType();
        if (!SIGN_IN_TYPE.equals(type)) {
            callback.onFailure(new BelsarioSignInStatus.Failure(type, "unknown sign-in type", false, null, null));
            return;
        }
        callback.onProgress(new BelsarioSignInStatus.Progress(type, info.getCustomData()));
        main.postDelayed(() -> {
            signedIn = true;
            Log.i(TAG, "sso signed in, reporting success");
            callback.onSuccess(new BelsarioSignInStatus.Success(type, "example-user", null));
            main.postDelayed(() -> {
                Log.i(TAG, "sso ad started");
                BelsarioHomeSSOManager.INSTANCE.adStarted();
                main.postDelayed(() -> {
                    Log.i(TAG, "sso ad completed");
                    BelsarioHomeSSOManager.INSTANCE.adCompleted();
                }, AD_MS);
            }, AD_AFTER_MS);
        }, SIGN_IN_MS);
    }
}
