package obvatia.cleanroom.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import obvatia.cleanroom.model.ServletInitParams;

class UtilTableTest {

    @Test
    void gridRowsAreTheFirstConfiguredChoiceElseTen() {
        String[][] cases = {{"15,30,50", "15"}, {"25", "25"}, {"", "10"}, {"x,20", "10"}, {null, "10"}};
        for (String[] c : cases) {
            ServletInitParams.getInstance().setRowsPerPageForGrids(c[0]);
            assertEquals(Integer.parseInt(c[1]), new UtilTable().getGridRows(), c[0]);
        }
    }
}
