/*
 * Builds SOAP request bodies as strings by filling fixed XML envelope templates whose {Name}
 * placeholders are replaced from a map built for each request. Each public request method collects
 * its values into a fresh HashMap and adds the site id, plus an optional location filter, through
 * putSiteAndLocationParams. It then hands the template and map to fillPlaceholders, which scans
 * the template once and drops any placeholder that has no value. Small query and parameter classes
 * carry the inputs for each call, and the request methods keep no state between calls. For client
 * add-or-update requests, clientFields compares a Client with the submitted field values and turns
 * only the differing values into XML elements.
 */
package soap.request;

import com.fitnessmobileapps.fma.core.domain.SubscriberClientId;
import com.fitnessmobileapps.fma.model.Client;
import com.fitnessmobileapps.fma.model.ClientCreditCard;
import com.fitnessmobileapps.fma.model.Location;
import com.fitnessmobileapps.fma.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger;
import site.SiteLocation;

/**
 * Every request method is static and returns the finished envelope text; nothing here sends it or
 * reads a response.
 */
public class SoapRequestBuilder {

    /**
     * Creates its single instance on the first getInstance call and returns that same object
     * afterwards; it holds no data of its own.
     */
    public static class LazySingleton {
        private static LazySingleton instance = null;

        /**
         * Checks the static field and creates the instance only while it is still null, so later
         * calls get the first object back.
         */
        public static LazySingleton getInstance() {
            if (instance == null) {
                instance = new LazySingleton();
            }
            return instance;
        }

        /**
         * Private, so getInstance is the only way to obtain an instance.
         */
        private LazySingleton() {

        }
    }

    /**
     * Pairs a Client, which may be null, with the field values a user submitted, keyed by element
     * name such as "FirstName". clientFields compares the two to decide which elements to send.
     */
    public static class ClientData {
        private final Client client;
        private final Map<String, String> fieldValues;

        /**
         * Stores both references as given. The field map must be non-null, because clientFields
         * copies it with the HashMap copy constructor, which rejects null.
         */
        public ClientData(Client client, Map<String, String> fieldValues) {
            this.client = client;
            this.fieldValues = fieldValues;
        }

        /**
         * Static, package-private accessor that lets the builder read the Client without a public
         * getter. It returns null when the pair was built with a null client.
         */
        static Client clientOf(ClientData data) {
            return data.client;
        }

        public Map<String, String> getFieldValues() {
            return fieldValues;
        }
    }

    /**
     * Add-or-update envelope. {Client} receives the element list from clientFields, so its content
     * is already escaped XML. {AddOrUpdateAction} is filled with AddNew or Update. Like every
     * template here, it also needs {SiteID}.
     */
    private static final String ENVOLOPE_ADD_OR_UPDATE_PATTERN =
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "\t<soap:Body>\n" +
                    "\t\t<AddOrUpdateClients xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "\t\t\t\t<UpdateAction>{AddOrUpdateAction}</UpdateAction>\n" +
                    "\t\t\t\t<Clients>\n" +
                    "\t\t\t\t\t<Client>{Client}</Client>\n" +
                    "\t\t\t\t</Clients>\n" +
                    "\t\t\t</Request>\n" +
                    "\t\t</AddOrUpdateClients>\n" +
                    "\t</soap:Body>\n" +
                    "</soap:Envelope>";

    /**
     * Wrapper for function parameters. {FunctionParam} takes the concatenated output of
     * functionParam, one block per parameter. An empty string yields an empty FunctionParams
     * element.
     */
    private static final String FUNCTION_PARAMS_PATTERN =
            "<FunctionParams>\n" +
                    "{FunctionParam}" +
            "</FunctionParams>\n";

    /**
     * One function parameter block. functionParam fills its three placeholders with plain
     * String.replace, so the values go in without escaping.
     */
    private static final String FUNCTION_PARAM_PATTERN =
            "<FunctionParam>\n" +
                    "\t<ParamName>{DataFunctionParamName}</ParamName>\n" +
                    "\t<ParamValue>{DataFunctionParamValue}</ParamValue>\n" +
                    "\t<ParamDataType>{DataFunctionParamDataType}</ParamDataType>\n" +
                    "</FunctionParam>\n";

    /**
     * Marks one visit as signed in. SignedIn is fixed to true, and only {SiteID} and {VisitID}
     * vary.
     */
    private static final String ENVOLOPE_UPDATE_CLIENT_VISITS_PATTERN =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t<soapenv:Header/>\n" +
                    "\t<soapenv:Body>\n" +
                    "\t\t<UpdateClientVisits>\n" +
                    "\t\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t\t<XMLDetail>Basic</XMLDetail>\n" +
                    "\t\t\t\t<Visits>\n" +
                    "\t\t\t\t\t<Visit>\n" +
                    "\t\t\t\t\t\t<ID>{VisitID}</ID>\n" +
                    "\t\t\t\t\t\t<SignedIn>true</SignedIn>\n" +
                    "\t\t\t\t\t</Visit>\n" +
                    "\t\t\t\t</Visits>\n" +
                    "\t\t\t</Request>\n" +
                    "\t\t</UpdateClientVisits>\n" +
                    "\t</soapenv:Body>\n" +
                    "</soapenv:Envelope>";

    /**
     * Enrolls a client in classes with RequirePayment fixed to false. {ClassIDs} takes a run of
     * int elements, and {Waitlist} and {sendEmail} take the words true or false.
     */
    private static final String ENVOLOPE_ADD_CLIENTS_TO_CLASSES_PATTERN =
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "\t<soap:Header/>\n" +
                    "\t<soap:Body>\n" +
                    "\t\t<AddClientsToClasses xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "\t\t\t\t<ClassIDs>{ClassIDs}</ClassIDs>\n" +
                    "\t\t\t\t<RequirePayment>false</RequirePayment>\n" +
                    "\t\t\t\t<Waitlist>{Waitlist}</Waitlist>\n" +
                    "\t\t\t\t<SendEmail>{sendEmail}</SendEmail>\n" +
                    "\t\t\t</Request>\n" +
                    "\t\t</AddClientsToClasses>\n" +
                    "\t</soap:Body>\n" +
                    "</soap:Envelope>";

