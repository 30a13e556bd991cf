/*
 * Stand-in for a Kerberos KDC: Apache Kerby's SimpleKdcServer. It makes the realm, the users with
 * their passwords and the service principals, whose keytabs it exports to the work folder as
 * <principal with '/' as '_'>.keytab, and writes there the krb5.conf that the console and the
 * clients are started with (-Djava.security.krb5.conf=DIR/krb5.conf).
 *
 * java -cp "target/zenvatro-console.jar:target/lib/*" standin.KdcServer --dir DIR \
 *      [--realm EXAMPLE.COM] [--host localhost] [--port 10088] [--user alice:password]... \
 *      [--service HTTP/localhost]...
 */
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public class KdcServer {

    public static void main(String[] args) throws Exception {
        File dir = new File(".");
        String realm = "EXAMPLE.COM";
        String host = "localhost";
        int port = 10088;
        List<String> users = new ArrayList<>();
        List<String> services = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dir": dir = new File(args[i + 1]); break;
                case "--realm": realm = args[i + 1]; break;
                case "--host": host = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--user": users.add(args[i + 1]); break;
                case "--service": services.add(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        dir.mkdirs();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcRealm(realm);
        kdc.setKdcHost(host);
        kdc.setKdcTcpPort(port);
        kdc.setAllowUdp(false);
        kdc.init();
        for (String user : users) {
            int colon = user.indexOf(':');
            kdc.createPrincipal(user.substring(0, colon) + "@" + realm, user.substring(colon + 1));
        }
        for (String service : services) {
            // each keytab holds its own principal alone
            kdc.createPrincipal(service + "@" + realm);
            kdc.exportPrincipal(service + "@" + realm, new File(dir, service.replace('/', '_') + ".keytab"));
        }
        Files.writeString(new File(dir, "krb5.conf").toPath(), String.join("\n",
                "[libdefaults]",
                "  default_realm = " + realm,
                "  udp_preference_limit = 1",
                "  dns_lookup_kdc = false",
                "  dns_canonicalize_hostname = false",
                "  rdns = false",
                "[realms]",
                "  " + realm + " = {",
                "    kdc = " + host + ":" + port,
                "  }",
                ""));
        kdc.start();
        System.out.println("KDC stand-in for " + realm + " on " + host + ":" + port + ", files in " + dir);
    }
}
