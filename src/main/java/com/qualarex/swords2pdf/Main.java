/*
 * Command-line tool that renders XML through an XSLT stylesheet into PDF with Apache FOP, and also
 * prints PDFs, merges them and writes QR-code PNG images. main strips the console log handlers,
 * scans the arguments for flags and file names, then reads a properties file whose settings
 * override those flags, and dispatches on the first argument. Static fields carry the folders,
 * duplex mode, input charset and error flag from main to the worker methods, so main must set them
 * before any worker runs. In the default mode the XML is split into Document elements, each
 * rendered on its own and appended to one output PDF; afterwards the source XML is deleted or
 * renamed.
 */
package com.qualarex.swords2pdf;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Sides;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.batik.ext.awt.image.codec.png.PNGEncodeParam;
import org.apache.batik.ext.awt.image.codec.png.PNGImageEncoder;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageable;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.util.PDFMergerUtility;


public class Main {
	/**
	 * Gets file output only when logging is switched on, because main strips every root handler
	 * and turns off parent handlers; otherwise its messages go nowhere.
	 */
	private static Logger logger 				= Logger.getLogger("com.sanderson.Swords2PDF");
	/**
	 * Reported by getVersion and in the usage banner; String.valueOf gives "4.28", since the
	 * trailing zeros are not kept.
	 */
	private static  float g_version 			= 4.2800f;
	private static  String g_progress 			= "Start"; 
	/**
	 * Set from a "-d=" argument or the duplex property; genPDF_string2pages pads documents to an
	 * even page count only when this is "duplex", ignoring case.
	 */
	private static  String g_duplex 			= ""; 
	/**
	 * Folder joined to relative paths by getFilename and mergePDF. main always makes it end with
	 * File.separator, because the join is plain string concatenation.
	 */
	private static	String g_currentFolder 		= "";
	/**
	 * Base folder used to resolve images referenced from the generated FO; like g_currentFolder,
	 * it is forced to end with a separator.
	 */
	private static	String g_imageFolder 		= "";
	/**
	 * Shown only in the version banner and usage text.
	 */
	private static String g_versionDate 		= "30/08/2016"; 
	/**
	 * Charset name used by covert_XML2PDF to decode the XML file; the encode property can replace
	 * it.
	 */
	private static String g_encode 				= "UTF8";
	/**
	 * When true, covert_XML2PDF deletes QR images it made and deletes or renames the source XML.
	 * The "911" argument or keepXML=true clears it.
	 */
	private static boolean g_deleteXML 			= true;
	/**
	 * Latches to true on any render failure and is never reset. covert_XML2PDF then keeps the XML,
	 * renamed with an "err" suffix, instead of deleting it.
	 */
	private static boolean g_error 				= false;