    /**
     * {OptionalLocationIDs} is either an empty string or a complete LocationIDs element, so the
     * template stays valid XML without a location. The single int element holds exactly one
     * session type id.
     */
    private static final String ENVOLOPE_GET_ACTIVE_SESSION_TIMES_PATTERN =
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "\t<soap:Body>\n" +
                    "\t\t<GetActiveSessionTimes xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "{OptionalLocationIDs}" +
                    "\t\t\t\t<SessionTypeIDs><int>{SessionTypeIDs}</int></SessionTypeIDs>\n" +
                    "\t\t\t\t<StartTime>{StartDateTime}</StartTime>\n" +
                    "\t\t\t\t<EndTime>{EndDateTime}</EndTime>\n" +
                    "\t\t\t</Request>\n" +
                    "\t\t</GetActiveSessionTimes>\n" +
                    "\t</soap:Body>\n" +
                    "</soap:Envelope>\n";

    /**
     * Looks up one class schedule id between two day-only dates, which getClassSchedulesRequest
     * formats as yyyy-MM-dd.
     */
    private static final String ENVOLOPE_GET_CLASS_SCHEDULES_PATTERN =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t<soapenv:Header/>\n" +
                    "\t<soapenv:Body>\n" +
                    "\t\t<GetClassSchedules xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "\t\t\t\t<StartDate>{StartDateTime}</StartDate>\n" +
                    "\t\t\t\t<EndDate>{EndDateTime}</EndDate>\n" +
                    "\t\t\t\t<ClassScheduleIDs><int>{ClassScheduleID}</int></ClassScheduleIDs>\n" +
                    "\t\t\t</Request>\n" +
                    "\t\t</GetClassSchedules>\n" +
                    "\t</soapenv:Body>\n" +
                    "</soapenv:Envelope>";

    /**
     * Needs only the site id; nothing else in this request varies.
     */
    private static final String ENVOLOPE_GET_ACCOUNT_BALANCES_PATTERN =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t<soapenv:Header/>\n" +
                    "\t<soapenv:Body>\n" +
                    "\t\t<GetClientAccountBalances xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "\t\t\t</Request>\n" +
                    "\t\t</GetClientAccountBalances>\n" +
                    "\t</soapenv:Body>\n" +
                    "</soapenv:Envelope>";

    /**
     * Four optional blocks sit before XMLDetail. getClassesRequest fills each with either a full
     * element or an empty string, so a missing filter leaves no trace in the XML. The Fields
     * element is fixed and always asks for the class resource.
     */
    private static final String ENVOLOPE_GET_CLASSES_PATTERN =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "<soapenv:Header/>\n" +
                    "<soapenv:Body>\n" +
                    "\t<GetClasses>\n" +
                    "\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "{OptionalClassDescriptionsIDs}" +
                    "{OptionalLocationIDs}" +
                    "{OptionalClassID}" +
                    "{OptionalProgramIDS}" +
                    "\t\t\t<XMLDetail>{XmlDetail}</XMLDetail>\n" +
                    "\t\t\t<StartDateTime>{StartDateTime}</StartDateTime>\n" +
                    "\t\t\t<EndDateTime>{EndDateTime}</EndDateTime>\n" +
                    "\t\t\t<HideCanceledClasses>{HideCancel}</HideCanceledClasses>\n" +
                    "\t\t\t<Fields>" +
                    "\t\t\t\t<string>Classes.Resource</string>" +
                    "\t\t\t</Fields>" +
                    "\t\t</Request>\n" +
                    "\t</GetClasses>\n" +
                    "</soapenv:Body>\n" +
                    "</soapenv:Envelope>";

    /**
     * The site id is the only value. Unlike the soapenv templates, this one begins with an XML
     * declaration.
     */
    private static final String ENVOLOPE_GET_CLIENT_REFERRAL_TYPES_PATTERN =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "\t<soap:Body>\n" +
                    "\t\t<GetClientReferralTypes xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "\t\t\t</Request>\n" +
                    "\t\t</GetClientReferralTypes>\n" +
                    "\t</soap:Body>\n" +
                    "</soap:Envelope>";

    /**
     * Requests a client schedule for a day-only date range taken from ClientScheduleQuery.
     */
    private static final String ENVOLOPE_GET_CLIENT_SCHEDULE_PATTERN =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t<soapenv:Header/>\n" +
                    "\t<soapenv:Body>\n" +
                    "\t\t<GetClientSchedule xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "\t\t\t\t<StartDate>{StartDateTime}</StartDate>\n" +
                    "\t\t\t\t<EndDate>{EndDateTime}</EndDate>\n" +
                    "\t\t\t</Request>\n" +
                    "\t\t</GetClientSchedule>\n" +
                    "\t</soapenv:Body>\n" +
                    "</soapenv:Envelope>";

    /**
     * {Clients.ClientCreditCard} is either empty or an extra Fields element asking for card data,
     * as chosen by getClientsRequest. The Fields element asking for the inactive flag is always
     * present.
     */
    private static final String ENVOLOPE_GET_CLIENTS_PATTERN =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t<soapenv:Header/>\n" +
                    "\t<soapenv:Body>\n" +
                    "\t\t<GetClients xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "\t\t\t\t<Fields><string>Client.Inactive</string></Fields>\n" +
                    "{Clients.ClientCreditCard}" +
                    "\t\t\t</Request>\n" +
                    "\t\t</GetClients>\n" +
                    "\t</soapenv:Body>\n" +
                    "</soapenv:Envelope>";

