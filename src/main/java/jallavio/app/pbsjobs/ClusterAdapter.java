/*
 * List adapter that shows the gateway's child hosts as cluster rows, each with a checkbox, name,
 * job count, owners and sync time. Items are read straight from the gateway's children list, so
 * the rows follow that list. Ticking a box only marks the cluster, and removeSelectedClusters
 * later drops every marked one.
 */
package jallavio.app.pbsjobs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ClusterAdapter extends ArrayAdapter<Host> {
	private int clusterItemLayout;
	private Gateway gateway;
	
	public ClusterAdapter(Context context, int resource,Gateway gateway) {
		// The gateway's children list becomes the adapter's backing list, and getItem below reads
		// from the same gateway.
		super(context, resource,gateway.children());
		clusterItemLayout = resource;
		this.gateway = gateway;		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view;
		final Cluster cluster = getItem(position);
			
		// A new row is a LinearLayout with the item layout inflated into it, and recycled rows are
		// cast back to that type.
		if (convertView == null) {
	         view = new LinearLayout(getContext());
	         LayoutInflater view_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         view_inflater.inflate(clusterItemLayout, view,true);
	     } else {
	    	 view = (LinearLayout) convertView;
	     }
		 CheckBox checkBox = (CheckBox) view.findViewById(R.id.cluster_item_checkbox);
		 // The listener is replaced before setChecked, so a recycled checkbox writes the new state
		 // into this row's cluster rather than into the cluster it showed before.
		 checkBox.setOnCheckedChangeListener(getOnCheckChangeListener(cluster));
		 checkBox.setChecked(cluster.isSelected());

		 TextView nameField = (TextView) view.findViewById(R.id.cluster_item_name_field);
		 TextView countField = (TextView) view.findViewById(R.id.cluster_item_count_field);
		 TextView ownersField = (TextView) view.findViewById(R.id.cluster_item_owners_field);
		 TextView syncTimeField = (TextView) view.findViewById(R.id.cluster_item_synctime_field);

		 nameField.setText(cluster.getHostname());
		 countField.setText(Integer.toString(cluster.getJobCount()));
		 
		 // Owners are joined with commas and the trailing comma is cut: ["ann","bob"] becomes
		 // "ann,bob," and then "ann,bob". With no owners the text stays empty.
		 String ownersStr = "";		 
		 for(String owner : cluster.getOwners()) {			 
			 ownersStr = ownersStr + owner + ",";
		 }
		 if(ownersStr.length() > 0) {
			 ownersStr = ownersStr.substring(0, ownersStr.length() - 1);
		 }
		 ownersField.setText(ownersStr);
		 syncTimeField.setText(cluster.getSyncTime());
		 
		 return view;
	}
	
	private CheckBox.OnCheckedChangeListener getOnCheckChangeListener(final Cluster cluster) {
		return new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				cluster.setSelected(checked);
			}			
		};
	}
	
	@Override
	public Cluster getItem(int i) {
		// Each child is cast to Cluster.
		return (Cluster) gateway.children().get(i);
	}
	
	public void removeSelectedClusters() {
		// The loop runs over an array copy, because remove takes items out of the adapter's list
		// while the loop is still going.
		for( Cluster cluster : gateway.children().toArray(new Cluster[gateway.children().size()])) {
			if(cluster.isSelected()) {
				remove(cluster);
			}
		}
	}
}