	/**
	 * Create a PDF file from an XML file and XSL file, or print, merge or make a QR code, from command line input
	 * @param args[]
	 */
	public static void main(String[] args) {
		// disable default console handler
		Logger globalLogger = Logger.getLogger("");
		// Removing the root logger's handlers stops log records from echoing to the console;
		// progress text that should still show uses System.out directly.
		Handler[] handlers = globalLogger.getHandlers();
		for(Handler handler : handlers) {
			globalLogger.removeHandler(handler);
		}
		logger.setUseParentHandlers(false);
		
		String t_version = "Sanderson PDF util Version "+g_version+" "+g_versionDate+" - ";
		// With no arguments, only the usage text is printed. Indexing args[0] further down relies
		// on this early return.
		if (args.length == 0) {
			System.out.println(t_version);
			System.out.println("java -jar Swords2PDF.jar xml_path xsl_path out_path [operator] [-d=duplex] [-c=current_folder_path] [-i=image folder]");
			System.out.println("java -jar Swords2PDF.jar single xml_path xsl_path out_path [-c=current_folder_path]");
			System.out.println("java -jar Swords2PDF.jar print pdf_path printer_name [-c=current_folder_path]");
			System.out.println("java -jar Swords2PDF.jar print1 pdf_path printer_name [-c=current_folder_path]");
			System.out.println("java -jar Swords2PDF.jar print2 pdf_path printer_name [-c=current_folder_path]");
			System.out.println("java -jar Swords2PDF.jar duplexlong pdf_path printer_name [-c=current_folder_path]");
			System.out.println("java -jar Swords2PDF.jar duplexshort pdf_path printer_name [-c=current_folder_path]");
			System.out.println("java -jar Swords2PDF.jar merge csv_filename [-c=current_folder_path]");
			System.out.println("java -jar Swords2PDF.jar qrcode URL size image_name.png");
			return;
		}
		
		// check for individual xml, xslt and pdf files in command line
		String t_agr_xml	= "";
		String t_agr_xslt 	= "";
		String t_agr_pdf 	= "";
		boolean t_logginOn = false;
        // Every argument is checked against every test, so flags can appear in any position. For
        // file names, the last argument containing ".xml", ".xslt" or ".pdf" wins. A name ending
        // only in ".xsl" is not picked up here.
        for (int i = 0; i < args.length; i++) {
        	if (args[i].equalsIgnoreCase("write2log")){
    			t_logginOn = true;
        	}
        	if (args[i].equalsIgnoreCase("911")){
        		g_deleteXML = false;
        	}
        	// The match is a case-insensitive "contains", but substring(3) assumes the flag opens
        	// the argument, so "-d=duplex" yields "duplex".
        	if (args[i].toLowerCase().contains("-d=")) {
        		g_duplex = args[i].substring(3);
        	}
        	if (args[i].toLowerCase().contains("-c=")) {
        		g_currentFolder = args[i].substring(3);
        		// Appends a separator if one is missing, so "-c=/data" becomes "/data/" on Unix.
        		// An empty value after "-c=" makes substring(-1) throw.
        		if (!g_currentFolder.substring(g_currentFolder.length()-1).equals(File.separator)){
        			g_currentFolder = g_currentFolder + File.separator;
        		}
        	}
        	if (args[i].toLowerCase().contains("-i=")) {
        		g_imageFolder = args[i].substring(3);
        		if (!g_imageFolder.substring(g_imageFolder.length()-1).equals(File.separator)){
        			g_imageFolder = g_imageFolder + File.separator;
        		}
        	}
        	System.out.println("args[i].toLowerCase() :- "+args[i].toLowerCase());
        	if (args[i].toLowerCase().contains(".xml")) {
        		t_agr_xml = args[i].trim();
        		System.out.println("t_agr_xml :- "+t_agr_xml);
        	}
        	if (args[i].toLowerCase().contains(".xslt")) {
        		t_agr_xslt = args[i].trim();
        		System.out.println("t_agr_xslt :- "+t_agr_xslt);
        	}
        	if (args[i].toLowerCase().contains(".pdf")) {
        		t_agr_pdf = args[i].trim();
        		System.out.println("t_agr_pdf :- "+t_agr_pdf);
        	}
        }
        
        Calendar c = Calendar.getInstance(); 
        NumberFormat formatter = new DecimalFormat("00");
        // Builds a date stamp like yyyyMMdd for the log file name. Calendar months count from 0,
        // hence the +1: month index 2 prints as "03".
        String t_date = ""+c.get(Calendar.YEAR)+formatter.format(c.get(Calendar.MONTH)+1)+formatter.format(c.get(Calendar.DAY_OF_MONTH));
        String t_time = formatter.format(c.get(Calendar.HOUR_OF_DAY))+formatter.format(c.get(Calendar.MINUTE))+formatter.format(c.get(Calendar.SECOND));
        
        // read in properties file
        String t_p_currentFolder = "";
        String t_p_imageFolder = "";
        String t_p_keepXML = "";
        String t_p_write2log = "";
        String t_p_duplex = "";
        String t_p_encode = "";
		// The properties file has a fixed location picked by the path separator. A missing file is
		// reported on the console and all t_p_ values stay empty, so the command-line values
		// stand.
		try {
			Properties prop = new Properties();
 			InputStream input=null;
 			if (System.getProperty("file.separator").equals("/")){
 				input = new FileInputStream("/u/isc/lib/Swords2PDF.properties");
 			}else{
 				input = new FileInputStream("c:/u/isc/lib/Swords2PDF.properties");
 			}
 			prop.load(input);
 			input.close();
    		// Properties.getProperty returns null for absent keys, which is why each value below
    		// is null-checked before it is trimmed.
    		t_p_currentFolder = prop.getProperty("currentFolder");
    		t_p_imageFolder = prop.getProperty("imageFolder");
    		t_p_keepXML = prop.getProperty("keepXML");
    		t_p_write2log = prop.getProperty("write2log");
        	t_p_duplex = prop.getProperty("duplex");
        	t_p_encode = prop.getProperty("encode");
		} catch (IOException e) {
			System.out.println("Swords2PDF.properties IOException :- "+e);
		} catch (Exception e) {
			System.out.println("Swords2PDF.properties Exception :- "+e);
		}
		
		// Properties are applied after the argument scan, so a non-blank currentFolder,
		// imageFolder, duplex or encode setting replaces what the command line gave.
		if ((t_p_currentFolder!=null) && (t_p_currentFolder.trim().length() > 0 )){
    		g_currentFolder = t_p_currentFolder.trim();
    		if (!(g_currentFolder.substring(g_currentFolder.length()-1).equals(File.separator))){
    			g_currentFolder = g_currentFolder + File.separator;
    		}
    	}
		
		if ((t_p_imageFolder!=null) && (t_p_imageFolder.trim().length() > 0 )){
			g_imageFolder = t_p_imageFolder.trim();
    		if (!(g_imageFolder.substring(g_imageFolder.length()-1).equals(File.separator))){
    			g_imageFolder = g_imageFolder + File.separator;
    		}
    	}
		
		// keepXML and write2log can only switch behaviour on; a value other than "true" leaves the
		// command-line choice in place.
		if ((t_p_keepXML!=null) && (t_p_keepXML.trim().equalsIgnoreCase("true"))){
			g_deleteXML = false;
    	}
		
		if ((t_p_write2log!=null) && (t_p_write2log.trim().equalsIgnoreCase("true"))){
    		t_logginOn = true;
    	}
		
		if ((t_p_duplex!=null) && (t_p_duplex.trim().length() > 0 )){
    		g_duplex = t_p_duplex.trim();
    	}

		if ((t_p_encode!=null) && (t_p_encode.trim().length() > 0 )){
			g_encode = t_p_encode.trim();
    	}

		// One log file per run, named with the date and time stamps, e.g. SWORDS2PDF plus yyyyMMdd
		// plus HHmmss and ".LOG". If the file cannot be opened, a console message is printed and
		// logging stays silent.
		if (t_logginOn){
			// setup file logging
			FileHandler fh = null;
			try {
				if (System.getProperty("file.separator").equals("/")){
					fh = new FileHandler("/u/SWORDS2PDF"+t_date.trim()+t_time.trim()+".LOG");
				}else{
					fh = new FileHandler("c:/u/SWORDS2PDF"+t_date.trim()+t_time.trim()+".LOG");
				}
			} catch (Exception e) {
				System.out.println("Could not open swords2pdf.log for logging :- "+e);
			}
			if (fh != null) {
				logger.addHandler(fh);
			}
		}
		
		// Level ALL is set even when no handler is attached; the argument and property values are
		// then logged for diagnosis.
		logger.setLevel(Level.ALL);
		logger.info(t_version);
        for (int i = 0; i < args.length; i++) {
        	logger.info("args["+i+"] "+ args[i]);
        }
        logger.info("from Properties file t_p_currentFolder "+ t_p_currentFolder);
        logger.info("from Properties file t_p_imageFolder "+ t_p_imageFolder);
        logger.info("from Properties file t_p_keepXML "+ t_p_keepXML);
        logger.info("from Properties file t_logginOn "+ t_logginOn);
        logger.info("from Properties file t_p_duplex "+ t_p_duplex);
        logger.info("from Properties file g_encode "+ t_p_encode);

        // Named modes take fixed positions: args[1] is the first path and args[2] the printer or
        // XSL path. Too few arguments throw ArrayIndexOutOfBoundsException out of main.
        if (args[0].equalsIgnoreCase("single")) {
			genPDF(getFilename(g_currentFolder,args[1]), getFilename(g_currentFolder,args[2]), getFilename(g_currentFolder,args[3]));
        } else if (args[0].equalsIgnoreCase("print")) {	
			printPDF_box(getFilename(g_currentFolder,args[1]), args[2]);
        } else if (args[0].equalsIgnoreCase("print1")) {
			printPDF_pagable(getFilename(g_currentFolder,args[1]), args[2]);
        } else if (args[0].equalsIgnoreCase("print2")) {
			printPDF(getFilename(g_currentFolder,args[1]), args[2]);
        } else if (args[0].equalsIgnoreCase("duplexlong")) {
			// The third argument chooses the binding edge: 1 gives long-edge duplex and 0 gives
			// short-edge.
			printPDFDuplex_box(getFilename(g_currentFolder,args[1]), args[2],1);
        } else if (args[0].equalsIgnoreCase("duplexshort")) {
			printPDFDuplex_box(getFilename(g_currentFolder,args[1]), args[2],0);
        } else if (args[0].equalsIgnoreCase("merge")) {
        	System.out.println("merge");
        	mergePDF(getFilename(g_currentFolder,args[1]));
        } else if (args[0].equalsIgnoreCase("qrcode")) {
        	// Width and height both take args[2]; a value that does not parse, or is missing,
        	// falls back to 100 pixels.
        	int t_qrSize = 100;
        	try{
        		t_qrSize = Integer.parseInt(args[2]);
        	}catch (Exception ignore){
        		t_qrSize = 100;
        	}
        	createQRCode(args[1],t_qrSize,t_qrSize,args[3]);
        } else {
	       	// The default mode needs all three file names found by the scan; otherwise the usage
	       	// text is printed again.
	       	if ((t_agr_xml.length()>0) && (t_agr_xslt.length()>0) && (t_agr_pdf.length()>0)) {
	        	// Relative names are first joined to g_currentFolder, then pathFix folds "." and
	        	// one ".." segment.
	        	t_agr_xml 	= pathFix(getFilename(g_currentFolder,t_agr_xml));
	        	System.out.println("t_agr_xml "+t_agr_xml);
	        	
	        	t_agr_xslt = pathFix(getFilename(g_currentFolder,t_agr_xslt));
	        	System.out.println("t_agr_xslt "+t_agr_xslt);
	        	
	        	t_agr_pdf = pathFix(getFilename(g_currentFolder,t_agr_pdf));
	        	System.out.println("t_agr_pdf "+t_agr_pdf);

	        	covert_XML2PDF(t_agr_xml, t_agr_xslt, t_agr_pdf, g_duplex);
	        } else {
		        System.out.println(t_version);
		        System.out.println("java -jar Swords2PDF.jar xml_path xsl_path out_path [operator] [-d=duplex] [-c=current_folder_path]");
				System.out.println("java -jar Swords2PDF.jar single xml_path xsl_path out_path [-c=current_folder_path]");
				System.out.println("java -jar Swords2PDF.jar print pdf_path printer_name [-c=current_folder_path]");
				System.out.println("java -jar Swords2PDF.jar print1 pdf_path printer_name [-c=current_folder_path]");
				System.out.println("java -jar Swords2PDF.jar print2 pdf_path printer_name [-c=current_folder_path]");
				System.out.println("java -jar Swords2PDF.jar duplexlong pdf_path printer_name [-c=current_folder_path]");
				System.out.println("java -jar Swords2PDF.jar duplexshort pdf_path printer_name [-c=current_folder_path]");
				System.out.println("java -jar Swords2PDF.jar merge csv_filename [-c=current_folder_path]");
				System.out.println("java -jar Swords2PDF.jar qrcode URL size image_name.png");
				return;
	        }
        }
		logger.fine("done");
	}
	