    /**
     * Enrollments request with two optional blocks, for location and for program ids.
     * getEnrollmentsRequest always supplies both, using empty strings when a filter is unused.
     */
    private static final String ENVOLOPE_GET_ENROLMENTS_PATTERN =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "\t<soapenv:Header/>\n" +
                    "\t<soapenv:Body>\n" +
                    "\t\t<GetEnrollments xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "{OptionalLocationIDs}" +
                    "\t\t\t\t<StartDate>{StartDateTime}</StartDate>\n" +
                    "\t\t\t\t<EndDate>{EndDateTime}</EndDate>\n" +
                    "{OptionalProgramIDS}" +
                    "\t\t\t</Request>\n" +
                    "\t\t</GetEnrollments>\n" +
                    "\t</soapenv:Body>\n" +
                    "</soapenv:Envelope>";

    /**
     * Needs only the site id.
     */
    private static final String ENVOLOPE_GET_LOCATIONS_PATTERN =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t<soapenv:Header/>\n" +
                    "\t<soapenv:Body>\n" +
                    "\t\t<GetLocations xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "\t\t\t</Request>\n" +
                    "\t\t</GetLocations>\n" +
                    "\t</soapenv:Body>\n" +
                    "</soapenv:Envelope>";

    /**
     * Needs only the site id, and also starts with an XML declaration.
     */
    private static final String ENVOLOPE_GET_REQUIRED_CLIENT_FIELDS_PATTERN =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "\t<soap:Body>\n" +
                    "\t\t<GetRequiredClientFields xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "\t\t\t</Request>\n" +
                    "\t\t</GetRequiredClientFields>\n" +
                    "\t</soap:Body>\n" +
                    "</soap:Envelope>";

    /**
     * Calls a named server-side function through FunctionDataXml. getSessionTypesFilteredRequest
     * fills {FunctionName} and {FunctionParams}.
     */
    private static final String ENVOLOPE_GET_SESSION_TYPES_FILTERED =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "<soap:Body>\n" +
                    "\t<FunctionDataXml xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "\t\t\t<FunctionName>{FunctionName}</FunctionName>\n" +
                    "\t\t\t{FunctionParams}" +
                    "\t\t</Request>\n" +
                    "\t</FunctionDataXml>\n" +
                    "</soap:Body>\n" +
                    "</soap:Envelope>";

    /**
     * Same text as the previous template. getStudioBillingInfoRequiredRequest fills it with its
     * own function name and an always-empty parameter block.
     */
    private static final String ENVOLOPE_GET_STUDIO_BILLING_INFO_REQUIRED =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "<soap:Body>\n" +
                    "\t<FunctionDataXml xmlns=\"http://clients.mindbodyonline.com/api/0_5\">\n" +
                    "\t\t<Request>\n" +
                    "\t\t\t\t<SourceCredentials>\n" +
                    "\t\t\t\t\t<SiteIDs>\n" +
                    "\t\t\t\t\t\t<int>{SiteID}</int>\n" +
                    "\t\t\t\t\t</SiteIDs>\n" +
                    "\t\t\t\t</SourceCredentials>\n" +
                    "\t\t\t<XMLDetail>Full</XMLDetail>\n" +
                    "\t\t\t<FunctionName>{FunctionName}</FunctionName>\n" +
                    "\t\t\t{FunctionParams}" +
                    "\t\t</Request>\n" +
                    "\t</FunctionDataXml>\n" +
                    "</soap:Body>\n" +
                    "</soap:Envelope>";

    /**
     * Holds session type ids as one comma-separated string, for example "4,7". A null or empty
     * string means no function parameters are sent.
     */
    public static class SessionTypesQuery {
        private String sessionTypeIds;

        public SessionTypesQuery(String sessionTypeIds) {
            this.sessionTypeIds = sessionTypeIds;
        }

        public String getSessionTypeIds() {
            return sessionTypeIds;
        }
    }

    /**
     * Empty nested class with no fields or methods.
     */
    public static class Marker {}

    /**
     * Inputs for an active session times request. All three values are required, because the
     * builder formats both dates and calls toString on the id without null checks.
     */
    public static class SessionTimesQuery {
        private final Integer sessionTypeId;
        private final Date startDate;
        private final Date endDate;

        public SessionTimesQuery(Integer sessionTypeId, Date startDate, Date endDate) {
            this.sessionTypeId = sessionTypeId;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Integer getSessionTypeId() {
            return sessionTypeId;
        }

        public Date getEndDate() {
            return endDate;
        }
    }

    /**
     * Query for classes. A null descriptionId means Full detail and no description filter. A null
     * classId or programIds leaves that filter out. locationFiltered decides whether the site
     * location's id is sent.
     */
    public static class ClassesQuery {
        private final Integer descriptionId;
        private final Integer classId;
        private final boolean locationFiltered;
        private final Date startDate;
        private final Date endDate;
        private final String programIds;
        private final boolean hideCanceled;

        /**
         * Shorthand with no class id, no program ids and location filtering switched on.
         */
        public ClassesQuery(Integer descriptionId, Date startDate, Date endDate, boolean hideCanceled) {
            this(descriptionId, null, true, startDate, endDate, null, hideCanceled);
        }

        /**
         * Stores the values without checks, so a null date only fails later, when
         * getClassesRequest formats it.
         */
        public ClassesQuery(Integer descriptionId, Integer classId, boolean locationFiltered, Date startDate, Date endDate, String programIds, boolean hideCanceled) {
            this.descriptionId = descriptionId;
            this.classId = classId;
            this.locationFiltered = locationFiltered;
            this.startDate = startDate;
            this.endDate = endDate;
            this.programIds = programIds;
            this.hideCanceled = hideCanceled;
        }

        public Integer getDescriptionId() {
            return descriptionId;
        }

        public Integer getClassId() {
            return classId;
        }

        public Date getEndDate() {
            return endDate;
        }

        public String getProgramIds() {
            return programIds;
        }

