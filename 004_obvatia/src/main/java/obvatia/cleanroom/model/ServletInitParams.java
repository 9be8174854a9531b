package obvatia.cleanroom.model;

/**
 * The cleanroom packing instructions web client's settings from its web.xml, filled at start.
 */
public class ServletInitParams {

    /**
     * Made eagerly: one instance per class loader, that is per web app.
     */
    private static final ServletInitParams instance = new ServletInitParams();

    // comma-separated rows-per-page choices of the grids, the first being the default, e.g. "15,30,50"
    private String rowsPerPageForGrids;

    private ServletInitParams() {
    }

    public static ServletInitParams getInstance() {
        return instance;
    }

    public String getRowsPerPageForGrids() {
        return rowsPerPageForGrids;
    }

    /**
     * Set once by the servlet's init. It stays null when the context parameter is missing.
     */
    public void setRowsPerPageForGrids(String rowsPerPageForGrids) {
        this.rowsPerPageForGrids = rowsPerPageForGrids;
    }
}
