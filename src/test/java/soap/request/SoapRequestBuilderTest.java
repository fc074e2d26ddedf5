/*
 * Checks the request strings SoapRequestBuilder returns, first by parsing each as XML, then by
 * matching literal substrings, including exact newlines and tabs. A fixed site and two fixed dates
 * are shared by every test. The first group has one test per request method; the second pins down
 * shared rules: when the location filter is left out, how id lists are split, and how client
 * fields are compared and escaped. Because the matching is textual, a change in indentation or
 * element layout fails these tests even when the XML means the same.
 */
package soap.request;

import com.fitnessmobileapps.fma.core.domain.SubscriberClientId;
import com.fitnessmobileapps.fma.model.Client;
import com.fitnessmobileapps.fma.model.ClientCreditCard;
import com.fitnessmobileapps.fma.model.Location;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import site.SiteLocation;
import soap.request.SoapRequestBuilder.AddToClassesParams;
import soap.request.SoapRequestBuilder.ClassSchedulesQuery;
import soap.request.SoapRequestBuilder.ClassesQuery;
import soap.request.SoapRequestBuilder.ClientData;
import soap.request.SoapRequestBuilder.ClientScheduleQuery;
import soap.request.SoapRequestBuilder.ClientsQuery;
import soap.request.SoapRequestBuilder.EnrollmentsQuery;
import soap.request.SoapRequestBuilder.SessionTimesQuery;
import soap.request.SoapRequestBuilder.SessionTypesQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SoapRequestBuilderTest {

    /**
     * The site id is searched for as "<int>-99</int>", or as bare -99 where a client id should
     * replace it; the location id shows up under LocationIDs.
     */
    private static final SiteLocation SITE = site("-99", "12");
    /**
     * Each date has distinct hour, minute and second values, so a dropped or swapped part shows in
     * the expected text; both use the JVM's default time zone, and the expected strings are those
     * local values.
     */
    private static final Date START = date(2027, Calendar.MARCH, 4, 5, 6, 7);
    private static final Date END = date(2027, Calendar.MARCH, 11, 20, 30, 40);

    private static SiteLocation site(final String siteId, final String locationId) {
        return new SiteLocation() {
            @Override
            public String getSiteId() {
                return siteId;
            }

            @Override
            public String getLocationId() {
                return locationId;
            }
        };
    }

    private static Date date(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // clear resets every field, milliseconds included, so the Date is exact and doesn't depend
        // on when the test runs.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTime();
    }

    /** Fails the test when the request is not well-formed XML, and hands the request back. */
    private static String wellFormed(String request) throws Exception {
        // A parse failure propagates as an exception and fails the test; the parsed document
        // itself is discarded.
        DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
        return request;
    }

    private static void assertContains(String request, String... parts) {
        for (String part : parts) {
            assertTrue("missing " + part + " in\n" + request, request.contains(part));
        }
    }

    private static void assertLacks(String request, String... parts) {
        for (String part : parts) {
            assertFalse("unexpected " + part + " in\n" + request, request.contains(part));
        }
    }

    /**
     * Every client test goes through SITE and the XML parse, so unescaped markup fails before any
     * substring check.
     */
    private static String clientRequest(Client client, Map<String, String> fields) throws Exception {
        return wellFormed(SoapRequestBuilder.addOrUpdateClientsRequest(SITE, new ClientData(client, fields)));
    }

    // One test a job

    @Test
    public void addClientsToClassesRequest() throws Exception {
        // The class ids are expected as adjacent int elements with no whitespace between them.
        String request = wellFormed(SoapRequestBuilder.addClientsToClassesRequest(SITE,
                new AddToClassesParams(new Integer[]{3, 7}, true, false)));
        assertContains(request, "<int>-99</int>", "<ClassIDs><int>3</int><int>7</int></ClassIDs>",
                "<Waitlist>true</Waitlist>", "<SendEmail>false</SendEmail>");
    }

    @Test
    public void addOrUpdateClientsRequest() throws Exception {
        Client client = new Client();
        client.setId(new SubscriberClientId("100015"));
        client.setUniqueId(new SubscriberClientId("u-1"));
        client.setFirstName("Ada");
        client.setLastName("King");
        Map<String, String> fields = new HashMap<>();
        fields.put("FirstName", "Ada");
        fields.put("LastName", "Lovelace");
        fields.put("ID", "100015");
        // FirstName matches the client's value and must vanish entirely, tags included; LastName
        // differs and is written.
        String request = clientRequest(client, fields);
        assertContains(request, "<UpdateAction>Update</UpdateAction>", "<Client><ID>100015</ID>\n",
                "<LastName>Lovelace</LastName>");
        assertLacks(request, "FirstName");
        // indexOf equals lastIndexOf only with zero or one match, and the check above proves one
        // exists, so exactly one ID element is written although both the client id and the ID
        // entry carry the same value.
        assertEquals(request.indexOf("<ID>"), request.lastIndexOf("<ID>"));
    }

    @Test
    public void getActiveSessionTimesRequest() throws Exception {
        // Only this request keeps hour, minute and second, joined to the date by T.
        String request = wellFormed(SoapRequestBuilder.getActiveSessionTimesRequest(SITE,
                new SessionTimesQuery(9, START, END)));
        assertContains(request, "<SessionTypeIDs><int>9</int></SessionTypeIDs>",
                "<StartTime>2027-03-04T05:06:07</StartTime>", "<EndTime>2027-03-11T20:30:40</EndTime>",
                "<LocationIDs>\n<int>12</int>\n</LocationIDs>");
    }

    @Test
    public void getClassSchedulesRequest() throws Exception {
        String request = wellFormed(SoapRequestBuilder.getClassSchedulesRequest(SITE,
                new ClassSchedulesQuery(11, START, END)));
        assertContains(request, "<ClassScheduleIDs><int>11</int></ClassScheduleIDs>",
                "<StartDate>2027-03-04</StartDate>", "<EndDate>2027-03-11</EndDate>");
    }

    @Test
    public void getClassesRequest() throws Exception {
        // Going by the other tests, the first argument fills ClassDescriptionIDs, the second
        // ClassIDs and the sixth ProgramIDs; the range is written date-only despite the DateTime
        // element names.
        String request = wellFormed(SoapRequestBuilder.getClassesRequest(SITE,
                new ClassesQuery(null, 5, true, START, END, null, true)));
        assertContains(request, "<StartDateTime>2027-03-04</StartDateTime>", "<EndDateTime>2027-03-11</EndDateTime>",
                "<HideCanceledClasses>true</HideCanceledClasses>", "<ClassIDs>\n<int>5</int>\n</ClassIDs>",
                "<LocationIDs>\n<int>12</int>\n</LocationIDs>");
    }

    @Test
    public void getClientsRequest() throws Exception {
        // With true and "77" the request names client 77 in place of the site id and asks for the
        // card; with false and null it keeps the site id and leaves out the card.
        String overridden = wellFormed(SoapRequestBuilder.getClientsRequest(SITE, new ClientsQuery(true, "77")));
        assertContains(overridden, "<int>77</int>", "<string>Clients.ClientCreditCard</string>");
        assertLacks(overridden, "-99");
        String kept = wellFormed(SoapRequestBuilder.getClientsRequest(SITE, new ClientsQuery(false, null)));
        assertContains(kept, "<int>-99</int>");
        assertLacks(kept, "Clients.ClientCreditCard");
    }

    @Test
    public void getClientScheduleRequest() throws Exception {
        String request = wellFormed(SoapRequestBuilder.getClientScheduleRequest(SITE,
                new ClientScheduleQuery(START, END)));
        assertContains(request, "<StartDate>2027-03-04</StartDate>", "<EndDate>2027-03-11</EndDate>");
    }

    @Test
    public void getEnrollmentsRequest() throws Exception {
        // The end date is one year after the start; "4, 9" is split at the comma and trimmed, and
        // each int is followed by a newline.
        String request = wellFormed(SoapRequestBuilder.getEnrollmentsRequest(SITE,
                new EnrollmentsQuery(START, "4, 9")));
        assertContains(request, "<StartDate>2027-03-04</StartDate>", "<EndDate>2028-03-04</EndDate>",
                "<ProgramIDs><int>4</int>\n<int>9</int>\n</ProgramIDs>");
    }

    @Test
    public void getSessionTypesFilteredRequest() throws Exception {
        // "5,8" becomes one int parameter per id, numbered from 0 in input order.
        String request = wellFormed(SoapRequestBuilder.getSessionTypesFilteredRequest(SITE,
                new SessionTypesQuery("5,8")));
        assertContains(request, "<FunctionName>FitnessMobile_GetSessionTypesFilteredID</FunctionName>",
                "<ParamName>@typegroup0</ParamName>\n\t<ParamValue>5</ParamValue>\n\t<ParamDataType>int</ParamDataType>",
                "<ParamName>@typegroup1</ParamName>\n\t<ParamValue>8</ParamValue>\n\t<ParamDataType>int</ParamDataType>");
    }

    @Test
    public void getStudioBillingInfoRequiredRequest() throws Exception {
        // With no parameters an empty FunctionParams element is still written, unlike the filtered
        // request with no ids.
        String request = wellFormed(SoapRequestBuilder.getStudioBillingInfoRequiredRequest(SITE));
        assertContains(request, "<FunctionName>FitnessMobile_getStudioBillingInfoRequired</FunctionName>",
                "<FunctionParams>\n</FunctionParams>");
    }

    @Test
    public void updateClientVisitsRequest() throws Exception {
        String request = wellFormed(SoapRequestBuilder.updateClientVisitsRequest(SITE, 123L));
        assertContains(request, "<Visit>\n\t\t\t\t\t\t<ID>123</ID>");
    }

    @Test
    public void siteOnlyRequestsNameTheirOperation() throws Exception {
        String[][] requests = {
                {"GetClientAccountBalances", SoapRequestBuilder.getClientAccountBalancesRequest(SITE)},
                {"GetClientReferralTypes", SoapRequestBuilder.getClientReferralTypesRequest(SITE)},
                {"GetLocations", SoapRequestBuilder.getLocationsRequest(SITE)},
                {"GetRequiredClientFields", SoapRequestBuilder.getRequiredClientFieldsRequest(SITE)},
        };
        for (String[] request : requests) {
            // The open tag is matched with a space after it, so something must follow the name,
            // and any brace left in the text fails the row.
            assertContains(wellFormed(request[1]), "<" + request[0] + " ", "</" + request[0] + ">", "<int>-99</int>");
            assertLacks(request[1], "{");
        }
    }

    // The rules the jobs rest on

    @Test
    public void locationFilter() {
        // Null, empty and "0" all count as no location.
        for (String locationId : new String[]{null, "", "0"}) {
            assertLacks(SoapRequestBuilder.getActiveSessionTimesRequest(site("-99", locationId),
                    new SessionTimesQuery(9, START, END)), "LocationIDs");
        }
        // SITE does have a location, yet this query drops LocationIDs, so for classes the query
        // arguments also decide the filter.
        assertLacks(SoapRequestBuilder.getClassesRequest(SITE,
                new ClassesQuery(null, null, false, START, END, null, true)), "LocationIDs");
    }

    @Test
    public void valuesAreInsertedAsWritten() {
        // The Java literal is $1\x; a regex replacement such as String.replaceAll would read $1 as
        // a group reference and the backslash as an escape, so this text must come through
        // unchanged.
        assertContains(SoapRequestBuilder.getLocationsRequest(site("$1\\x", null)), "<int>$1\\x</int>");
    }

    @Test
    public void classesDetailAndProgramIds() {
        // A false last argument here gives Basic detail; the four-argument form below with false
        // gives Full and no optional id lists.
        String described = SoapRequestBuilder.getClassesRequest(SITE,
                new ClassesQuery(6, null, true, START, END, "4, 9", false));
        assertContains(described, "<ClassDescriptionIDs>\n<int>6</int>\n</ClassDescriptionIDs>",
                "<XMLDetail>Basic</XMLDetail>", "<ProgramIDs><int>4</int>\n<int>9</int>\n</ProgramIDs>");
        String plain = SoapRequestBuilder.getClassesRequest(SITE, new ClassesQuery(null, START, END, false));
        assertContains(plain, "<XMLDetail>Full</XMLDetail>");
        assertLacks(plain, "ClassDescriptionIDs", "ProgramIDs");
    }

    @Test
    public void enrollmentsLeapDayAndMissingProgramIds() {
        // One year after a Feb 29 start is expected to land on Feb 28, since the next year has no
        // Feb 29.
        assertContains(SoapRequestBuilder.getEnrollmentsRequest(SITE,
                new EnrollmentsQuery(date(2028, Calendar.FEBRUARY, 29, 0, 0, 0), null)),
                "<EndDate>2029-02-28</EndDate>");
        assertLacks(SoapRequestBuilder.getEnrollmentsRequest(SITE, new EnrollmentsQuery(START, null)), "ProgramIDs");
        assertLacks(SoapRequestBuilder.getEnrollmentsRequest(SITE, new EnrollmentsQuery(START, "")), "ProgramIDs");
    }

    @Test
    public void sessionTypesWithoutIdsOmitFunctionParams() {
        // Null and empty ids drop FunctionParams altogether, not just its parameters.
        assertLacks(SoapRequestBuilder.getSessionTypesFilteredRequest(SITE, new SessionTypesQuery(null)), "FunctionParams");
        assertLacks(SoapRequestBuilder.getSessionTypesFilteredRequest(SITE, new SessionTypesQuery("")), "FunctionParams");
    }

    @Test
    public void addNewWithoutClientOrUniqueId() throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("FirstName", "Ada");
        assertContains(clientRequest(null, fields), "<UpdateAction>AddNew</UpdateAction>", "<FirstName>Ada</FirstName>");
        Client client = new Client();
        // An empty unique id with no id set still counts as a new client.
        client.setUniqueId(new SubscriberClientId(""));
        assertContains(clientRequest(client, fields), "<UpdateAction>AddNew</UpdateAction>");
    }

    @Test
    public void clientFieldsAreComparedByTheirOwnRule() throws Exception {
        // Gender ignores case, BirthDate compares only the date, and HomeLocation compares the id
        // as text; a card with no ClientCreditCard entry writes nothing.
        Client client = new Client();
        client.setGender("Male");
        client.setBirthDate(date(1990, Calendar.MAY, 6, 13, 0, 0));
        Location home = new Location();
        home.setId(12);
        client.setHomeLocation(home);
        client.setClientCreditCard(new ClientCreditCard());
        Map<String, String> fields = new HashMap<>();
        fields.put("Gender", "male");
        fields.put("BirthDate", "1990-05-06");
        fields.put("HomeLocation", "12");
        assertLacks(clientRequest(client, fields), "Gender", "BirthDate", "HomeLocation", "ClientCreditCard");
        fields.put("Gender", "female");
        fields.put("BirthDate", "1990-05-07");
        fields.put("HomeLocation", "13");
        assertContains(clientRequest(client, fields), "<Gender>female</Gender>", "<BirthDate>1990-05-07</BirthDate>",
                "<HomeLocation><ID>13</ID>\n</HomeLocation>");
    }

    @Test
    public void clientValuesAndCreditCardAreEscaped() throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("ReferredBy", "a&b<c>\"d'");
        fields.put("HomeLocation", "<1>");
        fields.put("ClientCreditCard", "<card>");
        // The copy lets the last assertion confirm the builder leaves the caller's map unchanged.
        Map<String, String> before = new HashMap<>(fields);
        Client client = new Client();
        // All five XML special characters are escaped, in the nested location id and in the card
        // text too.
        assertContains(clientRequest(client, fields), "<ReferredBy>a&amp;b&lt;c&gt;&quot;d&apos;</ReferredBy>",
                "<HomeLocation><ID>&lt;1&gt;</ID>\n</HomeLocation>", "<ClientCreditCard>&lt;card&gt;</ClientCreditCard>");
        // Once the card has values it is written from them: the ampersand is escaped, and the
        // empty city and the unset fields are left out.
        ClientCreditCard card = new ClientCreditCard();
        card.setLastFour("1234");
        card.setCardHolder("A & B");
        card.setCity("");
        card.setExpYear("2030");
        client.setClientCreditCard(card);
        assertContains(clientRequest(client, fields), "<ClientCreditCard><CardNumber>1234</CardNumber>\n"
                + "<CardHolder>A &amp; B</CardHolder>\n<ExpYear>2030</ExpYear>\n</ClientCreditCard>");
        assertEquals(before, fields);
    }
}
