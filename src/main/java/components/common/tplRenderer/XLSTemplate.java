package components.common.tplRenderer;

import components.common.templates.TemplateParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Spreadsheet of blocks (e.g. labels) from a template workbook: the rows of its first sheet form the block, text
 * cells may hold placeholders {@code ${sourceField}} / {@code ${prefix.sourceField}}. Each
 * {@link #renderTemplate(int)} writes the block filled with the current values below the previous ones.
 */
public class XLSTemplate extends TemplateParser
{
	private Workbook book;
	private Sheet sheet;
	private int blockRows;
	/** cells of the block: row, column, height, style and value */
	private final List<Object[]> cells = new ArrayList<>();
	private String outPath;

	/** loads the template workbook and takes its first sheet's rows as the block */
	@Override
	public void loadTemplateBody(String path) throws IOException
	{
		tplPath = path;
		try (InputStream in = new FileInputStream(path))
		{
			book = WorkbookFactory.create(in);
		}
		sheet = book.getSheetAt(0);
		// The block height counts empty rows above the last row too.
		blockRows = sheet.getLastRowNum() + 1;
		for (int r = 0; r < blockRows; r++)
		{
			Row row = sheet.getRow(r);
			for (int c = 0; row != null && c < row.getLastCellNum(); c++)
			{
				Cell cell = row.getCell(c);
				if (cell != null)
				{
					// Only numeric cells keep a number; every other cell, formulas and dates
					// included, is kept as text and searched for placeholders.
					Object value = cell.getCellType() == CellType.NUMERIC ? (Object) cell.getNumericCellValue() : cell.toString();
					if (value instanceof String)
					{
						addFields((String) value);
					}
					cells.add(new Object[] { r, c, row.getHeight(), cell.getCellStyle(), value });
				}
			}
		}
		// Removed after collecting, so the sheet starts empty and block 1 lands at the top; the
		// styles stay in the workbook.
		for (int r = blockRows - 1; r >= 0; r--)
		{
			if (sheet.getRow(r) != null)
			{
				sheet.removeRow(sheet.getRow(r));
			}
		}
	}

	/** sets the file the blocks are written to on {@link #close()} */
	public void open(String path)
	{
		outPath = path;
	}

	/** writes the block filled with the current values as block number index (from 1) */
	public void renderTemplate(int index)
	{
		// For example, with 5 block rows, block 3 fills rows 10 to 14.
		int offset = (index - 1) * blockRows;
		for (Object[] c : cells)
		{
			int r = offset + (Integer) c[0];
			Row row = sheet.getRow(r) != null ? sheet.getRow(r) : sheet.createRow(r);
			row.setHeight((Short) c[2]);
			Cell cell = row.createCell((Integer) c[1]);
			cell.setCellStyle((CellStyle) c[3]);
			if (c[4] instanceof Double)
			{
				cell.setCellValue((Double) c[4]);
			}
			else
			{
				// Parsed again for each block, with the current values.
				cell.setCellValue(parseTemplate((String) c[4]));
			}
		}
	}

	/** writes the workbook to the opened file */
	public void close() throws IOException
	{
		// open() must set outPath first.
		try (OutputStream out = new FileOutputStream(outPath))
		{
			book.write(out);
		}
		book.close();
	}
}