	/**
	 * Treats a name as absolute when it starts with "/" or has ':' as its second character, as in
	 * "C:\x.pdf". Otherwise the trimmed folder and name are concatenated: "/data/" and "in.xml"
	 * give "/data/in.xml".
	 */
	public static String getFilename(String i_folder, String i_file){
		//Prefix the folder to a relative file name
		String r_filename = "";
		if (i_file.trim().startsWith("/")||i_file.trim().indexOf(":") == 1) {
			r_filename = i_file.trim();
		}else{
			r_filename = i_folder.trim()+i_file.trim();
		}
		return r_filename;	
	}
	
	/**
	 * String.valueOf on a float does not throw, so the empty-string fallback is not reached in
	 * practice.
	 */
	public static String getVersion(){
		//Get program version number
		String r_version = "";
		try {
			r_version = (String.valueOf(g_version));
		} catch (Exception e) {
			// nothing to be done
		}
		return r_version;
	}
	
	public static String getProgress(){
		//Get program progress
		return g_progress;
	}
	
	/**
	 * Collapses "/./" and "\.\", then removes the first ".." together with the directory before
	 * it. Example: in "/a/b/../c.xml", ".." is at 5; the last '/' before index 4 is at 2, so the
	 * result is "/a" + "/c.xml" = "/a/c.xml". Only one ".." is handled per call.
	 */
	private static String pathFix(String i_path){
		String r_path = "";
		
		i_path = i_path.replace("/./", "/");
		i_path = i_path.replace("\\.\\", "\\");
		
		int t_pos = i_path.indexOf("..");
		// The search stops at t_pos-1 to skip the separator directly before "..", so the separator
		// found is the one ahead of the parent directory's name. Backslashes are tried first, then
		// forward slashes.
		if (t_pos >0){
			int t_posSlash = i_path.substring(0,t_pos-1).lastIndexOf("\\");
			if (t_posSlash > 0){
				r_path = i_path.substring(0, t_posSlash)+ i_path.substring(t_pos+2);
			}else{
				int t_posFSlash = i_path.substring(0,t_pos-1).lastIndexOf("/");
				if (t_posFSlash > 0){
					r_path = i_path.substring(0, t_posFSlash)+ i_path.substring(t_pos+2);
				}
			}
		
		}else{
			r_path = i_path;
		}
		return r_path;
	}
	
	/**
	 * Sends the raw file bytes to the first service whose name contains i_printer_name, with
	 * AUTOSENSE letting the print service detect the format. The loop breaks after one attempt
	 * because the stream is consumed by the job.
	 */
	private static void printPDF(String i_pdf_path, String i_printer_name){
		DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
		PrintService[] services = PrintServiceLookup.lookupPrintServices(flavor, null);
	
		FileInputStream psStream = null;
		try {
			psStream = new FileInputStream(i_pdf_path);
		} catch (FileNotFoundException e) {
			psStream = null;
			logger.warning("Error printing XML FileNotFoundException := "+e);
		}
	
		if (psStream != null) {
			if (services.length > 0) {
				for (PrintService service : services) {
					if (service.getName().contains(i_printer_name)) {					
						DocPrintJob printJob = service.createPrintJob();
						// A null attribute set means the printer's default settings are used.
						Doc document = new SimpleDoc(psStream, flavor, null);
						try {
							printJob.print(document, null);
							break;
						} catch (PrintException e) {
							logger.warning("Error printing XML file Exception := "+e);
							break;
						}
					}
				}
			} else {
				logger.info("No PDF printer available.");
			}
			try {
				psStream.close();
			} catch (IOException e) {
				logger.warning("Error printing XML IOException := "+e);
			}
		}
	}
	
