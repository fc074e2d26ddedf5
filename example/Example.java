/*
 * Builds a site from the first two command-line arguments, then prints a classes request for the
 * week starting now and an add-or-update request for one client whose email differs from the new
 * field values.
 */
import com.fitnessmobileapps.fma.core.domain.SubscriberClientId;
import com.fitnessmobileapps.fma.model.Client;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import site.SiteLocation;
import soap.request.SoapRequestBuilder;

/**
 * Prints two requests for the site and location given as arguments.
 */
public class Example {

    public static void main(String[] args) {
        // Both arguments are required; with fewer than two, the array indexing throws
        // ArrayIndexOutOfBoundsException before anything prints.
        final String siteId = args[0];
        final String locationId = args[1];
        SiteLocation site = new SiteLocation() {
            @Override
            public String getSiteId() {
                return siteId;
            }

            @Override
            public String getLocationId() {
                return locationId;
            }
        };

        Calendar week = Calendar.getInstance();
        Date today = week.getTime();
        // The start is read before the add because getTime returns a separate Date, so the end
        // falls seven days later at the same local time of day.
        week.add(Calendar.DAY_OF_MONTH, 7);
        System.out.println(SoapRequestBuilder.getClassesRequest(site,
                new SoapRequestBuilder.ClassesQuery(null, today, week.getTime(), true)));

        Client client = new Client();
        client.setId(new SubscriberClientId("100015"));
        client.setUniqueId(new SubscriberClientId("100015"));
        client.setFirstName("Ada");
        client.setEmail("ada@example.com");
        Map<String, String> fields = new HashMap<>();
        fields.put("FirstName", "Ada");
        fields.put("Email", "ada.new@example.com");
        System.out.println(SoapRequestBuilder.addOrUpdateClientsRequest(site,
                new SoapRequestBuilder.ClientData(client, fields)));
    }
}