        public Date getStartDate() {
            return startDate;
        }

        public boolean isHideCanceled() {
            return hideCanceled;
        }

        public boolean isLocationFiltered() {
            return locationFiltered;
        }
    }

    /**
     * Options for a clients lookup: whether to request card data, and a site id that, when
     * non-null, replaces the site from the SiteLocation.
     */
    public static class ClientsQuery {
        private final boolean includeCreditCard;
        private final String siteId;

        public ClientsQuery(boolean includeCreditCard, String siteId) {
            this.includeCreditCard = includeCreditCard;
            this.siteId = siteId;
        }

        public String getSiteId() {
            return siteId;
        }

        public boolean isIncludeCreditCard() {
            return includeCreditCard;
        }
    }

    /**
     * Class schedule query. The id and both dates are required, since getClassSchedulesRequest
     * uses them unconditionally.
     */
    public static class ClassSchedulesQuery {
        private final Integer classScheduleId;
        private final Date startDate;
        private final Date endDate;

        public ClassSchedulesQuery(Integer classScheduleId, Date startDate, Date endDate) {
            this.classScheduleId = classScheduleId;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Integer getClassScheduleId() {
            return classScheduleId;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }
    }

    /**
     * Day-only date range for a client schedule. Both ends are required.
     */
    public static class ClientScheduleQuery {
        private final Date startDate;
        private final Date endDate;

        public ClientScheduleQuery(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }
    }

    /**
     * Enrollment query with only a start date; the end is derived as one year later. programIds is
     * comma-separated and may be null or empty, in which case no program filter is sent.
     */
    public static class EnrollmentsQuery {
        private final Date startDate;
        private final String programIds;

        public EnrollmentsQuery(Date startDate, String programIds) {
            this.startDate = startDate;
            this.programIds = programIds;
        }

        public Date getStartDate() {
            return startDate;
        }

        public String getProgramIds() {
            return programIds;
        }
    }

    /**
     * Class ids to enroll in, plus two flags. waitlist is a Boolean object and must be non-null,
     * because addClientsToClassesRequest calls toString on it.
     */
    public static class AddToClassesParams {
        private final Integer[] classIds;
        private final Boolean waitlist;
        private final boolean sendEmail;

        public AddToClassesParams(Integer[] classIds, Boolean waitlist, boolean sendEmail) {
            this.classIds = classIds;
            this.waitlist = waitlist;
            this.sendEmail = sendEmail;
        }

        public Integer[] getClassIds() {
            return classIds;
        }

        public Boolean getWaitlist() {
            return waitlist;
        }

        public boolean isSendEmail() {
            return sendEmail;
        }
    }

