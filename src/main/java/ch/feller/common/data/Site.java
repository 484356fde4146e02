/*
 * Models a site that groups gateways, rooms and scenes, sorts sites so demo sites come last, and
 * keeps its network names as one string joined with ":::". It can also write the site and
 * everything under it as hand-built JSON text. toJson asks the ApplicationDataService singleton
 * for this site's gateways, scenes and rooms. Gateways pull in their switches, and scenes pull in
 * their actions, with every helper appending to the same StringBuilder. Each array the helpers
 * write ends with a trailing comma, so they only produce valid text in the order toJson calls
 * them, with the unquoted-comma-free title field closing the object. toJson ignores the gateways,
 * rooms and scenes fields and fetches fresh lists instead.
 */
package ch.feller.common.data;

import android.content.Context;
import android.text.TextUtils;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.utils.data.StringUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import nl.qbusict.cupboard.annotation.Ignore;

public class Site extends DataObject implements Comparable<Site> {
	
	private String title;
	private String symbol;
	/**
	 * Holds zero or more network names joined with ":::", such as "home:::office". Null and an
	 * empty string both mean no names to getSsids.
	 */
	private String ssid;
	private int storeCredentials;
	/**
	 * Read from and written to the JSON key "order". Used both for sorting in compareTo and in
	 * toJson output.
	 */
	@SerializedName("order")
	private int sortOrder;
	/**
	 * Mapped from the JSON key "class" and kept out of the Cupboard database mapping.
	 */
	@SerializedName("class")
	@Ignore
	private String classname;
	@Ignore
	private String uriPath;
	/**
	 * Defaults to the construction time in milliseconds since the epoch, until setCreationDate
	 * overwrites it.
	 */
	private long creationDate = System.currentTimeMillis();
	private boolean isDemoSite;
	private int moveTime;
	private String ntp;

	/**
	 * These three lists are not stored by Cupboard and are not read by toJson, which looks the
	 * items up again.
	 */
	@Ignore
	private List<Gateway> gateways;
	@Ignore
	private List<Room> rooms;
	@Ignore
	private List<Scene> scenes;
	
	/**
	 * Places any demo site after every non-demo site, then sorts by ascending order. For example,
	 * orders 3 and 5 give 3 - 5 = -2, so the first site comes first.
	 */
	@Override
	public int compareTo(Site another) {
		if (isDemoSite() && !another.isDemoSite()) {
			return 1;
		}
		if (!isDemoSite() && another.isDemoSite()) {
			return -1;
		}
		
		return getOrder() - another.getOrder();
	}

	/**
	 * Returns "" in place of null, whereas getSsids returns an empty array for the same state.
	 */
	public String getSsid() {
		return ssid == null ? "" : ssid;
	}
	
	/**
	 * Writes the fields in a fixed order: ssid, symbol, uriPath, gateways, order, isDemoSite,
	 * scenes, class, rooms, title. Title is last because it is the only field written without a
	 * trailing comma. Only ssid and title go through StringUtils.quote; symbol is wrapped in plain
	 * quotes.
	 */
	public String toJson(Context context) {
		StringBuilder s = new StringBuilder("");
		s.append("{\n");
		s.append("\"ssid\" : ").append(StringUtils.quote(ssid)).append(",\n");
		s.append("\"symbol\" : \"").append(symbol).append("\",\n");
		// The path is built from the id, not from the uriPath field. For example, id 7 gives
		// "\/Site\/p7", where "\/" is a valid JSON escape for "/".
		s.append("\"uriPath\" : \"\\/Site\\/p").append(getId()).append("\",\n");
		putGateways(context, s);
		s.append("\"order\" : ").append(sortOrder).append(",\n");
		s.append("\"isDemoSite\" : ").append(isDemoSite).append(",\n");
		putScenes(context, s);
		s.append("\"class\" : \"Site\",\n");
		putRooms(context, s);
		s.append("\"title\" : ").append(StringUtils.quote(title)).append("\n");
		s.append("}");
		return s.toString();
	}

