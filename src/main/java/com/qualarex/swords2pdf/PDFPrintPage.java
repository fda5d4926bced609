package com.qualarex.swords2pdf;

import java.awt.print.PrinterJob;
import java.io.File;

import javax.print.PrintService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageable;

/**
 * Prints all pages of a PDF file as a Pageable to one print service.
 */
public class PDFPrintPage {

	public static void printFile(String i_pdf_path, PrintService i_service) throws Exception {
		PDDocument document = PDDocument.load(i_pdf_path);
		try {
			PrinterJob printJob = PrinterJob.getPrinterJob();
			printJob.setJobName(new File(i_pdf_path).getName());
			printJob.setPrintService(i_service);
			printJob.setPageable(new PDPageable(document, printJob));
			printJob.print();
		} finally {
			document.close();
		}
	}

}
