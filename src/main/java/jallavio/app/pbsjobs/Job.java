/*
 * Serializable record of one batch job's fields as strings, plus flags for selection and tracking,
 * so it can travel in intent extras such as JobDetailActivity's. It has no logic beyond getters
 * and setters.
 */
package jallavio.app.pbsjobs;

import java.io.Serializable;

public class Job implements Serializable
{
    private static final long serialVersionUID = 7946886337846004700L;
	/**
	 * Every text field starts as an empty string except nodes.
	 */
	private String  jobId = "";
	private String  owner = "";
	private String  queue = "";
	private String  jobName = "";
	private String  sessionId = "";
	private String  nodeCount = "";
	private String  tasksReq = "";
	private String  memoryReq = "";
	private String  timeReq = "";
	private String  status = "";
	private String  elapsedTime = "";
	/**
	 * Null until setNodes is called, so getNodes can return null.
	 */
	private String  nodes;
	/**
	 * These flags start false; nothing in this class ties them together, so beginTracking and
	 * stopTracking can both be true.
	 */
	private boolean selected = false;
	private boolean beginTracking = false;
	private boolean stopTracking = false;

	public String getJobId()        { return jobId;       }
	public String getOwner()        { return owner;       }
	public String getQueue()        { return queue;       }
	public String getJobName()      { return jobName;     }
	public String getSessionId()    { return sessionId;   }
	public String getNodes()        { return nodes;       }
	public String getNodeCount()    { return nodeCount;   }
	public String getTasksReq()     { return tasksReq;    }
	public String getMemoryReq()    { return memoryReq;   }
	public String getTimeReq()      { return timeReq;     }
	public String getStatus()       { return status;      }
	public String getElapsedTime()  { return elapsedTime; }
	public boolean isSelected()     { return selected;    }
	public boolean isBeginTracking(){ return beginTracking; }
	public boolean isStopTracking() { return stopTracking;  }

	/**
	 * Setters store whatever value is given, null included, without checking.
	 */
	public void setJobId(String jobId)             { this.jobId = jobId;            }
	public void setOwner(String owner)             { this.owner = owner;            }
	public void setQueue(String queue)             { this.queue = queue;            }
	public void setJobName(String jobName)         { this.jobName = jobName;        }
	public void setSessionId(String sessionId)     { this.sessionId = sessionId;    }
	public void setNodes(String nodes)             { this.nodes = nodes;            }
	public void setNodeCount(String nodeCount)     { this.nodeCount = nodeCount;    }
	public void setTasksReq(String tasksReq)       { this.tasksReq = tasksReq;      }
	public void setMemoryReq(String memoryReq)     { this.memoryReq = memoryReq;    }
	public void setTimeReq(String timeReq)         { this.timeReq = timeReq;        }
	public void setStatus(String status)           { this.status = status;          }
	public void setElapsedTime(String elapsedTime) { this.elapsedTime = elapsedTime;}
	public void setSelected(boolean selected)      { this.selected = selected;      }
	public void setBeginTracking(boolean b)        { beginTracking = b;             }
	public void setStopTracking(boolean b)         { stopTracking = b;              }
}
