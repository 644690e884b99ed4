/*
 * Wraps Android runtime-permission checks and requests around a small set of integer request
 * codes. Each code maps to rationale text, a dialog title and, through getPermissionsForCode, a
 * permission array. Checks go through hasPermission or hasAllPermissions, which report everything
 * as granted below API 23 and otherwise ask ContextCompat. Request paths either call
 * ActivityCompat.requestPermissions directly or first show a non-cancelable MaterialDialog whose
 * positive button raises the system request, so the outcome arrives later in the host Activity's
 * onRequestPermissionsResult under the same request code. requestStoragePermission instead hands
 * the request to PermissionRequester and reports success through PermissionCallback.
 */
package com.bradedex.player.tool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.permission.request.PermissionRequester;
import app.permission.request.callback.PermissionResultCallback;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionHelper {

  /**
   * Request codes serve as keys into the two maps below and as the requestCode handed to
   * ActivityCompat, so their values must stay distinct. CODE_GENERAL has a rationale but no title
   * entry.
   */
  public static final int CODE_GENERAL = 0;
  public static final int CODE_RECORD_AUDIO = 1;
  public static final int CODE_STORAGE = 2;
  public static final int CODE_PHONE_STATE = 3;
  public static final int CODE_CAMERA = 4;
  /**
   * Drives getDeniedCodes. As declared it has no entries, so that method returns an empty list.
   */
  public static final int[] ALL_PERMISSION_CODES = {};
  /**
   * Filled once in the static block. Readers fall back to generic text when a code is absent.
   */
  private static final Map<Integer, String> RATIONALE_BY_CODE = new HashMap<>();
  private static final Map<Integer, String> TITLE_BY_CODE = new HashMap<>();
  /**
   * Drives requestBasicPermissions. With no entries, that method finds nothing missing and returns
   * before any request.
   */
  public static final String[] ALL_PERMISSIONS = {};

  static {
    // Unlike the other entries, this text carries HTML tags, so it reads correctly only where HTML
    // is rendered.
    RATIONALE_BY_CODE.put(
        CODE_GENERAL,
        "<strong><font color='#43D0C6'>1. 设备信息权限</font></strong>：用于获取手机设备识别码，匿名地进行用户活跃、留存等数据统计，以及保障您的登录安全。不会拨打电话或终止通话。");
    RATIONALE_BY_CODE.put(
        CODE_STORAGE, "我们需要存储权限来存储剧场素材、台词录音以及合成的视频等扮演数据。");
    RATIONALE_BY_CODE.put(
        CODE_PHONE_STATE, "我们需要设备信息权限来获取手机设备识别码，匿名地进行用户活跃、留存等数据统计，以及保障您的登录安全。不会拨打电话或终止通话。");
    RATIONALE_BY_CODE.put(CODE_RECORD_AUDIO, "我们需要申请录音权限来进行录音操作，让您为所扮演角色进行配音，练习口语表达");
    RATIONALE_BY_CODE.put(CODE_CAMERA, "我们需要拍照权限才能进行拍照操作");

    TITLE_BY_CODE.put(CODE_STORAGE, "申请存储权限");
    TITLE_BY_CODE.put(CODE_PHONE_STATE, "申请设备信息权限");
    TITLE_BY_CODE.put(CODE_RECORD_AUDIO, "申请录音权限");
    TITLE_BY_CODE.put(CODE_CAMERA, "申请拍照权限");
  }

  /**
   * Returns each code whose full permission set is not yet granted, in ALL_PERMISSION_CODES order.
   * On API 23 and up, a code that maps to an empty array counts as denied, because
   * hasAllPermissions returns false for an empty array.
   */
  public static List<Integer> getDeniedCodes(final Context context) {
    List<Integer> deniedCodes = new ArrayList<>();
    for (int code : ALL_PERMISSION_CODES) {
      String[] permissionsForCode = getPermissionsForCode(code);
      if (!hasAllPermissions(context, permissionsForCode)) {
        deniedCodes.add(code);
      }
    }
    return deniedCodes;
  }

  public static String getRationale(int requestCode) {
    // containsKey guards get, so an unknown code such as 99 yields the generic fallback text
    // instead of null.
    return RATIONALE_BY_CODE.containsKey(requestCode) ? RATIONALE_BY_CODE.get(requestCode) : "此操作需要授予权限才能进行。";
  }

  public static String getRequestTitle(int requestCode) {
    // CODE_GENERAL has no title entry, so it also takes this fallback title.
    return TITLE_BY_CODE.containsKey(requestCode) ? TITLE_BY_CODE.get(requestCode) : "权限请求说明";
  }

  public static boolean hasAllPermissions(final Context context, final String[] permissions) {
    // Below API 23 permissions are granted at install time, so every input, even a null one,
    // counts as granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    // On API 23 and up, a null context, a null array or an empty array reports false. Callers that
    // get an empty array from getPermissionsForCode therefore see "not granted".
    if (context == null || permissions == null || permissions.length == 0) {
      return false;
    }
    // Stops at the first permission that is not granted; true needs every entry granted.
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Whenever a permission is missing, context must be an Activity, because both the rationale
   * check and the system request cast it.
   */
  public static void requestPermissions(final Context context, final String[] permissions, final int requestCode) {
    if (hasAllPermissions(context, permissions)) {
      return;
    }
    // this boolean will be true if any of permissions was requested before and user denied to grant it
    boolean anyPreviouslyRequested = false;
    for (String permission : permissions) {
      boolean shouldShowRationale = true;
      // Once one permission has reported true, the rest skip the platform call and keep true, so
      // the loop is an any-match. With two permissions where the first returns false and the
      // second true, the dialog is shown.
      if (!anyPreviouslyRequested) {
        shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, permission);
      }
      anyPreviouslyRequested = anyPreviouslyRequested || shouldShowRationale;
    }
    // A rationale dialog appears only when the platform says an explanation is due; otherwise the
    // system prompt is raised at once.
    if (anyPreviouslyRequested) {
      String rationale = getRationale(requestCode);
      showRationaleDialog(context, permissions, requestCode, rationale);
    } else {
      ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }
  }

  /**
   * Unconditional request with no granted check or rationale; the dialog's positive button ends
   * here.
   */
  public static void doRequestPermissions(final Context context, final String[] permissions, final int requestCode) {
    ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
  }

  /**
   * Collects only the missing entries of ALL_PERMISSIONS and requests them together under
   * CODE_GENERAL. An empty result returns without any dialog or prompt.
   */
  public static void requestBasicPermissions(final Context context) {
    List<String> requestPermissions = new ArrayList<>();
    for (String permission : ALL_PERMISSIONS) {
      if (!hasPermission(context, permission)) {
        requestPermissions.add(permission);
      }
    }
    String[] permissionArr = requestPermissions.toArray(new String[requestPermissions.size()]);
    if (permissionArr.length == 0) {
      return;
    }
    requestPermissions(context, permissionArr, CODE_GENERAL);
  }

  /**
   * If the permissions are already held, this calls callback.onGranted() directly; otherwise an
   * explanation dialog comes first. The negative button has no handler here, so declining never
   * reaches callback. A denial from PermissionRequester only shows a toast. callback may be null.
   */
  public static void requestStoragePermission(final FragmentActivity context, boolean readOnly, PermissionCallback callback) {
    String[] permissions;
    final String permissionName;
    // readOnly asks for read access only; otherwise write and read are requested together.
    // permissionName picks the matching word for the denial toast.
    if (readOnly) {
      permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
      permissionName = "读取";
    } else {
      permissions = new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.READ_EXTERNAL_STORAGE
      };
      permissionName = "写入";
    }
    if (hasAllPermissions(context, permissions)) {
      if (callback != null) {
        callback.onGranted();
      }
    } else {
      // permissions is assigned in two branches and so is not effectively final; this copy lets
      // the anonymous callbacks capture it.
      final String[] finalPermissions = permissions;
      new MaterialDialog.Builder(context)
          .title("申请存储权限")
          .content("我们需要申请存储权限来保存剧场中合成的视频，您可以用于观看学习或是分享")
          .positiveText("同意授权")
          .negativeText("放弃")
          .cancelable(false)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
              PermissionRequester.with(context)
                  .permissions(finalPermissions)
                  .request(new PermissionResultCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                      if (allGranted) {
                        if (callback != null) {
                          callback.onGranted();
                        }
                      } else {
                        AppUtil.showToast(
                            "相册" + permissionName + "权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
                      }
                    }
                  });
            }
          })
          .show();
    }
  }

  /**
   * Sends the permissions for code to the system under a separate requestCode, with no granted
   * check and no rationale. context must be an Activity.
   */
  public static void requestPermissionCode(Context context, int code, int requestCode) {
    String[] permissions = getPermissionsForCode(code);
    ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
  }

  /**
   * Returns a new array on each call. CODE_GENERAL, CODE_CAMERA, CODE_RECORD_AUDIO and unknown
   * codes all map to an empty array, which hasAllPermissions treats as not granted on API 23 and
   * up.
   */
  public static String[] getPermissionsForCode(int code) {
    switch (code) {
      case CODE_GENERAL:
      case CODE_CAMERA:
      case CODE_RECORD_AUDIO: return new String[0];
      case CODE_STORAGE: return new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.READ_EXTERNAL_STORAGE
      };
      case CODE_PHONE_STATE: return new String[] {Manifest.permission.READ_PHONE_STATE};
      default: return new String[0];
    }
  }

  /**
   * True only when every permission should show a rationale. The && short-circuits the platform
   * call after the first false, and an empty array yields true.
   */
  public static boolean allShouldShowRationale(Context context, String[] permissions) {
    boolean all = true;
    for (String permission : permissions) {
      all = all && ActivityCompat.shouldShowRequestPermissionRationale(
          (Activity) context, permission);
    }
    return all;
  }

  /**
   * Goes through requestPermission, so a missing camera permission always shows the rationale
   * dialog before the system prompt.
   */
  public static void requestCameraPermission(final Context context) {
    requestPermission(context, Manifest.permission.CAMERA, CODE_CAMERA);
  }

  public static boolean hasCameraPermission(Context context) {
    return hasPermission(context, Manifest.permission.CAMERA);
  }

  public static void requestAudioPermission(final Context context) {
    requestPermission(context, Manifest.permission.RECORD_AUDIO, CODE_RECORD_AUDIO);
  }

  public static boolean hasAudioPermission(final Context context) {
    return hasPermission(context, Manifest.permission.RECORD_AUDIO);
  }

  /**
   * Needs both the write and the read storage permission listed for CODE_STORAGE.
   */
  public static boolean hasStoragePermissions(final Context context) {
    return hasAllPermissions(context, getPermissionsForCode(CODE_STORAGE));
  }

  /**
   * Same API-level and null rules as hasAllPermissions, for a single name; a null or empty name
   * reports false on API 23 and up.
   */
  public static boolean hasPermission(final Context context, final String permission) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    if (context == null || TextUtils.isEmpty(permission)) {
      return false;
    }
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Unlike requestPermissions, this always shows the rationale dialog when the permission is
   * missing, whatever shouldShowRequestPermissionRationale says.
   */
  public static void requestPermission(final Context context, final String permission, final int requestCode) {
    if (hasPermission(context, permission)) {
      return;
    }
    showRationaleDialog(context, new String[] {permission}, requestCode, getRationale(requestCode));
  }

  /**
   * The title comes from requestCode, not from the permissions. Only the positive button raises
   * the system request, and cancelable(false) keeps back presses and outside touches from
   * dismissing the dialog.
   */
  public static void showRationaleDialog(final Context context, final String[] permissions, final int requestCode, final String rationale) {
    new MaterialDialog.Builder(context)
        .title(getRequestTitle(requestCode))
        .content(rationale)
        .positiveText("同意授权")
        .negativeText("放弃")
        .cancelable(false)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            doRequestPermissions(context, permissions, requestCode);
          }
        })
        .show();
  }

  /**
   * Receives only the granted outcome of requestStoragePermission; a denial has no callback.
   */
  public interface PermissionCallback {

    void onGranted();
  }
}
