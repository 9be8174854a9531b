// Stand-in for the reporting engine's API: the timings of one engine run (dates in ms, times in ns).
package com.inet.report;

public class EngineStatistics {
    long renderStartDate, loadingCpu, loadingSystem, fetchingCpu, fetchingSystem, mainCpu, subCpu, executionSystem;

    public long getRenderStartDate() {
        return renderStartDate;
    }

    public long getLoadingCpuTime() {
        return loadingCpu;
    }

    public long getLoadingSystemTime() {
        return loadingSystem;
    }

    public long getDataFetchingCpuTime() {
        return fetchingCpu;
    }

    public long getDataFetchingSystemTime() {
        return fetchingSystem;
    }

    public long getMainExecutionCpuTime() {
        return mainCpu;
    }

    public long getSubExecutionCpuTime() {
        return subCpu;
    }

    public long getExecutionSystemTime() {
        return executionSystem;
    }

    public long getTotalCpuTime() {
        return loadingCpu + mainCpu + subCpu;
    }

    public long getTotalSystemTime() {
        return loadingSystem + executionSystem;
    }
}
