/*
 * Stores one timed entry of a scheduler, linked by schedulerId: the hour and minute it fires, a
 * command, a job, two target values, and active and on values. compareTo orders events by time of
 * day.
 */
package ch.feller.common.data;

import com.google.gson.annotations.SerializedName;

public class SchedulerEvent extends DataObject implements Comparable<SchedulerEvent> 
{
	private int active;
	private int command;

	private long schedulerId;
	private int switchTimeHours;
	private int switchTimeMinutes;
	private float targetValue2;
	private float targetValue;
	private int job;
	/**
	 * Gson reads and writes this field under the JSON key "on".
	 */
	@SerializedName("on") private int onValue;


	public int getActive() 
	{
		return active;
	}

	public void setActive(int active) 
	{
		this.active = active;
	}

	public int getCommand() 
	{
		return command;
	}

	public void setCommand(int command) 
	{
		this.command = command;
	}
	
	public long getSchedulerId() 
	{
		return schedulerId;
	}

	public void setSchedulerId(long schedulerId) 
	{
		this.schedulerId = schedulerId;
	}

	public int getSwitchTimeHours() 
	{
		return switchTimeHours;
	}

	public void setSwitchTimeHours(int switchTimeHours) 
	{
		this.switchTimeHours = switchTimeHours;
	}

	
	public int getSwitchTimeMinutes() 
	{
		return switchTimeMinutes;
	}

	public void setSwitchTimeMinutes(int switchTimeMinutes) 
	{
		this.switchTimeMinutes = switchTimeMinutes;
	}

	public float getTargetValue2() 
	{
		return targetValue2;
	}

	public void setTargetValue2(float targetValue2) 
	{
		this.targetValue2 = targetValue2;
	}

	public float getTargetValue() 
	{
		return targetValue;
	}

	public void setTargetValue(float targetValue) 
	{
		this.targetValue = targetValue;
	}

	public int getJob() 
	{
		return job;
	}

	public void setJob(int job) 
	{
		this.job = job;
	}

	public int getOn() 
	{
		return onValue;
	}

	public void setOn(int on) 
	{
		this.onValue = on;
	}

	@Override
	public int compareTo(SchedulerEvent another) 
	{
		// Hours decide first, and minutes only break ties. Example: 7:30 against 7:45 has equal
		// hours, then 30 < 45 gives -1, while 8:00 against 7:59 gives 1 from the hours alone.
		int res = this.getSwitchTimeHours() < another.getSwitchTimeHours() ? -1 : this.getSwitchTimeHours() == another.getSwitchTimeHours() ? 0 : 1;
		res = res != 0 ? res : this.getSwitchTimeMinutes() < another.getSwitchTimeMinutes() ? -1 : 
			this.getSwitchTimeMinutes() == another.getSwitchTimeMinutes() ? 0 : 1;
		
		return res;
	}
}
