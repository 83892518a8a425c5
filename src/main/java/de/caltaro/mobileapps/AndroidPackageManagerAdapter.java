/*
 * Static helpers around the Android package manager, the file system, alarms and intents, with no
 * shared state except inside RestartThread. They query installed packages, versions and labels,
 * read version and package name from package archives on disk, wipe app data, and start installs
 * through the system installer, a view intent, or a background install via ApplicationManager.
 * Relaunching works by scheduling a PendingIntent on AlarmManager: restartApp does it once and
 * then ends the process, while RestartThread keeps re-arming it until stopped. Calls into
 * clearApplicationData therefore never come back, because it finishes with restartApp.
 */
package de.caltaro.mobileapps;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import de.caltaro.android.AndroidUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class AndroidPackageManagerAdapter {

   public static final String TAG = "AndroidPackageManagerAdapter";

   /**
    * The result comes only from whether getPackageInfo throws NameNotFoundException; the returned
    * PackageInfo itself is ignored.
    */
   public static boolean isAppInstalled(Activity activity, String packageName) {
      PackageManager pm = activity.getPackageManager();
      boolean installed = false;
      try {
         pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
         Log.d(TAG, "App: '" + packageName + "' is installed");
         installed = true;
      } catch (PackageManager.NameNotFoundException e) {
         Log.d(TAG, "App: '" + packageName + "' is not installed");
         installed = false;
      }
      return installed;
   }

   /**
    * Starts "pm clear <package>" as a separate process and returns at once, without waiting for it
    * or reading its exit status; only a failure to start the process is printed.
    */
   public static void clearPreferences(String packageName) {
      try {
         Runtime runtime = Runtime.getRuntime();
         runtime.exec("pm clear " + packageName);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Splits appNameWithPackage at its last "/", or else at its last "."; for example
    * "com.example.app/com.example.app.MainActivity" gives package "com.example.app" and activity
    * "com.example.app.MainActivity", and "com.example.app.MainActivity" gives the same package
    * with the whole string as the activity.
    */
   public static void clearApplicationData(Activity activity, String appNameWithPackage) {
      File cache = activity.getCacheDir();
      // The parent of the cache directory is the app's private data root, whose children are wiped
      // below.
      File appDir = new File(cache.getParent());
      System.out.println("-------------------------------------------------------");
      System.out.println(cache.getAbsolutePath() + " " + appDir.getAbsolutePath());
      String packageName, activityName;
      int packageNameEnd = appNameWithPackage.lastIndexOf("/");
      if (packageNameEnd < 0) {
         packageNameEnd = appNameWithPackage.lastIndexOf(".");
         activityName = appNameWithPackage;
      } else {
         activityName = appNameWithPackage.substring(packageNameEnd + 1);
      }
      packageName = appNameWithPackage.substring(0, packageNameEnd);
      System.out.println("appNameWithPackage: " + appNameWithPackage);
      System.out.println("packageName: " + packageName);
      System.out.println("activityName: " + activityName);
      System.out.println("-------------------------------------------------------");
      // Removes the package's directory under the fixed external storage path; the result is only
      // printed.
      boolean success = deleteDir(new File("/storage/emulated/0/Android/data/" + packageName + "/"));
      System.out.println("delete dir: " + success);
      if (appDir.exists()) {
         String[] children = appDir.list();
         // Every child of the data root except "lib" is deleted recursively.
         for (String s : children) {
            if (!s.equals("lib")) {
               deleteDir(new File(appDir, s));
               System.out.println("**************** File " + appDir + "/" + s + " DELETED *******************");
            }
         }
      }
      // Must stay last: restartApp finishes the activity and exits the process.
      restartApp(activity, activityName);
   }

   /**
    * Empties the internal data root (the parent of the files directory) and the external files
    * directory, sparing only the "logs" folder under the external files directory, then deletes
    * rotated log files inside it; each directory that is null or unlistable is simply skipped.
    */
   public static void clearApplicationDataExceptLogs(Activity activity) {
      if ( activity != null ) {
         File internalAppDir = activity.getFilesDir();
         File appDir = internalAppDir != null ? internalAppDir.getParentFile() : null;
         File externalAppDir = activity.getExternalFilesDir(null);
         File logsDir = externalAppDir != null ? new File(externalAppDir, "logs") : null;

         // Clear all application data except the logs
         if (appDir != null) {
            File[] internalFiles = appDir.listFiles();
            if (internalFiles != null) {
               for (File internalFile : internalFiles) {
                  // File.equals compares path names, so only an entry with exactly the same path
                  // as logsDir is spared.
                  if (internalFile != null && (logsDir == null || !internalFile.equals(logsDir))) {
                     deleteDir(internalFile);
                  }
               }
            }
         }
         if (externalAppDir != null) {
            File[] externalFiles = externalAppDir.listFiles();
            if (externalFiles != null) {
               for (File externalFile : externalFiles) {
                  if (externalFile != null && (logsDir == null || !externalFile.equals(logsDir))) {
                     deleteDir(externalFile);
                  }
               }
            }
         }

         // Cleanup old logs
         File[] logFiles = logsDir != null ? logsDir.listFiles() : null;
         if (logFiles != null) {
            for (File logFile : logFiles) {
               if (logFile != null && logFile.isFile()) {
                  // Rotated logs carry a numeric index, like: base.1.log or base.log.1
                  if (logFile.getName().matches(".*\\.\\d+\\..*") || logFile.getName().matches(".*\\.\\d+$")) {
                     logFile.delete();
                  }
               }
            }
         }
      }
   }


   /**
    * Reads the archive without installing it; the path must point to a readable package archive
    * because the parsed info is used directly.
    */
   public static int getVersionCodeFromAppFile(Activity activity, String fileLocation) {
      PackageManager pm = activity.getPackageManager();
      PackageInfo info = pm.getPackageArchiveInfo(fileLocation, 0);
      return info.versionCode;
   }

   public static String getPackageNameFromAppFile(Activity activity, String fileLocation) {
      PackageManager pm = activity.getPackageManager();
      PackageInfo info = pm.getPackageArchiveInfo(fileLocation, 0);
      return info.packageName;
   }

   /**
    * Yields 0 when the package is not installed.
    */
   public static int getVersionCodeOfApp(Activity activity, String packageName) {
      PackageManager pm = activity.getPackageManager();
      PackageInfo info;
      int versionCode = 0;
      try {
         info = pm.getPackageInfo(packageName, 0);
         versionCode = info.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }
      return versionCode;
   }

   /**
    * activityName must be a fully qualified class loadable through Class.forName; a one-shot RTC
    * alarm starts it about 100 ms later, and the finally block finishes the activity and exits the
    * process even when scheduling failed.
    */
   public static void restartApp(Activity activity, String activityName) {
      try {
         System.out.println("Restarting app: " + activityName);
         Intent startIntent = new Intent(activity, Class.forName(activityName));
         // The millisecond clock cast to int gives each call its own request code, and
         // FLAG_CANCEL_CURRENT replaces any pending intent with that code.
         int pendingIntentId = (int) System.currentTimeMillis();
         PendingIntent pendingIntent = PendingIntent.getActivity(activity, pendingIntentId, startIntent,
                 PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
         AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
         mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         activity.finish();
         System.exit(0);
      }
   }

   /**
    * Deletes depth-first because File.delete removes only empty directories; the first failure
    * returns false and leaves the remaining entries in place, and null yields false.
    */
   public static boolean deleteDir(File dir) {
      if (dir != null) {
         if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
               boolean success = deleteDir(new File(dir, children[i]));
               if (!success) {
                  System.out.println("Error: File " + dir + "/" + children[i] + " NOT DELETED ");
                  return false;
               }
            }
         }
         return dir.delete();
      }
      return false;
   }

   /**
    * The read-permission flag lets the installer open the URI; true means only that an installer
    * activity was started, and false means no activity handles the intent.
    */
   public static boolean installAppFromFile(Activity activity, String filePath) {
      Uri apkUri = AndroidUtils.getFileUri(activity, filePath);
      Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
      intent.setData(apkUri);
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try {
         activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
         Log.w(TAG, "Install app failed with exception: " + e.getMessage());
         return false;
      }
      return true;
   }

   /**
    * apkFile is parsed as a URI string as given, and an ActivityNotFoundException propagates to
    * the caller.
    */
   public static void userInstallAppFromFile(Activity activity, String apkFile) {
      Log.d(TAG, "Installing APK: " + apkFile);
      Uri data = Uri.parse(apkFile);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(data, "application/vnd.android.package-archive");
      activity.startActivity(intent);
   }

   /**
    * The restart thread is created first so the install callback and the reflection error paths
    * can stop it. If the callback reports failure before start(), the interrupt clears the loop
    * flag, so the thread started afterwards exits without arming an alarm.
    */
   public static void silentInstallAppFromFile(Activity activity, String apkFile, boolean restart) {
      final RestartThread restartThread = new RestartThread(activity);
      try {
         ApplicationManager appManager = new ApplicationManager(activity);
         appManager.setOnInstalledPackaged(new OnInstalledPackaged() {
            @Override
            public void packageInstalled(String packageName, int returnCode) {
               // Return codes 1 and 2 count as a successful installation
               if (returnCode == 1 || returnCode == 2) {
                  silentAppInstallationCompleted(packageName, true);
               } else {
                  silentAppInstallationCompleted(packageName, false);
                  restartThread.interrupt();
               }
            }
         });
         Log.d(TAG, "Installing APK in background: " + apkFile);
         appManager.installPackage(new File(apkFile));
         if (restart) {
            restartThread.start();
         }
      } catch (NoSuchMethodException e) {
         restartThread.interrupt();
         e.printStackTrace();
      } catch (IllegalAccessException e) {
         restartThread.interrupt();
         e.printStackTrace();
      } catch (InvocationTargetException e) {
         restartThread.interrupt();
         e.printStackTrace();
      }
   }

   /**
    * While its loop runs, a relaunch alarm for this app's launcher activity is always pending;
    * stopping the loop leaves the last alarm it set still scheduled.
    */
   private static class RestartThread extends Thread {

      /**
       * Loop flag, cleared by interrupt() or by an exception inside run().
       */
      boolean m_restartThreadRunning = true;
      final Activity m_activity;

      RestartThread(Activity activity) {
         m_activity = activity;
      }

      @Override
      public void interrupt() {
         // super.interrupt wakes a sleeping thread, while the flag also stops a thread interrupted
         // between sleeps or before it starts.
         super.interrupt();
         m_restartThreadRunning = false;
      }

      @Override
      public void run() {
         try {
            String packageString = m_activity.getPackageName();
            // The launch intent of the app's own package names its launcher activity class.
            String activityName = m_activity.getPackageManager().getLaunchIntentForPackage(packageString)
                    .getComponent().getClassName();
            // One request code for the thread's life: each pass replaces the pending launch.
            int pendingIntentId = (int) System.currentTimeMillis();
            while (m_restartThreadRunning) {
               Intent startIntent = new Intent(m_activity, Class.forName(activityName));
               PendingIntent pendingIntent = PendingIntent.getActivity(m_activity, pendingIntentId, startIntent,
                       PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
               AlarmManager mgr = (AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);
               // Each alarm is set 2000 ms ahead, but the loop re-arms every 1500 ms; for example,
               // an alarm set at t=0 for t=2000 is replaced at t=1500 by one for t=3500, so none
               // fires while the loop keeps running.
               mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);
               Thread.sleep(1500);
            }
         } catch (ClassNotFoundException e) {
            m_restartThreadRunning = false;
            e.printStackTrace();
         } catch (InterruptedException e) {
            m_restartThreadRunning = false;
            e.printStackTrace();
         }
      }
   }

   /**
    * Implemented in native code through JNI; it receives the package name and whether the return
    * code counted as success.
    */
   private static native void silentAppInstallationCompleted(String packageName, boolean success);

   /**
    * DevicePolicyManager accepts this only from an admin that owns the device or profile, with
    * AdminReceiver as the admin component; any exception is only printed.
    */
   public static void enableSystemApp(Activity activity, String packageName) {
      DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
      ComponentName admin = new ComponentName(activity, AdminReceiver.class);
      try {
         dpm.enableSystemApp(admin, packageName);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static List<PackageInfo> listInstalledPackages(Activity activity) {
      PackageManager pm = activity.getPackageManager();
      return pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
   }

   /**
    * On failure, the freshly constructed PackageInfo is returned from, so the result is its unset
    * versionName, null.
    */
   public static String getPackageVersion(Activity activity, String packageName) {
      PackageManager pm = activity.getPackageManager();
      PackageInfo pi = new PackageInfo();
      try {
         pi = pm.getPackageInfo(packageName, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return pi.versionName;

   }

   public static String getPackageVersion(Activity activity) {
      return getPackageVersion(activity, activity.getPackageName());
   }

   /**
    * Tries the market: scheme first; if no app handles it, the same intent is resent with the
    * https store page, and that second attempt is not caught.
    */
   public static void downloadAppFromMarket(Activity activity, String packageName) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      try {
         intent.setData(Uri.parse("market://details?id=" + packageName));
         activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
         intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
         activity.startActivity(intent);
      }
   }

   public static void showInstalledPackages(Activity activity) {
      Log.d(TAG, "Hello");
      PackageManager pm = activity.getPackageManager();
      List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
      // Logs the count, then one entry per package with its name, version name and version code.
      Log.d(TAG, "Number of installed packages: " + String.valueOf(packs.size()));
      for (PackageInfo p : packs) {
         Log.d(TAG,
                 p.packageName + "\n version: " + p.versionName + "\n versionCode: " + String.valueOf(p.versionCode));
      }
   }

   /**
    * Returns "" when the package is unknown, otherwise the label the package manager resolves.
    */
   public static String getAppNameByPackageName(Context context, String packageName) {
      final PackageManager pm = context.getPackageManager();
      ApplicationInfo appInfo;
      try {
         appInfo = pm.getApplicationInfo(packageName, 0);
      } catch (final PackageManager.NameNotFoundException e) {
         e.printStackTrace();
         appInfo = null;
      }
      final String appName = (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : "");
      return appName;
   }


}
