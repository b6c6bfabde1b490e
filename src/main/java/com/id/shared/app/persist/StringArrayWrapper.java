/*
 * Holds a mutable String array and hands out that same array instance through getArray, so the
 * wrapper and its callers see each other's changes. Every write goes through setArray, which
 * replaces null with an empty array, so the field is never null. addString grows the array,
 * maintain removes duplicates, and the two contains methods search it.
 */
package com.id.shared.app.persist;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class StringArrayWrapper {

    private String[] array;

    public StringArrayWrapper() {
        array = new String[]{};
    }

    public StringArrayWrapper(String[] strings) {
        array = new String[]{};
        setArray(strings);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP2", justification = "Wrapper hat genau die Aufgabe diese Array-Instanz zu kapseln")
    public void setArray(String[] array) {
        this.array = array != null ? array : new String[]{};
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP", justification = "Wrapper hat genau die Aufgabe diese Array-Instanz zu kapseln")
    public String[] getArray() {
        return array;
    }

    /**
     * Copies into an array one longer and puts the new string last, e.g. {a,b} plus c gives
     * {a,b,c}; the old array is no longer held, so an array taken earlier from getArray does not
     * see the addition.
     */
    public void addString(String string) {
        String[] newArray = new String[array.length + 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[newArray.length - 1] = string;
        setArray(newArray);
    }

    public boolean containsString(String string) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(string)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True as soon as any element of this wrapper occurs as a substring of any element of the
     * other, e.g. {"ab"} against {"xaby"} is true; an empty array on either side gives false.
     */
    public boolean contains(StringArrayWrapper string) {
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < string.getArray().length; j++) {
                if (string.getArray()[j].indexOf(array[i]) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * LinkedHashSet keeps first-occurrence order, so {b,a,b} becomes {b,a}.
     */
    public void maintain() {
        Set<String> nodupStringSet = new LinkedHashSet<String>(Arrays.asList(array));
        String[] nodupStringArray = new String[nodupStringSet.size()];
        nodupStringSet.toArray(nodupStringArray);

        setArray(nodupStringArray);
    }
}
