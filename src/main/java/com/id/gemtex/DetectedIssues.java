package com.id.gemtex;

import java.util.ArrayList;
import java.util.List;

/**
 * The issues the plausibility service found in a MedicalReport; amts writes it as JSON with Gson,
 * field by field.
 */
public class DetectedIssues {
    private final List<Issue> issues = new ArrayList<>();

    public List<Issue> getIssues() {
        return issues;
    }

    /**
     * One issue between a source and a destination entry of the report, with the ids of both.
     */
    public static class Issue {
        private String typId;
        private String typ;
        private String subtyp;
        private String source;
        private String dest;
        private String sourceId;
        private String destId;

        public void setTypId(String typId) {
            this.typId = typId;
        }

        public void setTyp(String typ) {
            this.typ = typ;
        }

        public void setSubtyp(String subtyp) {
            this.subtyp = subtyp;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setDest(String dest) {
            this.dest = dest;
        }

        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
        }

        public void setDestId(String destId) {
            this.destId = destId;
        }
    }
}