	/**
	 * Writes the rooms returned for this site's id. A null list yields an empty array.
	 */
	private void putRooms(Context context, StringBuilder s) {
		s.append("\"rooms\" : [\n");
		List<Room> rooms = ApplicationDataService.getInstance().getAvailableRooms(getId());
		if (rooms != null) {
			for (Room room : rooms) {
				s.append("{\n");
				s.append("\"uriPath\" : \"\\/Room\\/p").append(room.getId()).append("\",\n");
				s.append("\"symbol\" : \"").append(room.getSymbol()).append("\",\n");
				s.append("\"accessible\" : ").append(room.getAccessible()).append(",\n");
				s.append("\"address\" : \"").append(room.getAddress()).append("\",\n");
				s.append("\"order\" : ").append(room.getOrder()).append(",\n");
				s.append("\"site\" : \"\\/Site\\/p").append(getId()).append("\",\n");
				s.append("\"class\" : \"Room\",\n");
				s.append("\"title\" : ").append(StringUtils.quote(room.getTitle())).append("\n");
				// The last room closes with "}" and the others close with "},". For example, with
				// 3 rooms, indexes 0 and 1 get a comma and index 2 does not.
				if (rooms.indexOf(room) == rooms.size() - 1) {
					s.append("}\n");
				} else {
					s.append("},\n");
				}
			}
		}
		s.append("],\n");
	}

	private void putScenes(Context context, StringBuilder s) {
		s.append("\"scenes\" : [\n");
		// Scenes are looked up by this site's id. Each scene object embeds its actions between
		// symbol and order.
		List<Scene> scenes = ApplicationDataService.getInstance().getAvailableScenesForSite(getId());
		if (scenes != null) {
			for (Scene scene : scenes) {
				// Only scenes that have a site object and a positive site id are written. Others
				// are skipped entirely.
				if (scene.getSite() != null && scene.getSiteId() > 0) {
					s.append("{\n");
					s.append("\"uriPath\" : \"\\/Scene\\/p").append(scene.getId()).append("\",\n");
					s.append("\"symbol\" : \"").append(scene.getSymbol()).append("\",\n");
					putActions(scene, context, s);
					s.append("\"order\" : ").append(scene.getOrder()).append(",\n");
					s.append("\"site\" : \"\\/Site\\/p").append(scene.getSiteId()).append("\",\n");
					s.append("\"class\" : \"Scene\",\n");
					s.append("\"title\" : ").append(StringUtils.quote(scene.getTitle())).append(",\n");
					s.append("\"isFavorite\" : ").append(scene.isFavorite()).append("\n");
					if (scenes.indexOf(scene) == scenes.size() - 1) {
						s.append("}\n");
					} else {
						s.append("},\n");
					}
				}
			}
		}
		s.append("],\n");
	}

	/**
	 * Nested inside one scene object. The actions come from the service by scene id, and a null
	 * list gives an empty array.
	 */
	private void putActions(Scene scene, Context context, StringBuilder s) {
		s.append("\"actions\" : [\n");
		List<Action> actions = ApplicationDataService.getInstance().getActionsForScene(scene.getId());
		if (actions != null) {
			for (Action action : actions) {
				s.append("{\n");
				s.append("\"uriPath\" : \"\\/Action\\/p").append(action.getId()).append("\",\n");
				s.append("\"class\" : \"Action\",\n");
				s.append("\"order\" : ").append(action.getOrder()).append(",\n");
				// The action object is always written as a Switch path, whatever the action
				// targets.
				s.append("\"actionObject\" : \"\\/Switch\\/p").append(action.getActionObjectId()).append("\",\n");
				s.append("\"scene\" : \"\\/Scene\\/p").append(scene.getId()).append("\",\n");
				s.append("\"command\" : ").append(action.getCommand()).append(",\n");
				s.append("\"targetValue\" : ").append(action.getTargetValue()).append(",\n");
				s.append("\"targetValue2\" : ").append(action.getTargetValue2()).append("\n");
				if (actions.indexOf(action) == actions.size() - 1) {
					s.append("}\n");
				} else {
					s.append("},\n");
				}
			}
		}
		s.append("],\n");
	}

