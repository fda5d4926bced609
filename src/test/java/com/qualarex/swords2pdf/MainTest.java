/*
 * Runs Main.main end to end with its command words and argument forms, and checks what each run
 * leaves behind: PDFs read back with PDFBox, a QR code PNG decoded with ZXing, captured output or
 * log messages, and whether the input XML is deleted, kept, or left under its name plus err.
 * Inputs go into the base class's temporary folder, and Main's static fields are reset before
 * every test, so no test sees state that another left in those fields. The last test calls three
 * of Main's static helpers directly.
 */
package com.qualarex.swords2pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.w3c.dom.Element;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class MainTest extends Swords2PDFTestBase {

	@Test
	public void usageWithoutArgumentsOrWithoutAllThreeFiles() throws Exception {
		// System.out is swapped for a buffer so the usage text can be searched, and the finally
		// restores it even when an assertion fails.
		PrintStream t_out = System.out;
		ByteArrayOutputStream t_bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(t_bytes, true));
		try {
			Main.main(new String[0]);
			assertTrue(t_bytes.toString().contains("java -jar Swords2PDF.jar qrcode URL size image_name.png"));
			// Emptying the buffer leaves the second check with only the two-argument call's
			// output.
			t_bytes.reset();
			Main.main(new String[] { "a.xml", "b.xslt" });
			assertTrue(t_bytes.toString().contains("java -jar Swords2PDF.jar merge csv_filename"));
		} finally {
			System.setOut(t_out);
		}
	}

	@Test
	public void convertMergesEveryDocumentWithItsQRCodeAndDeletesTheXML() throws Exception {
		// pay.png is never written here. The first Document names it as both Image and QRImageFile
		// beside a QRPayCode URL, and the checks below expect one image on page one and the file
		// to be gone afterwards.
		File t_qr = new File(tmp.getRoot(), "pay.png");
		File t_xml = write("in.xml", "<Documents>\n<Document>\n<Name>Alice</Name>\n<Image>" + t_qr + "</Image>\n"
				+ "<QRImageFile>" + t_qr + "</QRImageFile>\n<QRPayCode>https://example.com/pay</QRPayCode>\n</Document>\n"
				+ "<Document><Name>Bob</Name></Document>\n</Documents>\n");
		File t_pdf = new File(tmp.getRoot(), "out.pdf");
		Main.main(new String[] { t_xml.getPath(), write("doc.xslt", XSLT).getPath(), t_pdf.getPath() });
		PDDocument t_doc = PDDocument.load(t_pdf);
		try {
			// The stylesheet matches only a root Document, so two pages bearing both names mean
			// each Document inside Documents is transformed on its own and the results are joined
			// in order.
			assertEquals(2, t_doc.getNumberOfPages());
			String t_text = text(t_doc);
			// If Bob's greeting were missing, its index would be -1, and the comparison would fail
			// even with Alice present.
			assertTrue(t_text, t_text.indexOf("Dear Alice") >= 0 && t_text.indexOf("Dear Alice") < t_text.indexOf("Dear Bob"));
			PDPage t_page = (PDPage) t_doc.getDocumentCatalog().getAllPages().get(0);
			assertEquals(1, t_page.getResources().getImages().size());
		} finally {
			t_doc.close();
		}
		assertFalse(t_xml.exists());
		assertFalse(t_qr.exists());
	}

	@Test
	public void duplexPadsEachDocumentAnd911KeepsTheXML() throws Exception {
		File t_xml = write("in.xml", "<Document><Name>Carol</Name></Document>\n");
		File t_pdf = new File(tmp.getRoot(), "out.pdf");
		// One Document makes one page, so the expected count of two shows -d=duplex padding each
		// document to an even count; 911 is the argument that keeps the XML.
		Main.main(new String[] { t_xml.getPath(), write("doc.xslt", XSLT).getPath(), t_pdf.getPath(), "-d=duplex", "911" });
		PDDocument t_doc = PDDocument.load(t_pdf);
		assertEquals(2, t_doc.getNumberOfPages());
		t_doc.close();
		assertTrue(t_xml.exists());
	}

	@Test
	public void convertKeepsTheXMLAsErrWhenTheStylesheetIsEmptyOrMissing() throws Exception {
		for (String t_xsl : new String[] { write("empty.xslt", "").getPath(), tmp.getRoot() + "/missing.xslt" }) {
			// The @Before reset runs once per test, so it is repeated here to start the second
			// round from the same static state as the first.
			resetMain();
			File t_xml = write("in.xml", "<Document><Name>Dave</Name></Document>\n");
			Main.main(new String[] { t_xml.getPath(), t_xsl, tmp.getRoot() + "/out.pdf" });
			assertFalse(t_xml.exists());
			// delete returns true only if the err file existed, and removing it stops round one's
			// file from passing round two's check.
			assertTrue(t_xsl, new File(t_xml.getPath() + "err").delete());
		}
	}

	@Test
	public void fopErrorEventIsLoggedAndKeepsTheXMLAsErr() throws Exception {
		final StringBuilder t_log = new StringBuilder();
		Handler t_handler = new Handler() {
			public void publish(LogRecord i_record) {
				t_log.append(i_record.getMessage()).append('\n');
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger.getLogger("com.sanderson.Swords2PDF").addHandler(t_handler);
		try {
			File t_xml = write("in.xml", "<Document>\n<Name>Fay</Name>\n<Image>no-such-image.png</Image>\n</Document>\n");
			Main.main(new String[] { t_xml.getPath(), write("doc.xslt", XSLT).getPath(), tmp.getRoot() + "/out.pdf" });
			assertTrue(new File(t_xml.getPath() + "err").exists());
			assertTrue(t_log.toString(), t_log.indexOf("[FOP ERROR ]") >= 0);
		} finally {
			// Loggers live for the whole JVM, so the handler is removed here; otherwise it would
			// keep collecting later tests' messages.
			Logger.getLogger("com.sanderson.Swords2PDF").removeHandler(t_handler);
		}
	}

	@Test
	public void singleWritesThePDFFromRelativeNames() throws Exception {
		write("one.xml", "<Document><Name>Erin</Name></Document>");
		write("doc.xslt", XSLT);
		Main.main(new String[] { "single", "one.xml", "doc.xslt", "single.pdf", "-c=" + tmp.getRoot() });
		PDDocument t_doc = PDDocument.load(new File(tmp.getRoot(), "single.pdf"));
		assertTrue(text(t_doc).contains("Dear Erin"));
		t_doc.close();
	}

	@Test
	public void mergeJoinsTheListedPDFsIntoAnEncryptedPrintablePDF() throws Exception {
		blankPdf("a.pdf", 1);
		File t_b = blankPdf("b.pdf", 2);
		// The first CSV line names the output and the rest are inputs. The blank line must be
		// skipped, and b.pdf's absolute path must not get the -c folder prefixed; 1 + 2 pages give
		// the 3 checked below.
		write("list.csv", "merged.pdf\na.pdf\n\n" + t_b.getPath() + "\n");
		Main.main(new String[] { "merge", "list.csv", "-c=" + tmp.getRoot() });
		PDDocument t_doc = PDDocument.load(new File(tmp.getRoot(), "merged.pdf"));
		try {
			assertTrue(t_doc.isEncrypted());
			t_doc.decrypt("");
			assertEquals(3, t_doc.getNumberOfPages());
			assertTrue(t_doc.getCurrentAccessPermission().canPrint());
		} finally {
			t_doc.close();
		}
	}

	@Test
	public void qrcodeWritesASquarePNGAt300DpiThatDecodesToTheURL() throws Exception {
		File t_png = new File(tmp.getRoot(), "qr.png");
		Main.main(new String[] { "qrcode", "https://example.com/a?b=1", "120", t_png.getPath() });
		BufferedImage t_image = ImageIO.read(t_png);
		assertEquals(Arrays.asList(120, 120), Arrays.asList(t_image.getWidth(), t_image.getHeight()));
		BinaryBitmap t_bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(t_image)));
		assertEquals("https://example.com/a?b=1", new QRCodeReader().decode(t_bitmap).getText());
		ImageInputStream t_in = ImageIO.createImageInputStream(t_png);
		ImageReader t_reader = ImageIO.getImageReaders(t_in).next();
		t_reader.setInput(t_in);
		IIOMetadataNode t_tree = (IIOMetadataNode) t_reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0");
		t_in.close();
		Element t_phys = (Element) t_tree.getElementsByTagName("pHYs").item(0);
		// pHYs counts pixels per metre when its unit is one, as PNG defines. 300 DPI is about
		// 11811 pixels per metre, and 11811 × 0.0254 = 299.9994, which rounds to 300.
		assertEquals(300, Math.round(Integer.parseInt(t_phys.getAttribute("pixelsPerUnitXAxis")) * 0.0254));
	}

	@Test
	public void publicCallsReadTagsAndPrefixRelativeNames() {
		assertEquals("pay.png", Main.getXMLTag("QRImageFile", "<a><QRImageFile>pay.png</QRImageFile></a>"));
		assertEquals("", Main.getXMLTag("QRPayCode", "<a></a>"));
		assertEquals(Arrays.asList("x", "y"), Main.getXMLrepeatTag("Line", "<Items><Line>x</Line><Line>y</Line></Items>"));
		// A relative name gets the folder prepended as given, slash included; an absolute name
		// comes back unchanged.
		assertEquals("/base/in.xml", Main.getFilename("/base/", "in.xml"));
		assertEquals("/abs/in.xml", Main.getFilename("/base/", "/abs/in.xml"));
		assertEquals("/base/a", Main.getFilename("/base/", "a"));
	}
}