    /**
     * Builds the inner XML of the Client element: first an ID taken from the Client, then one
     * element for each entry left in a copy of the submitted map after values matching the Client
     * are dropped. Example: a Client with first name "Ann" and last name "Li", given submitted
     * FirstName "Ann" and LastName "Lee", yields only <LastName>Lee</LastName> after the ID. After
     * the ID, elements follow HashMap iteration order, which is not fixed.
     */
    private static String clientFields(ClientData client) {

        Client clientObj = ClientData.clientOf(client);

        final StringBuilder builder = new StringBuilder();
        // Copies the map, so the removals and rewrites below never change the caller's ClientData.
        Map<String, String> clientFields = new HashMap<>(client.getFieldValues());
        // Set only when the card entry is replaced with generated markup, so the final loop knows
        // not to escape it.
        boolean creditCardBuilt = false;
        if (clientObj != null) {
            // The ID element comes from the Client, not from the map, and only when getValue() is
            // non-empty. Its text is String.valueOf of the id object, escaped.
            if (clientObj.getId() != null && clientObj.getId().getValue().length() > 0) {
                builder.append(String.format(Locale.US,
                        "<ID>%s</ID>\n", escapeXml(String.valueOf(clientObj.getId()))));

                // Removing any submitted ID keeps the element from appearing twice.
                clientFields.remove("ID");
            }

            // Gender is compared ignoring case, so "Female" on the Client drops a submitted
            // "female". A missing Gender entry compares against null and never matches.
            if (clientObj.getGender() != null && clientObj.getGender().toLowerCase(Locale.US).equals(clientFields.get("Gender")!=null?clientFields.get("Gender").toLowerCase(Locale.US):null)) {
                clientFields.remove("Gender");
            }

            // The same rule applies to each text field below. A null or empty Client value never
            // matches, so any submitted value for that field is sent. An exact, case-sensitive
            // match drops the entry.
            if (!StringUtils.isEmpty(clientObj.getFirstName()) && clientObj.getFirstName().equals(clientFields.get("FirstName"))) {
                clientFields.remove("FirstName");
            }

            if (!StringUtils.isEmpty(clientObj.getMiddleName()) && clientObj.getMiddleName().equals(clientFields.get("MiddleName"))) {
                clientFields.remove("MiddleName");
            }

            if (!StringUtils.isEmpty(clientObj.getLastName()) && clientObj.getLastName().equals(clientFields.get("LastName"))) {
                clientFields.remove("LastName");
            }

            if (!StringUtils.isEmpty(clientObj.getEmail()) && clientObj.getEmail().equals(clientFields.get("Email"))) {
                clientFields.remove("Email");
            }

            if (!StringUtils.isEmpty(clientObj.getAddressLine1()) && clientObj.getAddressLine1().equals(clientFields.get("AddressLine1"))) {
                clientFields.remove("AddressLine1");
            }

            // The birth date is compared as yyyy-MM-dd text. A submitted BirthDate is recognised
            // as unchanged only when it is in that form.
            if (clientObj.getBirthDate() != null && new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(clientObj.getBirthDate()).equals(clientFields.get("BirthDate"))) {
                clientFields.remove("BirthDate");
            }

            if (!StringUtils.isEmpty(clientObj.getCity()) && clientObj.getCity().equals(clientFields.get("City"))) {
                clientFields.remove("City");
            }

            if (!StringUtils.isEmpty(clientObj.getState()) && clientObj.getState().equals(clientFields.get("State"))) {
                clientFields.remove("State");
            }

            if (!StringUtils.isEmpty(clientObj.getPostalCode()) && clientObj.getPostalCode().equals(clientFields.get("PostalCode"))) {
                clientFields.remove("PostalCode");
            }

            if (!StringUtils.isEmpty(clientObj.getCountry()) && clientObj.getCountry().equals(clientFields.get("Country"))) {
                clientFields.remove("Country");
            }

            if (!StringUtils.isEmpty(clientObj.getMobilePhone()) && clientObj.getMobilePhone().equals(clientFields.get("MobilePhone"))) {
                clientFields.remove("MobilePhone");
            }

            // EmailOptIn is compared ignoring case, and only after both sides are checked to be
            // non-empty, so "TRUE" matches "true".
            if (!StringUtils.isEmpty(clientObj.getEmailOptIn()) && !StringUtils.isEmpty(clientFields.get("EmailOptIn")) && clientObj.getEmailOptIn().toLowerCase(Locale.US).equals(clientFields.get("EmailOptIn").toLowerCase(Locale.US))) {
                clientFields.remove("EmailOptIn");
            }

            if (!StringUtils.isEmpty(clientObj.getHomePhone()) && clientObj.getHomePhone().equals(clientFields.get("HomePhone"))) {
                clientFields.remove("HomePhone");
            }

            if (!StringUtils.isEmpty(clientObj.getWorkPhone()) && clientObj.getWorkPhone().equals(clientFields.get("WorkPhone"))) {
                clientFields.remove("WorkPhone");
            }

            if (!StringUtils.isEmpty(clientObj.getReferredBy()) && clientObj.getReferredBy().equals(clientFields.get("ReferredBy"))) {
                clientFields.remove("ReferredBy");
            }

            if (!StringUtils.isEmpty(clientObj.getEmergencyContactInfoName()) && clientObj.getEmergencyContactInfoName().equals(clientFields.get("EmergencyContactInfoName"))) {
                clientFields.remove("EmergencyContactInfoName");
            }

            if (!StringUtils.isEmpty(clientObj.getEmergencyContactInfoPhone()) && clientObj.getEmergencyContactInfoPhone().equals(clientFields.get("EmergencyContactInfoPhone"))) {
                clientFields.remove("EmergencyContactInfoPhone");
            }

            if (!StringUtils.isEmpty(clientObj.getEmergencyContactInfoRelationship()) && clientObj.getEmergencyContactInfoRelationship().equals(clientFields.get("EmergencyContactInfoRelationship"))) {
                clientFields.remove("EmergencyContactInfoRelationship");
            }

            if (!StringUtils.isEmpty(clientObj.getEmergencyContactInfoEmail()) && clientObj.getEmergencyContactInfoEmail().equals(clientFields.get("EmergencyContactInfoEmail"))) {
                clientFields.remove("EmergencyContactInfoEmail");
            }
            // The home location matches when the text of its id equals the submitted HomeLocation,
            // for example id 12 against "12".
            Location clientLocation = clientObj.getHomeLocation();
            if (clientLocation != null && clientLocation.getId() != null && String.valueOf(clientLocation.getId()).equals(clientFields.get("HomeLocation"))) {
                clientFields.remove("HomeLocation");
            }

            // When a ClientCreditCard key was submitted and the Client has a card, the submitted
            // value is discarded and replaced with elements built from the card's non-empty
            // fields, each escaped. A key with no card on the Client keeps its submitted text,
            // which the loop below escapes as plain text.
            ClientCreditCard creditCard = clientObj.getClientCreditCard();
            if (clientFields.containsKey("ClientCreditCard") && creditCard != null) {
                StringBuilder buffer = new StringBuilder();
                if (!StringUtils.isEmpty(creditCard.getLastFour())) {
                    buffer.append(String.format(Locale.US,
                            "<CardNumber>%1$s</CardNumber>\n", escapeXml(creditCard.getLastFour())));
                }
                if (!StringUtils.isEmpty(creditCard.getCardHolder())) {
                    buffer.append(String.format(Locale.US,
                            "<CardHolder>%1$s</CardHolder>\n", escapeXml(creditCard.getCardHolder())));
                }
                if (!StringUtils.isEmpty(creditCard.getCity())) {
                    buffer.append(String.format(Locale.US,
                            "<City>%1$s</City>\n", escapeXml(creditCard.getCity())));
                }
                if (!StringUtils.isEmpty(creditCard.getAddress())) {
                    buffer.append(String.format(Locale.US,
                            "<Address>%1$s</Address>\n", escapeXml(creditCard.getAddress())));
                }
                if (!StringUtils.isEmpty(creditCard.getState())) {
                    buffer.append(String.format(Locale.US,
                            "<State>%1$s</State>\n", escapeXml(creditCard.getState())));
                }
                if (!StringUtils.isEmpty(creditCard.getPostalCode())) {
                    buffer.append(String.format(Locale.US,
                            "<PostalCode>%1$s</PostalCode>\n", escapeXml(creditCard.getPostalCode())));
                }
                if (!StringUtils.isEmpty(creditCard.getExpMonth())) {
                    buffer.append(String.format(Locale.US,
                            "<ExpMonth>%1$s</ExpMonth>\n", escapeXml(creditCard.getExpMonth())));
                }
                if (!StringUtils.isEmpty(creditCard.getExpYear())) {
                    buffer.append(String.format(Locale.US,
                            "<ExpYear>%1$s</ExpYear>\n", escapeXml(creditCard.getExpYear())));
                }
                // Overwrites the map entry, so the loop below emits the card block inside a
                // ClientCreditCard element.
                clientFields.put("ClientCreditCard",buffer.toString());
                creditCardBuilt = true;
            }

        }
        // Runs whether or not a Client is present. A remaining HomeLocation value is escaped and
        // wrapped as an ID element, so "12" becomes <ID>12</ID> and the loop then writes
        // <HomeLocation><ID>12</ID></HomeLocation>.
        if(clientFields.containsKey("HomeLocation"))
            clientFields.put("HomeLocation",String.format(Locale.US,"<ID>%1$s</ID>\n",escapeXml(clientFields.get("HomeLocation"))));

        // Each remaining entry becomes <key>value</key> followed by a newline. Keys are used as
        // element names without escaping.
        for(String key:clientFields.keySet()){
            String value = clientFields.get(key);
            // HomeLocation and a generated card block already hold markup whose values were
            // escaped above. Escaping them again would turn their tags into text.
            boolean isMarkup = "HomeLocation".equals(key) || (creditCardBuilt && "ClientCreditCard".equals(key));
            if (!isMarkup) {
                value = escapeXml(value);
            }
            // A null map value reaches String.format as null and is written as the text null.
            builder.append(String.format(Locale.US,"<%s>%s</%s>\n",key,value,key));
        }
        // Returns an empty string when there is no Client ID and every submitted value was
        // dropped.
        return builder.toString();
    }

