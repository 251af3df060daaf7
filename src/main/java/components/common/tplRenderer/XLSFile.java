package components.common.tplRenderer;

import components.base.utils.StringUtils;
import components.common.templates.FieldReader;
import components.common.templates.FieldRenderer;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Spreadsheet of the template's fields (Apache POI): the first row of the first sheet holds the field names.
 * Output goes into a loaded template body (appended below its rows) or a new workbook (OOXML when poi-ooxml is
 * on the classpath, else the binary Excel format).
 */
public class XLSFile extends FieldReader implements IORenderer
{
	private Workbook inBook;
	private Sheet inSheet;
	private int inRow;
	private Workbook templateBody;
	private Workbook outBook;
	private Sheet outSheet;
	private OutputStream out;
	private boolean ownOut;
	private final Map<String, CellStyle> styles = new HashMap<>();

	public static XLSFile loadDefinition(String path) throws XMLStreamException, IOException
	{
		return (XLSFile) FieldRenderer.loadDefinition(path, XLSFile.class);
	}

	/** a new empty workbook */
	static Workbook newWorkbook()
	{
		return new XSSFWorkbook();
	}

	/** loads a workbook whose first sheet the output is appended to */
	public void loadTemplateBody(String path) throws IOException
	{
		try (InputStream in = new FileInputStream(path))
		{
			// Becomes the output workbook, and closeOut writes and closes it, so one loaded body
			// serves one output.
			templateBody = WorkbookFactory.create(in);
		}
	}

	@Override
	public void openIn(InputStream in) throws IOException
	{
		inBook = WorkbookFactory.create(in);
		inSheet = inBook.getSheetAt(0);
		// Row 0 is the header row, so readRow returns it first.
		inRow = 0;
	}

	/** continues reading the input of another spreadsheet whose header was read already */
	public void copyInput(XLSFile in)
	{
		inBook = in.inBook;
		inSheet = in.inSheet;
		inRow = in.inRow;
		header = in.header;
		// Both objects share one workbook, so closeIn on either closes it for both.
		line = in.line;
	}

	@Override
	protected List<String> readRow() throws IOException
	{
		if (inRow > inSheet.getLastRowNum())
		{
			// Missing rows before the last give an empty list, not the end of the input.
			return null;
		}
		Row row = inSheet.getRow(inRow++);
		List<String> values = new ArrayList<>();
		DataFormatter formatter = new DataFormatter();
		// getLastCellNum is one past the last cell, or -1 for an empty row, so the loop then adds
		// nothing.
		for (int i = 0; row != null && i < row.getLastCellNum(); i++)
		{
			// DataFormatter gives the cell text as displayed, and "" for a missing cell.
			values.add(formatter.formatCellValue(row.getCell(i)));
		}
		return values;
	}

	@Override
	public void closeIn() throws IOException
	{
		inBook.close();
	}

	@Override
	public void openOut(String path) throws IOException
	{
		openOut(new FileOutputStream(path));
		// Set after the call because openOut(OutputStream) resets it to false.
		ownOut = true;
	}

	/** starts the sheet (named by the report name) with the row of field names, unless a template body is loaded */
	@Override
	public void openOut(OutputStream out) throws IOException
	{
		this.out = out;
		ownOut = false;
		// A template body gets no header row; the lines go below its existing rows.
		if (templateBody != null)
		{
			outBook = templateBody;
			outSheet = outBook.getSheetAt(0);
			return;
		}
		outBook = newWorkbook();
		// createSafeSheetName replaces characters not allowed in sheet names and cuts the name to
		// 31 characters.
		outSheet = outBook.createSheet(WorkbookUtil.createSafeSheetName(StringUtils.isNullOrEmpty(reportName) ? "Report" : reportName)); //$NON-NLS-1$
		Row row = outSheet.createRow(0);
		for (int i = 0; i < fields.size(); i++)
		{
			row.createCell(i).setCellValue(fields.get(i).getName());
		}
	}

	@Override
	public void renderLine() throws IOException
	{
		renderLine(null);
	}

	/** writes a row, its font in the color (POI color name, e.g. "DARK BLUE") */
	@Override
	public void renderLine(String color) throws IOException
	{
		// getLastRowNum cannot tell an empty sheet from one with a single row, so the physical row
		// count decides whether to start at row 0.
		Row row = outSheet.createRow(outSheet.getPhysicalNumberOfRows() == 0 ? 0 : outSheet.getLastRowNum() + 1);
		for (int i = 0; i < fields.size(); i++)
		{
			RenderField f = fields.get(i);
			Cell cell = row.createCell(i);
			// An unset number (empty text) falls through to an empty text cell. Set numbers go in
			// raw, without the field's format.
			if (f.getValue() instanceof Number && !f.get().isEmpty())
			{
				cell.setCellValue(((Number) f.getValue()).doubleValue());
			}
			else if (f.getType() == FieldTypes.Long && f.get().matches("-?\\d+")) //$NON-NLS-1$
			{
				cell.setCellValue(Double.parseDouble(f.get()));
			}
			else
			{
				cell.setCellValue(f.get());
			}
			if (color != null)
			{
				cell.setCellStyle(style(color));
			}
		}
	}

	private CellStyle style(String color)
	{
		// One style per color string, since a workbook holds a limited number of cell styles.
		CellStyle style = styles.get(color);
		if (style == null)
		{
			Font font = outBook.createFont();
			// "dark blue" becomes DARK_BLUE; an unknown name makes valueOf throw
			// IllegalArgumentException.
			font.setColor(IndexedColors.valueOf(color.trim().toUpperCase().replace(' ', '_')).getIndex());
			style = outBook.createCellStyle();
			style.setFont(font);
			// Keyed by the color as given, so "red" and "RED" get separate styles.
			styles.put(color, style);
		}
		return style;
	}

	/** writes the workbook; closes the output when it was opened by path */
	@Override
	public void closeOut() throws IOException
	{
		outBook.write(out);
		outBook.close();
		if (ownOut)
		{
			out.close();
		}
		else
		{
			out.flush();
		}
	}
}
