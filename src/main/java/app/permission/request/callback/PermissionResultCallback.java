package app.permission.request.callback;

import java.util.List;

/**
 * Answer of a PermissionRequester request: allGranted is true when deniedList is empty.
 */
public interface PermissionResultCallback {
    void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList);
}
