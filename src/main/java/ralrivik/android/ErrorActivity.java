package ralrivik.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown instead of the web app when no network is available.
 */
public class ErrorActivity extends AppCompatActivity {
    /**
     * Only shows the layout with the network error text. Back finishes it as usual.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
    }
}
