/*
 * Gives each test a new TemporaryFolder and Main's static fields set back by reflection, plus
 * helpers to write text files, build blank PDFs and extract PDF text. XSLT turns a root Document
 * into one A4 page reading Dear and its Name, adding an external graphic only when an Image child
 * exists.
 */
package com.qualarex.swords2pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Shared files for the tests: each test starts from Main's first static state, in a new temporary folder.
 */
public abstract class Swords2PDFTestBase {
	static final String XSLT = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
			+ " xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><xsl:template match=\"/Document\"><fo:root>"
			+ "<fo:layout-master-set><fo:simple-page-master master-name=\"A4\" page-height=\"297mm\" page-width=\"210mm\""
			+ " margin=\"20mm\"><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
			+ "<fo:page-sequence master-reference=\"A4\"><fo:flow flow-name=\"xsl-region-body\">"
			+ "<fo:block>Dear <xsl:value-of select=\"Name\"/></fo:block><xsl:if test=\"Image\"><fo:block>"
			+ "<fo:external-graphic src=\"{Image}\"/></fo:block></xsl:if></fo:flow></fo:page-sequence></fo:root>"
			+ "</xsl:template></xsl:stylesheet>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Main keeps its flags and folders in static fields that outlive a test, so without this one
	 * test's error or folder would leak into the next; subclasses also call it mid-test.
	 */
	@Before
	public void resetMain() throws Exception {
		setStatic("g_deleteXML", true);
		setStatic("g_error", false);
		setStatic("g_duplex", "");
		setStatic("g_currentFolder", "");
		setStatic("g_imageFolder", "");
	}

	private static void setStatic(String i_name, Object i_value) throws Exception {
		// getDeclaredField throws NoSuchFieldException if Main has no field of that name, and null
		// is the target because the fields are static.
		Field t_field = Main.class.getDeclaredField(i_name);
		t_field.setAccessible(true);
		t_field.set(null, i_value);
	}

	File write(String i_name, String i_text) throws Exception {
		File r_file = new File(tmp.getRoot(), i_name);
		FileOutputStream t_out = new FileOutputStream(r_file);
		t_out.write(i_text.getBytes("UTF-8"));
		t_out.close();
		return r_file;
	}

	File blankPdf(String i_name, int i_pages) throws Exception {
		File r_file = new File(tmp.getRoot(), i_name);
		PDDocument t_doc = new PDDocument();
		for (int i = 0; i < i_pages; i++) {
			t_doc.addPage(new PDPage());
		}
		t_doc.save(r_file.getPath());
		t_doc.close();
		return r_file;
	}

	static String text(PDDocument i_doc) throws Exception {
		return new PDFTextStripper().getText(i_doc);
	}
}
