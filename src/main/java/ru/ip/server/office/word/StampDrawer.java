/*
 * Renders a fixed-size PNG stamp stating that a document carries an electronic signature: two bold
 * centred header lines, three italic label-and-value lines taken from the signed entity's date
 * range, certificate and owner, and a rounded frame. The constructor sets up one Graphics2D over
 * an ARGB image and builds the bottom-line settings; getStampInputStream then draws everything and
 * encodes the image into an in-memory stream. Each instance renders once, because draw ends by
 * disposing the graphics context.
 */
package ru.ip.server.office.word;

import com.google.common.collect.ImmutableList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;

/**
 * Класс нужен для генерации изображения для печати ЭП
 */
public class StampDrawer
{

    public static final int WIDTH = 400;
    public static final int HEIGHT = 200;
    public static final String FILE_FORMAT = "png";
    private static final int ROUND = 30;
    private static final int HEADER_LINE_DEFAULT_FONT_SIZE = 24;
    private static final int BOTTOM_LINE_DEFAULT_FONT_SIZE = HEIGHT / 12;
    private static final int STROKE_WIDTH = HEIGHT / 50;
    private static final String DATE_LINE_TEXT_FORMAT = "с %td.%tm.%tY по %td.%tm.%tY";
    /**
     * The ARGB image starts transparent and nothing fills it, so the PNG stays transparent behind
     * the blue text and frame.
     */
    private static final Color BACKGROUND_COLOR = new Color(0, 0, 0, 0);
    private static final Color CONTENT_COLOR = Color.BLUE;

    private static final List<HeaderLineSignatureSettings> headerLines =
                    Stream.of(
                                    new HeaderLineSignatureSettings(0, "ДОКУМЕНТ ПОДПИСАН"),
                                    new HeaderLineSignatureSettings(1, "ЭЛЕКТРОННОЙ ПОДПИСЬЮ"))
                                    .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));


    private final BufferedImage bufferedImage = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
    private final Graphics2D graphics = bufferedImage.createGraphics();
    private final List<BottomLineSignatureSettings> bottomLines;

    public StampDrawer(final EntityDTO signedData)
    {
        graphics.setBackground(BACKGROUND_COLOR);
        graphics.setColor(CONTENT_COLOR);
        graphics.setStroke(new BasicStroke(STROKE_WIDTH));
        // Order values 0 to 2 put the date line lowest and the owner line highest; String.format
        // with %s prints a missing value as null.
        bottomLines = Stream.of(
                        new BottomLineSignatureSettings(0, "Действителен: ", buildDateLine(signedData)),
                        new BottomLineSignatureSettings(1, "Сертификат: ", String.format("%s", signedData.getAsString("certificate"))),
                        new BottomLineSignatureSettings(2, "Владелец: ", String.format("%s", signedData.getAsString("owner"))))
                        .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
    }

    public InputStream getStampInputStream()
    {

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        draw();

        try
        {
            ImageIO.write(bufferedImage, FILE_FORMAT, os);
        }
        catch(IOException e)
        {
            throw new ServerException("Не удалось получить изображение штампа электронной подписи");
        }

        return new ByteArrayInputStream(os.toByteArray());
    }

    private void draw()
    {
        // Text goes first and the frame last, because drawRect disposes the graphics context.
        drawHeaderLines();
        drawBottomLines();
        drawRect();
    }

    /*
        Верхние строки рисуются жирным шрифтом постоянного размера
        и выравниваются по центру рамки
     */
    private void drawHeaderLines()
    {
        headerLines.forEach(settings -> printHeaderLine(settings.getText(), settings.getOrder()));
    }

    private void printHeaderLine(final String line, final int rowSeat)
    {
        // Fixed bold 24 with no shrinking, so each header line has to fit the 400 px width at that
        // size.
        graphics.setFont(new Font(graphics.getFont().getName(), Font.BOLD, HEADER_LINE_DEFAULT_FONT_SIZE));

        final int headerRowHeight = graphics.getFontMetrics().getHeight();
        final int rowWidth = graphics.getFontMetrics().stringWidth(line);

        final int rowX = (WIDTH - rowWidth) / 2;
        // Baselines start at 15 plus half a row height and step down by one row plus the stroke
        // width; with a row height of 28, row 0 sits at 29 and row 1 at 61.
        final int rowY = 15 + headerRowHeight / 2 + (headerRowHeight + STROKE_WIDTH) * rowSeat;

        graphics.drawString(line, rowX, rowY);
    }

    /*
        Нижние строки располагаются снизу вверх по порядку.
        Первая часть строки - заголовок, справа от него на той же строке - значение.
        Важно следить за содержимым строк, так как размер шрифта значения уменьшается
        под ширину рамки - при большом значении он может быть слишком маленьким
     */
    private void drawBottomLines()
    {
        bottomLines.forEach(settings -> printBottomLine(settings.getMainPart(), settings.getSecondaryPart(), settings.getOrder()));
    }

    private void printBottomLine(final String main, final String secondary, final int rowSeat)
    {
        // Resetting to italic 16 here discards the shrink left by the previous line's value, so
        // each value is fitted on its own.
        graphics.setFont(new Font(graphics.getFont().getName(), Font.ITALIC, BOTTOM_LINE_DEFAULT_FONT_SIZE));

        final int infoRowHeight = graphics.getFontMetrics().getHeight();
        final int mainTextWidth = graphics.getFontMetrics().stringWidth(main);

        final int mainInfoRowX = 15;
        // Row 0 has its baseline at 183 and each later row rises by its height less half the
        // stroke; with a height of 19, rows land at 183, 166 and 149.
        final int infoRowY = 183 - (infoRowHeight - STROKE_WIDTH / 2) * rowSeat;

        graphics.drawString(main, mainInfoRowX, infoRowY);

        final int secondaryInfoRowX = mainInfoRowX + mainTextWidth;

        // The value gets the frame width minus a 15 px margin on each side minus the label width,
        // and the shrunk font stays set for the drawString below.
        findTextFontSize(secondary, WIDTH - mainInfoRowX * 2 - mainTextWidth);

        graphics.drawString(secondary, secondaryInfoRowX, infoRowY);
    }

    /**
     * Lowers the current font one point at a time until text fits textMaxSize or the size reaches
     * 1, where it stops even if the text is still too wide.
     */
    private void findTextFontSize(final String text, final int textMaxSize)
    {
        while(graphics.getFontMetrics().stringWidth(text) > textMaxSize && graphics.getFont().getSize() != 1)
        {
            graphics.setFont(new Font(graphics.getFont().getName(), graphics.getFont().getStyle(), graphics.getFont()
                            .getSize() - 1));
        }
    }

    private void drawRect()
    {
        // Inset by half the stroke so the 4 px line lies fully inside the 400x200 image: the frame
        // spans 2 to 398 across and 2 to 198 down.
        graphics.drawRoundRect(STROKE_WIDTH / 2, STROKE_WIDTH / 2, WIDTH - STROKE_WIDTH, HEIGHT - STROKE_WIDTH,
                        ROUND, ROUND);
        graphics.dispose();
    }

    private String buildDateLine(final EntityDTO signedData)
    {
        final Date from = signedData.getAsDateTime("from_date_time");
        final Date to = signedData.getAsDateTime("to_date_time");
        // Each %td, %tm and %tY consumes its own argument, so each date is passed three times to
        // print day.month.year for both ends of the range.
        return String.format(DATE_LINE_TEXT_FORMAT, from, from, from, to, to, to);
    }

}
