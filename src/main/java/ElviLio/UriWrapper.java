/*
 * Wraps a java.net.URI that is normalized on construction, and keeps the input string so the
 * authority can be returned in its original letter case. Host, path, scheme and string accessors
 * read the normalized URI. The port helpers supply a scheme default for http, https, ftp and ssh.
 * The static normalizeUri drops the query and fragment and returns "" on any failure.
 */
package ElviLio;

import java.net.URI;
import java.net.URISyntaxException;

public class UriWrapper {
    private URI uri;
    private final String original;

    public UriWrapper(String uriString) throws URISyntaxException {
        this.uri = new URI(uriString).normalize();
        this.original = uriString;
    }

    // 获取原始大小写的authority部分
    public String getOriginalAuthority() {
        String authority = uri.getRawAuthority();
        if (authority != null && authority.length() > 0) {
            int idx = original.toLowerCase().indexOf(authority.toLowerCase());
            return original.substring(idx, idx + authority.length());
        }
        // A null or empty authority is returned unchanged.
        return authority;
    }

    // 获取host
    public String getHost() {
        return uri.getHost();
    }

    // 获取路径
    public String getPath() {
        return uri.getPath();
    }

    public String getPathString() {
        return uri.getPath();
    }

    // 获取实际端口号（包含默认端口）
    public int getEffectivePort() {
        return uri.getPort() > 0 ? uri.getPort() : getDefaultPort();
    }

    // 内部方法：获取协议默认端口
    private int getDefaultPort() {
        String scheme = getScheme();
        // An unknown scheme keeps -1, so the effective port can also be -1.
        int defaultPort = -1;
        if (scheme == null) {
            return -1;
        }
        if (scheme.equalsIgnoreCase("http")) {
            defaultPort = 80;
        } else if (scheme.equalsIgnoreCase("https")) {
            defaultPort = 443;
        } else if (scheme.equalsIgnoreCase("ftp")) {
            defaultPort = 21;
        } else if (scheme.equalsIgnoreCase("ssh")) {
            defaultPort = 22;
        }
        return defaultPort;
    }

    // 获取scheme
    public String getScheme() {
        return uri.getScheme();
    }

    // 是否使用默认端口
    public boolean isDefaultPort() {
        return getEffectivePort() == getDefaultPort();
    }

    // 获取规范化后的URI字符串
    public String toUriString() {
        return uri.toString();
    }

    // 去掉查询参数和片段标识后的URI
    public String getStrippedUri() throws URISyntaxException {
        URI stripped = new URI(
                uri.getScheme(),
                uri.getAuthority(),
                uri.getPath(),
                null, // 移除查询参数
                null  // 移除片段标识
        );
        return stripped.toString();
    }

    /**
     * Any exception, including the NullPointerException from a null input or a syntax error,
     * yields "" instead of propagating.
     */
    public static String normalizeUri(String uri) {
        try {
            UriWrapper wrapper = new UriWrapper(uri);
            return wrapper.getStrippedUri();
        } catch (Exception e) {
            return "";
        }
    }
}
