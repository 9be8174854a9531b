/*
 * Runs the plug-in end to end. Each test loads a sample settings file, overrides some "key =
 * value" lines, and has the first registered FacturProvider write the invoice XML, which is then
 * checked as plain text. causeOf expects the write to fail with the Factur error code and returns
 * the cause's message. The tests cover valid samples, a missing mandatory value with and without
 * error deactivation, a rejected code, locale-specific decimals, indexed groups and a charge
 * selected by a boolean path segment.
 */
package com.inet.facturx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.facturx.error.FacturErrorCode;
import com.inet.plugin.FacturXSettingsFile;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.ReportException;
import com.inet.report.renderer.factur.FacturProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The plug-in as the host runs it: the sample settings files of the README, changed line by line.
 */
class FacturXPluginTest
{
    private static final String HEADER = "CrossIndustryInvoice.ExchangedDocument.";
    private static final String SETTLEMENT = "CrossIndustryInvoice.SupplyChainTradeTransaction.ApplicableHeaderTradeSettlement.";
    private static final String TOTALS = SETTLEMENT + "SpecifiedTradeSettlementHeaderMonetarySummation.";

    /**
     * @param changes lines "key = value" that replace the sample's line of that key, or are added
     */
    private static String write( String sample, boolean errorDeactivate, String... changes ) throws Exception
    {
        // The lines are wrapped in a new ArrayList so that removeIf and add are allowed, whatever
        // list readAllLines returns.
        List<String> lines = new ArrayList<>( Files.readAllLines( Path.of( "samples", sample + ".facturx" ) ) );
        for( String change : changes ) {
            // The key is the trimmed text before the first '='. A change with no '=' makes indexOf
            // return -1, and substring then throws.
            String key = change.substring( 0, change.indexOf( '=' ) ).trim();
            // Only lines written exactly as "key =" (with one space) are replaced. Because of the
            // space, "TypeCode =" never matches "TypeCode#2 =".
            lines.removeIf( line -> line.startsWith( key + " =" ) );
            // Changes are appended after the sample's remaining lines, in the order given.
            lines.add( change );
        }
        FacturProvider provider = ServerPluginManager.getInstance().get( FacturProvider.class ).getFirst();
        return new String( new FacturXSettingsFile( lines ).write( provider, errorDeactivate ), StandardCharsets.UTF_8 );
    }

    private static String causeOf( String sample, String... changes )
    {
        // Writes without error deactivation, so a validation failure must surface as a
        // ReportException.
        ReportException e = assertThrows( ReportException.class, () -> write( sample, false, changes ) );
        assertEquals( FacturErrorCode.FacturError.getErrorCodeNumber(), e.getErrorCode() );
        return e.getCause().getMessage();
    }

    private static int count( String xml, String text )
    {
        // A limit of -1 keeps trailing empty strings, so a match at the very end still counts:
        // "aXbX" split on "X" gives three parts, which means two matches. The text is used as a
        // regex.
        return xml.split( text, -1 ).length - 1;
    }

    @Test
    void samplesAreValidInvoices() throws Exception
    {
        assertTrue( write( "minimum", false ).contains( "<ram:ID>urn:factur-x.eu:1p0:minimum</ram:ID>" ) );
        String xml = write( "en16931", false );
        assertTrue( xml.contains( "<ram:ID>urn:cen.eu:en16931:2017</ram:ID>" ) );
        assertEquals( 2, count( xml, "<ram:IncludedSupplyChainTradeLineItem>" ) );
        // Line items must appear in the order of the sample.
        assertTrue( xml.indexOf( "<ram:Name>Paper A4</ram:Name>" ) < xml.indexOf( "<ram:Name>Toner</ram:Name>" ) );
    }

    @Test
    void mandatoryValueMissing() throws Exception
    {
        // The empty value after "= " blanks the seller name.
        String seller = "CrossIndustryInvoice.SupplyChainTradeTransaction.ApplicableHeaderTradeAgreement.SellerTradeParty.Name = ";
        assertTrue( causeOf( "minimum", seller ).contains( "BT-27" ) );
        // With errors deactivated, the same input is written anyway, as an empty element.
        assertTrue( write( "minimum", true, seller ).contains( "<ram:Name/>" ) );
    }

