/*
 * Stand-in for EasyPermissions (its support-library release is served by no registry), written
 * from the app's calls: permission checks through ContextCompat and requests through
 * ActivityCompat or the support Fragment. When every permission is held already, the caller's
 * PermissionCallbacks hear at once that they are granted.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        if (!grantedAlready(activity, activity, requestCode, perms)) {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }

    public static void requestPermissions(Fragment fragment, String rationale, int requestCode, String... perms) {
        if (!grantedAlready(fragment.getContext(), fragment, requestCode, perms)) {
            fragment.requestPermissions(perms, requestCode);
        }
    }

    private static boolean grantedAlready(Context context, Object receiver, int requestCode, String... perms) {
        if (!hasPermissions(context, perms)) {
            return false;
        }
        if (receiver instanceof PermissionCallbacks) {
            ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, Arrays.asList(perms));
        }
        return true;
    }
}
