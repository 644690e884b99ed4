package app.permission.request;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.permission.request.callback.PermissionResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission request with a callback:
 * with(activity).permissions(...).request(callback). Permissions already held are reported at
 * once; the others go to the system prompt through a headless fragment, whose result the activity
 * itself never has to forward.
 */
public class PermissionRequester {
    private static final String FRAGMENT_TAG = "app.permission.request";
    private static final int REQUEST_CODE = 0x5e1;

    private final FragmentActivity activity;
    private String[] permissions = new String[0];

    private PermissionRequester(FragmentActivity activity) {
        this.activity = activity;
    }

    public static PermissionRequester with(FragmentActivity activity) {
        return new PermissionRequester(activity);
    }

    public PermissionRequester permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request(PermissionResultCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onResult(true, granted, missing);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.granted = granted;
        fragment.requested = missing.toArray(new String[0]);
        fragment.callback = callback;
        FragmentManager manager = activity.getSupportFragmentManager();
        manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        fragment.requestPermissions(fragment.requested, REQUEST_CODE);
    }

    /**
     * Receives the system prompt's answer and removes itself. Public with a no-argument
     * constructor because the fragment manager may recreate it; a recreated one has no callback
     * and only removes itself.
     */
    public static class RequestFragment extends Fragment {
        List<String> granted;
        String[] requested;
        PermissionResultCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            if (isAdded()) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (callback == null) {
                return;
            }
            List<String> grantedList = new ArrayList<>(granted);
            List<String> deniedList = new ArrayList<>();
            // An interrupted prompt answers with empty arrays, so every requested permission
            // without a grant in the answer counts as denied.
            for (String permission : requested) {
                int index = Arrays.asList(permissions).indexOf(permission);
                if (index >= 0 && index < grantResults.length && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    grantedList.add(permission);
                } else {
                    deniedList.add(permission);
                }
            }
            callback.onResult(deniedList.isEmpty(), grantedList, deniedList);
        }
    }
}
