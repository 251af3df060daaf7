/*
 * One XML field definition drives both a CSVFile and an HTMLTable. For each item the test clears
 * the field values, fills them from the item and from an owner item under the owner prefix, and
 * renders one line; the CSV output is then read back into an Item. HTMLDoc is checked apart,
 * filling placeholders once per item and appending each result.
 */
package components.common.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Field templates render a row per item into CSV and HTML, read CSV back into objects, and fill placeholders. */
class TemplateRenderTest
{
	/**
	 * Only color is private, reachable through getColor and setColor, and the test expects it
	 * rendered and read back like the public fields.
	 */
	public static class Item
	{
		public String name;
		public int level;
		private String color;

		public String getColor()
		{
			return color;
		}

		public void setColor(String color)
		{
			this.color = color;
		}
	}

	private static Item item(String name, int level, String color)
	{
		Item i = new Item();
		i.name = name;
		i.level = level;
		i.color = color;
		return i;
	}

	private static String definition(Path dir) throws Exception
	{
		Path p = dir.resolve("Items.xml");
		// Owner reads the name of whatever was filled under the owner prefix, and Level is
		// declared Long while Item.level is an int.
		Files.write(p, ("<template version=\"1.0\"><field name=\"Name\" source=\"name\"/>"
				+ "<field name=\"Level\" source=\"level\" type=\"Long\"/><field name=\"Color\" source=\"color\"/>"
				+ "<field name=\"Owner\" source=\"name\" prefix=\"owner\"/></template>").getBytes(StandardCharsets.UTF_8));
		return p.toString();
	}

	@Test
	void rendersRowPerItem(@TempDir Path dir) throws Exception
	{
		String def = definition(dir);
		CSVFile csv = CSVFile.loadDefinition(def);
		HTMLTable table = HTMLTable.loadDefinition(def);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		csv.openOut(out);
		// With the string writer on, the table renders into a string that getString returns.
		table.setStringWriter(true);
		table.open("");
		table.renderTableStart("");
		table.renderTableHeader();
		for (Item i : new Item[] { item("K1", 40, "black"), item("C;2", 7, "cyan") })
		{
			for (FieldRenderer r : new FieldRenderer[] { csv, table })
			{
				r.clearFieldValues();
				r.fillFieldValues(i, null);
				// The owner item fills only the prefixed Owner field, so every row shows Ann
				// there.
				r.fillFieldValues(item("Ann", 0, ""), "owner");
			}
			csv.renderLine();
			table.renderTableLine();
		}
		csv.closeOut();
		table.renderTableEnd();
		table.close();

		// Fields are separated by semicolons with CRLF line ends, and C;2 is quoted because it
		// contains the separator.
		assertEquals("Name;Level;Color;Owner\r\nK1;40;black;Ann\r\n\"C;2\";7;cyan;Ann\r\n", out.toString("UTF-8"));
		// HTML needs no quoting, so C;2 appears as it is.
		assertEquals("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\"><tr><th>Name</th><th>Level</th><th>Color</th><th>Owner</th></tr>"
				+ "<tr><td>K1</td><td>40</td><td>black</td><td>Ann</td></tr><tr><td>C;2</td><td>7</td><td>cyan</td><td>Ann</td></tr></table>",
				table.getString());

		CSVFile in = CSVFile.loadDefinition(def);
		in.openIn(new ByteArrayInputStream(out.toByteArray()));
		in.readHeader();
		// The header line equals the definition's field names.
		assertTrue(in.matchesDefinition());
		assertTrue(in.readLine());
		// The second readLine moves to the C;2 row, whose values getFieldValues then copies into
		// read, turning 7 back into an int.
		assertTrue(in.readLine());
		Item read = new Item();
		in.getFieldValues(read, null);
		assertEquals("C;2", read.name);
		assertEquals(7, read.level);
		assertEquals("cyan", read.getColor());

		// a quoted value with a line break is read as one value of its row
		in.openIn(new ByteArrayInputStream("Name;Level;Color;Owner\r\n\"K\r\n1\";40;black;Ann\r\nC2;7;cyan;Ann\r\n".getBytes(StandardCharsets.UTF_8)));
		in.readHeader();
		assertTrue(in.readLine());
		in.getFieldValues(read, null);
		// The CRLF inside the quotes comes back as a single line feed.
		assertEquals("K\n1", read.name);
		assertEquals(40, read.level);
		assertTrue(in.readLine());
		in.getFieldValues(read, null);
		// The row after the multi-line value is still read as its own row.
		assertEquals("C2", read.name);
	}

	@Test
	void docFillsPlaceholders() throws Exception
	{
		HTMLDoc line = new HTMLDoc();
		line.setTemplate("<li>${name} (${owner.name})</li>");
		for (String n : new String[] { "K1", "C2" })
		{
			line.clearFieldValues();
			line.fillFieldValues(item(n, 1, ""), "");
			line.fillFieldValues(item("Ann", 0, ""), "owner");
			// Each parseTemplate call appends the filled template to the parsed result, and
			// ${owner.name} takes its value from the item filled under the owner prefix.
			line.parseTemplate();
		}
		assertEquals("<li>K1 (Ann)</li><li>C2 (Ann)</li>", line.getParsed());
	}
}
