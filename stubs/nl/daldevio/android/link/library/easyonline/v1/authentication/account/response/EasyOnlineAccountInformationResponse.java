// Stand-in for the maker's cloud client library: the account information answer ({"name": ...}).
package nl.daldevio.android.link.library.easyonline.v1.authentication.account.response;

public class EasyOnlineAccountInformationResponse {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
