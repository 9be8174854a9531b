// Stand-in for the reporting engine's API: an element that prints a field.
package com.inet.report;

public class FieldElement extends Element {
    private final Field field;
    private final boolean useThousandsSeparator;
    private final boolean suppress;
    private int backColor = 16777215;
    private int fontColor;

    FieldElement( Field field, boolean useThousandsSeparator, boolean suppress ) {
        this.field = field;
        this.useThousandsSeparator = useThousandsSeparator;
        this.suppress = suppress;
    }

    public Field getField() {
        return field;
    }

    public boolean getUseThousandsSeparator() {
        return useThousandsSeparator;
    }

    public boolean isSuppress() {
        return suppress;
    }

    /**
     * The colors are only stored here, while the real engine draws the element in them.
     */
    public void setBackColor( int backColor ) {
        this.backColor = backColor;
    }

    public void setFontColor( int fontColor ) {
        this.fontColor = fontColor;
    }
}
