/*
 * A Host subtype that adds what the cluster list shows: owner names, a job count, a sync time text
 * and a check flag used to pick clusters for deletion. Both constructors set the same defaults: no
 * owners, zero jobs, "0:00" and unselected.
 */
package jallavio.app.pbsjobs;

public class Cluster extends Host {
	private static final long serialVersionUID = 8291566658821569775L;
	private String[] owners;
	private int jobCount;
	private String syncTime;
	private boolean selected;
	
	public Cluster() {
		super();
		owners = new String[0];
		jobCount = 0;
		syncTime = "0:00";
		selected = false;
	}
	
	public Cluster(Host parent,String hostname) {
		super(parent,hostname);
		owners = new String[0];
		jobCount = 0;
		syncTime = "0:00";
		selected = false;
	}
	
	public String[] getOwners() {
		return owners;
	}
	
	public void setOwners(String[] owners) {
		// The given array itself is kept, so later changes made through it show up here.
		this.owners = owners;
	}
	
	public int getJobCount() {
		return jobCount;
	}
	
	public void setJobCount(int jobCount) {
		this.jobCount = jobCount;
	}

	public String getSyncTime() {		
		return syncTime;
	}

	public void setSyncTime(String syncTime) {
		this.syncTime = syncTime;
	}
	
	public void setSelected(boolean selected) {
		// Set from the list row's checkbox and read when the selected clusters are removed.
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return selected;
	}
}
