/*
 * Stand-in for androidx.media3's TtmlStyle: the style attributes of a TTML element (font family, colour,
 * background colour, bold, italic, underline, line-through, font size with its unit), each of them either
 * set or unset. chain copies into this style every attribute the given style has set and this one has not;
 * the id is never copied, and a null style changes nothing. (Package-private in the library; public here, as
 * app code outside the package chains styles.)
 */
package androidx.media3.extractor.text.ttml;

public final class TtmlStyle {
    public static final int UNSPECIFIED = -1;
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_BOLD_ITALIC = 3;

    public static final int FONT_SIZE_UNIT_PIXEL = 1;
    public static final int FONT_SIZE_UNIT_EM = 2;
    public static final int FONT_SIZE_UNIT_PERCENT = 3;

    private String id;
    private String fontFamily;
    private int fontColor;
    private boolean hasFontColor;
    private int backgroundColor;
    private boolean hasBackgroundColor;
    private int bold = UNSPECIFIED;
    private int italic = UNSPECIFIED;
    private int underline = UNSPECIFIED;
    private int linethrough = UNSPECIFIED;
    private int fontSizeUnit = UNSPECIFIED;
    private float fontSize;

    /**
     * Only the attributes held here are chained; the library's TtmlStyle also carries ruby, text
     * alignment, text combine, text emphasis and shear attributes, which this stub lacks.
     */
    public TtmlStyle chain(TtmlStyle ancestor) {
        if (ancestor == null) {
            return this;
        }
        if (fontFamily == null) {
            fontFamily = ancestor.fontFamily;
        }
        if (!hasFontColor && ancestor.hasFontColor) {
            setFontColor(ancestor.fontColor);
        }
        if (!hasBackgroundColor && ancestor.hasBackgroundColor) {
            setBackgroundColor(ancestor.backgroundColor);
        }
        if (bold == UNSPECIFIED) {
            bold = ancestor.bold;
        }
        if (italic == UNSPECIFIED) {
            italic = ancestor.italic;
        }
        if (underline == UNSPECIFIED) {
            underline = ancestor.underline;
        }
        if (linethrough == UNSPECIFIED) {
            linethrough = ancestor.linethrough;
        }
        if (fontSizeUnit == UNSPECIFIED) {
            fontSizeUnit = ancestor.fontSizeUnit;
            fontSize = ancestor.fontSize;
        }
        return this;
    }

    public TtmlStyle setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public TtmlStyle setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
        return this;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public TtmlStyle setFontColor(int fontColor) {
        this.fontColor = fontColor;
        hasFontColor = true;
        return this;
    }

    public boolean hasFontColor() {
        return hasFontColor;
    }

    public int getFontColor() {
        if (!hasFontColor) {
            throw new IllegalStateException("Font color has not been defined.");
        }
        return fontColor;
    }

    public TtmlStyle setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        hasBackgroundColor = true;
        return this;
    }

    public boolean hasBackgroundColor() {
        return hasBackgroundColor;
    }

    public int getBackgroundColor() {
        if (!hasBackgroundColor) {
            throw new IllegalStateException("Background color has not been defined.");
        }
        return backgroundColor;
    }

    public TtmlStyle setBold(boolean bold) {
        this.bold = bold ? 1 : 0;
        return this;
    }

    public TtmlStyle setItalic(boolean italic) {
        this.italic = italic ? 1 : 0;
        return this;
    }

    /** UNSPECIFIED while neither bold nor italic is set, otherwise one of the STYLE_ values. */
    public int getStyle() {
        if (bold == UNSPECIFIED && italic == UNSPECIFIED) {
            return UNSPECIFIED;
        }
        return (bold == 1 ? STYLE_BOLD : STYLE_NORMAL) | (italic == 1 ? STYLE_ITALIC : STYLE_NORMAL);
    }

    public TtmlStyle setUnderline(boolean underline) {
        this.underline = underline ? 1 : 0;
        return this;
    }

    public boolean isUnderline() {
        return underline == 1;
    }

    public TtmlStyle setLinethrough(boolean linethrough) {
        this.linethrough = linethrough ? 1 : 0;
        return this;
    }

    public boolean isLinethrough() {
        return linethrough == 1;
    }

    public TtmlStyle setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public float getFontSize() {
        return fontSize;
    }

    public TtmlStyle setFontSizeUnit(int fontSizeUnit) {
        this.fontSizeUnit = fontSizeUnit;
        return this;
    }

    public int getFontSizeUnit() {
        return fontSizeUnit;
    }
}
