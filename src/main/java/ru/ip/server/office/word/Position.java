/*
 * Pairs a PositionEnum with an integer offset and renders the matching WordprocessingML position
 * fragment; the offset, 0 by default, affects only CUSTOM output.
 */
package ru.ip.server.office.word;

public class Position
{
    private final PositionEnum positionEnum;
    private final Integer customValue;

    public Position(PositionEnum positionEnum)
    {
        this(positionEnum, 0);
    }

    public Position(PositionEnum positionEnum, int customValue)
    {
        this.positionEnum = positionEnum;
        this.customValue = customValue;
    }

    public String getXmlPosition()
    {
        return positionEnum.getXMLPosition(customValue);
    }
}