	/**
	 * Prints with PDFBox to the printer whose name equals the given one, ignoring case. If the
	 * name ends in "1", the same document also goes to the names ending in "2" and "3", so
	 * "LASER1" also prints to "LASER2" and "LASER3" when those exist.
	 */
	private static void printPDF_box(String i_pdf_path, String i_printer_name){
		String trimed_printer_name = i_printer_name.trim();
		logger.info("PDF_Box trim :- "+trimed_printer_name);
		PDDocument document = null;
        try {
        	document = PDDocument.load(i_pdf_path);
        	PrinterJob printJob = PrinterJob.getPrinterJob();
        	printJob.setJobName(new File(i_pdf_path).getName());
        	// Decrypting with an empty user password lets PDFBox render a PDF that has only owner
        	// restrictions.
        	if (document.isEncrypted()) {
        		//Open an encrypted PDF file with an empty user password
        		document.decrypt("");
        	}
        	PrintService[] printService = PrinterJob.lookupPrintServices();
    		if (trimed_printer_name != null) { 
    			boolean printerFound = false;
                // The loop stops at the first match; every service name is logged until then,
                // which helps when a name does not match.
                for (int i = 0; printerFound == false  && i < printService.length; i++) {
                	logger.info("Printer names :- "+printService[i].getName());
                	if (printService[i].getName().equalsIgnoreCase(trimed_printer_name)) {
                		printJob.setPrintService(printService[i]);
                		printerFound = true;
                	}
                }
    			if (printerFound){
            		logger.info("PDF_Box silentPrint :- "+trimed_printer_name);
            		document.silentPrint(printJob);
            	}
    		}
    		
    		// Last character is 1
    		if (trimed_printer_name.substring(trimed_printer_name.length()-1).equals("1")){ 

    			// Work on tray 2
    			trimed_printer_name = trimed_printer_name.substring(0, trimed_printer_name.length()-1)+"2";
    			boolean printerFound = false;
                for (int i = 0; printerFound == false && i < printService.length; i++) {
                	if (printService[i].getName().equalsIgnoreCase(trimed_printer_name)) {
                		printJob.setPrintService(printService[i]);
                		printerFound = true;
                	}
                }
	    		// silentPrint runs only if a service matched. A match skipped here leaves the job
	    		// pointing at the earlier printer, so the flag is what prevents a duplicate print.
	    		if (printerFound){
	        		logger.info("PDF_Box silentPrint :- "+trimed_printer_name);
	        		document.silentPrint(printJob);
	        	}
	    		
	    		// Work on tray 3
    			trimed_printer_name = trimed_printer_name.substring(0, trimed_printer_name.length()-1)+"3";
    			printerFound = false;
                for (int i = 0; printerFound == false  && i < printService.length; i++) {
                	if (printService[i].getName().equalsIgnoreCase(trimed_printer_name)) {
                		printJob.setPrintService(printService[i]);
                		printerFound = true;
                	}
                }
	    		if (printerFound){
	        		logger.info("PDF_Box silentPrint :- "+trimed_printer_name);
	        		document.silentPrint(printJob);
	        	}
    		}
        } catch (Exception e) {
        	logger.warning("printPDF_box Exception :- "+e.getMessage());
        } finally {
            if (document != null) {
                try {
                    document.close();
                } catch (Exception e){
                	//do nothing
                }
            }
        }
	}
	
	/**
	 * Renders each page to a PNG under a fixed temp folder, then sends the first page image to the
	 * matching printer as a stream. The earlier print job's service is set, but the image is
	 * printed through a separate DocPrintJob.
	 */
	private static void printPDF_boxImage(String i_pdf_path, String i_printer_name){
		PDDocument document = null;
        try {
        	document = PDDocument.load(i_pdf_path);
        	PrinterJob printJob = PrinterJob.getPrinterJob();
        	printJob.setJobName(new File(i_pdf_path).getName());
        	if (document.isEncrypted()) {
        		//Open an encrypted PDF file with an empty user password
        		document.decrypt("");
        	}
        	
        	// Convert PDF pages to images
        	try {
				List<PDPage> pages = document.getDocumentCatalog().getAllPages();
				for ( int i = 0; i < pages.size(); i++ )
				{
					PDPage pDPage = pages.get( i );
					// Each page is converted to an image and the result of the second conversion
					// is the one written; numbering follows page index, so page 0 becomes
					// "imagesaved0.png".
					pDPage.convertToImage();
					BufferedImage t_imagePage = pDPage.convertToImage();
					File outputfile = new File("c:\\temp\\imagesaved" + i + ".png");
					ImageIO.write(t_imagePage, "png", outputfile);
				}
			} catch (Exception e) {
				logger.info("PDF_Box convert to Image :- "+e.getMessage());
			}
        	
        	
        	PrintService[] printService = PrinterJob.lookupPrintServices();
    		if (i_printer_name != null) { 
    			boolean printerFound = false;
                for (int i = 0; printerFound == false  && i < printService.length; i++) {
                	logger.info("Printer names :- "+printService[i].getName());
                	if (printService[i].getName().equalsIgnoreCase(i_printer_name)) {
                		printJob.setPrintService(printService[i]);
                		DocPrintJob job = printService[i].createPrintJob();
                		printerFound = true;
                		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
                		FileInputStream fin = new FileInputStream("c:\\temp\\imagesaved0.png");
			            Doc doc = new SimpleDoc(fin, DocFlavor.INPUT_STREAM.GIF, null);
			            job.print(doc, pras);
                	}
                }

                logger.info("PDF_Box Print Image :- "+i_printer_name);
    		}

        } catch (Exception e) {
        	logger.warning("printPDF_box Exception :- "+e.getMessage());
        } finally {
            if (document != null) {
                try {
                    document.close();
                } catch (Exception e){
                	//do nothing
                }
            }
        }
	}
	
	/**
	 * Prints via the AWT PrinterJob with a Sides attribute so the driver prints both faces.
	 * PDPageable supplies page formats and rendering from the loaded document.
	 */
	private static void printPDFDuplex_box(String i_pdf_path, String i_printer_name, int i_long_short){
		PDDocument document = null;
        try {
        	document = PDDocument.load(i_pdf_path);
        	PrinterJob printJob = PrinterJob.getPrinterJob();
        	printJob.setJobName(new File(i_pdf_path).getName());
        	if (document.isEncrypted()) {
        		//Open an encrypted PDF file with an empty user password
        		document.decrypt("");
        	}
        	PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        	if (i_long_short == 1){
        		pras.add(Sides.TWO_SIDED_LONG_EDGE);
        	}else{
        		pras.add(Sides.TWO_SIDED_SHORT_EDGE);
        	}
        	PrintService[] printService = PrinterJob.lookupPrintServices();
    		if (i_printer_name != null) { 
    			boolean printerFound = false;
                // Stops after the first case-insensitive name match, so the document is printed at
                // most once.
                for (int i = 0; printerFound == false  && i < printService.length; i++) {
                	logger.info("Printer names :- "+printService[i].getName());
                	if (printService[i].getName().equalsIgnoreCase(i_printer_name)) {
                		printJob.setPrintService(printService[i]);
                		printerFound = true;
                		PDPageable page_pras = new PDPageable(document,printJob);
                		printJob.setPageable(page_pras);
			            printJob.print(pras);
			            logger.info("Printed Document Duplex");
                	}
                }
    		}
        } catch (Exception e) {
        	logger.warning("printPDFDuplex_box Exception :- "+e.getMessage());
        } finally {
            if (document != null) {
                try {
                    document.close();
                } catch (Exception e){
                	//do nothing
                }
            }
        }
	}