    @Test
    void invalidCodeReportsTheRuleId()
    {
        String cause = causeOf( "minimum", HEADER + "TypeCode = 999" );
        assertTrue( cause.contains( "[FX-SCH-A-000023]" ) && cause.contains( "BT-3 Invoice type code" ), cause );
    }

    @Test
    void decimalsOfTheSessionLocaleAreWrittenWithPoint() throws Exception
    {
        // Under the German locale "." groups thousands and "," marks decimals, so "1.000,00" is
        // read as 1000 and "1.190,5" as 1190.5. The output uses a point and drops trailing zeros.
        String xml = write( "minimum", false, "locale = de", TOTALS + "TaxBasisTotalAmount = 1.000,00", TOTALS + "TaxTotalAmount = 190,5",
                            TOTALS + "GrandTotalAmount = 1.190,5", TOTALS + "DuePayableAmount = 1.190,50" );
        assertTrue( xml.contains( ">1190.5</ram:GrandTotalAmount>" ) && xml.contains( ">1000</ram:TaxBasisTotalAmount>" ), xml );
    }

    @Test
    void indexedKeyAddsASecondGroup() throws Exception
    {
        // The "#2" key is given first, yet "first" is still written before "second": the group
        // order follows the index, not the order of the settings lines.
        String xml = write( "en16931", false, HEADER + "IncludedNote.Content#2 = second", HEADER + "IncludedNote.Content = first" );
        assertTrue( xml.matches( "(?s).*<ram:IncludedNote>\\s*<ram:Content>first</ram:Content>\\s*</ram:IncludedNote>"
                        + "\\s*<ram:IncludedNote>\\s*<ram:Content>second</ram:Content>\\s*</ram:IncludedNote>\\s*</rsm:ExchangedDocument>.*" ), xml );
        // a group found above a node without business terms; a key that names no node is skipped
        String means = SETTLEMENT + "SpecifiedTradeSettlementPaymentMeans.";
        xml = write( "en16931", false, means + "TypeCode = 58", means + "PayeePartyCreditorFinancialAccount.IBANID = DE02120300000000202051",
                     means + "TypeCode#2 = 59", means + "PayerPartyDebtorFinancialAccount.IBANID#2 = DE02500105170137075030", HEADER + "Unknown#2 = x" );
        assertEquals( 2, count( xml, "<ram:SpecifiedTradeSettlementPaymentMeans>" ) );
        assertTrue( xml.contains( "<ram:IBANID>DE02500105170137075030</ram:IBANID>" ), xml );
    }

    @Test
    void splitBooleanCharge() throws Exception
    {
        // The "true" path segment selects the charge variant, the one whose ChargeIndicator is
        // true.
        String charge = SETTLEMENT + "SpecifiedTradeAllowanceCharge.true.";
        // The totals are made consistent with the charge: tax basis 130 at 19% gives 24.70, and
        // 130 + 24.70 = 154.70 for the grand and due amounts.
        String xml = write( "en16931", false, charge + "ActualAmount = 10", charge + "Reason = Freight", charge + "CategoryTradeTax.TypeCode = VAT",
                            charge + "CategoryTradeTax.CategoryCode = S", charge + "CategoryTradeTax.RateApplicablePercent = 19",
                            SETTLEMENT + "ApplicableTradeTax.BasisAmount = 130", SETTLEMENT + "ApplicableTradeTax.CalculatedAmount = 24.70",
                            TOTALS + "ChargeTotalAmount = 10", TOTALS + "TaxBasisTotalAmount = 130", TOTALS + "TaxTotalAmount = 24.70",
                            TOTALS + "GrandTotalAmount = 154.70", TOTALS + "DuePayableAmount = 154.70" );
        assertEquals( 1, count( xml, "<ram:SpecifiedTradeAllowanceCharge>" ) );
        assertTrue( xml.matches( "(?s).*<ram:ChargeIndicator>\\s*<udt:Indicator>true</udt:Indicator>\\s*</ram:ChargeIndicator>\\s*<ram:ActualAmount>10<.*" ), xml );
    }
}
