/*
 * Holds the current connection status and the 25 most recent job records, and tells PropertyChange
 * listeners when either changes. Updates and reads are synchronized, and events are fired while
 * the monitor is held, on the updating thread. Listeners must stay quick and read state through
 * the getters.
 */
package com.obvario.desktopapp.service;

import com.obvario.desktopapp.model.JobStatus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProcessingStatusService {

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final ArrayDeque<JobStatus> recentJobs = new ArrayDeque<>();

    private String connectionStatus = "Disconnected";

    public synchronized void updateConnectionStatus(String newStatus) {
        String oldStatus = connectionStatus;
        connectionStatus = newStatus;
        // PropertyChangeSupport fires nothing when the old and new values are equal and non-null,
        // so repeating a status notifies no one.
        changeSupport.firePropertyChange("connectionStatus", oldStatus, newStatus);
    }

    public synchronized String getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Records a job with no courier company.
     */
    public void recordJob(String reference, String state, String details) {
        recordJob(reference, null, state, details);
    }

    public synchronized void recordJob(String reference, String courierCompany, String state, String details) {
        // Newest first; records beyond 25 are dropped from the old end.
        recentJobs.addFirst(new JobStatus(reference, courierCompany, state, details, Instant.now()));
        while (recentJobs.size() > 25) {
            recentJobs.removeLast();
        }
        // Null old and new values always fire, and the event carries no data, so listeners call
        // getRecentJobs.
        changeSupport.firePropertyChange("jobStatus", null, null);
    }

    public synchronized List<JobStatus> getRecentJobs() {
        // Returns a copy, so callers can iterate while new jobs are recorded.
        return new ArrayList<>(recentJobs);
    }

    public void addListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }
}
