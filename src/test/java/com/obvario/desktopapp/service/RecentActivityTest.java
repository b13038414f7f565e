/*
 * Records thirty printed jobs and checks that only the newest twenty-five are kept, newest first.
 */
package com.obvario.desktopapp.service;

import com.obvario.desktopapp.model.JobStatus;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RecentActivityTest {

    @Test
    void keepsTheNewest25StatesNewestFirst() {
        ProcessingStatusService status = new ProcessingStatusService();
        IntStream.range(0, 30).forEach(i -> status.recordJob("job-" + i, "PRINTED", null));
        List<String> references = status.getRecentJobs().stream().map(JobStatus::reference).toList();
        // Expected: job-29 down to job-5, with job-0 to job-4 dropped.
        assertEquals(IntStream.iterate(29, i -> i - 1).limit(25).mapToObj(i -> "job-" + i).toList(), references);
    }
}
