/*
 * Collects a diagnostic report for the running app and uploads it. createAndSaveLogJSON drives the
 * whole path: it runs logcat to dump up to 500 recent lines and splits them back into entries. It
 * adds build and display details of the device, the current user from ServiceHelper and the
 * package version. It then serializes everything to JSON with Gson, writes that to a temporary
 * file in the cache directory and hands the file to ServiceHelper.uploadLog. The Activity given to
 * the constructor supplies the package manager, cache directory, resources and window manager.
 */
package co.weldevia.utility.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import co.weldevia.service.ServiceHelper;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class SystemLogHelper {

    /**
     * An Activity rather than a plain Context is needed because getDeviceAttributes reads the
     * window manager's default display.
     */
    Activity context;

    public SystemLogHelper(Activity context) {
        this.context = context;
    }

    /**
     * Each constant selects a logcat "-v" output format in getLogCatCommand.
     */
    enum LogFormat {
        LONG,
        TIME,
        BRIEF
    }

    /**
     * Each level maps to a logcat filter spec "*:X", which shows entries at that priority and
     * above; ALL maps to a plain "*".
     */
    enum LogLevel {
        ALL,
        Verbose,
        Debug,
        Info,
        Warn,
        Error,
        Fatal,
        /**
         * Silent (highest priority, on which nothing is ever printed)
         */
        Silent;
    }

    /**
     * Serialized field by field into the JSON body of the upload; the version fields stay null and
     * 0 if the package lookup fails.
     */
    public class LogReportModel {
        public String logs;
        public String date;
        public String packageName;
        public String appVersionName;
        public int appVersionCode;
        public String userName;
        public int userId;
        public DeviceDetail deviceDetail;

        public String getJsonString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }


    /**
     * Build and display properties of the device, filled in by getDeviceAttributes.
     */
    public class DeviceDetail {
        public String brand;
        public String device;
        public String model;
        public String metric;
        public String displaySize;
        public String id;
        public String product;
        public String release;
        public int sdk;
        public String Incremental;
    }

    /**
     * Runs logcat, reads its whole standard output and returns it as one string. readLine drops
     * the line breaks, so entries come back joined end to end, and reformatLog separates them
     * again. The process is destroyed after reading, even if reading throws, and any IOException
     * yields an empty string.
     */
    private static String getSystemLog(Integer lineAmount, LogFormat logFormat, LogLevel logLevel) {
        String emptyLog = "";
        try {
            Process process = Runtime.getRuntime().exec(getLogCatCommand(lineAmount, logFormat, logLevel));
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

                StringBuilder log = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line);
                }
                return log.toString();
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
        }
        return emptyLog;
    }

    // Puts every log entry, recognised by its level prefix, on its own line
    private static String reformatLog(String log) {
        // Null and empty input both give "". Example: "D/A: xI/B: y" becomes "\nD/A: x\nI/B: y".
        if (log != null && !log.equals(""))
            return log.replace("E/", "\nE/").
                    replace("D/", "\nD/").
                    replace("V/", "\nV/").
                    replace("I/", "\nI/").
                    replace("W/", "\nW/");
        return "";
    }

    /**
     * Builds the logcat command line with -d, so logcat dumps the buffer and exits instead of
     * leaving the read loop waiting. Example: 500, TIME and ALL give "logcat -d -t 500 -v time *".
     * A null lineAmount drops the -t option and leaves two spaces in its place.
     */
    private static String getLogCatCommand(Integer lineAmount, LogFormat logFormat, LogLevel logLevel) {
        StringBuilder log = new StringBuilder();
        String space = " ";
        log.append("logcat -d").append(space);
        if (lineAmount != null) {
            log.append("-t " + lineAmount);
        }
        log.append(space);
        switch (logFormat) {
            case LONG:
                log.append("-v long");
                break;
            case TIME:
                log.append("-v time");
                break;
            case BRIEF:
                log.append("-v brief");
                break;
            default:
                break;
        }
        log.append(space);
        switch (logLevel) {
            case ALL:
                log.append("*");
                break;
            case Verbose:
                log.append("*:V");
                break;
            case Debug:
                log.append("*:D");
                break;
            case Info:
                log.append("*:I");
                break;
            case Warn:
                log.append("*:W");
                break;
            case Error:
                log.append("*:E");
                break;
            case Fatal:
                log.append("*:F");
                break;
            case Silent:
                log.append("*:S");
                break;
            default:
                break;
        }
        return log.toString();
    }

    /**
     * Gathers every part of the report first, and only starts the upload after the JSON has been
     * written to a file.
     */
    public void createAndSaveLogJSON() {

        LogReportModel logReportModel = new LogReportModel();
        logReportModel.logs = reformatLog(SystemLogHelper.getSystemLog(500, SystemLogHelper.LogFormat.TIME, SystemLogHelper.LogLevel.ALL));
        logReportModel.deviceDetail = getDeviceAttributes(context);
        logReportModel.userName = ServiceHelper.getCurrentUserName();
        logReportModel.userId = ServiceHelper.getCurrentUserId();
        logReportModel.packageName = context.getPackageName();
        // Milliseconds since the epoch, stored as a decimal string.
        logReportModel.date = String.valueOf(new Date().getTime());
        try {
            // Flags of 0 request only basic package info; a NameNotFoundException leaves the
            // version fields at their defaults.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            logReportModel.appVersionCode = pInfo.versionCode;
            logReportModel.appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        File logFile = getTempFile(context, logReportModel.getJsonString(), "weldevia_log.json");
        // Nothing is uploaded when the report could not be written.
        if (logFile != null) {
            sendForServer(logFile);
        }
    }

    /**
     * Wraps the file as an application/json body for the upload. Both callbacks delete the file,
     * so the cached copy is removed whether the upload succeeds or fails.
     */
    private void sendForServer(final File file) {
        ServiceHelper.uploadLog(new TypedFile("application/json", file), new
                Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        Log.d("weldevia_app", "log send : Success");
                        file.delete();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("weldevia_app", "log send : fail");
                        file.delete();
                    }

                });
    }

    /**
     * Writes the text to a new file in the app cache directory and returns it, or returns null on
     * any exception. createTempFile uses filename only as a prefix, adding a unique part and the
     * default ".tmp" suffix because the suffix argument is null. The bytes are encoded with the
     * platform default charset.
     */
    private File getTempFile(Context context, String fileToSave, String filename) {
        File tempFile;

        try {
            tempFile = File.createTempFile(filename, null, context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                out.write(fileToSave.getBytes());
                out.flush();
            }
            Log.d("weldevia_app", "save success");
        } catch (Exception e) {
            Log.d("weldevia_app", "save fail");
            tempFile = null;
        }
        return tempFile;
    }

    private DeviceDetail getDeviceAttributes(Activity context) {
        DeviceDetail deviceDetail = new DeviceDetail();
        deviceDetail.brand = android.os.Build.BRAND;
        deviceDetail.device = android.os.Build.DEVICE;
        deviceDetail.model = android.os.Build.MODEL;
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Only four density buckets are named; any other dpi leaves metric null.
        switch (dpi) {
            case DisplayMetrics.DENSITY_LOW:
                deviceDetail.metric = "LDPI ";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                deviceDetail.metric = "MDPI ";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                deviceDetail.metric = "HDPI ";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                deviceDetail.metric = "XHDPI ";
                break;
        }
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: a 1080 by 1920 screen at 480 dpi gives "1080x1920  480dpi".
        deviceDetail.displaySize = (String.valueOf(dm.widthPixels) + "x" + String.valueOf(dm.heightPixels) + "  " + String.valueOf(dm.densityDpi) + "dpi");
        deviceDetail.id = android.os.Build.ID;
        deviceDetail.product = android.os.Build.PRODUCT;
        deviceDetail.sdk = android.os.Build.VERSION.SDK_INT;
        deviceDetail.release = android.os.Build.VERSION.RELEASE;
        deviceDetail.Incremental = android.os.Build.VERSION.INCREMENTAL;
        return deviceDetail;
    }


}