	/**
	 * Hands the file to PDFPrintPage.printFile for every service whose name matches exactly,
	 * ignoring case, then repeats for the "2" and "3" variants when the name ends in "1". Each
	 * print failure is logged and the loop continues.
	 */
	private static void printPDF_pagable(String i_pdf_path, String i_printer_name){
		DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
		PrintService[] services = PrintServiceLookup.lookupPrintServices(flavor, null);
		for (int i = 0; i < services.length; i++) {
			logger.info("Printer tray 1 names :- "+services[i].getName());
			
			if (services[i].getName().equalsIgnoreCase(i_printer_name)){
	
				try {
					logger.info("Print File to tray 1");
					PDFPrintPage.printFile(i_pdf_path, services[i]);
				} catch (Exception ex) {
					logger.warning("printPDF Exception tray 1 :- " + ex.getMessage());
				}
			}
		}
		
		// Last character is 1
		if (i_printer_name.substring(i_printer_name.length()-1).equals("1")){ 
			// Work on tray 2
			i_printer_name = i_printer_name.substring(0, i_printer_name.length()-1);
			i_printer_name = i_printer_name + "2";
			logger.info("Print name2 :- "+i_printer_name);
			for (int i = 0; i < services.length; i++) {
				if (services[i].getName().equalsIgnoreCase(i_printer_name)){
					try {
						logger.info("Print File to tray 2");
						PDFPrintPage.printFile(i_pdf_path, services[i]);
					} catch (Exception ex) {
						logger.warning("printPDF Exception tray 2 :- "+ex.getMessage());
					}
				}
			}
			i_printer_name = i_printer_name.substring(0, i_printer_name.length()-1);
			i_printer_name = i_printer_name + "3";
			logger.info("Print name3 :- "+i_printer_name);
			for (int i = 0; i < services.length; i++) {
				if (services[i].getName().equalsIgnoreCase(i_printer_name)){
					try {
						logger.info("Print File to tray 2");
						PDFPrintPage.printFile(i_pdf_path, services[i]);
					} catch (Exception ex) {
						logger.warning("printPDF Exception tray 2 :- "+ex.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Renders one XML file through one stylesheet straight to a PDF file (the "single" mode). Each
	 * input is opened and its first line read, so a missing or empty file stops the method early.
	 * An empty XML file sets g_error, but an empty XSL file returns without setting it.
	 */
	private static void genPDF(String i_xml_path, String i_xsl_path, String i_out_path) {
		try {
			logger.info("Preparing XML XSL...");
			BufferedReader buf_file_xml = null;
			File xmlfile;
			try {
				xmlfile = new File(i_xml_path);
				buf_file_xml = new BufferedReader(new FileReader(xmlfile));
				String t_in_line = buf_file_xml.readLine();
				if (t_in_line == null) {
					g_error = true;
					logger.info("Error XML file is empty.");
					return;
				}
			} catch (Exception e) {
				g_error = true;
				logger.warning("Error reading XML file Exception := "+e);
				return;
			}finally {
				// Closing here means the later StreamSource reopens the files by path; these
				// readers only test readability.
				buf_file_xml.close();
			}

			BufferedReader buf_file_xsl = null;
			File xslfile;
			try {
				xslfile = new File(i_xsl_path);
				buf_file_xsl = new BufferedReader(new FileReader(xslfile));
				String t_in_line = buf_file_xsl.readLine();
				if (t_in_line == null) {
					logger.info("Error XSL file is empty.");
					return;
				}
			} catch (Exception e) {
				g_error = true;
				logger.warning("Error reading XSL file Exception := "+e);
				return;
			}finally {
				buf_file_xsl.close();
			}
	
			File pdffile;
			try {
				pdffile = new File(i_out_path);
			} catch (Exception e) {
				g_error = true;
				logger.warning("Error writting to PDF file Exception := "+e);
				return;
	        }

			logger.info("Input: XML (" + xmlfile + ")");
			logger.info("Stylesheet: " + xslfile);
			logger.info("Output: PDF (" + pdffile + ")");
			logger.info("Transforming...");
			// Step 1: Construct a FopFactory
			FopFactory fopFactory = FopFactory.newInstance();
			logger.info("Transforming fopFactory");
			// Step 2: Set up user agent and output stream.
			FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
			logger.info("Transforming foUserAgent");
			foUserAgent.getEventBroadcaster().addEventListener(new fopEventListener());
        	// FOP resolves relative URIs in the generated FO, such as images, against the current
        	// folder.
        	URL t_BaseURL = new File(g_currentFolder).toURI().toURL();
        	logger.info("genPDF t_BaseURL :- "+t_BaseURL.toString());
        	foUserAgent.setBaseURL(t_BaseURL.toString());

            OutputStream out;
            out = new FileOutputStream(pdffile);
            out = new BufferedOutputStream(out);
            logger.info("Transforming OutputStream");

            try {
                // Step 3: Construct fop with desired output format and FOUserAgent instance
                Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, foUserAgent, out);
                logger.info("Transforming newFop");
                // Step 4: Setup JAXP using the XSL stylesheet
    			TransformerFactory factory = TransformerFactory.newInstance();
    			Transformer transformer = factory.newTransformer(new StreamSource(xslfile));
    			logger.info("Transforming Setup XSLT");
    			// Passes versionParam as "2.0" to the stylesheet; it has an effect only if the XSL
    			// declares that parameter.
    			transformer.setParameter("versionParam", "2.0");
                logger.info("Transforming versionParam 2.0");
                // Step 5: Setup input and output for XSLT transformation
                // Setup input stream
                Source src = new StreamSource(xmlfile);
                logger.info("Transforming Setup input for XSLT transformation");
                // Resulting SAXResult must be linked to FOP's ContentHandler instance
                Result res = new SAXResult(fop.getDefaultHandler());
                logger.info("Transforming Resulting SAX events");
                // Step 6: Start XSLT transformation and FOP processing
                // That's where the XML is first transformed to XSL-FO and then
                // PDF is created
                transformer.transform(src, res);
                logger.info("Transforming Start XSLT transformation and FOP processing");
            }  catch (Exception e) {
            	g_error = true;
            	logger.warning("Transforming Exception "+e);
            } finally {
				out.close();
			}

            logger.info("Success!");
			
		} catch (Exception e) {
			g_error = true;
			logger.warning("fop Exception := "+e.getMessage());
		}	
	}
	
	/**
	 * Reads a list file line by line: the first line names the output PDF and each later line
	 * names an input PDF to append. Relative lines get g_currentFolder in front. The result is
	 * saved with a protection policy that allows printing. If the list is empty, the output name
	 * stays "swords_fail.pdf" and an empty document is saved.
	 */
	private static void mergePDF(String i_csv_filename) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(i_csv_filename));
			String t_out_pdf = "swords_fail.pdf";
			String t_csv_line;
			Boolean t_first_run = true;
			PDDocument document = null;
			PDFMergerUtility t_PDFMerger = null;
			PDDocument out_pdfDoc = null;
    		try {
				out_pdfDoc = new PDDocument();
			} catch (Exception e) {
				logger.info("mergePDF new PDDocument Exception :- "+e.getMessage());
			}
			while ((t_csv_line=br.readLine()) != null) {
				// Same absolute-path test as getFilename, except the line is not trimmed, so
				// leading spaces make a path count as relative.
				if (!t_csv_line.startsWith("/") && t_csv_line.indexOf(':') != 1){
					t_csv_line = g_currentFolder + t_csv_line;
				}
				logger.warning("mergePDF line := "+t_csv_line);
				// The first line is kept as the output name and never loaded as input.
				if (t_first_run != true) {
					try {
			        	document = null;
			        	document = PDDocument.load(t_csv_line);
			        	if (document.isEncrypted()) {
			        		//Open an encrypted PDF file with an empty user password
			        		document.decrypt("");
			        	}
			        	// appendDocument copies the source pages into out_pdfDoc, so the source
			        	// can be closed right after. A file that fails to load or merge is logged
			        	// and skipped, and merging continues with the next line.
			        	t_PDFMerger = new PDFMergerUtility();
			        	t_PDFMerger.appendDocument(out_pdfDoc, document);
			        	document.close();
			        	logger.warning("mergePDF merge PDF := "+t_csv_line);
			        } catch (Exception e) {
			        	logger.warning("mergePDF Exception :- "+e.getMessage());
			        	if (document != null) {
			        		try {
			        			document.close();
			        		} catch (IOException e2) {
			        			logger.warning("mergePDF close Exception :- "+e2.getMessage());
			        		}
			        	}
			        } 
				} else {
					// first line of the csv file is the output PDF
					t_out_pdf = t_csv_line;
					t_first_run = false;
					logger.warning("mergePDF out PDF := "+t_out_pdf);
				}
			}
			br.close();
			try {
				logger.info(">set permission> mergePDF save pdf."+out_pdfDoc.getNumberOfPages()+" i_out_path "+t_out_pdf);
				AccessPermission permission = new AccessPermission();
				permission.setCanPrint(true);
				// The user password is null, so anyone can open the file; the owner password
				// limits changes, and setCanPrint keeps printing allowed.
				StandardProtectionPolicy policy = new StandardProtectionPolicy( "OWNER_PASSWORD", null, permission );
				out_pdfDoc.protect( policy );
				out_pdfDoc.save(t_out_pdf);
				out_pdfDoc.close();
			} catch (Exception e) {
				logger.warning("mergePDF save pdf Exception :- "+e.getMessage());
			}  
		} catch (Exception e) {
			logger.warning("mergePDF Exception := "+e.getMessage());
		}
	}
	
	/**
	 * Keeps only characters with codes 32 to 180, which drops control characters and everything
	 * above that range. It builds the result by repeated concatenation, so the cost grows with the
	 * square of the input length.
	 */
	private static String escChars(String i_string){
		logger.info("escChars Start");
		String r_string = "";
		for (int i=0;i< i_string.length();i++){
			if (i_string.charAt(i) > 31 && i_string.charAt(i) < 181){
				r_string = r_string+i_string.charAt(i);
			}
		}
		logger.info("escChars End");
		return r_string;
	}
	
	/**
	 * Writes a QR code for i_url as a PNG of the given pixel size. The text is UTF-8 encoded and
	 * decoded back, then given to ZXing with a UTF-8 character-set hint. Every failure is logged
	 * and not rethrown, so the caller cannot tell whether the image was written.
	 */
	private static void createQRCode(String i_url, int i_width, int i_height, String i_outFilename){
		// Convert unicode to UTF-8
		Charset charset = Charset.forName("UTF-8");
		CharsetEncoder encoder = charset.newEncoder();
		byte[] b = null;
		try {
		    // Convert a string to bytes in a ByteBuffer
		    ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(i_url));
		    b = new byte[bbuf.remaining()];
		    bbuf.get(b);
		} catch (CharacterCodingException e) {
		    logger.warning("createQRCode encoder CharacterCodingException :- "+e.getMessage());
		}catch (Exception e) {
			logger.warning("createQRCode encoder Exception :- "+e.getMessage());
		}
	    try {
	    	// If encoding failed, b is null and this line throws; the outer catch logs it and no
	    	// image is written.
	    	String data = new String(b, "UTF-8");
	
	    	//  get a byte matrix for the data
	    	BitMatrix matrix = null;
	    	Writer writer = new MultiFormatWriter();
	    	try {
	    		Hashtable<EncodeHintType, String> hints
	    			= new Hashtable<EncodeHintType, String>(2);
	    		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
	    	 
	    		// The requested size is a minimum: ZXing scales the QR modules to fit width by
	    		// height, adding quiet-zone margin.
	    		matrix = writer.encode(data, 
	    				BarcodeFormat.QR_CODE, 
	    				i_width, 
	    				i_height, 
	    				hints);
	   		
	    	} catch (WriterException e) {
	    		logger.warning("createQRCode matrix WriterException :- "+e.getMessage());
	    	}catch (Exception e) {
	    		logger.warning("createQRCode matrix Exception :- "+e.getMessage());
	    	}
			// change the byte matrix into a bitmap
	    	File file = new File(i_outFilename);
	    	try {
                BufferedImage t_qrimage = MatrixToImageWriter.toBufferedImage(matrix);
                
                // PNG physical size is stored in pixels per metre: 300 dpi × 100 / 2.54 ≈
                // 11811.02, truncated to 11811, plus 1 gives 11812. The unit argument 1 marks the
                // value as metres, so viewers read the image as about 300 dpi.
                int dpi = 300;
                double meter2inchRatio = (100 / 2.54d);
                int dim = (int) (dpi * meter2inchRatio) + 1;
                PNGEncodeParam penc = PNGEncodeParam.getDefaultEncodeParam(t_qrimage);
                penc.setPhysicalDimension(dim, dim, 1);
                
                FileOutputStream fop = new FileOutputStream(file);
                PNGImageEncoder pngEncoder = new PNGImageEncoder(fop, penc);

                pngEncoder.encode(t_qrimage);
                fop.close();
                logger.warning("createQRCode write image :- "+file.getAbsolutePath());
                
	    	} catch (IOException e) {
	    		logger.warning("createQRCode write image IOException :- "+e.getMessage());
		    }catch (Exception e) {
		    	logger.warning("createQRCode write image Exception :- "+e.getMessage());
		    }
	        	
	    } catch (UnsupportedEncodingException e) {
	    	logger.warning("createQRCode UnsupportedEncodingException :- "+e.getMessage());
	    }catch (Exception e) {
	    	logger.warning("createQRCode Exception :- "+e.getMessage());
	    }
	}
	
	/**
	 * Splits the XML into Document elements line by line, renders each one with
	 * genPDF_string2pages and appends the pages to one PDF saved at i_out_path. A QR image is made
	 * first when a document carries QRImageFile and QRPayCode. If g_deleteXML is set, the XML is
	 * then removed, or renamed with an "err" suffix when rendering failed or the output is small.
	 */
	public static void covert_XML2PDF(String i_xml_path, String i_xsl_path, String i_out_path, String i_duplex) {
    	PDDocument out_pdfDoc = null;
    	try {
    		out_pdfDoc = new PDDocument();
		} catch (Exception e) {
			logger.info("getXml new PDDocument Exception :- "+e.getMessage());
		}
 		try {	
 			File i_xml_File = new File(i_xml_path);
 			// XML 2 PDF
 			logger.info("Encode :- "+g_encode);
 			// g_encode decides how the XML bytes are decoded; an unknown charset name throws, is
 			// logged, and leaves out_pdfDoc with no pages.
 			BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(i_xml_File),g_encode));
 			String line       = null;
 			String i_xmlDoc 	= "";
 			boolean i_inDoc	= false;
 			int i_DocCount    = 1;
 			try {
 				while (( line = input.readLine()) != null){
 					// Tags are found by plain text search, so a Document element must use exactly
 					// "<Document>" with no attributes; each tag is searched once per line.
 					int i_start_pos = line.indexOf("<Document>");
 					int i_end_pos = line.indexOf("</Document>");
 					if (i_start_pos >= 0) {
 						i_inDoc = true;
 						// A start tag begins a new buffer from the tag onward; anything before it
 						// on the line is dropped.
 						i_xmlDoc = line.substring(i_start_pos);
 					}
 					if (i_end_pos >= 0) {
 						i_inDoc = false;
 						// 11 is the length of "</Document>", so the cut keeps the closing tag.
 						// When the start tag is on the same line, the buffer is rebuilt from that
 						// line alone; otherwise the tail up to the end tag is appended. Lines are
 						// joined without newlines.
 						i_xmlDoc =  (i_start_pos >= 0 ? "" : i_xmlDoc) + line.substring(Math.max(i_start_pos,0),i_end_pos+11);
 						logger.info("Doc :- "+i_DocCount+" Doc Length "+i_xmlDoc.trim().length());
 						i_DocCount++;
 						
 						if (i_xmlDoc.trim().length() > 0) {
	 						try {
	 							// create QR image if needed
	 							String t_qrImage = getXMLTag("QRImageFile",i_xmlDoc);
	 							if (t_qrImage.trim().length()>0){
	 								String t_qrCode = getXMLTag("QRPayCode",i_xmlDoc);
	 								if (t_qrCode.trim().length()>0){
	 									// The image is written at 250 by 250 pixels before
	 									// rendering, so the stylesheet can reference it as an
	 									// external graphic resolved against g_imageFolder.
	 									createQRCode(t_qrCode,250,250,t_qrImage);
	 								}
	 							}
	 							
								PDDocument pdfDoc = genPDF_string2pages(i_xmlDoc,i_xsl_path,i_duplex);
								logger.warning("getXml PDFMergerUtility :- pdfDoc ");
								PDFMergerUtility t_PDFMerger = new PDFMergerUtility();
								// Each rendered document's pages are appended in file order. A
								// failure in one document is logged and the loop goes on to the
								// next.
								t_PDFMerger.appendDocument(out_pdfDoc, pdfDoc);
								pdfDoc.close();
								 
								if (g_deleteXML) {
									File t_qrimage = new File(t_qrImage);
									// The QR image is removed right after its document is merged;
									// it is only needed during rendering.
									t_qrimage.delete();
								}
								
							} catch (Exception e) {
								logger.warning("getXml PDFMergerUtility Exception :- "+e.getMessage());
							}
 						}else{
 							logger.info("getXml is null.");
 						}
 					}
 					// Middle lines of a document are appended whole. Start and end lines are
 					// handled above, so this runs only for lines with neither tag.
 					if (i_inDoc && i_start_pos < 0 && i_end_pos < 0){
 						i_xmlDoc =  i_xmlDoc + line;
 					}
 				}
 				
 			} catch (Exception e) {
 				logger.warning("getXml File line exception :- "+e.getMessage());
 			}finally {
 	            input.close();
 	        }
 		}catch (Exception e) {
 			logger.warning("getXml File exception :- "+e.getMessage());
		}    
    	
