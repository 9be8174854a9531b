/*
 * Application-scoped named bean that hands grid pages fixed table settings, such as the filter
 * delay, the match mode, the paginator layout and the translated record-count footer. The row
 * counts come from the rows-per-page string in the servlet init params.
 */
package obvatia.cleanroom.util;

import obvatia.cleanroom.model.ServletInitParams;
import obvatia.util.ExceptionHandler;
import obvatia.x.util.UtilResources;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Named;

import java.io.Serializable;

@Named
@ApplicationScoped
public class UtilTable implements Serializable {
  
  public long getFilterDelay() {
    return 1000L;
  }
  
  public String getFilterMatchMode() {
    return "contains";
  }

  public int getGridRowsCust() {
    return 12;
  }

  /**
   * The default is 10 rows when the string is empty or parsing fails. For example, "15,30,50"
   * gives 15 and "20" gives 20. A null string or a non-numeric entry throws, is logged, and leaves
   * 10.
   */
  public int getGridRows() {
    int rows = 10;

    try {
      // the first entry of the configured rows-per-page list is the default
      String webXmlProps = ServletInitParams.getInstance().getRowsPerPageForGrids();
      if (!webXmlProps.isEmpty()) {
        if (webXmlProps.contains(",")) {
          String[] result = webXmlProps.split(",");
          rows = Integer.parseInt(result[0]);
        } else {
          rows = Integer.parseInt(webXmlProps);
        }
      }
    } catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
    }

    return rows;
  }

  public String getRowsPerPage() {
    return ServletInitParams.getInstance().getRowsPerPageForGrids();
  }

  public String getPaginatorTemplate() {
    return "{CurrentPageReport}  {FirstPageLink} {PreviousPageLink} {PageLinks} {NextPageLink} {LastPageLink} {RowsPerPageDropdown}";
  }

  public String getPageReportTemplate() {
    // The translated label is prefixed to a literal {totalRecords} token, which is left unreplaced
    // here.
    return UtilResources.translate("WebClientX_General_Res", "grid.footer.records") + ": {totalRecords} ";
  }

}
