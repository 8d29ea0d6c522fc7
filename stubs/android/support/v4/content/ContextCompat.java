// Stand-in for the support library's ContextCompat: Maven Central serves only support-v4 r7,
// which lacks it, so this hands on to the platform's own call.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
