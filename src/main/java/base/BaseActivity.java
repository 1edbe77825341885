package base;

import android.app.Activity;

/** The activity that both screens extend. */
public class BaseActivity extends Activity {
}
