/*
 * Writes jobs to files in the stubprinter.folder directory instead of sending them to a device.
 * Each Pageable page is drawn on a white image the size of its page format and saved as PNG, an
 * AUTOSENSE stream is copied unchanged, and any other flavor throws PrintException.
 */
package printerstub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Sides;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Stand-in for a printer device, and its print job. A Pageable (what java.awt.print.PrinterJob hands a
 * print service that is not the JDK's own) is rendered page by page into PNG files, a stream is copied
 * byte for byte, into the folder of the system property stubprinter.folder (default java.io.tmpdir):
 * NAME_JOB_pageN_SIDES.png and NAME_JOB.prn.
 */
public class StubPrinter implements PrintService {
	private static final AtomicInteger g_jobCount = new AtomicInteger();
	private static final DocFlavor[] g_flavors = { DocFlavor.SERVICE_FORMATTED.PAGEABLE,
			DocFlavor.SERVICE_FORMATTED.PRINTABLE, DocFlavor.INPUT_STREAM.AUTOSENSE };
	private final String g_name;

	public StubPrinter(String i_name) {
		g_name = i_name;
	}

	@Override
	public String getName() {
		return g_name;
	}

	@Override
	public DocPrintJob createPrintJob() {
		return new Job();
	}

	@Override
	public DocFlavor[] getSupportedDocFlavors() {
		return g_flavors.clone();
	}

	@Override
	public boolean isDocFlavorSupported(DocFlavor i_flavor) {
		return Arrays.asList(g_flavors).contains(i_flavor);
	}

	@Override
	public <T extends PrintServiceAttribute> T getAttribute(Class<T> i_category) {
		return null;
	}

	@Override
	public PrintServiceAttributeSet getAttributes() {
		return new HashPrintServiceAttributeSet();
	}

	@Override
	public Class<?>[] getSupportedAttributeCategories() {
		return new Class<?>[0];
	}

	@Override
	public boolean isAttributeCategorySupported(Class<? extends Attribute> i_category) {
		return false;
	}

	@Override
	public Object getDefaultAttributeValue(Class<? extends Attribute> i_category) {
		return null;
	}

	@Override
	public Object getSupportedAttributeValues(Class<? extends Attribute> i_category, DocFlavor i_flavor, AttributeSet i_attributes) {
		return null;
	}

	@Override
	public boolean isAttributeValueSupported(Attribute i_value, DocFlavor i_flavor, AttributeSet i_attributes) {
		return false;
	}

	@Override
	public AttributeSet getUnsupportedAttributes(DocFlavor i_flavor, AttributeSet i_attributes) {
		return null;
	}

	@Override
	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}

	@Override
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener i_listener) {
	}

	@Override
	public void removePrintServiceAttributeListener(PrintServiceAttributeListener i_listener) {
	}

	private class Job implements DocPrintJob {

		@Override
		public void print(Doc i_doc, PrintRequestAttributeSet i_attributes) throws PrintException {
			File t_folder = new File(System.getProperty("stubprinter.folder", System.getProperty("java.io.tmpdir")));
			t_folder.mkdirs();
			// The shared counter keeps job names distinct when two jobs start in the same
			// millisecond.
			String t_job = g_name + "_" + System.currentTimeMillis() + "-" + g_jobCount.incrementAndGet();
			// Sides is the only attribute read; without it, file names say one-sided.
			Object t_sides = i_attributes == null ? null : i_attributes.get(Sides.class);
			String t_sidesName = t_sides == null ? Sides.ONE_SIDED.toString() : t_sides.toString();
			try {
				if (i_doc.getDocFlavor().equals(DocFlavor.SERVICE_FORMATTED.PAGEABLE)) {
					Pageable t_pageable = (Pageable) i_doc.getPrintData();
					for (int i = 0; i < t_pageable.getNumberOfPages(); i++) {
						PageFormat t_format = t_pageable.getPageFormat(i);
						BufferedImage t_image = new BufferedImage((int) Math.ceil(t_format.getWidth()),
								(int) Math.ceil(t_format.getHeight()), BufferedImage.TYPE_INT_RGB);
						Graphics2D t_graphics = t_image.createGraphics();
						t_graphics.setColor(Color.WHITE);
						t_graphics.fillRect(0, 0, t_image.getWidth(), t_image.getHeight());
						t_graphics.setColor(Color.BLACK);
						t_pageable.getPrintable(i).print(t_graphics, t_format, i);
						t_graphics.dispose();
						ImageIO.write(t_image, "png", new File(t_folder, t_job + "_page" + (i + 1) + "_" + t_sidesName + ".png"));
					}
				} else if (i_doc.getDocFlavor().equals(DocFlavor.INPUT_STREAM.AUTOSENSE)) {
					Files.copy(i_doc.getStreamForBytes(), new File(t_folder, t_job + ".prn").toPath());
				} else {
					throw new PrintException("Flavor not supported: " + i_doc.getDocFlavor());
				}
			} catch (PrintException e) {
				throw e;
			} catch (Exception e) {
				throw new PrintException(e);
			}
		}

		@Override
		public PrintService getPrintService() {
			return StubPrinter.this;
		}

		@Override
		public PrintJobAttributeSet getAttributes() {
			return new HashPrintJobAttributeSet();
		}

		@Override
		public void addPrintJobListener(PrintJobListener i_listener) {
		}

		@Override
		public void removePrintJobListener(PrintJobListener i_listener) {
		}

		@Override
		public void addPrintJobAttributeListener(PrintJobAttributeListener i_listener, PrintJobAttributeSet i_attributes) {
		}

		@Override
		public void removePrintJobAttributeListener(PrintJobAttributeListener i_listener) {
		}
	}
}
