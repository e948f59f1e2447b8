/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: only
 * checkSelfPermission, doing the real check through the Context.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
