/*
 * Represents one node of a result tree: a name, a value of any object type with RawData treated as
 * binary, string attributes, an ordered list of children, a depth level and a parent link. When a
 * child is added through addSubElement, its parent is set and the levels of its whole subtree are
 * recomputed from the new parent. Equality and hashing use only the value's string form, so two
 * items with different names, attributes or children can still be equal.
 */
package com.id.idlogik.app;

import com.id.shared.app.RawData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;


public class ResultItem {
    private String name;
    private Object value;
    private Properties attributes;
    private List<ResultItem> subElements;
    private int level;
    private ResultItem parent;
    private ResultItemType type = ResultItemType.NONE;

    public ResultItem() {
        attributes = new Properties();
        subElements = new ArrayList<>();
        level = 0;
        name = "";
    }

    public ResultItem(String name, Object value) {
        this();
        setName(name);
        setValue(value);
    }

    public ResultItem(ResultItemType type, String name, Object value) {
        this(name, value);
        setType(type);
    }

    public ResultItem(Object value) {
        this();
        setValue(value);
    }

    public ResultItem(ResultItemType type) {
        this();
        setType(type);
    }

    public ResultItem(ResultItemType type, Object value) {
        this(value);
        setType(type);
    }

    /**
     * Creates an empty child at this item's level plus one and returns it so the caller can fill
     * it in.
     */
    public ResultItem addSubElement() {
        ResultItem elm = new ResultItem();
        subElements.add(elm);
        elm.setParent(this);
        elm.setLevel(getLevel() + 1);
        return (elm);
    }

    public void addSubElement(ResultItem resultItem) {
        subElements.add(resultItem);
        resultItem.setParent(this);
        resultItem.setLevel(getLevel() + 1);
    }

    public void addSubElements(List<ResultItem> resultItems) {
        if (resultItems == null) return;
        resultItems.forEach(this::addSubElement);
    }


    public void setAttribute(String name, String value) {
        attributes.setProperty(name, value);
    }

    public Properties getAttributes() {
        return (attributes);
    }

    public void setAttributes(Properties attributes) {
        this.attributes = attributes;
    }

    public List<ResultItem> getSubElements() {
        return (subElements);
    }

    public Object getValue() {
        return (value);
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String toString() {
        String result = "";
        if (isStringValue()) {
            result += getValueString() + "\n";
        } else {
            // isStringValue is false only for RawData, so this cast matches it; attributes are
            // then listed sorted by name, which keeps the output order stable.
            result += "Byte-Data[" + ((RawData) value).getSize() + "]\n";
        }
        for (String n : new TreeSet<>(getAttributes().stringPropertyNames())) {
            result += "\t" + n + "=" + getAttributes().getProperty(n) + "\n";
        }
        return (result);
    }

    public int getLevel() {
        return level;
    }

    /**
     * Re-levels the whole subtree recursively. Example: attaching a subtree whose root is at level
     * 0 under a level-2 node sets the root to 3 and its children to 4.
     */
    public void setLevel(int level) {
        this.level = level;
        if (subElements == null) return;
        subElements.forEach(sub -> sub.setLevel(level + 1));
    }

    public ResultItem getParent() {
        return parent;
    }

    public void setParent(ResultItem parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null value counts as a string value, which matches the empty string that getValueString
     * returns for it.
     */
    public boolean isStringValue() {
        return (!(value instanceof RawData));
    }

    public byte[] getValueBytes(String encoding) throws UnsupportedEncodingException {
        if (value == null) {
            return new byte[0];
        }
        if (value instanceof RawData) {
            return ((RawData) value).get();
        } else {
            return value.toString().getBytes(encoding);
        }
    }

    public String getValueString() {
        if (value == null) {
            return "";
        }
        return (value.toString());
    }

    /**
     * The non-raw length counts UTF-16 chars, which is the unit SwappedOutResultItems uses when it
     * reads a value back by character count.
     */
    public int getValueLength() {
        if (value == null) {
            return 0;
        }
        if (value instanceof RawData) {
            // raw data is serialized as hex, two characters per byte
            return (((RawData) value).get().length * 2);
        } else {
            return (value.toString().length());
        }
    }

    /**
     * This overload is chosen when the static argument type is ResultItem; like equals(Object), it
     * compares value strings only.
     */
    public boolean equals(ResultItem item) {
        return (item != null &&
                item.getValueString().equals(getValueString()));

    }

    public boolean equals(Object o) {
        if (!(o instanceof ResultItem))
            return false;

        return ((ResultItem) o).getValueString().equals(getValueString());
    }

    /**
     * Hashing the value string keeps hashCode consistent with both equals methods.
     */
    public int hashCode() {
        return getValueString().hashCode();
    }

    public ResultItemType getType() {
        return type;
    }

    public void setType(ResultItemType type) {
        this.type = type;
    }

}
