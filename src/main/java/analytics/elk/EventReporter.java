/*
 * Contract for accepting single events and for forcing buffered ones out.
 */
package analytics.elk;

import com.solviria.mid.elk.model.EventReport;

public interface EventReporter {
    void reportEvent(EventReport eventReport);

    void flush();
}
