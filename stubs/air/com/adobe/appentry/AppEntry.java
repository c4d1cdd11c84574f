/*
 * Stand-in for the Adobe AIR runtime's launcher activity. It starts no runtime; it only keeps
 * itself reachable so that FREContext.getActivity() gives the running activity.
 */
package air.com.adobe.appentry;

import android.app.Activity;
import android.os.Bundle;

public class AppEntry extends Activity {
    public static Activity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
    }
}
