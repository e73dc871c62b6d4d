package nl.daldevio.android.kitchen.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base class of the app's activities. It only tracks whether the activity is in the foreground, so
 * that delayed work (posted runnables, network callbacks) can skip touching a paused screen.
 * Nothing here is final: subclasses override the lifecycle methods, finish, bindService and
 * unbindService.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * True between onResume and onPause.
     */
    private boolean running = false;

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
    }

    @Override
    protected void onPause() {
        running = false;
        super.onPause();
    }

    /**
     * @return true while the activity is resumed
     */
    public boolean isRunning() {
        return running;
    }
}
