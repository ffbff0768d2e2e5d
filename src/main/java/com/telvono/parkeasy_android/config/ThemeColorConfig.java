/*
 * Remembers a theme color resource for each Activity and falls back to the blue background color
 * when none was stored. Keys are weak, so an entry can disappear once its activity is garbage
 * collected.
 */
package com.telvono.parkeasy_android.config;

import android.app.Activity;

import com.telvono.parkeasy_android.R;

import java.util.Map;
import java.util.Collections;
import java.util.WeakHashMap;

/*
remember that themes change per activity
 */
public class ThemeColorConfig {
    private static Map<Activity, Integer> _themeColors;
    public static void setThemeColor(Activity activity, int themeColor){
        if(_themeColors==null){
            _themeColors = Collections.synchronizedMap(new WeakHashMap<Activity, Integer>());
        }
        _themeColors.put(activity, themeColor);
    }
    public static int getThemeColor(Activity activity){
        if(_themeColors==null){
            return R.color.parkeasyBgblue;
        }
        // Checked before get because unboxing a missing, null value into int would throw.
        if(!_themeColors.containsKey(activity)){
            return R.color.parkeasyBgblue;
        }
        return _themeColors.get(activity);
    }
}
