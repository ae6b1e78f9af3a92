/*
 * Binds each schedule to a sch_list_item row showing its name, its repeat text and an on/off
 * toggle. The constructor creates two listeners once, and every row shares them. Each row's views
 * carry their current schedule as a tag, so a listener finds its schedule from the view that
 * fired. Clicking a row opens the editor through the fragment's launchSchedule. Switching the
 * toggle saves the new activated state and reschedules. Rows are recycled, and a ViewHolder kept
 * in the row's tag avoids repeated view lookups.
 */
package os.tools.scheduler;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import os.tools.scriptmanager.R;

class schedulerAdapter extends ArrayAdapter {

    /**
     * Supplies the context for inflation and saving, and the launchSchedule entry point.
     */
    final schedulerActivityFragment fragment;
    View.OnClickListener dorunlayoutListener;
    private CompoundButton.OnCheckedChangeListener enableChangeListener;

    class ViewHolder {

        TextView name;
        TextView repeat;
        ToggleButton enabled;
        View dorunlayout;
    }

    public schedulerAdapter(schedulerActivityFragment fragment, Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        this.fragment = fragment;
        // One instance serves all rows; the clicked view's tag says which schedule to open.
        dorunlayoutListener = new View.OnClickListener() {

            public void onClick(View view) {
                schedule sched = (schedule) view.getTag();
                fragment.launchSchedule(fragment.getBaseContext(), sched.getId());
            }
        };
        enableChangeListener = new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                schedule sched = (schedule) compoundButton.getTag();
                // getView calls setChecked while rebinding a recycled row, which can fire this
                // listener. The tag is set before that call and the value equals isActivated, so
                // this test skips the save. The null check covers a toggle that has no schedule
                // bound yet.
                if (sched != null && sched.isActivated() != checked) {
                    sched.setActivated(checked);
                    sched.save(fragment.getBaseContext());
                    // The activated flag is persisted first, then scheduleBatch runs so scheduling
                    // follows the saved state.
                    sched.scheduleBatch(fragment.getBaseContext(), false);
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated only when no row is offered for reuse; otherwise the cached holder is
        // taken from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater vi = (LayoutInflater) fragment.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.sch_list_item, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.repeat = (TextView) convertView.findViewById(R.id.repeat);
            holder.dorunlayout = convertView.findViewById(R.id.dorunlayout);
            holder.enabled = (ToggleButton) convertView.findViewById(R.id.enabled);
            // Styling and listeners do not vary per row, so they are set once at inflation.
            holder.enabled.setBackgroundResource(R.drawable.indicator_bar_onoff);
            holder.enabled.setTextColor(Color.LTGRAY);

            holder.dorunlayout.setOnClickListener(dorunlayoutListener);
            holder.enabled.setOnCheckedChangeListener(enableChangeListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final schedule sched = (schedule) getItem(position);
        // Tags are reset on every call because a recycled row may still point to the schedule it
        // showed before.
        holder.dorunlayout.setTag(sched);
        holder.enabled.setTag(sched);
        holder.enabled.setChecked(sched.isActivated());
        holder.name.setText(sched.getName());
        holder.repeat.setText(sched.getRepeatStr(fragment.getBaseContext()));
        return (convertView);
    }
}