    /**
     * Escapes the five XML predefined entities, e.g. "A&B<C" becomes "A&amp;B&lt;C". Null is
     * passed through as null, and an empty string gives an empty string.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // Capacity starts at the input length; the builder grows when entities lengthen the text.
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Fills one parameter block. A null name, value or type makes String.replace throw a
     * NullPointerException.
     */
    private static String functionParam(String name, String value, String dataType) {
        return FUNCTION_PARAM_PATTERN
                .replace("{DataFunctionParamName}", name)
                .replace("{DataFunctionParamValue}", value)
                .replace("{DataFunctionParamDataType}", dataType);
    }

    /**
     * Shorthand that always allows the location filter. Every request uses it except
     * getClassesRequest, which passes its own flag.
     */
    private static void putSiteParams(Map<String, String> map, SiteLocation siteLocation) {
        putSiteAndLocationParams(map, siteLocation, true);
    }

    /**
     * Adds {SiteID} and {OptionalLocationIDs} to the map. A null site id is stored as null, and
     * fillPlaceholders later drops it with a warning.
     */
    private static void putSiteAndLocationParams(Map<String, String> map,
                                                 SiteLocation siteLocation,
                                                 boolean locationFilterActive) {
        map.put("{SiteID}", siteLocation.getSiteId());
        String locationId = siteLocation.getLocationId();
        // A location id of null, "" or "0" counts as no location.
        boolean locationValid = locationId != null && !"".equals(locationId) && !"0".equals(locationId);
        // With location "12" and the filter active, the entry is
        // "<LocationIDs>\n<int>12</int>\n</LocationIDs>\n"; otherwise it is empty. Templates
        // without this placeholder never look it up, so adding the entry is harmless.
        map.put("{OptionalLocationIDs}", locationValid && locationFilterActive ? "<LocationIDs>\n<int>{LocationID}</int>\n</LocationIDs>\n".replace("{LocationID}", locationId) : "");
    }

    /**
     * Builds an AddClientsToClasses envelope from the class ids and the two flags.
     */
    public static String addClientsToClassesRequest(SiteLocation siteLocation, AddToClassesParams params) {
        Map<String, String> map = new HashMap<>();
        StringBuilder classIDs = new StringBuilder();
        // Each id becomes its own int element, so {3, 8} gives "<int>3</int><int>8</int>". An
        // empty array leaves ClassIDs empty, and a null array throws a NullPointerException in the
        // loop.
        for(Integer id:params.getClassIds()){
            classIDs.append("<int>");
            classIDs.append(id);
            classIDs.append("</int>");
        }
        map.put("{ClassIDs}", classIDs.toString());
        // toString on the Boolean gives "true" or "false"; a null waitlist throws a
        // NullPointerException here.
        map.put("{Waitlist}", params.getWaitlist().toString());
        map.put("{sendEmail}", Boolean.toString(params.isSendEmail()));

        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_ADD_CLIENTS_TO_CLASSES_PATTERN, map);
    }

    /**
     * Builds the AddOrUpdateClients envelope for one client, choosing the update action and the
     * client elements.
     */
    public static String addOrUpdateClientsRequest(SiteLocation siteLocation, ClientData client ){
        Map<String,String > map= new HashMap<>();
        // A null Client gives a null unique id, which takes the AddNew path below.
        SubscriberClientId uniqueId = ClientData.clientOf(client) == null ? null : ClientData.clientOf(client).getUniqueId();
        // A unique id whose value is "" gives AddNew, and a value such as "100" gives Update. The
        // action depends on the unique id, while the ID element written by clientFields comes from
        // getId.
        map.put("{AddOrUpdateAction}",(uniqueId== null || uniqueId.getValue().isEmpty())?"AddNew":"Update");
        // clientFields output is already XML with escaped values, so it is inserted into the
        // template unchanged.
        map.put("{Client}",clientFields(client));

        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_ADD_OR_UPDATE_PATTERN, map);
    }

