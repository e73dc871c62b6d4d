// Stand-in for the maker's cloud client library: the answer to setting an appliance's time zone ({"timezone": "Europe/Amsterdam"}).
package nl.daldevio.android.link.library.cleaner.timezone.response;

import java.util.TimeZone;

public class TimeZoneResponse {

    private String timezone;

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public TimeZone getTimeZone() {
        return timezone != null ? TimeZone.getTimeZone(timezone) : null;
    }
}
