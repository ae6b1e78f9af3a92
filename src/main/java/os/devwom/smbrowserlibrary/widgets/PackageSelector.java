/*
 * Builds a list dialog of the activities that can handle a given intent, each row showing the
 * activity's label and icon, and passes the chosen ActivityInfo to the subclass. The constructor
 * queries the package manager once and keeps only results that carry an ActivityInfo. It then
 * installs the adapter with this object as click listener, so a clicked position maps straight to
 * an adapter item.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import os.devwom.smbrowserlibrary.R;

public abstract class PackageSelector extends AlertDialog.Builder implements DialogInterface.OnClickListener {
    private final ActivityInfoAdapter adapter;
    Activity mActivity;
    public PackageSelector(Activity activity, Intent intent) {
        super(activity);
        mActivity=activity;
        // MATCH_DEFAULT_ONLY limits the results to activities whose intent filters include the
        // default category.
        List lr = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<ActivityInfo> activityInfos=new ArrayList<>();
        for (Object r:lr){
            ActivityInfo ai = ((ResolveInfo) r).activityInfo;
            if (ai!=null){
                activityInfos.add(ai);
            }
        }

        adapter=new ActivityInfoAdapter(mActivity,R.id.name, activityInfos);
        setAdapter(adapter,this);
    }
    @Override
    public AlertDialog create(){
        return super.create();
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the clicked row's position, so it indexes the filtered ActivityInfo list
        // directly.
        ActivityInfo ai = (ActivityInfo) adapter.getItem(which);
        onClick(ai);
    }

    /**
     * Receives the activity the user picked; subclasses decide what to do with it.
     */
    public abstract void onClick(ActivityInfo activityInfo);

    class ActivityInfoAdapter extends ArrayAdapter{
        private PackageManager pm;

        public ActivityInfoAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);

            pm= context.getPackageManager();
        }

        /**
         * Rows are inflated from ps_row. A recycled row reuses the holder stored in its tag, so
         * findViewById runs only when a row is first inflated. The label and icon are reloaded
         * from the package manager on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {

                holder = new ViewHolder();

                LayoutInflater inflater = mActivity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.ps_row, parent, false);

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }
            ActivityInfo ai = (ActivityInfo) getItem(position);

            holder.name.setText(ai.loadLabel(pm));
            holder.icon.setImageDrawable(ai.loadIcon(pm));

            return convertView;
        }

        class ViewHolder{
            TextView name;
            ImageView icon;
        }
    }
}
