/*
 * Immutable code and description pair, serializable with a fixed serialVersionUID of 1.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * A code with its description.
 */
public class DTOCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String code;
    private final String description;

    public DTOCode(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
