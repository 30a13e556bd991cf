/*
 * Stand-in for an LDAP directory: UnboundID's in-memory directory server loaded with an LDIF file
 * (stubs/ldap/users.ldif has dc=example,dc=com with uid=alice and uid=bob under ou=people). As
 * Active Directory does, it also takes simple binds as name@domain, for the entry whose uid is name.
 *
 * java -cp "target/zenvatro-console.jar:target/lib/*" standin.LdapServer \
 *      [--host 127.0.0.1] [--port 10389] [--base dc=example,dc=com] [--ldif stubs/ldap/users.ldif]
 */
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;

/**
 * Runs an in-memory LDAP directory loaded from an LDIF file, whose bind interceptor rewrites a
 * simple bind name such as alice@domain into the DN of the entry with uid alice before the
 * password check.
 */
public class LdapServer {

    private static InMemoryDirectoryServer directory;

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
        String searchBase = base;
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                SimpleBindRequest bind = request.getRequest();
                String name = bind.getBindDN();
                int at = name.indexOf('@');
                if (at <= 0 || name.contains("=")) {
                    return;
                }
                SearchResultEntry entry = directory.searchForEntry(searchBase, SearchScope.SUB,
                        Filter.createEqualityFilter("uid", name.substring(0, at)));
                if (entry == null) {
                    throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "no entry for " + name);
                }
                request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue(), bind.getControls()));
            }
        });
        directory = new InMemoryDirectoryServer(config);
        directory.importFromLDIF(true, ldif);
        directory.startListening();
        System.out.println("LDAP stand-in on " + host + ":" + port + " with " + base);
    }
}
