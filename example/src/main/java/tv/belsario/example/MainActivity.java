package tv.belsario.example;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.router.api.BelsarioContinuityRouter;
import tv.belsario.screen.search.api.BelsarioSearchManager;

/**
 * The app's one screen, made in code: a text and, at the top right, the continuity buttons of the
 * status UI (017) and of the UI manager (018). {@link #enterSearch()} turns it into the search screen.
 */
public class MainActivity extends AppCompatActivity {

    public tv.belsario.screen.status.api.ui.BelsarioContinuityButton statusButton;
    public tv.belsario.screen.ui.api.BelsarioContinuityButton uiButton;
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        text.setText("Belsario example\napp id " + ExampleApplication.APP_ID);
        text.setTextSize(32);
        text.setGravity(Gravity.CENTER);
        statusButton = new tv.belsario.screen.status.api.ui.BelsarioContinuityButton(this);
        uiButton = new tv.belsario.screen.ui.api.BelsarioContinuityButton(this);
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(statusButton, 96, 96);
        buttons.addView(uiButton, 96, 96);
        FrameLayout root = new FrameLayout(this);
        root.addView(text);
        root.addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("BelsarioExample", "launched by Belsario: " + Belsario.getInstance().wasAppLaunchedByBelsario());
    }

    /** The app shows its search screen, and tells the continuity UIs so. */
    public void enterSearch() {
        text.setText("Search");
        BelsarioSearchManager.Companion.getInstance().onSearchScreenEntered();
        BelsarioContinuityRouter.Companion.getInstance().updateRoute("/search");
    }
}