		try {
			logger.info(">set permission>getXml save pdf."+out_pdfDoc.getNumberOfPages()+" i_out_path "+i_out_path);
			// This permission object is never applied to out_pdfDoc here, so the saved file
			// carries no protection policy.
			AccessPermission permission = new AccessPermission();
			permission.setCanPrint(true);
			out_pdfDoc.save(i_out_path);
			out_pdfDoc.close();
		} catch (Exception e) {
			logger.warning("getXml save pdf Exception :- "+e.getMessage());
		}            
		if (g_deleteXML) {
	        long t_pdfFile_len = 0;
	        File i_pdf_File = new File(i_out_path);
	        if (i_pdf_File.exists()) {
	        	t_pdfFile_len = i_pdf_File.length();
	        	System.out.println("t_pdfFile_len "+t_pdfFile_len);
	        }
	        
	        // The XML is deleted only when no step set g_error and the PDF is at least 400 bytes
	        // long. A missing PDF counts as length 0 and takes the keep path.
	        if (g_error != true && t_pdfFile_len >= 400){
	        	logger.info("Deleted XML File");
		        try {
		        	File i_xml_File = new File(i_xml_path);
		        	if (!i_xml_File.delete()){
		        		logger.info("Problem with deleted");
		        	}
		        } catch (Exception e) {
		        	logger.info("Problem with deleted Exception :- "+e.getMessage());
		        }
		        
	        }else{
	        	logger.info("Error XML File kept");
	        	try {
		        	File i_xml_File = new File(i_xml_path);
		        	// The kept file gets "err" appended to its name, e.g. "in.xml" becomes
		        	// "in.xmlerr".
		        	File i_new_xml_File = new File(i_xml_path.trim() + "err");
		        	if (!i_xml_File.renameTo(i_new_xml_File)){
		        		logger.info("Problem with rename");
		        	}
		        	 
		        } catch (Exception e) {
		        	logger.info("Problem with deleted Exception :- "+e.getMessage());
		        }
	        }
		}else{
			logger.info("XML File NOT deleted");
		}
	}
	
	/**
	 * Renders one XML string into an in-memory PDF and loads it with PDFBox. When i_duplex is
	 * "duplex", a blank page is added to an odd page count, so each appended document starts on a
	 * fresh sheet. Returns null if the stylesheet cannot be opened or if any later step throws;
	 * failures set g_error.
	 */
	private static PDDocument genPDF_string2pages(String i_xml, String i_xsl_path, String i_duplex) {
		PDDocument pdfDoc = null;
		try {
			
			// Start XSL
			logger.info("genPDF_string2pages Preparing XML XSL...");
			
			BufferedReader buf_file_xsl = null;
			File xslfile;
			try {
				xslfile = new File(i_xsl_path);
				buf_file_xsl = new BufferedReader(new FileReader(xslfile));
				// Only the first line is read, to test that the file opens; an empty stylesheet is
				// logged but rendering still goes ahead.
				String t_in_line = buf_file_xsl.readLine();
				if (t_in_line == null) {
					logger.info("Error XSL file is empty.");
				}
			} catch (Exception e) {
				g_error = true;
				logger.warning("Error reading XSL file Exception := "+e);
				return pdfDoc;
			}finally {
				buf_file_xsl.close();
			}
			
			logger.info("Transforming...");
			// Step 1: Construct a FopFactory
			FopFactory fopFactory = FopFactory.newInstance();
			logger.info("Transforming fopFactory");
			// load the FOP user configuration file
			try {
				String t_filepath_xconf = "";
				if (System.getProperty("file.separator").equals("/")){
					t_filepath_xconf = "/u/isc/lib/Swords2PDF.conf";
				}else{
					t_filepath_xconf = "c:/u/isc/lib/Swords2PDF.conf";
				}
				File t_fopconf_file = new File(t_filepath_xconf);
				if (t_fopconf_file.canRead()){
					logger.info("Transforming fopFactory - open "+t_fopconf_file.getAbsolutePath());
				}
                DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
                Configuration cfg = cfgBuilder.buildFromFile(t_fopconf_file);
                fopFactory.setUserConfig(cfg);			
				// The same file is passed again by path after the parsed Configuration; FOP reads
				// the configuration from whichever call is made last.
				fopFactory.setUserConfig(t_fopconf_file);
			} catch (IOException e) {
				logger.info("Transforming fopFactory - open conf - IOException :- "+e);
			}catch (Exception e) {
				logger.info("Transforming fopFactory - open conf - Exception :- "+e);
			}
			// Step 2: Set up user agent and output stream.
			FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
			logger.info("Transforming foUserAgent");
			foUserAgent.getEventBroadcaster().addEventListener(new fopEventListener());
        	// Here relative URIs in the FO resolve against g_imageFolder, unlike genPDF, which
        	// uses g_currentFolder; that is how QR images and other graphics are found.
        	URL t_BaseURL = new File(g_imageFolder).toURI().toURL();
        	logger.info("genPDF_string2pages t_BaseURL :- "+t_BaseURL.toString());
        	foUserAgent.setBaseURL(t_BaseURL.toString());
        	
			// The whole PDF is buffered in memory so PDFBox can load it and pad its pages before
			// it is merged.
			ByteArrayOutputStream baout = new ByteArrayOutputStream();
            logger.info("Transforming OutputStream");
            try {
                // Step 3: Construct fop with desired output format and FOUserAgent instance
                Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, foUserAgent, baout);
                logger.info("Transforming newFop");
                // Step 4: Setup JAXP using the XSL stylesheet
    			TransformerFactory factory = TransformerFactory.newInstance();
    			Transformer transformer = factory.newTransformer(new StreamSource(xslfile));
    			logger.info("Transforming Setup XSLT");
    			transformer.setParameter("versionParam", "2.0");
                logger.info("Transforming versionParam 2.0");
                // Step 5: Setup input and output for XSLT transformation
                // Setup input stream
                Source src = new StreamSource(new BufferedReader(new StringReader(i_xml)));
                logger.info("Transforming Setup input for XSLT transformation");
                // Resulting SAXResult must be linked to FOP's ContentHandler instance
                Result res = new SAXResult(fop.getDefaultHandler());
                logger.info("Transforming Resulting SAX events");
                // Step 6: Start XSLT transformation and FOP processing
                // That's where the XML is first transformed to XSL-FO and then
                // PDF is created
                transformer.transform(src, res);
                logger.info("Transforming Start XSLT transformation and FOP processing");
            }  catch (Exception e) {
            	g_error = true;
            	logger.warning("Transforming Exception "+e);
            } finally {
				// Closing a ByteArrayOutputStream has no effect; toByteArray still works
				// afterwards.
				baout.close();
			}

            logger.info("Success!");
            InputStream is = new ByteArrayInputStream(baout.toByteArray());
            // If the transform failed, the buffer may be empty or partial; the load then throws
            // and the outer catch returns null.
            pdfDoc = PDDocument.load(is);

            if (i_duplex.trim().equalsIgnoreCase("duplex")){
            	// Duplex make sure document has even number of pages.
            	if (pdfDoc.getNumberOfPages() % 2 == 1){
					PDPage blankPage = new PDPage();
					pdfDoc.addPage( blankPage );
            	}
            }
			
		} catch (Exception e) {
			g_error = true;
			logger.warning("fop Exception := "+e.getMessage());
		}	
		return pdfDoc;
	}
	
	/**
	 * Returns the text between the first occurrence of i_tag and the next one, skipping one
	 * character after the first name and two before the second. For "<QRPayCode>ABC</QRPayCode>"
	 * the name is at 1, start is 1+9+1 = 11, the next match is at 16, end is 14, giving "ABC". Any
	 * exception, such as a missing closing tag, yields "".
	 */
	public static String getXMLTag(String i_tag, String i_xml){
		String r_value = "";
		try {
	        int t_pos = i_xml.indexOf(i_tag);
	        if (t_pos >= 0) {
	        	// The +1 steps over the '>' after the opening tag name, so the tag must have no
	        	// attributes.
	        	int t_start = t_pos + i_tag.length()+1;
	            // The -2 steps back over "</" before the closing tag name.
	            int t_end = i_xml.indexOf(i_tag,t_start+1)-2;
	            
	            r_value = i_xml.substring(t_start, t_end);
	        }
		}catch (Exception e){
			logger.info("getXMLTag i_xml - "+i_tag);
			logger.info("getXMLTag Exception - "+e.getMessage());
			r_value = "";
		}
        return r_value;
	}
	
	/**
	 * Collects the values of repeated sibling elements that sit directly next to each other. For
	 * "<a>x</a><a>y</a>" with tag "a", start is 3 and the first end is 4, giving "x". The next
	 * start is 6 + 2 + 3 = 11, giving "y". The search for a third tag fails, so end becomes -3 and
	 * the loop stops.
	 */
	public static ArrayList getXMLrepeatTag(String i_tag, String i_xml){
		ArrayList r_list = new ArrayList();
		try {
			String r_value = "";
			int t_start = 0;
			int t_end = 0;
	        // The +1 here, with the tag length added below, puts t_start just past the '>' of the
	        // first opening tag.
	        t_start = i_xml.indexOf(i_tag,t_start)+1;
	        if (t_start >= 0) {
	        	t_start = t_start + i_tag.length();
	        	do {
		        	t_end = i_xml.indexOf(i_tag,t_start+1)-2;
					if (t_end > 0) {
				        r_value = i_xml.substring(t_start, t_end);
				        r_list.add(r_value);
				        // Jumps from the closing tag's name over its '>', the next '<', the next
				        // name and its '>': 2 × name length + 3. This holds only when the elements
				        // follow each other with no text or whitespace between them.
				        t_start = i_xml.indexOf(i_tag,t_start+1) + (i_tag.length()*2) +3; 
					}
	        	}while(t_end > 0);        	
	        }
		}catch (Exception e){
			logger.info("getXMLrepeatTag i_tag - "+i_tag);
		}
        return r_list;
	}
	
	/**
	 * Resolves the name to an absolute path, creates the directory if needed, and stores it in the
	 * user.dir system property.
	 */
	public static boolean setCurrentDirectory(String directory_name)
	{
	    boolean result = false;  // Boolean indicating whether directory was set
	    File    directory;       // Desired current working directory

	    directory = new File(directory_name).getAbsoluteFile();
	    if (directory.exists() || directory.mkdirs())
	    {
	        // setProperty returns the previous value, so result is true only when user.dir already
	        // had a value; it is not read back to check the change.
	        result = (System.setProperty("user.dir", directory.getAbsolutePath()) != null);
	    }
	    if(!result){
	    	logger.info("setCurrentDirectory failed to set :- "+directory_name);
	    }else{
	    	logger.info("setCurrentDirectory set to :- "+directory_name);
	    }
	    return result;
	}
	
	/**
	 * Public hook that lets code outside these methods mark the run as failed, so covert_XML2PDF
	 * keeps and renames the XML rather than deleting it.
	 */
	public static void setError(){
		g_error = true;
	}
	
	/**
	 * Logs at warning level so the message appears whenever file logging is on.
	 */
	public static void add2Log(String i_msg){
		logger.warning(i_msg);
	}
	
}
