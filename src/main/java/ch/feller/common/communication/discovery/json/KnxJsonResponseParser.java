/*
 * Turns a gateway's raw configuration bytes into stored rooms and switches. It checks the length,
 * then looks for a credential slot matching the gateway's username and password, and tells the
 * callback the slot index or -1. Only when a slot matches are up to 12 rooms with 12 switches each
 * read and inserted or updated through ApplicationDataService. Afterwards, every stored switch of
 * the gateway not produced in this pass is deleted, and the site's empty rooms are removed.
 */
package ch.feller.common.communication.discovery.json;

import android.content.Context;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.communication.discovery.callbacks.UsernameOrPasswordCallback;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Switch;
import ch.feller.common.data.SwitchTypes;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class KnxJsonResponseParser {

	private Context context;
	private UsernameOrPasswordCallback usernameOrPasswordCallback;

	public KnxJsonResponseParser(Context context) {
		this.context = context;
	}

	public KnxJsonResponseParser(UsernameOrPasswordCallback callback, Context context) {
		this.context = context;
		this.usernameOrPasswordCallback = callback;
	}

	public void parseKnxJsonResponse(KnxJsonResponse knxJsonResponse, Gateway gateway) {
		ArrayList<Switch> switchList = new ArrayList<Switch>();
		byte[] data = knxJsonResponse.getData();

		// The last byte read is the end of the fifth password in the credential table
		int minLength = 5328 + 32 * 4 + 21;
		if (data != null && data.length < minLength) {
			if (usernameOrPasswordCallback != null) {
				usernameOrPasswordCallback.onValidationCheck(-1, gateway);
			}
			return;
		}

		int credentialIndex = -1;
		// Five 32-byte slots start at offset 5328. Each holds a length byte, a username at bytes
		// 1-10 and a password at 11-20, so slot 2 starts at 5392. The username is compared
		// case-insensitively and the password exactly, and if several slots match the last one
		// wins. With null data every slot counts as empty, and a length byte of 0x80 or above is
		// negative, so the slot is skipped.
		for (int i = 0; i < 5; i++) {
			char credential[] = new char[32];
			int baseindex = 5328 + 32 * i;
			int indexOffset = 0;
			int length_U = (data != null ? data[baseindex + indexOffset] : 0 & 0xff);
			if (length_U > 0) {
				// Username
				for (int z = 0; z < 10; z++) {
					credential[z] = (char) data[baseindex + indexOffset + z + 1];
				}
				// Unfilled characters are '\0', which trim strips together with padding spaces.
				credential[10] = (char) 0;
				String username = String.valueOf(credential).trim();

				// Password
				for (int z = 0; z < 10; z++) {
					credential[z] = (char) data[baseindex + indexOffset + z + 11];
				}
				credential[10] = (char) 0;
				String password = String.valueOf(credential).trim();
				if (username.equalsIgnoreCase(gateway.getUsername()) && password.equals(gateway.getPassword())) {
					credentialIndex = i;
				}
			}

		}
		if (usernameOrPasswordCallback != null) {
			usernameOrPasswordCallback.onValidationCheck(credentialIndex, gateway);
		}

		if (credentialIndex != -1) {
			// Lese alle 12 raueme mit den jeweiligen subitems
			for (int i = 0; i < 12; i++) {
				// Room entries are 25 bytes each from offset 0: a length byte, then a 24-byte
				// title. Room 3 starts at 75.
				int baseindex = 0 + (1 + 24) * i;
				int length_U = data[baseindex];
				if (length_U > 0) {
					byte[] byteArray1 = new byte[32];
					int indexOffset = 0;
					for (int z = 0; z < 24; z++) {
						byteArray1[z] = data[baseindex + indexOffset + z + 1];
					}
					byteArray1[24] = 0;

					String roomtitle = "";
					try {
						roomtitle = new String(byteArray1, "ISO-8859-1").trim();
					} catch (UnsupportedEncodingException e) {
						roomtitle = "";
					}

					// Rooms are keyed by "serial/index" and compared case-insensitively. A new
					// room is ordered after the highest existing order.
					String address = gateway.getSerialNumber() + "/" + i;
					Room room = null;
					int maxOrder = 0;
					for (Room r : ApplicationDataService.getInstance().getAvailableRooms(gateway.getSiteId())) {
						if (address.toLowerCase().trim().equals(r.getAddress().toLowerCase().trim())) {
							room = r;
						}
						maxOrder = Math.max(maxOrder, r.getOrder());
					}

					if (room == null) {
						room = new Room();
						room.setOrder(maxOrder + 1);
						room.setTitle(roomtitle);
						room.setSiteId(gateway.getSiteId());
						room.setSymbol("1474_Tuer");
						room.setAddress(address);
						ApplicationDataService.getInstance().insertRoom(room);
					}
					// The device title replaces a local one only when local data is set to be
					// overwritten.
					if (CommonApplication.getInstance().getSynchronizationManager().isOverwriteLocalData()) {
						room.setTitle(roomtitle);
					}
					if (credentialIndex >= 0) {
						// The access table starts at 5120 with 16 bytes per room, one per
						// credential slot. Room 2 with slot 1 reads byte 5153.
						room.setAccessible(data[(5120 + i * 16) + credentialIndex]);
					} else {
						room.setAccessible(0);
					}
					ApplicationDataService.getInstance().updateRoom(room);

					// Lese alle switches pro raum
					for (int k = 0; k < 12; k++) {
						// Switch entries are 32 bytes each from offset 512, twelve per room, so
						// room 1 switch 2 is entry 14 at byte 960. Each entry holds a name at
						// bytes 1-20, a unit at 25-29 and a big-endian definition at 30-31.
						int subIndex = (i * 12) + k;
						baseindex = 512 + 32 * subIndex;
						indexOffset = 0;
						length_U = data[baseindex + indexOffset];
						if (length_U > 0) {
							// Switchname
							for (int z = 0; z < 20; z++) {
								byteArray1[z] = data[baseindex + indexOffset + z + 1];
							}
							byteArray1[20] = 0;
							String switchname = null;
							try {
								// Only the first 20 bytes are decoded, so bytes left in the shared
								// buffer from the room title are ignored.
								switchname = new String(byteArray1, 0, 20, "ISO-8859-1").trim();
							} catch (UnsupportedEncodingException e) {
							}
							// Unit
							for (int z = 0; z < 5; z++) {
								byteArray1[z] = data[baseindex + indexOffset + z + 5 * 1 + 20 + 0];
							}
							byteArray1[5] = 0;

							String switchgroup = null;
							try {
								switchgroup = new String(byteArray1, 0, 5, "ISO-8859-1").trim();
							} catch (UnsupportedEncodingException e) {
							}
							// The leading byte of the entry doubles as the switch type
							int type = data[baseindex + indexOffset];
							int definition = 256 * (data[baseindex + indexOffset + 5 + 20 + 5] & 0xff)
									+ (data[baseindex + indexOffset + 5 + 20 + 5 + 1] & 0xff);
							// The address steps by six per entry: entry 0 gives "1" and entry 14
							// gives "85".
							String address_ = "" + (1 + subIndex * 6);
							Switch autoSwitch = null;
							boolean isNew = false;
							if ((autoSwitch = ApplicationDataService.getInstance()
									.getSwitchByGatewayAndAddress(gateway, address_)) == null) {
								autoSwitch = new Switch();
								autoSwitch.setAddress(address_);
								autoSwitch.setGatewayId(gateway.getId());
								isNew = true;
							}

							// Falls Type sich veraendert hat, muss alles neu
							// gesetzt werden
							if (autoSwitch.getType() != type) {
								autoSwitch.setTitle(switchname);
								autoSwitch.setGroup(SwitchTypes.getGroupName(type));
								autoSwitch.setSymbol(SwitchTypes.getDefaultSymbol(type));
								autoSwitch.setType(type);
							}
							
							if (CommonApplication.getInstance().getSynchronizationManager().isOverwriteLocalData()) {
                                autoSwitch.setTitle(switchname);
                            }
							autoSwitch.setRoomId(room.getId());
							autoSwitch.setUnit(switchgroup);
							autoSwitch.setDefinition(definition);

							if (isNew) {
								ApplicationDataService.getInstance().insertSwitch(autoSwitch);
							} else {
								ApplicationDataService.getInstance().updateSwitch(autoSwitch);
							}
							// Switches collected here survive the cleanup below.
							switchList.add(autoSwitch);
						}
					}
				}
			}
		}

		// Deletes every stored switch of this gateway whose id was not collected above. When no
		// credential matched, the list is empty and all of them are removed.
		for (Switch s : ApplicationDataService.getInstance().getAvailableSwitches(gateway)) {
			boolean found = false;
			for (Switch switche : switchList) {
				if (switche.getId() == s.getId()) {
					found = true;
				}
			}
			if (!found) {
				ApplicationDataService.getInstance().deleteSwitch(s);
			}
		}
		if (gateway.getSite() != null) {
			ApplicationDataService.getInstance().deleteEmptyRooms(gateway.getSite());
		}
	}
}
