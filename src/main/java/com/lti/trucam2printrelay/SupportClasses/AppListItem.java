/*
 * Plain holder for the three views of one app list row: logo image, app name and package name.
 */
package com.lti.trucam2printrelay.SupportClasses;

import android.widget.ImageView;
import android.widget.TextView;

public class AppListItem {
    public ImageView ivLogo;
    public TextView lblAppName;
    public TextView lblPackageName;
}
