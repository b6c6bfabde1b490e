/*
 * Splits a URL-like string into protocol, host, port, user name, password and path, or assembles
 * that string from the parts. The string constructor keeps its input unchanged as completeName and
 * parses it; the other constructor builds completeName from its arguments. equals, hashCode and
 * toString use only completeName, so inputs that parse to the same parts but are spelled
 * differently are unequal.
 */
package com.midaza.rt.net;

import java.net.MalformedURLException;

public class URL
{
    private String path;
    private String host;
    private String protocol;
    private String userName;
    private String password;
    private int port;
    private String completeName;

    public URL(String url) throws MalformedURLException
    {
        completeName = url;
        parseURL(url);
    }

    public URL(String protocol, String host, String path,
               String userName, String password, int port)
    {
        this.path = path;
        this.host = host;
        this.protocol = protocol;
        this.userName = userName;
        this.password = password;
        this.port = port;

        completeName = protocol + ":/";

        String auth = null;
        if (host != null) {
            auth = host;
            if (port != -1) {
                auth += (":" + port);
            } else {
                // -1 means no port: it is omitted from the string and stored as 0, the same
                // default parsing uses.
                this.port = 0;
            }
            String login = null;
            if (userName != null) {
                login = userName;
                if (this.password != null) {
                    login += (":" + password);
                }
            }

            if (login != null) {
                auth = login + "@" + auth;
            }
        }

        if (auth != null) {
            completeName += "/" + auth;
        }
        if (path != null) {
            completeName += "/" + path;
        }
    }

    public String getPath()
    {
        return path;
    }

    public String getHost()
    {
        return host;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public int getPort()
    {
        return port;
    }

    private void parseURL(final String spec) throws MalformedURLException
    {
        int start = 0;
        String url = spec;

        try {
            // All parsing sits inside this try, so an index or number error anywhere, including in
            // parseHost and decode, becomes a MalformedURLException carrying completeName.
            int limit = spec.length();

            // Trim off whitespace at both ends.
            //
            while (limit > 0 && spec.charAt(limit - 1) <= ' ') {
                --limit;
            }
            while (start < limit && spec.charAt(start) <= ' ') {
                ++start;
            }

            // Check for "url:" and ignore it.
            //
            if (spec.regionMatches(true, start, "url:", 0, 4)) {
                start += 4;
            }

            // Find the protocol part; a protocol never contains '/'.
            //
            for (int p = start; p < limit; ++p) {
                char c = spec.charAt(p);
                if (c == '/') {
                    break;
                }
                if (c == ':') {
                    // The protocol is the lowercased text before the first colon; a slash first,
                    // as in "//h/p", leaves it null.
                    protocol = spec.substring(start, p).toLowerCase();
                    start = p + 1;
                    break;
                }
            }

            // A second colon-terminated part is appended to the protocol.
            for (int p = start; p < limit; ++p) {
                char c = spec.charAt(p);
                if (c == '/') {
                    break;
                }
                if (c == ':') {
                    // Starting at start - 1 keeps the colon, so "jdbc:sub:rest" yields "jdbc" +
                    // ":sub" = "jdbc:sub"; a second colon before any slash is thus never read as
                    // host or port.
                    protocol += spec.substring(start - 1, p).toLowerCase();
                    start = p + 1;
                    break;
                }
            }

            if (protocol == null) {
                throw new MalformedURLException("no protocol: " + url);
            }

            // Find and remove any fragment.
            //
            String query = null;
            int n = spec.indexOf('#', start);
            if (n >= 0) {
                // Text after '#' is cut off by moving limit, so it never reaches host or path.
                query = spec.substring(n + 1, limit);
                limit = n;
            }

            path = null;
            port = 0;
            int length = 0;

            // Find the host part.
            //
            if (start <= limit - 2
                    && spec.charAt(start) == '/'
                    && spec.charAt(start + 1) == '/') {
                start += 2;
                int p = spec.indexOf('/', start);
                if (p < 0) {
                    p = limit;
                }
                host = spec.substring(start, p);
                start = p;
            } else if (host == null) {
                // Without a leading "//" the host becomes "LOCAL".
                host = "LOCAL";
            }

            // Use the rest as the path.
            //
            if (start < limit) {
                if (spec.charAt(start) == '/') {
                    path = spec.substring(start + 1, limit);
                } else {

                    // path was set to null above, so this yields "/" plus the rest, e.g. "db:x/y"
                    // gives path "/x/y".
                    path = (path != null) ? path.substring(0, path.lastIndexOf('/'))
                           : "";
                    path += "/";
                    path += spec.substring(start, limit);
                }
            }
            if (path == null) {
                path = "";
            }

            // Flatten out "/./" references.
            //
            int n1;
            while ((n1 = path.indexOf("/./")) >= 0) {
                // Each "/./" collapses to "/", e.g. "a/./b" becomes "a/b".
                path = path.substring(0, n1) + path.substring(n1 + 2);
            }

            // Flatten out "/../" references.
            //
            int n2;
            while ((n2 = path.indexOf("/../")) >= 0) {
                int m = path.lastIndexOf('/', n2 - 1);
                if (m >= 0) {
                    // Removes the segment before "/../", e.g. "a/b/../c": n2 = 3, m = 1, giving
                    // "a" + "/c" = "a/c".
                    path = path.substring(0, m) + path.substring(n2 + 3);
                }  else {
                    path = path.substring(n2 + 3);
                }
            }

            // User info and port are split off before decoding, so an escaped '@' or ':' is not
            // taken as a separator.
            parseHost();

            path = decode(path);
            host = decode(host);
            userName = decode(userName);
            password = decode(password);

        } catch (Throwable e) {
            throw new MalformedURLException("malformed URL: " + completeName);
        }
    }

    private void parseHost()
    {
        // Find and extract any user/password info.
        //
        int a = host.indexOf("@");
        if (a >= 0) {
            // User info is the text before the first '@'; the password is whatever follows the
            // first ':' in it.
            userName = host.substring(0, a);
            host = host.substring(a + 1);
            a = userName.indexOf(":");
            if (a >= 0) {
                password = userName.substring(a + 1);
                userName = userName.substring(0, a);
            }
        }

        // Finally locate and remove any ":port" part.
        //
        int n = host.indexOf(":");
        if (n >= 0) {
            port = Integer.parseInt(host.substring(n + 1));
            host = host.substring(0, n);
        }
    }

    private static String decode(String s)
    {
        if (s != null) {
            for (int n = s.indexOf('%'); n >= 0; n = s.indexOf('%', n + 1)) {
                // Each '%' with two hex digits becomes that character, e.g. "a%20b" gives "a b";
                // the search resumes after the inserted character, so "%2541" decodes once to
                // "%41". A truncated escape such as "a%2" throws, and parseURL reports it as
                // malformed.
                s = s.substring(0, n)
                    + (char) Integer.parseInt(s.substring(n + 1, n + 3), 16)
                    + s.substring(n + 3);
            }
        }
        return s;
    }

    public boolean equals(Object o)
    {
        if (o == null) {
            return false;
        }
        if (!(o instanceof URL)) {
            return false;
        }
        return ((URL)o).completeName.equals(this.completeName);
    }

    public int hashCode()
    {
        return completeName.hashCode();
    }

    public String toString()
    {
        return completeName;
    }

}
