/*
 * Holds, as plain mutable values, the entity name, group value, symbol value and numeric id of one
 * item. The constructor sets all four at once, each setter replaces one of them, and no value is
 * checked.
 */
package ch.feller.common.tags;

public class BelongItemTag {

  private String entity;
  private String groupValue;
  private String symbolValue;
  private long itemId;

  public BelongItemTag(String entity, String groupValue, String symbolValue, long itemId) {
    this.entity = entity;
    this.groupValue = groupValue;
    this.symbolValue = symbolValue;
    this.itemId = itemId;
  }

  public String getEntity() {
    return entity;
  }

  public void setEntity(String entity) {
    this.entity = entity;
  }

  public String getGroupValue() {
    return groupValue;
  }

  public void setGroupValue(String groupValue) {
    this.groupValue = groupValue;
  }

  public long getItemId() {
    return itemId;
  }

  public void setItemId(long itemId) {
    this.itemId = itemId;
  }

  public String getSymbolValue() {
    return symbolValue;
  }

  public void setSymbolValue(String symbolValue) {
    this.symbolValue = symbolValue;
  }

}
