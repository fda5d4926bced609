/*
 * Serves one StubPrinter per non-blank name in stubprinter.names, in the listed order, and offers
 * no multi-doc services and no default printer.
 */
package printerstub;

import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * Stand-in for the printers these machines lack (no CUPS): serves one StubPrinter for each name in
 * the system property stubprinter.names (comma-separated). Registered through
 * META-INF/services/javax.print.PrintServiceLookup.
 */
public class StubPrintServiceLookup extends PrintServiceLookup {

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		List<PrintService> r_services = new ArrayList<PrintService>();
		for (PrintService service : getPrintServices()) {
			if (flavor == null || service.isDocFlavorSupported(flavor)) {
				r_services.add(service);
			}
		}
		return r_services.toArray(new PrintService[0]);
	}

	@Override
	public PrintService[] getPrintServices() {
		List<PrintService> r_services = new ArrayList<PrintService>();
		for (String t_name : System.getProperty("stubprinter.names", "").split(",")) {
			if (t_name.trim().length() > 0) {
				r_services.add(new StubPrinter(t_name.trim()));
			}
		}
		return r_services.toArray(new PrintService[0]);
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		return null;
	}
}
