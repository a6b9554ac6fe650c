/*
 * Static helpers without shared state. They resolve drawable names to resource ids with a no_image
 * fallback, save and load int arrays as serialized files in the app's files directory, parse
 * strings leniently, build device and app info strings, and open the settings or stop-timer dialog
 * by menu name. Most of them get a context from MyApplication.getInstance(), so the application
 * must be set up before they run. getResourceIds builds on getResourceId and toIntArray.
 */
package com.mellabex.rainsound.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.mellabex.rainsound.MyApplication;
import com.mellabex.rainsound.R;
import com.mellabex.rainsound.ui.dialog.DialogSettings;
import com.mellabex.rainsound.ui.dialog.DialogStopTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Utils {
    /**
     * showMenuDialog compares dialogType against these constants through toString, which returns
     * the constant's name.
     */
    public enum menuItems {
        TIMER, SETTINGS, OURAPPS, NEW, FANPAGE, RATE, SHARE, FEEDBACK, BUY, HELP, ABOUT
    }
    public static String closeActionName = "notification.close.action";

    public static void showToast(Toast toast, View view, int[] pos) {
        // Puts the toast at the top with an x offset of pos[0] and a y offset of pos[1] + 120, so
        // pos needs at least two entries; for example {40, 300} gives (40, 420).
        toast.setGravity(Gravity.TOP, pos[0], pos[1] + 120);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    /**
     * -1 from getResourceId (null or empty name, or a failed lookup) and 0 (no such drawable)
     * select the no_image fallback.
     */
    public static void setImageByName(String name, ImageView imageView) {
        int id = getResourceId(name, "drawable");
        if (id != -1 && id != 0) {
            imageView.setImageResource(id);
        } else {
            imageView.setImageResource(R.drawable.no_image);
        }
    }

    public static int getResourceId(String name, String defType) {
        // -1 means no lookup took place, while getIdentifier itself returns 0 for an unknown name,
        // so callers test for both.
        int id = -1;
        if (name == null || name.length() == 0) {
            return id;
        }
        try {
            Context c = MyApplication.getInstance().getApplicationContext();
            id = c.getResources().getIdentifier(name, defType, c.getPackageName());
        } catch (Exception e) {
            Log.e("ERROR", "Failed to get resource ID", e);
        }
        return id;
    }

    public static void setImageResourceOrDefault(int resId, ImageView imageView) {
        // Ids of 0 or below, including the -1 and 0 that getResourceId can return, fall back to
        // no_image.
        if (resId > 0) {
            imageView.setImageResource(resId);
        } else {
            imageView.setImageResource(R.drawable.no_image);
        }
    }

    public static void saveIntArray(int[] intArray, String fileName) {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(
                    new File(MyApplication.getInstance().getApplicationContext().getFilesDir(), fileName)));
            // The array is written as one serialized object, replacing any file of that name, so
            // loadIntArray can read it back with a single readObject.
            oos.writeObject(intArray);
            oos.flush();
            oos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.w("IO Exception", ex);
        }
    }

    public static int[] loadIntArray(String fileName) {
        // Stays null when the file is missing or cannot be read, so callers get null rather than
        // an exception.
        int[] intArray = null;
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
                    new File(MyApplication.getInstance().getApplicationContext().getFilesDir(), fileName)));
            intArray = (int[]) ois.readObject();
            ois.close();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.w("File not found", ex);
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.w("IO Error", ex);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            Log.w("Timer load data", ex);
        }
        return intArray;
    }

    public static boolean parseFlag(String value) {
        try {
            // Only the exact integer 1 gives true; "0", "yes", null or non-numeric text give
            // false.
            return Integer.parseInt(value) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    public static int parsePositiveInt(String value) {
        try {
            int result = Integer.parseInt(value);
            // Negative or unparsable input, including null, becomes 1, while 0 and positive values
            // pass through: "-5" gives 1, "0" gives 0 and "abc" gives 1.
            if (result < 0) {
                return 1;
            }
            return result;
        } catch (Exception e) {
            return 1;
        }
    }

    public static <E extends Enum<E>> boolean containsEnumName(String enumValue, Class<E> enumClass) {
        for(Enum e : enumClass.getEnumConstants()) {
            // The match is exact and case-sensitive: "TIMER" matches menuItems, but "timer" does
            // not.
            if(e.name().equals(enumValue)) { return true; }
        }
        return false;
    }

    // Resolves a ';'-separated list of resource names to their ids
    public static int[] getResourceIds(String value, String defType) {
        if (value == null || value.length() == 0) {
            return null;
        }

        int[] result = null;
        try {
            String[] arrId = value.split(";");
            List<Integer> toilIds = new ArrayList<>();
            for (String id : arrId) {
                // Empty pieces return -1 and unknown names return 0, so both are skipped; "a;;b"
                // with only b defined yields a one-element array holding b's id.
                int resId = getResourceId(id, defType);
                if (resId > 0) {
                    toilIds.add(resId);
                }
            }
            // Returns null rather than an empty array when no name resolved.
            if (toilIds.size() > 0) {
                result = toIntArray(toilIds);
            }
        }catch(Exception e){
            Log.e("ERROR", "Failed to get resource ID", e);
        }
        return result;
    }

    public static int[] toIntArray(List<Integer> list){
        int[] ret = new int[list.size()];
        Iterator<Integer> iterator = list.iterator();
        for(int i = 0;i < ret.length;i++)
        {
            // Each element is unboxed, so a null element in the list throws NullPointerException.
            ret[i] = iterator.next();
        }
        return ret;
    }

    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            // Only the first character changes; "samsung" becomes "Samsung".
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it: maker "abc" with model
        // "abc 5" gives "Abc 5", while model "Z5" gives "Abc Z5".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        return capitalize(release);
    }

    public static String getAppPackageName() {
        return MyApplication.getInstance().getApplicationContext().getPackageName();
    }

    public static String getAppVersionName() {
        String versionName = null;
        try {
            Context context = MyApplication.getInstance().getApplicationContext();
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null when the package manager cannot find this app's own package.
            versionName = null;
        }
        return versionName;
    }

    public static String getAppName() {
        return MyApplication.getInstance().getApplicationContext().getString(R.string.app_name);
    }

    public static void showMenuDialog(FragmentActivity activity, String dialogType) {
        // Remove old fragment dialog
        String dialogTag = dialogType + "_dialog";
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        if (prev != null) {
            ft.remove(prev);
        }
        // show commits this transaction, so the removal of the old dialog, the back-stack entry
        // and the new dialog all apply together.
        ft.addToBackStack(dialogTag);

        // Types other than SETTINGS and TIMER show no dialog.
        if (dialogType.equals(menuItems.SETTINGS.toString())) {
            DialogFragment fragment = DialogSettings.newInstance();
            fragment.show(ft, dialogTag);
        }

        // Add dialog show stop timer
        if (dialogType.equals(menuItems.TIMER.toString())) {
            DialogStopTimer dialogStopTimer = DialogStopTimer.newInstance();
            dialogStopTimer.show(ft, dialogTag);
        }
    }
}
