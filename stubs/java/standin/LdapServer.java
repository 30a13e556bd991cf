/*
 * Stand-in for an LDAP directory: UnboundID's in-memory directory server loaded with an LDIF file
 * (stubs/ldap/users.ldif has dc=example,dc=com with uid=alice and uid=bob under ou=people).
 *
 * java -cp "target/zenvatro-console.jar:target/lib/*" standin.LdapServer \
 *      [--host 127.0.0.1] [--port 10389] [--base dc=example,dc=com] [--ldif stubs/ldap/users.ldif]
 */
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

public class LdapServer {

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = 10389;
        String base = "dc=example,dc=com";
        String ldif = "stubs/ldap/users.ldif";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host": host = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--base": base = args[i + 1]; break;
                case "--ldif": ldif = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName(host), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldif);
        server.startListening();
        System.out.println("LDAP stand-in on " + host + ":" + port + " with " + base);
    }
}
