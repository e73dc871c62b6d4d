// Stand-in for the maker's cloud client library: the log-in answer ({"token": ...}).
package nl.daldevio.android.link.library.easyonline.v1.authentication.login.response;

public class EasyOnlineTokenResponse {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
