/*
 * Adapter that shows one row per ResolveInfo entry, using the app_list_item layout to display the
 * entry's icon, label and package name. The PackageManager is fetched once in the constructor and
 * reused for every row's icon and label lookup.
 */
package com.lti.trucam2printrelay.SupportClasses;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lti.trucam2printrelay.R;

import java.util.List;

public class AppListAdapter extends BaseAdapter {
    private Context context;
    private List<ResolveInfo> listApp;
    /**
     * Package manager of the constructor's context; every row loads its icon and label through it.
     */
    public PackageManager pm;

    public AppListAdapter(Context context, List<ResolveInfo> listApp) {
        this.context = context;
        this.listApp = listApp;
        pm = context.getPackageManager();
    }

    public int getCount() {
        // The list passed to the constructor is stored, not copied, so each call reports that
        // list's current size.
        return listApp.size();
    }

    public Object getItem(int i) {
        return listApp.get(i);
    }

    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ResolveInfo data = listApp.get(i);
        // A recycled row view is reused. A new one is inflated only when none is offered, and it
        // is not attached to the parent because the list view adds it itself.
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.app_list_item, viewGroup, false);
        }
        // The child views are looked up again on every call, whether the row is new or recycled.
        ImageView iv_logo =  view.findViewById(R.id.iv_logo);
        TextView tv_app_name =  view.findViewById(R.id.tv_app_name);
        TextView tv_app_package_name =  view.findViewById(R.id.tv_app_package_name);

        iv_logo.setImageDrawable(data.loadIcon(pm));
        tv_app_name.setText(data.loadLabel(pm));
        tv_app_package_name.setText(data.activityInfo.packageName);


        return view;
    }
}
