/*
 * Binds connectionInfo entries to connection_list_item rows showing the name, URI string and icon,
 * and turns row clicks and long clicks into calls on the abstract item-level handlers. Each
 * inflated row carries a ViewHolder tag that caches its views and the item it currently shows.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.plugins.PluginManager.connectionInfo;

abstract public class UrisAdapter extends  ArrayAdapter implements View.OnClickListener,View.OnLongClickListener{
	public UrisAdapter(Context context, List objects) {
		// getView does its own binding, so the text-view id given here is not what fills the rows.
		super(context, R.layout.connection_list_item, R.id.name, objects);
	}
	
	abstract public boolean onLongClick(connectionInfo name);
	
	abstract public void onClick(connectionInfo view);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
		// Listeners are attached once, at inflation, and the adapter itself serves as the listener
		// for every row.
		if (convertView == null) {
        	holder = new ViewHolder();
        	
            LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            			
            convertView = mInflater.inflate(R.layout.connection_list_item, parent,false);

            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.conInfo= (TextView) convertView.findViewById(R.id.coninfo);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            
            convertView.setTag(holder);
            convertView.setOnLongClickListener(this);
            convertView.setOnClickListener(this);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		final connectionInfo item = (connectionInfo) getItem(position);
		// The item is refreshed on every bind, so a recycled row dispatches the entry it now
		// shows.
		holder.item = item;
        holder.name.setText(item.name);
        holder.conInfo.setText(item.uri.toString());
        holder.icon.setImageBitmap(item.bmp);
        return convertView;
	}

	@Override
	public boolean onLongClick(View v) {
		// The subclass's return value tells the view whether the long click was consumed.
		return onLongClick(((ViewHolder)v.getTag()).item);
	}

	@Override
	public void onClick(View v) {
		onClick(((ViewHolder)v.getTag()).item);		
	}

	class ViewHolder {
		TextView conInfo;
		ImageView icon;
		connectionInfo item;
		TextView name;
	}
}
