/*
 * Serializable bean that carries a report definition's path, name, file size and last-change time
 * to remote clients, for example as the result of getReportDetails. The setters do no checks, and
 * an unset long reads 0.
 */
package obvatia.reportserver;

import java.io.Serializable;

/**
 * Where a report definition lies, its size and last change.
 */
public class ReportDetails implements Serializable {
  private static final long serialVersionUID = 1L;
  private String path;
  private String reportName;
  private long fileSize;
  private long lastModified;

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getReportName() {
    return reportName;
  }

  public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  public long getFileSize() {
    return fileSize;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }
}
