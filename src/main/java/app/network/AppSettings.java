/*
 * Reads and writes the app's settings in the default SharedPreferences, and each setter commits
 * synchronously. Several values are stored per note type by appending the current default note
 * type to the key, so the same getter returns a different value after setDefaultNoteType. The
 * prepared flag instead uses one fixed key for each of the five recognised types (en, fr, jpn,
 * rus, de). The saved password is encrypted with AesStringCipher under CIPHER_SEED and decrypted
 * when read.
 */
package app.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;

import app.AppContext;
import app.archive.AesStringCipher;

import java.util.Locale;
import java.util.UUID;

public class AppSettings {
    /**
     * Returns "" both when nothing is stored and when decryption throws, so callers cannot tell a
     * missing password from an unreadable one.
     */
    public static String getDecryptedPassword() {
        String encryptedPassword = getPrefs().getString(USER_PASSWORD_KEY, "");
        String password = "";
        if (encryptedPassword.length() > 0) {
            try {
                password = AesStringCipher.decrypt(CIPHER_SEED, encryptedPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return password;
    }
    /**
     * Looks up the default preferences through the application context on each call, so the class
     * holds no state of its own.
     */
    private static SharedPreferences getPrefs() {
        Context context = AppContext.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Blanks the values instead of removing them, so getUserEmail and getDecryptedPassword return
     * "" afterwards.
     */
    public static void clearUserCredentials() {
        Editor editor = getPrefs().edit();
        editor.putString(USER_EMAIL_KEY, "");
        editor.putString(USER_PASSWORD_KEY, "");
        editor.commit();
    }

    /**
     * Changing the type also changes which per-type keys the version, last notebook, license and
     * prepared accessors read.
     */
    public static void setDefaultNoteType(String nbType) {
        Editor editor = getPrefs().edit();
        editor.putString(DEFAULT_NOTE_TYPE_KEY, nbType);
        editor.commit();
    }

    public static void setShowImage(boolean aShowImage) {
        Editor editor = getPrefs().edit();
        editor.putBoolean(SHOW_IMAGE_KEY, aShowImage);
        editor.commit();
    }

    /**
     * Keyed per note type; for note type "en" the key is "imgListVersionen".
     */
    public static void setImgListVersion(int aVersion) {
        Editor editor = getPrefs().edit();
        editor.putInt(IMG_LIST_VERSION_KEY + getDefaultNoteType(), aVersion);
        editor.commit();
    }

    public static void setInitialed(boolean bInitialed) {
        Editor editor = getPrefs().edit();
        editor.putBoolean(INITIALED_KEY, bInitialed);
        editor.commit();
    }

    /**
     * An unrecognised type writes nothing, but the empty edit is still committed.
     */
    public static void setPrepared(boolean bPrepared) {
        String nbType = getDefaultNoteType();
        Editor editor = getPrefs().edit();
        if (nbType.equals("en"))
            editor.putBoolean(EN_PREPARED_KEY, bPrepared);
        else if (nbType.equals("fr"))
            editor.putBoolean(FR_PREPARED_KEY, bPrepared);
        else if (nbType.equals("jpn"))
            editor.putBoolean(JPN_PREPARED_KEY, bPrepared);
        else if (nbType.equals("rus"))
            editor.putBoolean(RUS_PREPARED_KEY, bPrepared);
        else if (nbType.equals("de"))
            editor.putBoolean(DE_PREPARED_KEY, bPrepared);
        else {
            String message = "Error getDefaultNoteType: " + nbType;
        }
        editor.commit();
    }

    /**
     * Stored per note type, so each type remembers its own last notebook.
     */
    public static void setLastNotebook(String aNb) {
        Editor editor = getPrefs().edit();
        editor.putString(LAST_NOTEBOOK_KEY + getDefaultNoteType(), aNb);
        editor.commit();
    }

    public static void setLicense(String aKey) {
        Editor editor = getPrefs().edit();
        editor.putString(LICENSE_KEY + getDefaultNoteType(), aKey);
        editor.commit();
    }

    public static void setListHintShowed(boolean bShowed) {
        Editor editor = getPrefs().edit();
        editor.putBoolean(LIST_HINT_SHOWED_KEY, bShowed);
        editor.commit();
    }

    public static void setLoopInterval(int loopInterval) {
        Editor editor = getPrefs().edit();
        editor.putInt(LOOP_INTERVAL_KEY, loopInterval);
        editor.commit();
    }

    /**
     * Writes the license for the given type without reading or changing the default note type.
     */
    public static void setLicenseFor(String nbType, String aKey) {
        Editor editor = getPrefs().edit();
        editor.putString(LICENSE_KEY + nbType, aKey);
        editor.commit();
    }

    public static void setReciteReadTime(int aTime) {
        Editor editor = getPrefs().edit();
        editor.putInt(RECITE_READ_TIME_KEY, aTime);
        editor.commit();
    }

    public static void setReciteRecallTime(int aTime) {
        Editor editor = getPrefs().edit();
        editor.putInt(RECITE_RECALL_TIME_KEY, aTime);
        editor.commit();
    }

    public static void setReciteTutorShowed(boolean bShowed) {
        Editor editor = getPrefs().edit();
        editor.putBoolean(RECITE_TUTOR_SHOWED_KEY, bShowed);
        editor.commit();
    }

    public static void setVocListVersion(int aVersion) {
        Editor editor = getPrefs().edit();
        editor.putInt(VOC_LIST_VERSION_KEY + getDefaultNoteType(), aVersion);
        editor.commit();
    }

    /**
     * Encryption happens before any value is put into the editor, so if it throws, neither the
     * email nor the password is saved.
     */
    public static void saveCredentials(String userName, String password) {
        try {
            Editor editor = getPrefs().edit();
            String encryptedPassword = AesStringCipher.encrypt(CIPHER_SEED, password);
            editor.putString(USER_EMAIL_KEY, userName);
            editor.putString(USER_PASSWORD_KEY, encryptedPassword);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preference key names. Renaming one means values already saved under the old name are no
     * longer read.
     */
    private static final String DEFAULT_NOTE_TYPE_KEY = "defaultNoteTypeTag";
    private static final String DE_PREPARED_KEY = "de_PreparedTag";
    private static final String IDENTIFY_MKEY_KEY = "identifyMkeyTag";
    private static final String LIST_HINT_SHOWED_KEY = "listHintShowedTag";
    private static final String EN_PREPARED_KEY = "en_PreparedTag";
    private static final String FR_PREPARED_KEY = "fr_PreparedTag";
    private static final String JPN_PREPARED_KEY = "jpn_PreparedTag";
    private static final String RUS_PREPARED_KEY = "rus_PreparedTag";
    private static final String IMG_LIST_VERSION_KEY = "imgListVersion";
    private static final String INITIALED_KEY = "isInitialed";
    private static final String LAST_NOTEBOOK_KEY = "lastNotebook";
    private static final String LICENSE_KEY = "licenseTag";
    private static final String LICENSE_EMAIL_KEY = "licenseEmailTag";
    private static final String LOOP_INTERVAL_KEY = "loopIntervalTag";
    private static final String RECITE_TUTOR_SHOWED_KEY = "reciteTutorShowedTag";
    private static final String RECITE_READ_TIME_KEY = "reciteReadTimeTag";
    private static final String RECITE_RECALL_TIME_KEY = "reciteRecallTimeTag";

    private static final String SHOW_IMAGE_KEY = "showImageTag";
    private static final String VOC_LIST_VERSION_KEY = "vocListVersion";

    private static final String USER_EMAIL_KEY = "user_email";
    private static final String USER_PASSWORD_KEY = "user_password";

    // Seed used to encrypt the stored password
    private static final String CIPHER_SEED = "REPLACE_WITH_CIPHER_SEED";

    /**
     * Falls back to a fixed version name if the package can't be found.
     */
    public static String getAppVersion() {
        try {
            PackageInfo pInfo = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0);
            return pInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return "0.352";
        }
    }

    /**
     * Reads as "jpn" while unset, although initDefaults stores "en" on first run.
     */
    public static String getDefaultNoteType() {
        return getPrefs().getString(DEFAULT_NOTE_TYPE_KEY,"jpn");
    }

    /**
     * Maps each type to its numeric id: en 1, fr 2, jpn 3, de 4, rus 5. Any other string also
     * gives 1.
     */
    public static int getNoteTypeId() {
        String nbType = getDefaultNoteType();
        int nbId = 1;
        if (nbType.equals("en"))
            nbId = 1;
        else if (nbType.equals("fr"))
            nbId = 2;
        else if (nbType.equals("jpn"))
            nbId = 3;
        else if (nbType.equals("rus"))
            nbId = 5;
        else if (nbType.equals("de"))
            nbId = 4;
        return nbId;
    }

    public static boolean isShowImage() {
        return getPrefs().getBoolean(SHOW_IMAGE_KEY, true);
    }

    public static int getImgListVersion() {
        return getPrefs().getInt(IMG_LIST_VERSION_KEY + getDefaultNoteType(), 0);
    }

    public static String getLastNotebook() {
        return getPrefs().getString(LAST_NOTEBOOK_KEY + getDefaultNoteType(), "");
    }

    /**
     * An unset license reads as "invalid-license" rather than empty.
     */
    public static String getLicense() {
        return getPrefs().getString(LICENSE_KEY + getDefaultNoteType(), "invalid-license");
    }

    public static String getAccountEmail() {
        return getUserEmail();
    }

    public static int getLoopInterval() {
        return getPrefs().getInt(LOOP_INTERVAL_KEY, 400);
    }

    public static String getLicenseFor(String nbType) {
        return getPrefs().getString(LICENSE_KEY + nbType, "invalid-license");
    }

    public static int getReciteReadTime() {
        return getPrefs().getInt(RECITE_READ_TIME_KEY, 30);
    }

    public static int getReciteRecallTime() {
        return getPrefs().getInt(RECITE_RECALL_TIME_KEY, 80);
    }

    public static int getVocListVersion() {
        return getPrefs().getInt(VOC_LIST_VERSION_KEY + getDefaultNoteType(), 0);
    }

    /**
     * Stores "Android-" followed by a random UUID, producing a new value on each call;
     * initDefaults calls it on first run.
     */
    private static void generateIdentifyMkey() {
        final String UUIDPrefix = "Android-";
        String iIdentifyLicense = UUIDPrefix + UUID.randomUUID();
        Editor editor = getPrefs().edit();
        editor.putString(IDENTIFY_MKEY_KEY, iIdentifyLicense);
        editor.commit();
    }

    /**
     * The stored timings match the getters' fallbacks. The note type is the exception: it is "en"
     * here but "jpn" when unset.
     */
    public static void initDefaults() {
        setDefaultNoteType("en");
        setInitialed(true);
        generateIdentifyMkey();
        setReciteReadTime(30);
        setReciteRecallTime(80);
        setLoopInterval(400);
    }

    public static boolean isInitialed() {
        return getPrefs().getBoolean(INITIALED_KEY, false);
    }

    public static boolean isListHintShowed() {
        return getPrefs().getBoolean(LIST_HINT_SHOWED_KEY, false);
    }

    /**
     * An unrecognised type reads as not prepared.
     */
    public static boolean isPrepared() {
        String nbType = getDefaultNoteType();
        if (nbType.equals("en"))
            return getPrefs().getBoolean(EN_PREPARED_KEY, false);
        else if (nbType.equals("fr"))
            return getPrefs().getBoolean(FR_PREPARED_KEY, false);
        else if (nbType.equals("jpn"))
            return getPrefs().getBoolean(JPN_PREPARED_KEY, false);
        else if (nbType.equals("rus"))
            return getPrefs().getBoolean(RUS_PREPARED_KEY, false);
        else if (nbType.equals("de"))
            return getPrefs().getBoolean(DE_PREPARED_KEY, false);
        else {
            String message = "Error nbType: " + nbType;
        }

        return false;
    }

    public static boolean isReciteTutorShowed() {
        return getPrefs().getBoolean(RECITE_TUTOR_SHOWED_KEY, false);
    }

    public static String getSystemLanguage() {
            return Locale.getDefault().getLanguage();
    }

    public static String getIdentifyMkey() {
        return getPrefs().getString(IDENTIFY_MKEY_KEY, "Error-Mkey");
    }

    /**
     * Accepts exactly the five types that isPrepared and setPrepared have keys for.
     */
    public static boolean isValidNoteType(String nbType) {
        return nbType.equals("en") || nbType.equals("fr") || nbType.equals("jpn") || nbType.equals("rus") || nbType.equals("de");
    }

    /**
     * Combines the build's version codename and release string, for example "Android REL, 9".
     */
    public static String getDeviceInfo(){
        return String.format("Android %s, %s", android.os.Build.VERSION.CODENAME, android.os.Build.VERSION.RELEASE);
    }

    public static String getUserEmail(){
        return getPrefs().getString(USER_EMAIL_KEY, "");
    }

    public static int getDefaultIndex() {
        return 0;
    }

    public static String getLanguageCode(){
        return "chs";
    }

    public static String getPlatformName(){
        return "android";
    }
}
