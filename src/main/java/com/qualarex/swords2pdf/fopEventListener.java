/*
 * Writes each Apache FOP event to the program log, tagged by severity, and calls Main.setError for
 * errors, fatal events and any unrecognized severity.
 */
package com.qualarex.swords2pdf;

import org.apache.fop.events.Event;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;

public class fopEventListener implements EventListener {

	@Override
	public void processEvent(Event event) {
        
        String msg = org.apache.fop.events.EventFormatter.format(event);

        EventSeverity severity = event.getSeverity();
        // INFO and WARN only log; every other severity also marks failure.
        if (severity == EventSeverity.INFO) {
            Main.add2Log("[FOP INFO ] " + msg);
        } else if (severity == EventSeverity.WARN) {
           Main.add2Log("[FOP WARN ] " + msg);
        } else if (severity == EventSeverity.ERROR) {
           Main.add2Log("[FOP ERROR ] " + msg);
           Main.setError();
        } else if (severity == EventSeverity.FATAL) {
           Main.add2Log("[FOP FATAL ] " + msg);
           Main.setError();
        } else {
           // unknown severity
           Main.add2Log("[ ] " + msg);
           Main.setError();
           // With assertions enabled, an unknown severity also throws AssertionError after being
           // logged and flagged.
           assert false;
        }

	}

}
