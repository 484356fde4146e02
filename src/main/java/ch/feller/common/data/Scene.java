/*
 * Models a scene with title, order, site and a list of actions, read via Gson and stored via
 * Cupboard, with the table-scene fields and the actions list excluded from storage.
 * setDefaultActions gives a scene titled with one of the SCENE_* keys one default Action per
 * eligible switch of a site. It loads the existing actions from ApplicationDataService when the
 * list is unset and inserts each new action both there and into the list. Scenes sort by ascending
 * order value.
 */
package ch.feller.common.data;

import android.content.Context;

import ch.feller.common.ApplicationDataService;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class Scene extends DataObject implements Comparable<Scene> 
{
	/**
	 * setDefaultActions matches the title against these keys exactly with equals.
	 */
	public static final String SCENE_STAND_BY = "STR_STANDBY";
	public static final String SCENE_COMFORT = "STR_COMFORT";
	public static final String SCENE_PRTOTECTION = "STR_PROTECTION";
	public static final String SCENE_NIGHT = "STR_NIGHT";

	@Ignore
	@SerializedName("class") private String classname;
	@SerializedName("order")
	private int sortOrder;
	private String symbol;
	private String title;
	private boolean hidden;
	private boolean isFavorite;
	private int selected;
	private long siteId;
	@Ignore
	private String siteUri;
	@Ignore
	private String tableSceneIdentifier;
	@Ignore
	private boolean fromTableScene;
	@Ignore
	private long tableSceneSwitchId;

	@Ignore
	private List<Action> actions;

	public Scene()
	{
		super();
	}
	
	@Override
	public int compareTo(Scene another) 
	{
		// Ascending by order, e.g. orders 3 and 7 give -4.
		return getOrder()  - another.getOrder();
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

	/**
	 * @return the isFavorite
	 */
	public boolean isFavorite() 
	{
		return isFavorite;
	}

	/**
	 * @param isFavorite the isFavorite to set
	 */
	public void setFavorite(boolean isFavorite) 
	{
		this.isFavorite = isFavorite;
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
	 * @return the symbol
	 */
	public String getSymbol() 
	{
		// Returns "" rather than null.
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
	 * @return the title
	 */
	public String getTitle() 
	{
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
	 * @return the selected
	 */
	public int getSelected() 
	{
		return selected;
	}

	/**
	 * @param selected the selected to set
	 */
	public void setSelected(int selected) 
	{
		this.selected = selected;
	}


	public void setDefaultActions(Context context, Site site)
	{
		List<Switch> switchList =  ApplicationDataService.getInstance().getAvailableSwitches(site);

		for (Switch s : switchList)
		{
			// switch types that never get an automatic default action
			boolean needsAutomaticAction = s.getType() != 8 && s.getType() != 5 &&
					s.getType() != 6 && s.getType() != 9 && s.getType() != 12 &&
					s.getType() != 11 && s.getType() != 14 &&
					s.getType() != 13 && s.getType() != 7 && s.getType() != 15;
			
			// Types -1 and 0 are excluded as well, so only switch types outside this whole list
			// get defaults.
			needsAutomaticAction = needsAutomaticAction && (s.getType() != -1) && (s.getType() != 0);

			// A null title skips every switch, so no actions are created.
			if (title != null && needsAutomaticAction)
			{
				Action a = null;
				boolean create = true;
				// Standby covers every eligible type: types 10 and 4 get their own actions, and
				// all others get Action(s, 2) with target 0.
				if (title.equals(SCENE_STAND_BY))
				{
					if (s.getType() == 10)
					{
						a = new Action(s, 2004);
						a.setTargetValue2(34);
					}
					else if (s.getType() == 4)
					{
						a = new Action(s, 1000);
						a.setTargetValue(0.0f);
					}
					else
					{
						a = new Action(s, 2);
						a.setTargetValue(0.0f);
					}
				}
				// The other three titles act only on type 10 switches; for other types, a stays
				// null and nothing is inserted. Example: a comfort scene and a type 10 switch with
				// no action get Action(s, 2003) with targetValue2 33.
				if (title.equals(SCENE_COMFORT) && s.getType() == 10)	// comfort scene
				{
					a = new Action(s, 2003);
					a.setTargetValue2(33);
				}
				if (title.equals(SCENE_PRTOTECTION) && s.getType() == 10)	// protection scene
				{
					a = new Action(s, 2006);
					a.setTargetValue2(40);
				}
				if (title.equals(SCENE_NIGHT) && s.getType() == 10)	// night scene
				{
					a = new Action(s, 2005);
					a.setTargetValue2(36);
				}
				// The list is loaded from storage once and then reused for later switches in the
				// loop.
				if (actions == null)
				{
					actions = ApplicationDataService.getInstance().getActionsForScene(this.getId());
				}
				if (actions != null)
				{
					// Any existing action whose actionObjectId equals the switch id blocks
					// creation, so repeated calls add no duplicates.
					for (Action existing : actions)
					{
						if (existing.getActionObjectId() == s.getId())
						{
							create = false;
						}
					}
				}
				if (a != null && create)
				{
					// The scene id is set before insertion so the stored action links to this
					// scene; the action is also appended so later checks see it.
					a.setSceneId(getId());
					ApplicationDataService.getInstance().insertAction(a);
					actions.add(a);
				}
			}
		}
	}

	/**
	 * @return the actions
	 */
	public List<Action> getActions() 
	{
		return actions;
	}
	/**
	 * @param actions the actions to set
	 */
	public void setActions(List<Action> actions) 
	{
		this.actions = actions;
	}


	public Site getSite() 
	{
		return ApplicationDataService.getInstance().getSiteById(this.siteId);
	}
	public void setSite(Site site) 
	{
		// Only the id is kept; getSite reloads the site from ApplicationDataService on each call.
		this.siteId = site.getId();
	}	


	public String getClassname() 
	{
		return classname;
	}


	public void setClassname(String classname) 
	{
		this.classname = classname;
	}


	public boolean isFromTableScene() 
	{
		return fromTableScene;
	}


	public void setFromTableScene(boolean fromTableScene) 
	{
		this.fromTableScene = fromTableScene;
	}


	public String getTableSceneIdentifier() 
	{
		// Returns "" rather than null.
		return tableSceneIdentifier == null ? "" : tableSceneIdentifier;
	}


	public void setTableSceneIdentifier(String tableSceneIdentifier) 
	{
		this.tableSceneIdentifier = tableSceneIdentifier;
	}


	public long getTableSceneSwitchId() 
	{
		return tableSceneSwitchId;
	}


	public void setTableSceneSwitchId(long tableSceneSwitchId) 
	{
		this.tableSceneSwitchId = tableSceneSwitchId;
	}


	public String getSiteUri() 
	{
		return siteUri;
	}


	public void setSiteUri(String siteUri) 
	{
		this.siteUri = siteUri;
	}
}
