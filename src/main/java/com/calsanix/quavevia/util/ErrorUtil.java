/*
 * Static helpers used across the app: a check for hooking frameworks, random alphanumeric strings,
 * turning a throwable into its printed stack trace, posting a notification on its own channel, and
 * small file-existence helpers. None of the methods keeps state between calls.
 * detectHookingFramework runs its checks in a fixed order and stops at the first one that finds
 * something. The push service calls showNotification with an incrementing id, which gives one
 * channel per id.
 */
package com.calsanix.quavevia.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calsanix.quavevia.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ErrorUtil {

    public static final String[] rootBinaryPaths = {
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbin/",
            "/sbin/",
            "/system/bin/",
            "/system/bin/.ext/",
            "/system/bin/failsafe/",
            "/system/sd/xbin/",
            "/system/usr/we-need-root/",
            "/system/xbin/"
    };

    /**
     * detect hooking framework
     */
    public static Boolean detectHookingFramework(Context context) {
        // Stays null while nothing is found. Each later stage runs only while it is still null,
        // and any non-null value ends in a true result.
        String reason = null;
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = context.getPackageManager();
        // First stage: scans the installed package list for two exact package names; GET_META_DATA
        // only adds metadata to each entry.
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("de.robv.android.xposed.installer")) {
                reason = "Xposed found on the system.";
                break;
            } else if (packageInfo.packageName.equals("com.saurik.substrate")) {
                reason = "Substrate found on the system.";
                break;
            }
        }
        if (reason == null) {
            try {
                // Throwing and catching yields a stack trace of the current call chain; the
                // message text is never read.
                throw new Exception("blah");
            } catch (Exception e) {
                int zygoteInitCount = 0;
                for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                    if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                        // One frame from this process start class is accepted; a second one is
                        // treated as a detection.
                        zygoteInitCount++;
                        if (zygoteInitCount == 2) {
                            reason = "Substrate is active on the device.";
                            break;
                        }
                    }

                    // Each remaining check matches an exact class name and method name pair in one
                    // frame.
                    if (stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2")
                            && stackTraceElement.getMethodName().equals("invoked")) {
                        reason = "A method on the stack trace has been hooked using Substrate.";
                        break;
                    }

                    if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge")
                            && stackTraceElement.getMethodName().equals("main")) {
                        reason = "Xposed is active on the device.";
                        break;
                    }

                    if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge")
                            && stackTraceElement.getMethodName().equals("handleHookedMethod")) {
                        reason = "A method on the stack trace has been hooked using Xposed.";
                        break;
                    }
                }
            }
        }
        if (reason != null) {
            Log.wtf("HookDetection", reason);
            return true;
        } else {
            try {
                Set<String> libraries = new HashSet<>();
                // Last stage: the process's own memory map lists its mapped files, and only lines
                // ending in .so or .jar are kept.
                String mapsFilename = "/proc/" + android.os.Process.myPid() + "/maps";
                BufferedReader reader = new BufferedReader(new FileReader(mapsFilename));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.endsWith(".so") || line.endsWith(".jar")) {
                        // The path is the text after the last space, so a line ending in "
                        // /system/lib/libc.so" yields "/system/lib/libc.so". The Set drops
                        // repeated mappings of the same file.
                        int n = line.lastIndexOf(" ");
                        libraries.add(line.substring(n + 1));
                    }
                }
                for (String library : libraries) {
                    // A substring match on the full path, so the name can appear anywhere in it.
                    if (library.contains("com.saurik.substrate")) {
                        reason = "Substrate shared object found: " + library;
                        Log.wtf("HookDetection", reason);
                        return true;
                    }
                    if (library.contains("XposedBridge.jar")) {
                        reason = "Xposed JAR found: " + library;
                        Log.wtf("HookDetection", reason);
                        return true;
                    }
                }
                reader.close();
            } catch (Exception e) {
                // a failure to read the maps file is treated as a detection
                reason = e.toString();
                Log.wtf("HookDetection", reason);
                return true;
            }
        }
        // Reached only when all three stages found nothing and the maps file was read without
        // error.
        return false;
    }

    /**
     * generates random string
     */
    @SuppressLint("TrulyRandom")
    public static String generateRandomString(int length) {
        // 62 characters in all: 26 lower case, 26 upper case and 10 digits. nextInt(62) picks each
        // character uniformly.
        char[] table = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
        SecureRandom random = new SecureRandom();
        // A length of 0 returns an empty string; a negative length throws
        // NegativeArraySizeException here.
        char[] generatedCharacter = new char[length];
        for (int i = 0; i < generatedCharacter.length; i++) {
            int arrayNumber = random.nextInt(table.length);
            generatedCharacter[i] = table[arrayNumber];
        }
        return new String(generatedCharacter);
    }

    /**
     * convert throwable to string
     */
    public static String stackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // Writes the same text printStackTrace would print, causes included, into the StringWriter
        // instead of standard error.
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    public static void showNotification(Context context, Class cls, String title, String message, int notificationId) {
        // The id doubles as the channel id, so each distinct id creates a separate channel on
        // Android O and later. The tap intent uses request code 0 with FLAG_UPDATE_CURRENT, so
        // notifications that open the same class share one PendingIntent.
        String channelId = Integer.toString(notificationId);

        // Create pending intent, mention the Activity which needs to be triggered when user clicks on notification

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, cls), PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A channel's sound and vibration take effect when it is first created; a later
        // createNotificationChannel with an existing id does not change them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, title, importance);
            notificationChannel.setDescription(message);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            notificationChannel.setSound(sound, audioAttributes);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setPriority(0);
        mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        // The default notification sound is set on the channel for O and later and on the builder
        // for older versions.
        mBuilder.setSound(sound);
        mBuilder.setAutoCancel(true);
        Notification n = mBuilder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        notificationManager.notify(notificationId, n);
    }

    /**
     * creates parent directory if not exist
     */
    public static void ensureParentDirectory(File file) {
        // A null file or a file with no parent returns without creating anything.
        if (file == null) {
            return;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            // An existing directory ends the climb. Otherwise the grandparent is ensured first,
            // and then mkdirs creates the parent.
            if (!existsWithType(parent, true)) {
                ensureParentDirectory(parent);
                parent.mkdirs();
            }
        }
    }

    public static boolean existsWithType(File file, boolean isDirectory) {
        if (file == null) {
            return false;
        }
        // True only when the file exists and its kind matches the flag; a regular file with
        // isDirectory true gives false.
        return (file.exists() && isDirectory == file.isDirectory());
    }

    public static boolean pathExistsWithType(String path, boolean isDirectory) {
        // Same test as existsWithType, but on a path string and with no null check.
        File file = new File(path);
        return (file.exists() && isDirectory == file.isDirectory());
    }

    public static boolean hasExistingParent(File file) {
        if (file == null) {
            return false;
        }
        File parent = file.getParentFile();
        // A file with no parent, such as a bare relative name, counts as having an existing
        // parent.
        if (parent == null) {
            return true;
        }
        return (parent.exists() && parent.isDirectory());
    }
}
