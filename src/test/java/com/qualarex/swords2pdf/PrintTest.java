/*
 * Runs Main's print commands against StubPrinter services. Each test gets printers named Office1,
 * Office3 and Office and an output folder through system properties, then counts the files that
 * appear there by printer name and suffix. The properties are cleared afterwards so they cannot
 * reach other test classes in the same JVM.
 */
package com.qualarex.swords2pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The print commands, against the printer stand-in in stubs/.
 */
public class PrintTest extends Swords2PDFTestBase {
	private File g_printed;

	@Before
	public void printers() throws Exception {
		g_printed = tmp.newFolder("printed");
		System.setProperty("stubprinter.folder", g_printed.getPath());
		System.setProperty("stubprinter.names", "Office1,Office3,Office");
	}

	@After
	public void noPrinters() {
		System.clearProperty("stubprinter.names");
		System.clearProperty("stubprinter.folder");
	}

	private List<String> printed(String i_printer, String i_suffix) {
		List<String> r_files = new ArrayList<String>();
		for (String t_name : g_printed.list()) {
			// The underscore after the name keeps printers apart: Office1_J_page1_one-sided.png
			// starts with Office1_ but not with Office_, so printed("Office", "") counts only the
			// printer named exactly Office.
			if (t_name.startsWith(i_printer + "_") && t_name.endsWith(i_suffix)) {
				r_files.add(t_name);
			}
		}
		return r_files;
	}

	@Test
	public void printDecryptsAMergedPDFAndPrintsToTheOtherTrays() throws Exception {
		blankPdf("a.pdf", 2);
		write("list.csv", "merged.pdf\na.pdf\n");
		Main.main(new String[] { "merge", "list.csv", "-c=" + tmp.getRoot() });
		Main.main(new String[] { "print", tmp.getRoot() + "/merged.pdf", "Office1" });
		// The one-sided suffix shows that the print command requested no Sides value for the two
		// merged pages.
		assertEquals(2, printed("Office1", "_one-sided.png").size());
		assertEquals(2, printed("Office3", "_one-sided.png").size());
		assertEquals(0, printed("Office", "").size());
	}

	@Test
	public void print1PrintsEachPageToTheNamedPrinterAndItsTrays() throws Exception {
		Main.main(new String[] { "print1", blankPdf("a.pdf", 3).getPath(), "Office1" });
		assertEquals(3, printed("Office1", ".png").size());
		assertEquals(3, printed("Office3", ".png").size());
		assertEquals(0, printed("Office", "").size());
	}

	@Test
	public void print2SendsTheBytesUnchanged() throws Exception {
		File t_pdf = blankPdf("a.pdf", 1);
		Main.main(new String[] { "print2", t_pdf.getPath(), "Office" });
		// The file is sent to Office, yet the raw copy is expected under Office1 as a .prn file,
		// compared byte for byte below.
		List<String> t_files = printed("Office1", ".prn");
		assertEquals(1, t_files.size());
		assertArrayEquals(Files.readAllBytes(t_pdf.toPath()), Files.readAllBytes(new File(g_printed, t_files.get(0)).toPath()));
	}

	@Test
	public void duplexPrintsEachPageWithItsSides() throws Exception {
		File t_pdf = blankPdf("a.pdf", 2);
		Main.main(new String[] { "duplexlong", t_pdf.getPath(), "Office" });
		Main.main(new String[] { "duplexshort", t_pdf.getPath(), "Office3" });
		assertEquals(2, printed("Office", "_two-sided-long-edge.png").size());
		assertEquals(2, printed("Office3", "_two-sided-short-edge.png").size());
		// Four files in all, two pages per job, means neither command printed anywhere else.
		assertEquals(4, g_printed.list().length);
	}

	@Test
	public void aNameThatMatchesNoPrinterPrintsNothing() throws Exception {
		File t_pdf = blankPdf("a.pdf", 1);
		Main.main(new String[] { "print", t_pdf.getPath(), "Nobody1" });
		Main.main(new String[] { "print1", t_pdf.getPath(), "Nobody1" });
		assertEquals(0, g_printed.list().length);
	}
}
