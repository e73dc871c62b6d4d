// Stand-in for the maker's cloud client library: an answer holding one web address ({"url": ...}).
package nl.daldevio.android.link.library.easyonline.v1.shop.response;

public class UrlResponse {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
