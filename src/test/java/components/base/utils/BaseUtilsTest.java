/*
 * Checks file helpers on real files under a temporary folder. ZipUtils packs a tree plainly or
 * with an AES key and unpacks it, refusing entries that leave the target and keeping existing
 * files unless overwriting is asked for, while StringUtils, PathUtils, FileUtils and FileSplitter
 * are checked on fixed inputs. sourceTree builds the small tree that most tests pack.
 */
package components.base.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseUtilsTest
{
	@TempDir
	Path tmp;

	/**
	 * Creates src/a.xml and src/sub/b.bin, whose bytes include 0 and 255 so binary content is
	 * checked, and returns the src folder.
	 */
	private Path sourceTree() throws Exception
	{
		Path src = Files.createDirectories(tmp.resolve("src/sub"));
		Files.writeString(tmp.resolve("src/a.xml"), "<a/>");
		Files.write(src.resolve("b.bin"), new byte[] { 0, 1, 2, (byte) 255 });
		return tmp.resolve("src");
	}

	@Test
	void zipRoundTripKeepsTreeAndContent() throws Exception
	{
		// Entries are stored relative to src, since the unpacked file lands at out/a.xml rather
		// than under out/src.
		ZipUtils.zipDir(tmp.resolve("plain.zip").toString(), sourceTree().toString());
		// The last argument false keeps existing files, which only matters in
		// unzipWithoutOverwriteKeepsExistingFiles; out is empty here.
		ZipUtils.unzipArchive(tmp.resolve("plain.zip").toString(), tmp.resolve("out").toString(), false);
		assertEquals("<a/>", Files.readString(tmp.resolve("out/a.xml")));
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, Files.readAllBytes(tmp.resolve("out/sub/b.bin")));
	}

	@Test
	void aesZipNeedsTheSameKey() throws Exception
	{
		SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
		String archive = tmp.resolve("crypt.zip").toString();
		ZipUtils.zipDir(archive, sourceTree().toString(), key);
		try (InputStream in = new FileInputStream(archive))
		{
			assertEquals(8, ZipUtils.unzipArchive(in, tmp.resolve("out").toString(), key));
		}
		assertEquals("<a/>", Files.readString(tmp.resolve("out/a.xml")));
		// ISO-8859-1 maps each byte to one character, so this scans the raw archive bytes and
		// shows the entry name is not stored as plain text.
		assertFalse(Files.readString(Path.of(archive), StandardCharsets.ISO_8859_1).contains("a.xml"));
		try (InputStream in = new FileInputStream(archive))
		{
			ZipUtils.unzipArchive(in, tmp.resolve("wrong").toString(), new SecretKeySpec("fedcba9876543210".getBytes(), "AES"));
		}
		catch (Exception e)
		{
			// a wrong key may also fail the padding check
		}
		// Whether the wrong key throws or decodes garbage, no a.xml may appear in the wrong
		// folder.
		assertFalse(Files.exists(tmp.resolve("wrong/a.xml")));
	}

	@Test
	void unzipRefusesEntriesOutsideTarget() throws Exception
	{
		Path bad = tmp.resolve("bad.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bad.toFile())))
		{
			// An entry named with .. would resolve to tmp/evil.txt, outside the out folder.
			zip.putNextEntry(new ZipEntry("../evil.txt"));
			zip.write(1);
		}
		// Must fail even with overwriting on, and the check after it shows nothing was written
		// outside the target.
		assertThrows(Exception.class, () -> ZipUtils.unzipArchive(bad.toString(), tmp.resolve("out").toString(), true));
		assertFalse(Files.exists(tmp.resolve("evil.txt")));
	}

	@Test
	void unzipWithoutOverwriteKeepsExistingFiles() throws Exception
	{
		ZipUtils.zipDir(tmp.resolve("a.zip").toString(), sourceTree().toString());
		Files.createDirectories(tmp.resolve("out"));
		Files.writeString(tmp.resolve("out/a.xml"), "mine");
		// Without overwrite the hand-written file survives; the second call with true replaces it
		// with the archived content.
		ZipUtils.unzipArchive(tmp.resolve("a.zip").toString(), tmp.resolve("out").toString(), false);
		assertEquals("mine", Files.readString(tmp.resolve("out/a.xml")));
		ZipUtils.unzipArchive(tmp.resolve("a.zip").toString(), tmp.resolve("out").toString(), true);
		assertEquals("<a/>", Files.readString(tmp.resolve("out/a.xml")));
	}

	@Test
	void stringNullEmptyRules()
	{
		assertTrue(StringUtils.isNullOrEmpty(null));
		assertTrue(StringUtils.isNullOrEmpty(""));
		// isNullOrEmpty treats only null and the empty string as empty, while isNullOrEmpty0 also
		// counts the string 0, but not 10.
		assertFalse(StringUtils.isNullOrEmpty(" "));
		assertFalse(StringUtils.isNullOrEmpty("0"));
		assertTrue(StringUtils.isNullOrEmpty0("0"));
		assertTrue(StringUtils.isNullOrEmpty0(null));
		assertFalse(StringUtils.isNullOrEmpty0("10"));
		// removeLastChar drops the separator only when the string ends with it, and otherwise
		// returns the string unchanged.
		assertEquals("a,b", StringUtils.removeLastChar("a,b,", ","));
		assertEquals("a,b", StringUtils.removeLastChar("a,b", ","));
	}

	@Test
	void versionsCompareNumerically()
	{
		// Segments compare as numbers, so 10 beats 9 where text order would not; 2.1 against 2.1.1
		// and 3.0 against 3.0.0 behave as if a missing segment were 0.
		assertTrue(StringUtils.compareVersionStrings("1.10.0", "1.9.5") > 0);
		assertTrue(StringUtils.compareVersionStrings("2.1", "2.1.1") < 0);
		assertEquals(0, StringUtils.compareVersionStrings("3.0", "3.0.0"));
	}

	@Test
	void pathHelpers() throws Exception
	{
		// The extension is what follows the last dot of the file name, so the dot in the folder
		// x.d is ignored and README has none; PathUtils keeps the folder, FileUtils returns the
		// bare name.
		assertEquals("xlsx", PathUtils.getFileExtension("/x/report.v2.xlsx"));
		assertEquals("", PathUtils.getFileExtension("/x.d/README"));
		assertEquals("/x.d/report", PathUtils.getFileWithoutExtension("/x.d/report.csv"));
		assertEquals("/x.d/README", PathUtils.getFileWithoutExtension("/x.d/README"));
		assertEquals("report", FileUtils.getFileNameWithoutExtension("/x/report.csv"));
		Path src = sourceTree();
		// Deleting with true removes the tree including its non-empty subfolder.
		assertTrue(PathUtils.delete(src.toString(), true));
		assertFalse(Files.exists(src));
	}

	@Test
	void limitedRewriteStopsAtLimitAndSplitPartsJoinBack() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 100 input bytes with a limit of 30 yield exactly 30 output bytes.
		FileUtils.rewriteLimited(new java.io.ByteArrayInputStream(new byte[100]), out, 30);
		assertEquals(30, out.size());

		byte[] data = new byte[25];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		Path file = Files.write(tmp.resolve("big.zip"), data);
		assertTrue(FileSplitter.needsSplitting(file.toString(), 10));
		// 25 bytes at a limit of 10 give three parts, whose contents joined in list order equal
		// the original.
		List<String> parts = FileSplitter.splitFile(file.toString(), 10);
		assertEquals(3, parts.size());
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (String part : parts) joined.write(Files.readAllBytes(Path.of(part)));
		assertArrayEquals(data, joined.toByteArray());
	}
}
