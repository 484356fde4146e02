/*
 * Carries the data behind one clickable item: a title, an identifier or selector, target fields
 * (symbol, group, entity, key, and either one item id or an id array) and flags such as replacing
 * the fragment or showing as a dialog. Parcelable support lets it travel in a Bundle or Intent.
 * Only the four flags, seven strings, item id and id array are written, so the row object, cached
 * view identifier, selection and site-menu flags come back at their defaults after a round trip.
 */
package ch.feller.common.tags;

import android.os.Parcel;
import android.os.Parcelable;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.utils.data.ParcelUtils;

import com.google.gson.JsonObject;

public class ClickableItemTag implements Parcelable {
  private String identifier;
  private String selector;
  private JsonObject rowObject;
  private JsonObject viewIdentifier;
  private String title;
  private boolean replacesFragment;
  private boolean showAsDialog;
  private boolean isInEditMode;
  private String symbol;
  private String group;
  private String entity;
  private String key;
  private long itemId;
  private long[] itemIds;
  private boolean selected;
  /**
   * isWizard starts false explicitly; the other flags rely on Java's false default.
   */
  private boolean isWizard = false;

  private boolean belongsToSiteMenu;
  /**
   * The valid flag lets callers tell an explicit false apart from a value that was never set.
   */
  private boolean belongsToSiteMenuValid = false;  // set to true once belongsToSiteMenu is given a value

  // can pass title, identifier, symbol, group, entity and a single item id
  public ClickableItemTag(String title, String identifier, String symbol, String group,
                          String entity, long itemId, boolean replacesFragment) {
    super();
    this.title = title;
    this.identifier = identifier;
    this.symbol = symbol;
    this.replacesFragment = replacesFragment;
    this.group = group;
    this.entity = entity;
    // Only itemId is set here and itemIds stays null; the array constructor below does the reverse
    // and leaves itemId at 0.
    this.itemId = itemId;
  }

  // can pass title, identifier, symbol, group, entity and several item ids
  public ClickableItemTag(String title, String identifier, String symbol, String group,
                          String entity, long[] itemIds, boolean replacesFragment) {
    super();
    this.title = title;
    this.identifier = identifier;
    this.symbol = symbol;
    this.replacesFragment = replacesFragment;
    this.group = group;
    this.entity = entity;
    this.itemIds = itemIds;
  }

  /**
   * Sets a selector instead of an identifier, so getViewIdentifier returns null for such a tag
   * unless setIdentifier is called.
   */
  public ClickableItemTag(String title, String selector, String entity, long itemId) {
    super();
    this.title = title;
    this.selector = selector;
    this.entity = entity;
    this.itemId = itemId;
  }

  public ClickableItemTag(String title, String identifier, boolean replacesFragment) {
    super();
    this.title = title;
    this.identifier = identifier;
    this.replacesFragment = replacesFragment;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them. Any field added, removed or
   * reordered in one must change the same way in the other, or later values are read from the
   * wrong position.
   */
  public ClickableItemTag(Parcel in) {
    isInEditMode = ParcelUtils.readBoolean(in);
    replacesFragment = ParcelUtils.readBoolean(in);
    showAsDialog = ParcelUtils.readBoolean(in);
    isWizard = ParcelUtils.readBoolean(in);

    title = in.readString();
    identifier = in.readString();
    selector = in.readString();
    symbol = in.readString();
    group = in.readString();
    entity = in.readString();
    key = in.readString();
    itemId = in.readLong();
    itemIds = in.createLongArray();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ParcelUtils.writeBoolean(dest, isInEditMode);
    ParcelUtils.writeBoolean(dest, replacesFragment);
    ParcelUtils.writeBoolean(dest, showAsDialog);
    ParcelUtils.writeBoolean(dest, isWizard);

    dest.writeString(title);
    dest.writeString(identifier);
    dest.writeString(selector);
    dest.writeString(symbol);
    dest.writeString(group);
    dest.writeString(entity);
    dest.writeString(key);
    dest.writeLong(itemId);
    dest.writeLongArray(itemIds);
  }

  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public String getSelector() {
    return selector;
  }

  public void setSelector(String selector) {
    this.selector = selector;
  }

  /**
   * Resolves lazily. On the first call with an identifier set, it looks the identifier up as a key
   * in the application's view identifier JSON and caches the result; if the lookup yields null, it
   * is retried on the next call. A later setIdentifier does not refresh a value already cached.
   */
  public JsonObject getViewIdentifier() {
    if (this.viewIdentifier == null && this.identifier != null) {
      viewIdentifier = ApplicationDataService.getInstance(CommonApplication.getInstance()).getViewControlIdentifiersService().getViewIdentifiers().getAsJsonObject(identifier);
    }
    return viewIdentifier;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isReplacesFragment() {
    return replacesFragment;
  }

  public void setReplacesFragment(boolean replacesFragment) {
    this.replacesFragment = replacesFragment;
  }

  public boolean isShowAsDialog() {
    return showAsDialog;
  }

  public void setShowAsDialog(boolean showAsDialog) {
    this.showAsDialog = showAsDialog;
  }

  public boolean isInEditMode() {
    return isInEditMode;
  }

  public void setInEditMode(boolean isInEditMode) {
    this.isInEditMode = isInEditMode;
  }

  public String getSymbol() {
    return symbol;
  }

  public void setSymbol(String symbol) {
    this.symbol = symbol;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String targetId) {
    this.group = targetId;
  }

  public String getEntity() {
    // Returns an empty string for a null entity, while the field itself still holds null.
    return (entity == null) ? "" : entity;
  }

  public void setEntity(String profile) {
    this.entity = profile;
  }

  public long getItemId() {
    return itemId;
  }

  public void setItemId(long itemId) {
    this.itemId = itemId;
  }

  public long[] getItemIds() {
    return itemIds;
  }

  public void setItemIds(long[] itemIds) {
    this.itemIds = itemIds;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isWizard() {
    return isWizard;
  }

  public void setWizard(boolean isWizard) {
    this.isWizard = isWizard;
  }

  public boolean isBelongsToSiteMenu() {
    return belongsToSiteMenu;
  }

  public void setBelongsToSiteMenu(boolean belongsToSiteMenu) {
    // Once set, the valid flag stays true; nothing clears it, and it is not written to the parcel.
    this.belongsToSiteMenuValid = true;
    this.belongsToSiteMenu = belongsToSiteMenu;
  }

  // whether belongsToSiteMenu has been given a value
  public boolean isBelongsToSiteMenuValid() {
    return belongsToSiteMenuValid;
  }

  public JsonObject getRowObject() {
    return rowObject;
  }

  public void setRowObject(JsonObject jsonObject) {
    this.rowObject = jsonObject;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  /**
   * Android uses CREATOR to rebuild tags from a parcel through the Parcel constructor above.
   */
  public static final Creator CREATOR = new Creator() {
    @Override
    public ClickableItemTag createFromParcel(Parcel source) {
      return new ClickableItemTag(source);
    }

    @Override
    public ClickableItemTag[] newArray(int size) {
      return new ClickableItemTag[size];
    }
  };
}
