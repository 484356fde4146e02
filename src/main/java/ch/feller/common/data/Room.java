package ch.feller.common.data;

import com.google.gson.annotations.SerializedName;

import nl.qbusict.cupboard.annotation.Ignore;

/**
 * Room of a site. Switches point to it through their roomId.
 */
public class Room extends DataObject implements Comparable<Room> 
{
	@Ignore
	@SerializedName("class") private String classname;
	@SerializedName("order")
	private int sortOrder;
	private String symbol;
	private String title;
	private String address;
	private int accessible;
	private long siteId;
	/**
	 * Only set for rooms read from JSON, where switches refer to the room by this path.
	 */
	@Ignore
	private String uriPath;
	@Ignore
	private String siteUri;
	/**
	 * Recomputed by updateRoomVisibility and never stored, so a restart shows every room again.
	 */
	@Ignore
	private boolean hidden;

	public Room()
	{
		super();
	}

	@Override
	public int compareTo(Room another) 
	{
		return getOrder() - another.getOrder();
	}

	/**
	 * @return the title
	 */
	public String getTitle() 
	{
		// Never returns null.
		return title == null ? "" : title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) 
	{
		this.title = title;
	}

	/**
	 * @return the symbol
	 */
	public String getSymbol() 
	{
		// Never returns null.
		return symbol == null ? "" : symbol;
	}

	/**
	 * @param symbol the symbol to set
	 */
	public void setSymbol(String symbol) 
	{
		this.symbol = symbol;
	}

	/**
	 * @return the address
	 */
	public String getAddress() 
	{
		// Never returns null. Rooms added by the user have no address.
		return address == null ? "" : address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) 
	{
		this.address = address;
	}

	/**
	 * @return the accessible
	 */
	public int getAccessible() 
	{
		return accessible;
	}

	/**
	 * @param accessible the accessible to set
	 */
	public void setAccessible(int accessible) 
	{
		this.accessible = accessible;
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
	 * @return the hidden
	 */
	public boolean isHidden() 
	{
		return hidden;
	}

	/**
	 * @param hidden the hidden to set
	 */
	public void setHidden(boolean hidden) 
	{
		this.hidden = hidden;
	}

	public String getUriPath() 
	{
		return uriPath;
	}
}
