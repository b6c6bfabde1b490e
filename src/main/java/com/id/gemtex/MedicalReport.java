/*
 * Holds one parsed medical report as two lists, diagnoses and medications, whose entries each
 * carry a display text, an id and a list of Code objects. The getters return the live lists, so a
 * caller that modifies a returned list changes the report. Diagnose adds three boolean flags, and
 * Medikation adds substance, strength and frequency strings.
 */
package com.id.gemtex;

import java.util.ArrayList;
import java.util.List;

/**
 * Filled by Gson from JSON by field name, so fields such as active_substance must match the JSON
 * keys exactly. A list whose key is absent stays empty.
 */
public class MedicalReport {
    private List<Diagnose> diagnosen = new ArrayList<>();
    private List<Medikation> medikationen = new ArrayList<>();

    public List<Diagnose> getDiagnosen(){
        return diagnosen;
    }

    public List<Medikation> getMedikationen() {
        return medikationen;
    }

    public static class Diagnose {
        private String text;
        /**
         * Gson matches field names as written, so this flag is read from a JSON key that keeps the
         * is prefix, such as isConditionAfter.
         */
        private boolean isConditionAfter;
        private boolean isOld;
        private boolean isFamily;
        private String id;
        /**
         * Unlike the report's two lists, codes has no initializer, so it is null when the JSON has
         * no codes key.
         */
        private List<Code> codes;

        public String getText() {
            return text;
        }

        public boolean isConditionAfter() {
            return isConditionAfter;
        }

        public boolean isOld() {
            return isOld;
        }

        public boolean isFamily() {
            return isFamily;
        }

        public String getId() {
            return id;
        }

        public List<Code> getCodes() {
            return codes;
        }
    }

    public static class Medikation {
        private String text;
        /**
         * The underscore name must stay because it is the JSON key; amts sends this value, not
         * text, to the check.
         */
        private String active_substance;
        private String strength;
        private String frequency;
        private String id;
        private List<Code> codes;

        public String getText() {
            return text;
        }

        public String getActive_substance() {
            return active_substance;
        }

        public String getStrength() {
            return strength;
        }

        public String getFrequency() {
            return frequency;
        }

        public String getId() {
            return id;
        }

        public List<Code> getCodes() {
            return codes;
        }
    }

    /**
     * Each Code field is a plain string copied from JSON, and none of them is interpreted in this
     * class.
     */
    public static class Code {
        private String id;
        private String l;
        private String d;
        private String codingSrc;

        public String getId() {
            return id;
        }

        public String getL() {
            return l;
        }

        public String getD() {
            return d;
        }

        public String getCodingSrc() {
            return codingSrc;
        }
    }

}
