/*
 * Links a scheduler, by schedulerId, to an action target, by actionObjectId, with an active flag;
 * it holds only these three values and their accessors.
 */
package ch.feller.common.data;

public class SchedulerAction extends DataObject 
{
	private long actionObjectId;
	private boolean active;
	private long schedulerId;

	
	public long getActionObjectId() 
	{
		return actionObjectId;
	}

	public void setActionObjectId(long actionObjectId) 
	{
		this.actionObjectId = actionObjectId;
	}

	
	public long getSchedulerId() 
	{
		return schedulerId;
	}

	public void setSchedulerId(long schedulerId) 
	{
		this.schedulerId = schedulerId;
	}

	
	public boolean isActive() 
	{
		return active;
	}

	public void setActive(boolean active) 
	{
		this.active = active;
	}	

}
