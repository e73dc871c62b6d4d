// Stand-in for the maker's cloud client library: the answer to unlinking an appliance ({"identifier", "type"}).
package nl.daldevio.android.link.library.easyonline.v1.authentication.linksetup.response;

public class DevicePackage {

    private String identifier;
    private String type;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "DevicePackage{identifier='" + identifier + "', type='" + type + "'}";
    }
}
