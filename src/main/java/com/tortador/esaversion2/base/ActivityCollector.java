/*
 * Keeps one process-wide list of live activities in the order they were added. Each activity adds
 * itself when created and removes itself when destroyed, so the last entry counts as the top
 * activity. exitApp finishes every listed activity, then ends the process.
 */
package com.tortador.esaversion2.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityCollector {
    private static ActivityCollector instance = null;

    private List<Activity> activities = new ArrayList<>();

    private ActivityCollector(){

    }

    public void addActivity(Activity activity){

        activities.add(activity);

    }

    public void removeActivity(Activity activity){
        activities.remove(activity);
    }

    public static synchronized ActivityCollector getInstance(){
        // The method is synchronized, so two threads calling first at once still share one
        // instance.
        if(instance == null){
            instance = new ActivityCollector();

        }
        return instance;
    }

    /**
     * Finishes every tracked activity, calls MyApplication.destroyApp(), then kills the process, so
     * nothing after this call runs.
     */
    public void exitApp(){
        for(Activity activity : activities){
            activity.finish();
        }

        // 摧毁MyApplication
        MyApplication.destroyApp();

        // 任务完成 杀死
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    public Activity getTopActivity(){
        if(this.activities == null || this.activities.size() == 0){
            return null;
        }

        // This returns the most recently added activity that is still listed, or null when none
        // are.
        return this.activities.get(this.activities.size()-1);
    }
}