	/**
	 * Gateways are fetched by passing this Site itself, not its id. Each gateway object embeds
	 * that gateway's switches before its uriPath.
	 */
	private void putGateways(Context context, StringBuilder s) {
		s.append("\"gateways\" : [\n");
		List<Gateway> gateways = ApplicationDataService.getInstance().getAvailableGateways(this);
		if (gateways != null) {
			for (Gateway gateway : gateways) {
				s.append("{\n");
				s.append("\"reachable\" : ").append(gateway.getReachable()).append(",\n");
				s.append("\"password\" : ").append(StringUtils.quote(gateway.getPassword())).append(",\n");
				s.append("\"macAddress\" : \"").append(gateway.getMacAddress()).append("\",\n");
				s.append("\"username\" : ").append(StringUtils.quote(gateway.getUsername())).append(",\n");
				s.append("\"title\" : ").append(StringUtils.quote(gateway.getTitle())).append(",\n");
				s.append("\"firmware\" : \"").append(gateway.getFirmware()).append("\",\n");
				s.append("\"url\" : \"").append(gateway.getUrl()).append("\",\n");
				s.append("\"order\" : ").append(gateway.getOrder()).append(",\n");
				s.append("\"mode\" : ").append(gateway.getMode()).append(",\n");
				s.append("\"symbol\" : \"").append(gateway.getSymbol()).append("\",\n");
				// Networks are always written as an empty array.
				s.append("\"networks\" : [\n],\n");
				s.append("\"serialNumber\" : \"").append(gateway.getSerialNumber()).append("\",\n");
				s.append("\"site\" : \"\\/Site\\/p").append(gateway.getSiteId()).append("\",\n");
				putSwitches(context, gateway, s);
				s.append("\"uriPath\" : \"\\/Gateway\\/p").append(gateway.getId()).append("\",\n");
				s.append("\"sessionId\" : ").append(gateway.getSessionId()).append(",\n");
				s.append("\"active\" : ").append(gateway.getActive()).append(",\n");
				s.append("\"class\" : \"Gateway\"\n");
				if (gateways.indexOf(gateway) == gateways.size() - 1) {
					s.append("}\n");
				} else {
					s.append("},\n");
				}
			}
		}
		s.append(" ],\n");
	}

	/**
	 * Nested inside one gateway object. Switches come from the service for that gateway, and a
	 * null list gives an empty array.
	 */
	private void putSwitches(Context context, Gateway gateway, StringBuilder s) {
		s.append("\"switches\" : [\n");
		List<Switch> switches = ApplicationDataService.getInstance().getAvailableSwitches(gateway);
		if (switches != null) {
			for (Switch sw : switches) {
				s.append("{\n");
				s.append("\"position\" : ").append(sw.getPosition()).append(",\n");
				s.append("\"class\" : \"Switch\",\n");
				s.append("\"order\" : ").append(sw.getOrder()).append(",\n");
				s.append("\"type\" : ").append(sw.getType()).append(",\n");
				s.append("\"uriPath\" : \"\\/Switch\\/p").append(sw.getId()).append("\",\n");
				s.append("\"targetValue2\" : ").append(sw.getTargetValue2()).append(",\n");
				s.append("\"targetValue\" : ").append(sw.getTargetValue()).append(",\n");
				s.append("\"unit\" : \"").append(sw.getUnit()).append("\",\n");
				s.append("\"address\" : \"").append(sw.getAddress()).append("\",\n");
				// The room reference is written only when the switch is assigned to a room.
				if (sw.getRoomId() != 0L) {
					s.append("\"room\" : \"\\/Room\\/p").append(sw.getRoomId()).append("\",\n");
				}
				s.append("\"gateway\" : \"\\/Gateway\\/p").append(gateway.getId()).append("\",\n");
				s.append("\"group\" : \"").append(sw.getGroup()).append("\",\n");
				s.append("\"favoriteOrder\" : ").append(sw.getFavoriteOrder()).append(",\n");
				s.append("\"title\" : ").append(StringUtils.quote(sw.getTitle())).append(",\n");
				s.append("\"definition\" : ").append(sw.getDefinition()).append(",\n");
				s.append("\"favorite\" : ").append(sw.getFavorite()).append(",\n");
				s.append("\"displayedValue\" : ").append(sw.getDisplayedValue()).append(",\n");
				s.append("\"symbol\" : \"").append(sw.getSymbol()).append("\",\n");
				s.append("\"command\" : ").append(sw.getCommand()).append("\n");
				if (switches.indexOf(sw) == switches.size() - 1) {
					s.append("}\n");
				} else {
					s.append("},\n");
				}
			}
		}
		s.append("],\n");
	}
	
