/*
 * Holds one extra option of an order and moves it between screens as a Parcelable, with a shallow
 * clone for editable copies. The Parcel constructor reads the thirteen fields in exactly the order
 * writeToParcel writes them, and adding a field means adding it at the same place in both.
 */
package me.selnelin.consumer.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extra option of an order (type 1 number picker, 2 check box, 3 drop-down) or the tips. The
 * boxed fields are null when the option has no such value.
 */
public class ExtraItemVo implements Parcelable, Cloneable {
    private int id;
    private String name;
    private int type;
    /**
     * The boxed fields are written with writeValue and read back with readValue, which keeps a
     * null distinct from 0. A plain writeInt would turn a missing minimum into 0.
     */
    private Double cost;
    private Integer minValue;
    private Integer maxValue;
    private Integer addValue;
    // for a drop-down, the index of the chosen item
    private Integer quantity;
    /**
     * These arrays keep null across a Parcel, because the create*Array readers give back null for
     * a null written by the matching write*Array call.
     */
    private int[] itemId;
    private String[] itemList;
    private double[] itemCost;
    private boolean[] itemMandatory;
    /**
     * Parcel has no boolean writer used here, so checked travels as one byte, 1 or 0, and reads
     * back as true for any value other than 0.
     */
    private boolean checked;

    public ExtraItemVo() {
    }

    protected ExtraItemVo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = in.readInt();
        // Each readValue cast must match the type given to writeValue. A Double written here and
        // read as Integer would throw ClassCastException.
        cost = (Double) in.readValue(Double.class.getClassLoader());
        minValue = (Integer) in.readValue(Integer.class.getClassLoader());
        maxValue = (Integer) in.readValue(Integer.class.getClassLoader());
        addValue = (Integer) in.readValue(Integer.class.getClassLoader());
        quantity = (Integer) in.readValue(Integer.class.getClassLoader());
        itemId = in.createIntArray();
        itemList = in.createStringArray();
        itemCost = in.createDoubleArray();
        itemMandatory = in.createBooleanArray();
        checked = in.readByte() != 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public Integer getMinValue() {
        return minValue;
    }

    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }

    public Integer getAddValue() {
        return addValue;
    }

    public void setAddValue(Integer addValue) {
        this.addValue = addValue;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public int[] getItemId() {
        return itemId;
    }

    public void setItemId(int[] itemId) {
        this.itemId = itemId;
    }

    public String[] getItemList() {
        return itemList;
    }

    public void setItemList(String[] itemList) {
        this.itemList = itemList;
    }

    public double[] getItemCost() {
        return itemCost;
    }

    public void setItemCost(double[] itemCost) {
        this.itemCost = itemCost;
    }

    public boolean[] getItemMandatory() {
        return itemMandatory;
    }

    public void setItemMandatory(boolean[] itemMandatory) {
        this.itemMandatory = itemMandatory;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    // a shallow copy: the arrays are shared with the original
    @Override
    public ExtraItemVo clone() {
        // The class implements Cloneable, so super.clone does not throw here. The catch exists
        // only because the exception is checked. Editing an array of the copy, for example
        // itemMandatory[0], also changes the original.
        try {
            return (ExtraItemVo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeValue(cost);
        dest.writeValue(minValue);
        dest.writeValue(maxValue);
        dest.writeValue(addValue);
        dest.writeValue(quantity);
        dest.writeIntArray(itemId);
        dest.writeStringArray(itemList);
        dest.writeDoubleArray(itemCost);
        dest.writeBooleanArray(itemMandatory);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    public static final Creator<ExtraItemVo> CREATOR = new Creator<ExtraItemVo>() {
        @Override
        public ExtraItemVo createFromParcel(Parcel in) {
            return new ExtraItemVo(in);
        }

        @Override
        public ExtraItemVo[] newArray(int size) {
            return new ExtraItemVo[size];
        }
    };
}
