package com.solrodex.sgp;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

public class SgpUtility {
    /**
     * Log tag; every log call goes through Logd/Logi/Logw/Loge, which print nothing while serverNo
     * is 0.
     */
    private static final String TAG = SgpUtility.class.getSimpleName();

    static {
        // Loads the native library when the class is initialized so the native methods below
        // resolve; if the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError
        // and class initialization fails.
        System.loadLibrary("SgpUtility");
    }

    // Logging is enabled only when a non-zero server number is set
    private static int serverNo = 0;

    /**
     * Besides enabling logging, this value is passed as the nOs argument of every native read and
     * write made through loadData and saveData, and of both deletes in deleteFile.
     */
    public static void SetServerNo(int no) {
        serverNo = no;
    }
    private static void Logd(String tag, String str) {
        if(serverNo != 0) {
            Log.d(tag, str);
        }
    }
    private static void Logi(String tag, String str) {
        if(serverNo != 0) {
            Log.i(tag, str);
        }
    }
    private static void Logw(String tag, String str) {
        if(serverNo != 0) {
            Log.w(tag, str);
        }
    }
    private static void Loge(String tag, String str) {
        if(serverNo != 0) {
            Log.e(tag, str);
        }
    }

    /**
     * Returns the native read of the chosen store as one string. The class-level lock serializes
     * this with saveData and deleteDataFile, but a load in one method and a later save are
     * separate lock holds. When storage is unavailable, checkStorage throws before any native
     * call.
     */
    public synchronized static String loadData(Context context, String  strSaveFile, boolean isExtSavePath) throws Exception {
        checkStorage(context, isExtSavePath);
        return nativeReadFile(context, strSaveFile, isExtSavePath, SgpUtility.serverNo);
    }
    public synchronized static int saveData(Context context, String  strSaveFile, boolean isExtSavePath, String  strBuf) throws Exception {
        checkStorage(context, isExtSavePath);
        int nRes = nativeWriteFile(context, strSaveFile, isExtSavePath, SgpUtility.serverNo, strBuf);
        // Zero from the native write is treated as success; any other code is returned unchanged
        // without a read-back.
        if(nRes == 0) {
            // Read back and verify what was written
            String strChk   = nativeReadFile(context, strSaveFile, isExtSavePath, SgpUtility.serverNo);
            // The read-back must match the written string exactly; a difference turns the success
            // code 0 into -1, so callers see -1 for a write that did not persist as given.
            if(strBuf.compareTo(strChk) != 0) nRes = -1;
        }
        return nRes;
    }
    /**
     * Unlike loadData and saveData, the caller supplies nOs here instead of serverNo being used.
     */
    public synchronized static int deleteDataFile(Context context, String  strSaveFile, boolean isExtSavePath, int nOs) throws Exception {
        checkStorage(context, isExtSavePath);
        return nativeDeleteFile(context, strSaveFile, isExtSavePath, nOs);
    }