	/**
	 * Splits the stored string on ":::". For example, "home:::office" gives ["home", "office"],
	 * and null or "" gives a zero-length array.
	 */
	public String[] getSsids() {
		if (ssid == null || ssid.length() == 0) {
			return new String[0];
		}
		return TextUtils.split(ssid, ":::");
	}
	
	/**
	 * Joins the names with ":::". An empty array stores "" rather than null.
	 */
	public void setSsids(String[] ssids) {
		this.ssid = TextUtils.join(":::", ssids);
	}
	
	/**
	 * Appends only when containsSsid reports the name missing. For example, "home" plus "office"
	 * becomes "home:::office", and a null or empty store becomes just "office". Because
	 * containsSsid is false for every demo site, each call on a demo site appends.
	 */
	public void addSsid(String ssid) {
		if (!containsSsid(ssid)) {
			if (this.ssid != null && this.ssid.length() > 0) {
				this.ssid = this.ssid + ":::" + ssid;
			} else {
				this.ssid = ssid;
			}
		}
	}
	
	/**
	 * Returns false for demo sites and when nothing is stored. An empty query matches only an
	 * empty store. Otherwise it needs an exact, case-sensitive match against one of the split
	 * names.
	 */
	public boolean containsSsid(String ssid) {
		if (isDemoSite() || this.ssid == null) {
			return false;
		}
		if (ssid.length() == 0) {
			return this.ssid.length() == 0; 
		}
		for (String s : getSsids()) {
			if (s.equals(ssid)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stores the raw string. Callers passing several names must already join them with ":::".
	 */
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long date) {
		this.creationDate = date;
	}

	public boolean isDemoSite() {
		return isDemoSite;
	}
	
	public void setDemoSite(boolean isDemoSite) {
		this.isDemoSite = isDemoSite;
	}

	/**
	 * Exposes sortOrder, which compareTo relies on for ordering.
	 */
	public int getOrder() {
		return sortOrder;
	}

	public void setOrder(int order) {
		this.sortOrder = order;
	}

	public int getStoreCredentials() {
		return storeCredentials;
	}

	public void setStoreCredentials(int storeCredentials) {
		this.storeCredentials = storeCredentials;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Gateway> getGateways() {
		return gateways;
	}

	public void setGateways(List<Gateway> gateways) {
		this.gateways = gateways;
	}

	public List<Room> getRooms() {
		return rooms;
	}

	public void setRooms(List<Room> rooms) {
		this.rooms = rooms;
	}

	public List<Scene> getScenes() {
		return scenes;
	}

	public void setScenes(List<Scene> scenes) {
		this.scenes = scenes;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	/**
	 * This field is separate from the "\/Site\/p" path that toJson computes from the id.
	 */
	public String getUriPath() {
		return uriPath;
	}

	public void setUriPath(String uriPath) {
		this.uriPath = uriPath;
	}

	/**
	 * moveTime and ntp are kept on the object, but toJson writes neither of them.
	 */
	public int getMoveTime() {
		return moveTime;
	}

	public void setMoveTime(int moveTime) {
		this.moveTime = moveTime;
	}

	public String getNtp() {
		return ntp;
	}

	public void setNtp(String ntp) {
		this.ntp = ntp;
	}
}
