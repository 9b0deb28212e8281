/*
 * Asks Android for the listed permissions; the context must be an Activity or the cast fails.
 */
package welnetra.demo.share.method;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

public class Permission {
    public static void applyPermission(Context context, String[] permissions) {
        // Request code 1 identifies this request in the activity's permission result callback.
        ActivityCompat.requestPermissions((Activity) context, permissions, 1);
    }
}
