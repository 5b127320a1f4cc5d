/*
 * Holds one WordprocessingML position fragment per constant, either an alignment keyword, a zero
 * offset or a CUSTOM offset template; getXMLPosition turns a constant plus a number into the final
 * text.
 */
package ru.ip.server.office.word;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;

public enum PositionEnum
{
    DEFAULT("<wp:posOffset>0</wp:posOffset>") {
        @Override
        public String getXMLPosition(int pos) {       
            return getXml();
        }
    },
    LEFT("<wp:align>left</wp:align>") {
        @Override
        public String getXMLPosition(int pos) {        
            return getXml();
        }
    },
    CENTER("<wp:align>center</wp:align>") {
        @Override
        public String getXMLPosition(int pos) {        
            return getXml();
        }
    },
    RIGHT("<wp:align>right</wp:align>") {
        @Override
        public String getXMLPosition(int pos) {       
            return getXml();
        }
    },
    /**
     * The only constant that reads pos: %d is filled with it, so a pos of 250 gives an offset
     * element containing 250.
     */
    CUSTOM("<wp:posOffset>%d</wp:posOffset>") {
        @Override
        public String getXMLPosition(int pos) {        
            return String.format(getXml(), pos);
        }
    };
    
    private final String xml;
    
    PositionEnum(String xml)
    {
        this.xml = xml;
    }  

    protected String getXml() {
        return xml;
    }

    public abstract String getXMLPosition(int pos);
    
    /**
     * Alignments without a matching constant fall to DEFAULT, a zero offset; a null alignment
     * throws NullPointerException in the switch.
     */
    public static PositionEnum fromParagraphAlignment(ParagraphAlignment alignment)
    {
        switch(alignment)
        {
            case RIGHT: return RIGHT;
            case CENTER: return CENTER;
            case LEFT: return LEFT;
            default: return DEFAULT;
        }
    }
}
