/*
 * Holds the last error code and message and the last response code and message in static fields
 * shared across the process. It turns the error code into a user-facing string loaded from
 * resources. Callers record an error with setError and later read getLocalizedError; each set
 * overwrites the previous value.
 */
package app.network;

import android.content.Context;

import app.AppContext;

import com.bradedex.zzplay.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorMessages {

    /**
     * Empty and 0 until set; error code 0 maps to the no-error text.
     */
    private static String errorMessage = "";
    private static int errorCode = 0;
    private static String responseMessage = "";
    private static int responseCode = 0;

    public static int getErrorCode() {
        return errorCode;
    }

    public static String getErrorMessage() {
        return errorMessage;
    }

    public static String getResponseMessage() {
        return responseMessage;
    }

    public static int getResponseCode() {
        return responseCode;
    }

    /**
     * Sets both fields together, so getLocalizedError never pairs a new code with an older message
     * from this call.
     */
    public static void setError(String aErrorMsg, int aErrorCode) {
        errorCode = aErrorCode;
        errorMessage = aErrorMsg;
    }

    public static void setResponseMessage(String aMsg) {
        responseMessage = aMsg;
    }

    public static void setResponseCode(int aCode) {
        responseCode = aCode;
    }

    // Maps the last error code to a user-facing message
    public static String getLocalizedError() {

        // Needs the application context to load the string resources.
        Context context = AppContext.getContext();

        // Code 0 means no error. Codes 1 to 21 share the server-error text, except 7 (sync
        // interrupted), 16 and 18 (bad user or password). Codes 22 and 23 have their own texts, 24
        // to 32 share the local-error text, 80 to 83 are authorisation texts, and the higher
        // listed codes return fixed literal text. Any unlisted code, such as 50, gives the
        // unknown-error text.
        switch (errorCode)
        {
            case 0:
                return context.getString(R.string.w_no_error);
            // Server error
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 21:
                return context.getString(R.string.w_server_error);
            case 7:
                return context.getString(R.string.w_sync_interupted);
            case 16: {
                // Appends the device's current local time, formatted as year-month-day
                // hour:minute, to the clock message.
                String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                return String.format("%s：本地时间是%s", context.getString(R.string.w_local_time_not_right), currentTime);
            }
            case 18:
                return context.getString(R.string.w_user_or_passwd_invalid);
            case 22:
                // Inserts the stored errorMessage into the resource's format string; code 33 below
                // does the same.
                return String.format(context.getString(R.string.w_general_error), errorMessage);
            case 23:
                return context.getString(R.string.w_internet_error);
            // Local error
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                return context.getString(R.string.w_local_error);
            case 33:
                return String.format(context.getString(R.string.w_local_misc_error), errorMessage);
            case 80:
                return context.getString(R.string.w_language_not_auth);
            case 81:
                return context.getString(R.string.s_license_invalid);
            case 82:
                return context.getString(R.string.s_not_android_auth_user);
            case 83:
                return context.getString(R.string.s_no_language_authorized_error);
            case 84:
                return "手动中止通信";
            case 85:
                return "下载文件不完整";
            case 86:
                return "无法联网";
            case 100:
                return "商品已下架，请升级到最新版";
            case 101:
                return "奖品ID错误";
            case 102:
                return "任务版本错误";
            case 110:
                return "任务未开启或者已超时，请刷新任务后重试";
            case 502:
                return "压缩文件失败";
        }
        return context.getString(R.string.w_unknown_error);
    }

}