    /**
     * Checks both store locations; the external check runs first, so its exception is the one
     * reported when both would fail.
     */
    public static void checkStorage(Context context) throws Exception {
        checkStorage(context, true);
        checkStorage(context, false);
    }
    /**
     * Passes only when the external storage state is MEDIA_MOUNTED, even for the internal files
     * directory (isExtSavePath false).
     */
    protected static void checkStorage(Context context, boolean isExtSavePath) throws Exception {
        try {
            String strState = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(strState)) {
                File flTemp = null;
                // With a null context the directory lookup is skipped, and a mounted state alone
                // is enough.
                if(context != null) {
                    if(isExtSavePath) flTemp = Environment.getExternalStorageDirectory();
                    else              flTemp = context.getFilesDir();
                    // A null directory from either lookup is reported with the same permission
                    // message.
                    if (flTemp == null) {
                        throw new IOException("check android.permission.WRITE_EXTERNAL_STORAGE of uses-permission");
                    }
                }
                return;
            }
            else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(strState)) {
                // A read-only mount throws just like an unmounted one, so even loadData is refused
                // on a read-only volume.
                throw new IOException("can not use ExternalStorage");
            }
            else {
                throw new IOException("can not use ExternalStorage");
            }
        }
        catch (Exception ex) {
            throw ex;
        }
    }
    /**
     * Removes both stores, passing null as the file name just as the other high-level methods do,
     * and serverNo as nOs. An exception from the first delete skips the second.
     */
    public static void deleteFile() throws Exception {
        Context context = UnityPlayer.currentActivity;
        deleteDataFile(context, null, true, SgpUtility.serverNo);
        deleteDataFile(context, null, false, SgpUtility.serverNo);
    }

    /**
     * Accepts only strings made entirely of ASCII letters and digits. Terminal IDs and auth codes
     * are validated with it, and any tab, "=" or newline fails, which keeps values from breaking
     * the line and field layout.
     */
    private static boolean checkPattern(String str) {
        // The pattern is compiled on first use and cached in pat.
        if(pat == null) pat = Pattern.compile("^[0-9a-zA-Z]*$");
        return pat.matcher(str).matches();
    }

    private static Pattern pat = null;

    // The first line of each data file holds the terminal ID; the auth code is kept
    // on the line starting with "<package name>=".
    static String[] getAuthCode() throws Exception {

        // Returns null when either store cannot be loaded or when neither holds an auth line for
        // this package; otherwise the array holds the fields of the winning auth line.
        String strRes[] = null;

        Context context = UnityPlayer.currentActivity;

        String  strAuthCode   = null;
        String  strAppAuthCode= null;
        String  strCmnAuthCode= null;
        int     posApp      = 0;
        int     posCmn      = 0;

        try {

            String strTermId    = null;
            String strApp[]     = null;
            String strCmn[]     = null;

            boolean bWriteApp = false;
            boolean bWriteCmn = false;

            // The prefix includes "=", so the prefix "com.x=" does not match a line belonging to a
            // package named "com.xy".
            String  strPkg = context.getPackageName()+"=";

            try {
                String  strWk  = loadData(context, null, false);

                if(strWk != null && strWk.length() > 0) {

                    strApp = strWk.split("\n");
                    if(strApp != null && strApp.length > 0) {
                        for(int ii = 0; ii < strApp.length; ii++) {
                            // Only the first line starting with the prefix is used; any later
                            // duplicates are written back as they are.
                            if(strApp[ii].indexOf(strPkg) == 0) {
                                strAppAuthCode = strApp[ii].substring(strPkg.length());
                                // A blank value counts as no auth code, as if the line were
                                // missing, though posApp still records its index.
                                if(strAppAuthCode.trim().length() == 0) strAppAuthCode = null;
                                // posApp stays 0 when no line matches. Index 0 is the terminal ID
                                // line, so 0 later means the auth line must be appended instead of
                                // replaced.
                                posApp = ii;
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // A failed app-store load ends the method at once with null, before the external
                // store is read or anything is written.
                return strRes;
            }

            try {
                // The external store is parsed the same way into strCmn, strCmnAuthCode and
                // posCmn.
                String  strCmnAC = loadData(context, null, true);

                if(strCmnAC != null && strCmnAC.length() > 0) {

                    strCmn = strCmnAC.split("\n");
                    if(strCmn != null && strCmn.length > 0) {
                        for(int ii = 0; ii < strCmn.length; ii++) {
                            if(strCmn[ii].indexOf(strPkg) == 0) {
                                strCmnAuthCode = strCmn[ii].substring(strPkg.length());
                                if(strCmnAuthCode.trim().length() == 0) strCmnAuthCode = null;
                                posCmn = ii;
                                break;
                            }
                        }
                    }
                }

                if(strCmn != null && strCmn.length > 0) {
                    if(checkPattern(strCmn[0])) {
                        strTermId = strCmn[0];
                    }
                    else {
                        bWriteCmn = true;
                    }
                }

                if(strApp != null && strApp.length > 0) {
                    if(checkPattern(strApp[0])) {
                        if(strTermId == null) {
                            strTermId = strApp[0];
                        }
                    }
                    else {
                        bWriteApp = true;
                    }
                }

                if(strTermId == null) strTermId = "";

                // Both arrays end up with the chosen ID at index 0, so any later rewrite also
                // aligns the terminal IDs.
                if(strCmn == null || strCmn.length == 0) strCmn = new String[]{strTermId};
                else                                     strCmn[0] = strTermId;

                if(strApp == null || strApp.length == 0) strApp = new String[]{strTermId};
                else                                     strApp[0] = strTermId;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return strRes;
            }

            try {
                // When both stores hold a code and they differ, the external one wins and the app
                // value is dropped so that the app store is rewritten. A code present in only one
                // store is copied into the other.
                if((strAppAuthCode != null) || (strCmnAuthCode != null)) {
                    if(strAppAuthCode != null && strCmnAuthCode != null) {
                        strAuthCode = strCmnAuthCode;
                        if(strAppAuthCode.compareTo(strCmnAuthCode) != 0) {
                            strAppAuthCode = null;
                        }
                    }
                    if(strAppAuthCode == null) {
                        if(strCmnAuthCode != null) {
                            bWriteApp = true;
                            strAuthCode = strCmnAuthCode;
                            // A known line index is replaced in place; otherwise the line is
                            // appended when the store is written.
                            if(posApp > 0) strApp[posApp] = strPkg+strAuthCode;
                        }
                    }
                    else {
                        if(strCmnAuthCode == null) {
                            bWriteCmn = true;
                            strAuthCode = strAppAuthCode;
                            if(posCmn > 0) strCmn[posCmn] = strPkg+strAuthCode;
                        }
                    }

                    // strAuthCode is non-null here in every branch, because at least one store
                    // held a code.
                    if(strAuthCode.indexOf('\t') < 0) {
                        // A code without tabs yields a three-element array with the two extra
                        // fields null.
                        strRes     = new String[3];
                        strRes[0]  = strAuthCode;
                        strRes[1]  = null;
                        strRes[2]  = null;
                    }
                    else {
                        // Values from setAuthCode have the form "code\tgoogle\tfacebook".
                        // String.split drops trailing empty fields, so "AB12\t\t" yields just
                        // {"AB12"} and "AB12\tg1\t" yields {"AB12", "g1"}.
                        strRes = strAuthCode.split("\t");
                    }
                }

                // Each store is rejoined with "\n" after every line, so a store read as "ID\nline"
                // is written back as "ID\nline\n".
                if(bWriteApp) {
                    StringBuffer sbApp = new StringBuffer();
                    for(int ii = 0; ii < strApp.length; ii++) {
                        sbApp.append(strApp[ii]).append("\n");
                    }
                    if(posApp == 0 && strAuthCode != null) sbApp.append(strPkg).append(strAuthCode).append("\n");

                    // The save result code is not checked here. Only an exception is caught, and
                    // it does not change the returned array.
                    saveData(context, null, false, sbApp.toString());
                }

                if(bWriteCmn) {
                    StringBuffer sbCmn = new StringBuffer();
                    for(int ii = 0; ii < strCmn.length; ii++) {
                        sbCmn.append(strCmn[ii]).append("\n");
                    }
                    if(posCmn == 0 && strAuthCode != null) sbCmn.append(strPkg).append(strAuthCode).append("\n");

                    saveData(context, null, true, sbCmn.toString());
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return strRes;
    }

    /**
     * Stores an auth code with empty Google and Facebook fields.
     */
    public static void setAuthCode(String sAuthCode) throws Exception {
        setAuthCode(sAuthCode, null, null);
    }

    /**
     * Builds the line "code\tgoogle\tfacebook", then replaces this package's line in both stores
     * or appends it to them.
     */
    static void setAuthCode(String sAuthCode, String sGoogleId, String sFacebookId) throws Exception {

        Context context = UnityPlayer.currentActivity;

        String  strLine      = null;
        int     posApp       = 0;
        int     posCmn       = 0;

        try {

            String strApp[] = null;
            String strCmn[] = null;

            if(sAuthCode == null || sAuthCode.trim().length() == 0) {
                throw new IllegalArgumentException("authCode is null");
            }
            // Only the auth code is pattern-checked; the two IDs are written as given.
            if(!checkPattern(sAuthCode)) {
                throw new IllegalArgumentException("authCode is error");
            }

            String  s1 = sAuthCode;
            String  s2 = sGoogleId;
            String  s3 = sFacebookId;
            if(s1 == null) s1 = "";
            if(s2 == null) s2 = "";
            if(s3 == null) s3 = "";

            // For example, "AB12", "g1" and null produce "AB12\tg1\t".
            strLine = String.format("%s\t%s\t%s", s1, s2, s3);

            String  strPkg = context.getPackageName()+"=";

            try {
                String  strWk = loadData(context, null, false);

                if(strWk != null && strWk.length() > 0) {

                    strApp = strWk.split("\n");
                    if(strApp != null && strApp.length > 0) {
                        for(int ii = 0; ii < strApp.length; ii++) {
                            // An existing line for this package is overwritten in place, and
                            // posApp records where it is.
                            if(strApp[ii].indexOf(strPkg) == 0) {
                                strApp[ii] = strPkg+strLine;
                                posApp = ii;
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // A load failure is printed and the method returns normally without writing either
                // store, unlike validation errors, which propagate.
                return;
            }

            try {
                String  strWk = loadData(context, null, true);

                if(strWk != null && strWk.length() > 0) {

                    strCmn = strWk.split("\n");
                    if(strCmn != null && strCmn.length > 0) {
                        for(int ii = 0; ii < strCmn.length; ii++) {
                            if(strCmn[ii].indexOf(strPkg) == 0) {
                                strCmn[ii] = strPkg+strLine;
                                posCmn = ii;
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return;
            }

            if(strApp == null || strApp.length == 0) {
                if(strCmn == null || strCmn.length == 0) {
                    throw new Exception("termId not found");
                }
                strApp = new String[]{strCmn[0]};
            }
            else {
                if(strCmn == null || strCmn.length == 0) strCmn = new String[]{strApp[0]};
                else                                     strApp[0] = strCmn[0];
            }

            StringBuffer sbApp = new StringBuffer();
            for(int ii = 0; ii < strApp.length; ii++) {
                sbApp.append(strApp[ii]).append("\n");
            }
            // posApp 0 means no package line was found, so the auth line is appended after the
            // existing lines.
            if(posApp == 0) sbApp.append(strPkg).append(strLine).append("\n");
            saveData(context, null, false, sbApp.toString());

            StringBuffer sbCmn = new StringBuffer();
            for(int ii = 0; ii < strCmn.length; ii++) {
                sbCmn.append(strCmn[ii]).append("\n");
            }
            if(posCmn == 0) sbCmn.append(strPkg).append(strLine).append("\n");
            // The app store is written before the external store. An exception from the first save
            // skips the second, and nonzero result codes from either save are ignored.
            saveData(context, null, true, sbCmn.toString());

        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public static String getTermId() throws Exception {
        Context context = UnityPlayer.currentActivity;

        Logw(TAG, "getTermId");

        String strApp   = null;
        String strCmn   = null;
        String strIdApp = null;
        String strIdCmn = null;
        String strRes   = null;
        String strApps[] = null;
        String strCmns[] = null;
        String strFileName  = null;

        boolean bWriteApp = false;
        boolean bWriteCmn = false;

        try {
            Logd(TAG, "loadData");

            // strFileName stays null throughout, the same file name the other methods pass.
            strApp = loadData(context, strFileName, false);

            Logi(TAG, "getTermId アプリ領域から取得 strApp = " + strApp);

            if(strApp != null && strApp.length() > 0) {

                strApps = strApp.split("\n");
                if(strApps != null && strApps.length > 0) {
                    strIdApp = strApps[0];
                    if(strIdApp.trim().length() == 0) strIdApp = null;
                    if(strIdApp != null && !checkPattern(strIdApp)) {
                        strIdApp = null;
                        strApps[0] = "";
                    }
                }
            }

            strCmn = loadData(context, strFileName, true);

            Logi(TAG, "getTermId 共通領域から取得 strCmn = " + strCmn);

            if(strCmn != null && strCmn.length() > 0) {

                strCmns = strCmn.split("\n");
                if(strCmns != null && strCmns.length > 0) {
                    strIdCmn = strCmns[0];
                    if(strIdCmn.trim().length() == 0) strIdCmn = null;
                    if(strIdCmn != null && !checkPattern(strIdCmn)) {
                        strIdCmn = null;
                        strCmns[0] = "";
                    }
                }
            }

            // Returns before writing anything, so invalid first lines are cleared only when the
            // other store has a valid ID.
            if((strIdApp == null) && (strIdCmn == null)) return null;

            Logi(TAG, "getTermId 端末IDの確認 データ有り strIdApp = " + strIdApp + " strIdCmn = " + strIdCmn);

            // Example: app "A1\n" and external "B2\n" return "B2". The app store becomes "B2\n",
            // and the external store is written back unchanged because both flags are set.
            if(strIdApp != null && strIdCmn != null) {
                strRes = strIdCmn;
                if(strIdApp.compareTo(strIdCmn) != 0) {
                    strIdApp = null;
                    bWriteApp = true;
                    bWriteCmn = true;
                }
            }
            if(strIdApp == null) {
                if(strIdCmn != null) {
                    strRes = strIdCmn;
                    if(strApps != null && strApps.length > 0) {
                        strApps[0] = strRes;
                    } else {
                        strApps = new String[]{strRes};
                    }
                    bWriteApp = true;
                }
            } else if(strIdCmn == null) {
                strRes = strIdApp;
                if(strCmns != null && strCmns.length > 0) {
                    strCmns[0] = strRes;
                } else {
                    strCmns = new String[]{strRes};
                }
                bWriteCmn = true;
            }

            // strApps is non-null here because every path that sets bWriteApp also fills strApps.
            if (bWriteApp) {
                StringBuffer sbApp = new StringBuffer();
                int nRes;
                for (int ii = 0; ii < strApps.length; ii++) {
                    sbApp.append(strApps[ii]).append("\n");
                }
                nRes = saveData(context, strFileName, false, sbApp.toString());
                // A nonzero save result, including -1 from a failed read-back, is only logged and
                // does not change the returned ID.
                if (nRes != 0) Loge(TAG, String.format(Locale.US, "saveData [%d]", nRes));
            }

            if(bWriteCmn) {
                StringBuffer sbCmn = new StringBuffer();
                int nRes;
                for(int ii = 0; ii < strCmns.length; ii++) {
                    sbCmn.append(strCmns[ii]).append("\n");
                }
                nRes = saveData(context, strFileName, true, sbCmn.toString());
                if(nRes != 0) Loge(TAG, String.format(Locale.US, "saveData [%d]", nRes));
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any exception, including unavailable storage, gives "" rather than null, so callers
            // can tell a failure from an absent ID.
            return "";
        }

        return strRes;
    }

    public static void setTermId(String strTermId) throws Exception {
        Context context = UnityPlayer.currentActivity;

        Logw(TAG, "setTermId termId = " + strTermId);

        String strApp   = null;
        String strCmn   = null;
        String strApps[] = null;
        String strCmns[] = null;
        String strFileName  = null;

        try {
            // Invalid IDs throw IllegalArgumentException, which the catch below prints and
            // rethrows.
            if(strTermId == null || strTermId.trim().length() == 0) {
                throw new IllegalArgumentException("termId is null");
            }
            if(!checkPattern(strTermId)) {
                throw new IllegalArgumentException("termId is error");
            }

            strApp = loadData(context, strFileName, false);

            Logw(TAG, "setTermId アプリ領域から取得 strApp = " + strApp);

            if(strApp != null && strApp.length() > 0) {

                // A store read as "\n" splits to an empty array, which lands in the else branch
                // and becomes a one-line store.
                strApps = strApp.split("\n");
                if(strApps != null && strApps.length > 0) {
                    strApps[0] = strTermId;
                }
                else {
                    strApps = new String[]{strTermId};
                }
            }
            else {
                strApps = new String[]{strTermId};
            }

            StringBuffer sbApp = new StringBuffer();
            int nRes;
            for(int ii = 0; ii < strApps.length; ii++) {
                sbApp.append(strApps[ii]).append("\n");
            }

            // Save codes are only logged, and a nonzero code does not stop the external store from
            // being written.
            nRes = saveData(context, strFileName, false, sbApp.toString());
            Logw(TAG, "setTermId saveData = " + nRes);

            // The external store is loaded only after the app store has been saved, so a failure
            // here leaves the app store already updated.
            strCmn = loadData(context, strFileName, true);

            Logw(TAG, "setTermId 共通領域から取得 strCmn = " + strCmn);

            if(strCmn != null && strCmn.length() > 0) {

                strCmns = strCmn.split("\n");
                if(strCmns != null && strCmns.length > 0) {
                    strCmns[0] = strTermId;
                }
                else {
                    strCmns = new String[]{strTermId};
                }
            }
            else {
                strCmns = new String[]{strTermId};
            }

            StringBuffer sbCmn = new StringBuffer();
            for(int ii = 0; ii < strCmns.length; ii++) {
                sbCmn.append(strCmns[ii]).append("\n");
            }

            nRes = saveData(context, strFileName, true, sbCmn.toString());
            Logw(TAG, "setTermId saveData = " + nRes);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Rethrows after printing, so callers see validation and storage failures.
            throw ex;
        }
    }

    /**
     * Native store access; the Java side passes nOs through without interpreting it.
     */
    private static native String  nativeReadFile(Context context, String  strSaveFile, boolean isExtSavePath, int nOs);

    private static native int  nativeWriteFile(Context context, String  strSaveFile, boolean isExtSavePath, int nOs, String  strBuf);

    private static native int  nativeDeleteFile(Context context, String  strSaveFile, boolean isExtSavePath, int nOs);

    /**
     * Not called anywhere in this class.
     */
    public static native String nativeTest(Context context);

}
