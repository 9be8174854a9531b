// Stand-in for the reporting engine's API: checks a Factur-X XML against its profile.
package com.inet.report.renderer.factur.model;

import java.util.List;

public interface Validator {
    List<ValidationError> validateXML( byte[] xml );

    class ValidationError {
        private final String id;
        private final String text;
        private final String location;

        /**
         * @param id the rule id, e.g. "FX-SCH-A-000023"
         * @param text the rule's text
         * @param location where in the XML, e.g. an XPath, or null
         */
        public ValidationError( String id, String text, String location ) {
            this.id = id;
            this.text = text;
            this.location = location;
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public String getLocation() {
            return location;
        }
    }
}
