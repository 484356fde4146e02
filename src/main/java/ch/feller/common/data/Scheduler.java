package ch.feller.common.data;

import ch.feller.common.ApplicationDataService;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Time program of a site. Its actions and events are fetched from the data service on every call
 * and are not stored here.
 */
public class Scheduler extends DataObject implements Comparable<Scheduler>
{
	public static final int TYPE_INVALID = 0;
	public static final int TYPE_AUTOMATION = 1;
	public static final int TYPE_PRESENCE_SIMULATION = 2;
	public static final int TYPE_MANUAL = 3;

	/**
	 * One bit per weekday, from Monday 0x01 up to Sunday 0x40. For example, Monday, Wednesday and
	 * Friday give 0x15, and the full week gives 0x7F.
	 */
	public final static int WEDNESDAY_MASK = 0x04;
	public final static int TUESDAY_MASK = 0x02;
	public final static int THURSDAY_MASK = 0x08;
	public final static int FRIDAY_MASK = 0x10;
	public final static int MONDAY_MASK = 0x01;
	public final static int SATURDAY_MASK = 0x20;
	public final static int SUNDAY_MASK = 0x40;
	public static final int TYPE_MASK = 0x07;


	@SerializedName("group") private String groupTitle;
	@SerializedName("order") private int sortOrder;
	private boolean hidden;
	private int days;
	private String title;
	private int type;
	private long siteId;
	private String key;
	private boolean enabled;
	private String symbol;
	
	

	public boolean isHidden() 
	{
		return hidden;
	}

	public void setHidden(boolean hidden) 
	{
		this.hidden = hidden;
	}

	/**
	 * @return the days
	 */
	public int getDays() 
	{
		return days;
	}

	/**
	 * @param days the days to set
	 */
	public void setDays(int days) 
	{
		this.days = days;
	}

	/**
	 * @return the group
	 */
	public String getGroup() 
	{
		return groupTitle;
	}

	/**
	 * @param group the group to set
	 */
	public void setGroup(String group) 
	{
		this.groupTitle = group;
	}
	
	/**
	 * @return the order
	 */
	public int getOrder() 
	{
		return sortOrder;
	}

	/**
	 * @param order the order to set
	 */
	public void setOrder(int order) 
	{
		this.sortOrder = order;
	}

	/**
	 * @return the siteId
	 */
	public long getSiteId() 
	{
		return siteId;
	}

	/**
	 * @param siteId the siteId to set
	 */
	public void setSiteId(long siteId) 
	{
		this.siteId = siteId;
	}

	/**
	 * Types 1 to 3 always get a fixed icon. The stored symbol is used only for any other type.
	 */
	public String getSymbol() 
	{
		switch (type) 
		{
		case 1:
			return "1755_Zeitschaltuhr_Zentral";
		case 2:
			return "1652_Anwesenheitssimulation";
		case 3:
			return "1485_Handbetrieb";
		}
		return symbol;
	}
	
	public List<SchedulerAction> getActions()
	{
		return ApplicationDataService.getInstance().getAvailableSchedulerActions(this, null);
	}
	
	public List<SchedulerEvent> getEvents()
	{
		return ApplicationDataService.getInstance().getSchedulerEvents(this);
	}
	/**
	 * @return the title
	 */
	public String getTitle() 
	{
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) 
	{
		this.title = title;
	}

	/**
	 * @return the type
	 */
	public int getType() 
	{
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) 
	{
		this.type = type;
	}

	/**
	 * @return the key
	 */
	public String getKey() 
	{
		return key;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) 
	{
		this.key = key;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() 
	{
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}

	/**
	 * Null titles sort before all others. Otherwise the order is case-sensitive String.compareTo.
	 */
	@Override
	public int compareTo(Scheduler another) 
	{
		if (title == null)
			return another.title == null ? 0 : -1;
		
		if (another.title == null)
			return 1;
		
		return this.title.compareTo(another.title);
	}
}