    /**
     * Builds GetActiveSessionTimes for one session type between two date-times.
     */
    public static String getActiveSessionTimesRequest(SiteLocation siteLocation, SessionTimesQuery query) {
        Map<String,String> map = new HashMap<>();
        // Formats the full date and the 24-hour time to seconds, with a literal T separator, in
        // the JVM default time zone. The formatter is created for each call, so none is shared
        // between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        map.put("{StartDateTime}", dateFormat.format(query.getStartDate()));
        map.put("{EndDateTime}", dateFormat.format(query.getEndDate()));
        // The template's single int element holds exactly this one session type id.
        map.put("{SessionTypeIDs}", query.getSessionTypeId().toString());

        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_GET_ACTIVE_SESSION_TIMES_PATTERN,map);
    }

    /**
     * Builds GetClassSchedules with day-only dates.
     */
    public static String getClassSchedulesRequest(SiteLocation siteLocation, ClassSchedulesQuery query) {
        Map<String,String> map = new HashMap<>();
        // Day-only format, so any time of day on the dates is dropped.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        map.put("{StartDateTime}", dateFormat.format(query.getStartDate()));
        map.put("{EndDateTime}", dateFormat.format(query.getEndDate()));
        map.put("{ClassScheduleID}", query.getClassScheduleId().toString());

        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_GET_CLASS_SCHEDULES_PATTERN,map);
    }

    /**
     * Builds GetClasses. Each optional filter becomes either a full element or an empty string, so
     * fillPlaceholders never logs a missing value for them.
     */
    public static String getClassesRequest(SiteLocation siteLocation, ClassesQuery params) {
        Map<String,String> map = new HashMap<>();
        final String hideCanceledClasses=Boolean.toString(params.isHideCanceled());
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        map.put("{StartDateTime}", dateFormat.format(params.getStartDate()));
        map.put("{EndDateTime}", dateFormat.format(params.getEndDate()));


        final Integer descriptionIdParam=params.getDescriptionId();
        final Integer classIdParam= params.getClassId();
        // Asking for one class description switches the detail level to Basic; without one it
        // stays Full.
        final String xmlDetailVal=(descriptionIdParam==null)?"Full":"Basic";
        // With descriptionId 5 this gives a ClassDescriptionIDs element holding <int>5</int>.
        final String optionalClassDescriptionsIDs=(descriptionIdParam==null)?"":
                ("<ClassDescriptionIDs>\n" +
                        "<int>{DescriptionID}</int>\n" +
                        "</ClassDescriptionIDs>\n")
                        .replace("{DescriptionID}",descriptionIdParam.toString());

        // Only a null programIds omits the element; otherwise buildProgramIds expands the comma
        // list.
        final String optionalProgramIDS=params.getProgramIds()==null? "" : "<ProgramIDs>{ProgramIDs}</ProgramIDs>\n"
                .replace("{ProgramIDs}",buildProgramIds(params));
        // Filter for a single class id, so 42 gives a ClassIDs element holding <int>42</int>.
        final String optionalClassID=classIdParam == null? "" : ("<ClassIDs>\n"+
                "<int>{ClassID}</int>\n"+
                "</ClassIDs>\n")
                .replace("{ClassID}", classIdParam.toString());

        map.put("{XmlDetail}",xmlDetailVal);
        map.put("{OptionalClassDescriptionsIDs}",optionalClassDescriptionsIDs);
        map.put("{OptionalProgramIDS}",optionalProgramIDS);
        map.put("{OptionalClassID}",optionalClassID);
        map.put("{HideCancel}",hideCanceledClasses);

        // The query's locationFiltered flag decides whether the location id is sent, while the
        // other requests always allow it.
        putSiteAndLocationParams(map, siteLocation, params.isLocationFiltered());
        return fillPlaceholders(ENVOLOPE_GET_CLASSES_PATTERN,map);

    }

    /**
     * Splits on commas and trims each item, so "3, 5" gives "<int>3</int>\n<int>5</int>\n" and a
     * value without a comma gives one int element. The caller checks that programIds is non-null
     * before calling.
     */
    private static String buildProgramIds(ClassesQuery params) {
        StringBuilder builder = new StringBuilder();
        for(String item : params.getProgramIds().split(",")){
            builder.append("<int>");
            builder.append(item.trim());
            builder.append("</int>\n");
        }
        return builder.toString();
    }

    /**
     * Needs only the site id.
     */
    public static String getClientAccountBalancesRequest(SiteLocation siteLocation) {
        Map<String, String> map = new HashMap<>();
        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_GET_ACCOUNT_BALANCES_PATTERN, map);
    }

    /**
     * Needs only the site id.
     */
    public static String getClientReferralTypesRequest(SiteLocation siteLocation) {
        Map<String, String> map = new HashMap<>();
        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_GET_CLIENT_REFERRAL_TYPES_PATTERN, map);
    }

    /**
     * Builds GetClientSchedule between two day-only dates.
     */
    public static String getClientScheduleRequest(SiteLocation siteLocation, ClientScheduleQuery params) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Map<String, String> map = new HashMap<>();
        map.put("{StartDateTime}", dateFormat.format(params.getStartDate()));
        map.put("{EndDateTime}", dateFormat.format(params.getEndDate()));
        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_GET_CLIENT_SCHEDULE_PATTERN, map);
    }

    /**
     * Builds GetClients, optionally requesting card data and optionally addressed to another site.
     */
    public static String getClientsRequest(SiteLocation siteLocation, ClientsQuery params) {
        Map<String, String> map = new HashMap<>();
        // When card data is requested, this adds a second Fields element naming the card;
        // otherwise it adds nothing.
        final String creditCard = params.isIncludeCreditCard() ? "\t\t\t\t<Fields>\n" +
                "\t\t\t\t\t<string>Clients.ClientCreditCard</string>\n" +
                "\t\t\t\t</Fields>\n"
                : "";
        map.put("{Clients.ClientCreditCard}", creditCard);
        // Values are read into final locals first, so the anonymous SiteLocation below can capture
        // them.
        final String siteId = params.getSiteId();
        final String locationId = siteLocation.getLocationId();
        final String mainSiteId = siteLocation.getSiteId();
        // The query's site id, when given, overrides the current site
        siteLocation = new SiteLocation() {
            @Override
            public String getSiteId() {
                // A query site "7" gives SiteID 7 whatever the current site is; a null query site
                // falls back to the current one.
                return siteId != null ? siteId : mainSiteId;
            }

            @Override
            public String getLocationId() {
                return locationId;
            }
        };
        // The GetClients template has no {OptionalLocationIDs}, so only the site id from the
        // wrapped location reaches the XML.
        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_GET_CLIENTS_PATTERN, map);
    }

    /**
     * Builds GetEnrollments for a one-year window starting at the query date.
     */
    public static String getEnrollmentsRequest(SiteLocation siteLocation, EnrollmentsQuery query) {
        Map<String, String> map = new HashMap<>();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Uses the default time zone and locale, the same as the formatter, so the end date lines
        // up with the formatted start.
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(query.getStartDate());
        // Adding a year keeps the month and day. The day is clamped to the last day of the month
        // when it does not exist in the target year.
        calendar.add(Calendar.YEAR, 1);
        final Date endDate = calendar.getTime();

        map.put("{StartDateTime}", dateFormat.format(query.getStartDate()));
        map.put("{EndDateTime}", dateFormat.format(endDate));

        // A null or empty programIds omits the element; otherwise the comma list is expanded.
        final String optionalProgramIDS = query.getProgramIds() == null || query.getProgramIds().isEmpty() ? "" : "<ProgramIDs>{ProgramIDs}</ProgramIDs>\n"
                .replace("{ProgramIDs}", buildProgramIds(query));

        map.put("{OptionalProgramIDS}", optionalProgramIDS);
        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_GET_ENROLMENTS_PATTERN, map);
    }

    /**
     * Same splitting and trimming as the class query variant, for enrollment queries; the caller
     * checks that programIds is non-null and non-empty.
     */
    private static String buildProgramIds(EnrollmentsQuery query) {
        StringBuilder builder = new StringBuilder();
        for (String item : query.getProgramIds().split(",")) {
            builder.append("<int>");
            builder.append(item.trim());
            builder.append("</int>\n");
        }
        return builder.toString();
    }

    /**
     * Needs only the site id.
     */
    public static String getLocationsRequest(SiteLocation siteLocation) {
        Map<String, String> map = new HashMap<>();
        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_GET_LOCATIONS_PATTERN, map);
    }

    /**
     * Needs only the site id.
     */
    public static String getRequiredClientFieldsRequest(SiteLocation siteLocation) {
        Map<String, String> map = new HashMap<>();
        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_GET_REQUIRED_CLIENT_FIELDS_PATTERN, map);
    }

    /**
     * Builds a FunctionDataXml call that lists the session type ids as numbered parameters.
     */
    public static String getSessionTypesFilteredRequest(SiteLocation siteLocation, SessionTypesQuery params) {
        Map<String, String> map = new HashMap<>();
        // Default value, so the placeholder is removed without a warning when no ids are given.
        map.put("{FunctionParams}", "");
        map.put("{FunctionName}", "FitnessMobile_GetSessionTypesFilteredID");
        if (params.getSessionTypeIds() != null && !params.getSessionTypeIds().isEmpty()) {
            String[] sessionTypeIds = params.getSessionTypeIds().split(",");
            StringBuilder sessionTypes = new StringBuilder();
            for (int i = 0; i < sessionTypeIds.length; i++) {
                // Parameters are named by position, so "4,7" yields @typegroup0 with 4 and
                // @typegroup1 with 7, each typed int. Items are not trimmed, so " 7" keeps its
                // leading space.
                sessionTypes.append(functionParam("@typegroup" + i, sessionTypeIds[i], "int"));
            }
            // Replaces the empty default with a FunctionParams element that holds every parameter
            // block.
            map.put("{FunctionParams}", FUNCTION_PARAMS_PATTERN.replace("{FunctionParam}", sessionTypes.toString()));
        }
        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_GET_SESSION_TYPES_FILTERED, map);
    }
    //GetStudioBillingInfoRequired
    public static String getStudioBillingInfoRequiredRequest(SiteLocation siteLocation) {

        // Here FunctionParams is always an empty element, never omitted as in the session types
        // request.
        Map<String, String> map = new HashMap<>();
        map.put("{FunctionParams}", FUNCTION_PARAMS_PATTERN.replace("{FunctionParam}", ""));
        map.put("{FunctionName}", "FitnessMobile_getStudioBillingInfoRequired");
        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_GET_STUDIO_BILLING_INFO_REQUIRED, map);
    }

    /**
     * Builds UpdateClientVisits, signing in one visit.
     */
    public static String updateClientVisitsRequest(SiteLocation siteLocation, Long visitID) {

        Map<String, String> map = new HashMap<>();
        // visitID must be non-null, since toString is called on it.
        map.put("{VisitID}", visitID.toString());
        putSiteParams(map, siteLocation);
        return fillPlaceholders(ENVOLOPE_UPDATE_CLIENT_VISITS_PATTERN, map);
    }

    // Replaces each {Name} placeholder with its value; placeholders without a value are dropped.
    private static String fillPlaceholders(String request, Map<String, String> params) {
        // The non-greedy match finds each shortest {...} run within one line, such as "{SiteID}"
        // or "{Clients.ClientCreditCard}".
        Pattern pattern = Pattern.compile("(\\{.+?\\})");
        Matcher matcher = pattern.matcher(request);
        StringBuffer stringBuffer = new StringBuffer();
        // Only the template is scanned; text appended from values is never searched, so braces
        // inside a value stay literal.
        while (matcher.find()) {
            String group = matcher.group(1);
            String replacement = params.get(group);
            if (replacement != null) {
                // Passing "" makes appendReplacement copy only the text before the match. The
                // value is then appended directly, so $ and backslashes in values are not read as
                // group references.
                matcher.appendReplacement(stringBuffer, "");
                stringBuffer.append(replacement);
            } else {
                // A placeholder whose value is missing or null is logged and then removed from the
                // output.
                Logger.warn("No replacement was found for placeholder = %1$s", group);
                matcher.appendReplacement(stringBuffer, "");
            }
        }
        // Copies the text after the last placeholder; a template with no placeholders is returned
        // unchanged.
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

}
