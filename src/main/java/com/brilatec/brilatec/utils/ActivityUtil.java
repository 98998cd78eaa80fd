/*
 * Keeps a static list of activities, each added once, so one can be removed and finished, or all
 * can be finished together before the process ends.
 */
package com.brilatec.brilatec.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtil {

    private static final List<Activity> list = new ArrayList<>();

    public static void addActivity(Activity activity) {
        if (!list.contains(activity)){
            list.add(activity);
        }
    }

    public static void removeActivity(Activity activity) {
        if(list.contains(activity)) {
            list.remove(activity);
            activity.finish();
        }
    }

    /**
     * Ends the process with System.exit(0) whether or not any activity was registered.
     */
    public static void removeALLActivity() {
        if(list != null && list.size() != 0){
            for (Activity activity :list) {
                activity.finish();
            }
            System.exit(0);
        }else {
            System.exit(0);
        }
    }
}
