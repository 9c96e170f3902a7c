/*
 * Keeps one activity per ActivityType in a shared map, so any code can look up or finish the
 * activity of a given kind.
 */
package com.bradebex.vcemobileandroid.singletone;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public final class ActivitiesHolder
{
    private static ActivitiesHolder sInstance = null;
    private final Map<ActivityType, Activity> mActivities;

    public synchronized static ActivitiesHolder getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ActivitiesHolder();
        }

        return sInstance;
    }


    private ActivitiesHolder()
    {
        this.mActivities = new HashMap<ActivityType, Activity>();
    }

    /**
     * Setting a second activity for the same type replaces the first in the map.
     */
    public void set(Activity activity, ActivityType activityType)
    {
        this.mActivities.put(activityType, activity);
    }

    public Activity get(ActivityType activityType)
    {
        return this.mActivities.get(activityType);
    }

    /**
     * Does nothing when no activity is stored for the type; the entry stays in the map after
     * finishing, so get still returns it.
     */
    public void finishActivity(ActivityType activityType)
    {
        Activity activity = this.get(activityType);

        if (activity != null)
        {
            activity.finish();
        }
    }
}
