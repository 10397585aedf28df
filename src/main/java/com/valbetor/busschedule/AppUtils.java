/*
 * Stateless static helpers: density bucket names, a screenshot of the activity window saved to the
 * cache, a network probe by TCP connect, date differences in minutes and local calendar days,
 * joining of non-blank strings, file reading, MD5 hashing and phone formatting. saveScreenshot and
 * isOnline read AppState (mainActivity, probeHost, probePort), so those must be set before the
 * calls. The reading, hashing and probing helpers report failure as "" or false instead of
 * throwing.
 */
package com.valbetor.busschedule;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Small helpers shared by the screens, the services and the loaders. */
public class AppUtils {

    /**
     * Picks the first bucket whose standard DisplayMetrics threshold the screen's densityDpi does
     * not exceed: a 420 dpi screen passes hdpi (240) and xhdpi (320) and stops at xxhdpi (480),
     * and anything above 480 is xxxhdpi.
     */
    public static String densityBucket(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
        return "xxxhdpi";
    }

    // Снимок окна активности
    public static Bitmap captureView(Activity activity) {
        View view = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Сохраняет снимок в кэш приложения, откуда его отдает CustomFileProvider
    public static File saveScreenshot(Bitmap bitmap) throws IOException {
        // The file name is fixed, so each call overwrites the previous screenshot, and
        // AppState.mainActivity must be set.
        File file = new File(AppState.mainActivity.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // Доступность сети: соединение с адресом проверки (настройки ProbeHost, ProbePort)
    public static boolean isOnline() {
        try (Socket socket = new Socket()) {
            // Blocks the calling thread for up to 1500 ms, and any connect failure, the timeout
            // included, counts as offline.
            socket.connect(new InetSocketAddress(AppState.probeHost, AppState.probePort), 1500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static int minutesBetween(Date first, Date second) {
        return (int) (Math.abs(first.getTime() - second.getTime()) / 60000);
    }

    // Число смен календарного дня между датами
    public static int daysBetween(Date first, Date second) {
        // Counts local midnights crossed, not 24-hour spans: 23:50 and 00:10 on the next local day
        // are 20 minutes apart yet give 1.
        return Math.abs(dayNumber(first) - dayNumber(second));
    }

    private static int dayNumber(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Adds the zone and DST offsets in force at that instant so the division counts local
        // days, and floorDiv keeps instants before the epoch on the right day where plain division
        // would round toward zero.
        long local = date.getTime() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        return (int) Math.floorDiv(local, 86400000L);
    }

    public static String joinNonBlank(String delimiter, List<String> items) {
        StringBuilder result = new StringBuilder();
        for (String item : items) {
            if (item == null || item.trim().isEmpty()) continue;
            if (result.length() > 0) result.append(delimiter);
            result.append(item);
        }
        return result.toString();
    }

    // Текст файла, или пустая строка, если файла нет
    public static String readFileText(String path) {
        File file = new File(path);
        if (!file.exists()) return "";
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    public static String md5OfFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte give a 32-character string, and any failure, a
            // missing file included, yields "".
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // Российский номер в виде +7 (XXX) XXX-XX-XX, другие номера без изменений
    public static String formatPhone(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        // An 11-digit number that starts with 7 or 8 loses that digit: "8 912 345-67-89" strips to
        // 89123456789, then 9123456789, and is formatted as "+7 (912) 345-67-89".
        if (digits.length() == 11 && (digits.startsWith("7") || digits.startsWith("8")))
            digits = digits.substring(1);
        // Any other digit count keeps the caller's text, only trimmed.
        if (digits.length() != 10) return phone.trim();
        return "+7 (" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-"
                + digits.substring(6, 8) + "-" + digits.substring(8);
    }
}
