/*
 * Builds Word tables with WordEngine, fills and merges their header cells, then reparses the
 * engine's saved bytes with XWPFDocument, so the checks read the serialized document and not the
 * objects in memory. The second test checks that merging a cell again overwrites its vMerge mark
 * instead of adding another.
 */
package ru.ip.server.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.junit.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

public class WordEngineTest {

    @Test
    public void tableWithTwoRowHeaderAndMergedCellsSurvivesSaving() throws Exception {
        WordEngine engine = new WordEngine();
        XWPFTable table = engine.createTable(1, 1, 2);
        // Without a row index the header goes into row 0; the empty strings fill the cells that
        // the merges below cover, so both header rows keep six cells.
        WordEngine.fillTableHeader(table, Arrays.asList("N", "Group A", "", "Group B", "", "Note"), null, ParagraphAlignment.CENTER);
        WordEngine.fillTableHeader(table, 1, Arrays.asList("", "a1", "a2", "b1", "b2", ""), null, ParagraphAlignment.CENTER);
        WordEngine.mergeCellVertically(table, 0, 0, 1);
        WordEngine.mergeCellVertically(table, 5, 0, 1);
        // two merges in one row: the second must still find its cells by the original indexes
        WordEngine.mergeCellHorizontally(table, 0, 1, 2);
        WordEngine.mergeCellHorizontally(table.getRow(0), 3, 4);

        // Row 0 still has six cells after reading back, so merging only marks cells and removes
        // none.
        XWPFDocument saved = new XWPFDocument(new ByteArrayInputStream(engine.getByteArrayOutputStream().toByteArray()));
        XWPFTable t = saved.getTables().get(0);

        assertEquals(2, t.getNumberOfRows());
        assertEquals(6, t.getRow(0).getTableCells().size());
        assertEquals("Group B", t.getRow(0).getCell(3).getText());
        assertEquals("b2", t.getRow(1).getCell(4).getText());
        assertTrue(t.getRow(0).getCell(1).getParagraphs().get(0).getRuns().get(0).isBold());
        assertEquals(ParagraphAlignment.CENTER, t.getRow(1).getCell(1).getParagraphs().get(0).getAlignment());
        assertEquals(2, t.getTopBorderSize());

        assertEquals(STMerge.RESTART, hMerge(t.getRow(0).getCell(1)));
        assertEquals(STMerge.CONTINUE, hMerge(t.getRow(0).getCell(2)));
        assertEquals(STMerge.RESTART, hMerge(t.getRow(0).getCell(3)));
        assertEquals(STMerge.CONTINUE, hMerge(t.getRow(0).getCell(4)));
        assertFalse(tcPr(t.getRow(0).getCell(5)).isSetHMerge());
        assertEquals(STMerge.RESTART, vMerge(t.getRow(0).getCell(0)));
        assertEquals(STMerge.CONTINUE, vMerge(t.getRow(1).getCell(0)));
        assertEquals(STMerge.CONTINUE, vMerge(t.getRow(1).getCell(5)));
        // A cell outside every merge gets no tcPr at all, even though its paragraph is centred.
        assertFalse(t.getRow(1).getCell(1).getCTTc().isSetTcPr());
    }

    @Test
    public void mergingAgainChangesTheMarksInPlace() {
        XWPFTable table = new WordEngine().createTable(3, 2, 2);
        WordEngine.mergeCellVertically(table, 0, 0, 1);
        // The second merge starts at row 1, which the first merge marked CONTINUE, so row 1 must
        // end up RESTART.
        WordEngine.mergeCellVertically(table, 0, 1, 2);

        assertEquals(STMerge.RESTART, vMerge(table.getRow(0).getCell(0)));
        assertEquals(STMerge.RESTART, vMerge(table.getRow(1).getCell(0)));
        assertEquals(STMerge.CONTINUE, vMerge(table.getRow(2).getCell(0)));
        // Counts vMerge in the properties' XML: split with limit -1 keeps trailing empty pieces,
        // so one element gives two pieces and a count of 1.
        assertEquals(1, tcPr(table.getRow(1).getCell(0)).xmlText().split("vMerge", -1).length - 1);
    }

    /**
     * These helpers assume the cell has properties and, for hMerge and vMerge, that the mark is
     * set.
     */
    private static CTTcPr tcPr(XWPFTableCell cell) {
        return cell.getCTTc().getTcPr();
    }

    private static STMerge.Enum hMerge(XWPFTableCell cell) {
        return tcPr(cell).getHMerge().getVal();
    }

    private static STMerge.Enum vMerge(XWPFTableCell cell) {
        return tcPr(cell).getVMerge().getVal();
    }
}
