// Stand-in for the support library's ActivityCompat: Maven Central serves only support-v4 r7,
// which lacks the permission calls, so this hands on to the platform's own call.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
