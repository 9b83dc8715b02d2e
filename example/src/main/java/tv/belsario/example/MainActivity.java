package tv.belsario.example;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's one screen, a plain text view made in code.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Belsario example\napp id " + ExampleApplication.APP_ID);
        text.setTextSize(32);
        text.setGravity(Gravity.CENTER);
        setContentView(text);
    }
}
