/*
 * Builds one process-wide settings object the first time getInstance is called. It parses the
 * classpath file zenvatro.conf and, if that load or parse fails, reads environment variables
 * instead. It then validates the storage and debug settings and probes whether it runs on an
 * Amazon marketplace image. Server, storage, login and limit values live in instance fields, while
 * three static enum-keyed maps hold typed extras filled only from the environment. Path getters
 * append fixed subfolders to dataFolder, which setDataFolder always leaves with forward slashes
 * and a trailing slash.
 */
package com.zenvatro.configuration;

import com.google.common.annotations.VisibleForTesting;
import com.zenvatro.auth.AuthenticationType;
import com.zenvatro.auth.KerberosConfig;
import com.zenvatro.auth.LdapConfig;
import com.zenvatro.utils.AmazonUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process-wide settings are read once, from the classpath file zenvatro.conf or else from
 * environment variables. Folder getters build paths under dataFolder.
 */
public class Configuration {
        public final static String METADATA_EXTENSION = ".json";
        public static final int DEFAULT_HIVE_PORT = 10000;
        
        /**
         * Each constant's name is also the environment variable it is read from, and the
         * constructor argument is the value used when that variable is unset or empty.
         */
        public enum StringVariables {
                MAIN_CLUSTER_NAME(""),
                MAIN_CLUSTER_IP(""),
                MAIN_CLUSTER_API_KEY(""),
                MAIN_CONNECTION_IP(""),
                MAIN_CONNECTION_PARAMETERS(""),
                MAIN_CONNECTION_USER(""),
                MAIN_CONNECTION_PASSWORD("");
                private final String defaultValue;
                StringVariables(final String value) { this.defaultValue=value; }
        };

        public enum IntVariables {
                MAIN_CLUSTER_PORT(9999),
                /**
                 * Falls back to DEFAULT_HIVE_PORT, so an unset MAIN_CONNECTION_PORT variable gives
                 * 10000.
                 */
                MAIN_CONNECTION_PORT(DEFAULT_HIVE_PORT);
                private final int defaultValue;
                IntVariables(final int value) { this.defaultValue=value; }
        };

        public enum BooleanVariables {
                /**
                 * The only boolean extra; it is false unless an environment variable of the same
                 * name holds a value that Boolean.valueOf reads as true.
                 */
                TODO(false);
                private final boolean defaultValue;
                BooleanVariables(final boolean value) { this.defaultValue=value; }
        };
        
        /**
         * Filled only by loadVariablesFromEnv, so after a successful zenvatro.conf load these
         * three maps stay empty and the static get methods return null.
         */
        private static final EnumMap<StringVariables, String> STRING_VARS =
                  new EnumMap<StringVariables,String>(StringVariables.class);
        private static final EnumMap<IntVariables, Integer> INT_VARS =
                  new EnumMap<IntVariables,Integer>(IntVariables.class);
        private static final EnumMap<BooleanVariables, Boolean> BOOL_VARS =
                  new EnumMap<BooleanVariables,Boolean>(BooleanVariables.class);
        

        
        private static final int TIMEOUT_AMAZON = 2000;
        private static final String AMAZON_MARKER_FOLDER = "/usr/lib/galactica";
        private static final String SSL = "ZENVATRO_SSL";
        private static final String SSL_LOCATION = "ZENVATRO_SSL_KEYSTORE_LOCATION";
        private static final String SSL_PASSWORD = "ZENVATRO_SSL_KEYSTORE_PASSWORD";
        private static final Logger LOGGER = LogManager.getLogger(Configuration.class);
        private static final String DEFAULT_KEY = "YOUR_MONITOR_API_KEY";
        private static final String DEFAULT_ADMIN_PASSWORD = "admin";
        private static final String SHELL = "SHELL_SCRIPT";

        /**
         * On the file path, properties without a default (shell script, zookeeper host, driver
         * class, Azure identity) stay null when absent. The environment path gives "bash", "",
         * "hadoophive" and "" instead.
         */
        private String host,
            dataFolder,    //Path to data folder
            fileSystem,          //Store type: local, S3, ADLS or GS
            bucket,              //What bucket to use if S3 or GS
            externalFileLocation,//Location of static files in debug mode
            defaultPassword,
            monitorApiKey = DEFAULT_KEY,
            adlsClientId,
            adlsClientSecret,
            adlsTenantId,
            azureIdentityApplication,
            shellScript,
            oneclickZoo,
            tdsDriverClass;
        private int port,       //Port for application
            sslPort,
            maxConnPerPool = 10;     //Max. connections per pool
        private boolean debug = false;
        private long maximumResultOutput;
        private boolean enableKnoxHostRetrieval;
        
        //Authentication stuff
        private AuthenticationType authType;
        private LdapConfig ldapConfig;
        private KerberosConfig kerberosConfig;
        /**
         * Static and never cleared, so names added by tests or by the environment load build up
         * for the life of the class.
         */
        private static final Set<String> ADMINISTRATORS = new HashSet<>();

        /**
         * Read by shouldStopOnErrorInBatchRequest; both load paths default it to "STOP", so it is
         * never null.
         */
        private String batchRequestsErrorMode = "STOP";
        private boolean detectTimeout = false;
       
        private boolean startWebBrowser, 
                isAmazonMarketPlace;

        /**
         * Runs once, through the Instance holder. A missing zenvatro.conf makes
         * getResourceAsStream return null, and load then throws. That, or any parse error in
         * loadFromProperties, switches to environment loading, which overwrites whatever was
         * already set. Errors raised on the environment path or by validate are not caught here.
         */
        private Configuration() {
                final Properties prop = new Properties();
                final String filename = "zenvatro.conf";
                try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream(filename)) {
                        prop.load(in);
                        loadFromProperties(prop);
                } catch (Exception e) {
                        LOGGER.warn("Can't find or load configuration file \"" + filename
                                + "\". Fetch properties from environment" );
                        loadFromEnvironment();
                }
                validate();
                isAmazonMarketPlace=isAmazonAMI();
        }

        /**
         * Lazy holder: the JVM runs the constructor once, when getInstance first touches this
         * class. An exception thrown there surfaces as ExceptionInInitializerError, and later
         * calls then fail with NoClassDefFoundError.
         */
        private static final class Instance {
                private static final Configuration configuration = new Configuration();
        }
        
        public static Configuration getInstance() {
                return Instance.configuration;
        }
        
        public static String get(StringVariables v) {
                return STRING_VARS.get(v);
        }

        public static Integer get(IntVariables v) {
                return INT_VARS.get(v);
        }
        /**
         * Needed mostly after a file load, when the maps hold no keys and get would return null.
         */
        public static Integer getOrDefault(IntVariables v, int defaultVal) {
                return INT_VARS.getOrDefault(v, defaultVal);
        }

        public static Boolean get(BooleanVariables v) {
                return BOOL_VARS.get(v);
        }
        
        /**
         * Every enum constant ends up with an entry, either the environment value or its declared
         * default. A non-numeric value for an int variable throws NumberFormatException.
         */
        private void loadVariablesFromEnv() {
                for(StringVariables v : StringVariables.values()) {
                        STRING_VARS.put(v, getStringEnv(v.name(), v.defaultValue));
                }
                for(IntVariables v : IntVariables.values()) {
                        INT_VARS.put(v, getIntEnv(v.name(), v.defaultValue));
                }
                for(BooleanVariables v : BooleanVariables.values()) {
                        BOOL_VARS.put(v, getBooleanEnv(v.name(), v.defaultValue));
                }
        }
        
        /**
         * Skips the network entirely unless the marker folder exists locally, so ordinary hosts
         * return false at once. Any failure, including a timeout, also gives false.
         */
        private static boolean isAmazonAMI() {
                final byte[] mark = new byte[3];
                try {
                        if(!new File(AMAZON_MARKER_FOLDER).exists()) {
                                return false;
                        }
                        URLConnection url =
                                new URL("http://169.254.169.254/latest/meta-data/instance-type").openConnection();
                        // Only the connect timeout is set here; the two-second value bounds how
                        // long startup waits to open the connection.
                        url.setConnectTimeout(TIMEOUT_AMAZON);
                        InputStream in = url.getInputStream();
                        // Only the first three bytes are read. A reply such as "t2.micro" yields
                        // "t2.", whose third character is '.'. A shorter reply leaves zero bytes
                        // in place, which fails the check.
                        in.read(mark);
                        in.close();
                        String ret = new String(mark, "UTF-8");
                        if(ret.charAt(2) != '.') return false;
                        LOGGER.info("We are running in the Amazon MarketPlace");
                        return true;
                } catch (Exception e) {
                        return false;
                }
        }
        
        public boolean isAmazonMarketPlace() {
            return isAmazonMarketPlace;
        }
        
        /**
         * Overrides the value probed at construction, since the constructor does not call this
         * setter.
         */
        public void setAmazonMarketPlace(boolean isAmazonMarketPlace) {
            this.isAmazonMarketPlace = isAmazonMarketPlace;
        }
        
        public String getShellScript() {
            return shellScript;
        }

        public String getOneclickZoo() {
            return oneclickZoo;
        }

        public String getTdsDriverClass() {
            return tdsDriverClass;
        }

        public String getHost() {
                return host;
        }

        public String getDataFolder() {
                return dataFolder;
        }

        public String getAdlsClientId() {
                return adlsClientId;
        }

        public String getAdlsClientSecret() {
                return adlsClientSecret;
        }

        public String getAdlsTenantId() {
                return adlsTenantId;
        }

        public String getBucket() {
                return bucket;
        }

        public void setBucket(String bucket) {
                this.bucket = bucket;
        }

        /**
         * These folder getters rely on dataFolder ending in "/", so "projects/..." is appended
         * without a separator.
         */
        public String getProjectFolder() {
                return dataFolder + "projects/project/";
        }

        public String getConfigurationFolder() {
                return dataFolder + "projects/conf/";
        }

        /**
         * For project "p1" this gives dataFolder + "projects/project/p1/query/".
         */
        public String getNamedQueryFolder(final String project) {
                return getProjectFolder() + project + "/query/";
        }
        
        public String getUserFolder() {
                return dataFolder + "projects/user/";
        }

        public String getTokenFolder() {
                return dataFolder + "projects/token/";
        }

        public String getClusterFolder() {
                return dataFolder + "projects/clusters/";
        }

        /**
         * For example, id "abc" gives dataFolder + "projects/clusters/abc.json".
         */
        public String getClusterFile(String id) {
                return getPath(getClusterFolder(), id + METADATA_EXTENSION);
        }

        public String getConnectionFolder() {
                return dataFolder + "projects/connections/";
        }

        public String getSheetFolder() {
                return dataFolder + "projects/sheets/";
        }

        public String getSheetFile(String sheetId) {
                return getPath(getSheetFolder(), sheetId + METADATA_EXTENSION);
        }

        /**
         * Joins with "/" like the folder getters; Paths.get would fold the "//" of a gs:// folder.
         */
        private String getPath(String root, String... args) {
                return AmazonUtils.getPath(root, String.join("/", args));
        }

        public String getConnectionFile(String connectionId) {
                return getPath(getConnectionFolder(), connectionId + METADATA_EXTENSION);
        }
        
        public String getWorkbookFolder(){
                return dataFolder + "projects/workbooks/";
        }
        
        public String getWorkbookFile(String workbookId) {
                return getPath(getWorkbookFolder(), workbookId + METADATA_EXTENSION);
        }

        public boolean isStartWebBrowser() {
                return startWebBrowser;
        }

        public int getPort() {
                return port;
        }

        public int getSSLPort() {
                return sslPort;
        }

        public long getMaximumResultOutput() {
                return maximumResultOutput;
        }

        public AuthenticationType getAuthType() {
                return authType;
        }

        public LdapConfig getLdapConfig() {
                return ldapConfig;
        }

        public KerberosConfig getKerberosConfig() {
                return kerberosConfig;
        }

        public boolean isEnableKnoxHostRetrieval() {
                return enableKnoxHostRetrieval;
        }
        
        /**
         * Case-insensitive, so a store value of "s3" also matches. Only one of isS3, isADLS and
         * isGS can be true at a time.
         */
        public boolean isS3() {
                return "S3".equalsIgnoreCase(fileSystem);
        }
        
        public boolean isADLS() {
                return "ADLS".equalsIgnoreCase(fileSystem);
        }
        
        public boolean isGS() {
                return "GS".equalsIgnoreCase(fileSystem);
        }
        
        /**
         * Unlike the other getters, these three read the environment on every call and ignore
         * zenvatro.conf entirely.
         */
        public boolean isSSL(){ return getBooleanEnv(SSL, false); }
        public String getSSLKeyLocation(){ return getStringEnv(SSL_LOCATION, null);}
        public String getSSLKeyPassword(){ return getStringEnv(SSL_PASSWORD, null);}
    
    public boolean isDebug() {
                return debug;
        }

        public String getExternalFileLocation(){
                return externalFileLocation;
        }
        public String getDefaultPassword(){
                return defaultPassword;
        }
        public String getAzureIdentityApplication() { return azureIdentityApplication; }

        public boolean detectTimeout(){ return detectTimeout; }
        /**
         * Public, so it can be re-run after setters change state. On the file path debug is never
         * assigned, so the second check can fail only after an environment load.
         */
        public void validate() {
                if ( (isS3() || isGS()) && StringUtils.isEmpty(bucket) )
                        throw new ConfigurationException("If you use Amazon S3 or Google Storage to" +
                                " store ZenvaTro data, you have to specify a bucket");
                if (isDebug() && StringUtils.isBlank(externalFileLocation) )
                        throw new ConfigurationException("If you use the debug mode, you should specify a folder " +
                                "which contains static file location");
        }
    
        private String getStringEnv(String property) {
                return getStringEnv(property,"");
        }
        /**
         * An empty variable counts as unset, so it yields the default just like a missing one.
         */
        private String getStringEnv(String property, String defaultValue) {
                String env = System.getenv(property);
                return StringUtils.isEmpty(env)? defaultValue : env;
        }
        private int getIntEnv(String property, int defaultValue) {
                String env = System.getenv(property);
                // Integer.parseInt throws on text such as "80a". On the environment path nothing
                // catches this, so construction fails.
                return StringUtils.isEmpty(env)? defaultValue : Integer.parseInt(env);
        }
        private boolean getBooleanEnv(String property, boolean defaultValue) {
                String env = System.getenv(property);
                // Boolean.valueOf gives true only for "true" in any case; any other non-empty
                // text, such as "yes", gives false.
                return StringUtils.isEmpty(env) ? defaultValue : Boolean.valueOf(env);
        }

        /**
         * Declare the admins
         * @param admins Comma separated list of admins
         */
        public static void addAdministratorsForTest(final String admins) {
                loadAdministrators(admins);
        }
    
        /**
         * Splits on commas and trims each part, so "a, b,a" adds "a" and "b" once each. Null adds
         * nothing.
         */
        private static void loadAdministrators(final String admins) {
                if(admins == null) return;
                for(String admin : admins.split(",")) {
                        admin = admin.trim();
                        ADMINISTRATORS.add(admin);
                }
        }
    
        /**
         * Exact, case-sensitive match against the names collected by loadAdministrators.
         */
        public boolean isAdmin(final String user) {
                return ADMINISTRATORS.contains(user);
        }


        /**
         * Runs after a failed file load as well, so every field is reassigned here rather than
         * merged with partial file values.
         */
        private void loadFromEnvironment() {

            loadVariablesFromEnv();
            
            host = getStringEnv("ZENVATRO_HOST", "0.0.0.0");
            port = getIntEnv("ZENVATRO_WEB_PORT", 8080);
            sslPort = getIntEnv("ZENVATRO_WEB_PORT_SSL", 443);
            fileSystem = getStringEnv("ZENVATRO_STORE", "local");
            bucket = getStringEnv("ZENVATRO_BUCKET", "");
            // The value is upper-cased before lookup, so "ldap" resolves to LDAP. A name not in
            // AuthenticationType throws IllegalArgumentException, which is not caught on this
            // path.
            authType = AuthenticationType.valueOf(getStringEnv("ZENVATRO_LOGIN", "BASIC").toUpperCase());
            ldapConfig = new LdapConfig(
                    getStringEnv("ZENVATRO_LDAP_URL"),
                    getStringEnv("ZENVATRO_LDAP_DOMAIN"),
                    getStringEnv("ZENVATRO_LDAP_USER_DN_PATTERN")
            );
            kerberosConfig = buildKerberosConfig(authType, getStringEnv("ZENVATRO_SPNEGO"));
            
            String zenvatroData = getStringEnv("ZENVATRO_DATA", "");
            // Called after fileSystem is set on the line above, which setDataFolder's ADLS check
            // depends on.
            setDataFolder(zenvatroData);

            maxConnPerPool = getIntEnv("ZENVATRO_MAX_CONNECTIONS_PER_POOL", 10);
            debug = getBooleanEnv("ZENVATRO_DEV", false);
            // externalFileLocation is assigned only in debug mode, and validate then requires it
            // to be non-blank.
            if(debug)externalFileLocation = getStringEnv("ZENVATRO_DEV_STATIC_FILES", null);
            defaultPassword = getStringEnv("ZENVATRO_DEFAULT_PASS", DEFAULT_ADMIN_PASSWORD);
            batchRequestsErrorMode = getStringEnv("ZENVATRO_BATCH_REQUESTS_ERROR_MODE", "STOP");
            monitorApiKey = getStringEnv("MONITOR_API_KEY", DEFAULT_KEY);
            // Parsed as an int before widening to long, so values above Integer.MAX_VALUE throw
            // instead of loading.
            maximumResultOutput = getIntEnv("ZENVATRO_MAX_RESULT_OUTPUT", 30000);
            enableKnoxHostRetrieval = getBooleanEnv("ZENVATRO_KNOX_HOST_RETRIEVAL", false);
            adlsClientId = getStringEnv("ADLS_CLIENT_ID", "");
            adlsClientSecret = getStringEnv("ADLS_CLIENT_SECRET", "");
            adlsTenantId = getStringEnv("ADLS_TENANT_ID", "");
            startWebBrowser = getBooleanEnv("ZENVATRO_START_BROWSER", false);
            shellScript = getStringEnv(SHELL, "bash");
            oneclickZoo = getStringEnv("ZOOKEEPER_HOST", "");
            tdsDriverClass = getStringEnv("TDS_DRIVER_CLASS", "hadoophive");
            // Administrators are loaded only here. After a successful zenvatro.conf load the set
            // holds only names added through addAdministratorsForTest.
            loadAdministrators(getStringEnv("ZENVATRO_ADMIN"));
            azureIdentityApplication = getStringEnv("ZENVATRO_AZURE_IDENTITY_APPLICATION");
            detectTimeout = getBooleanEnv("ZENVATRO_DETECT_TIMEOUT", false);
        }
    
        /**
         * KERBEROS with a null spnego gives a default KerberosConfig, and any non-null spnego,
         * including empty, is passed through. Every other case yields null.
         */
        private KerberosConfig buildKerberosConfig( AuthenticationType authenticationType, String spnego ) {
                if(authenticationType == AuthenticationType.KERBEROS && spnego == null)
                        return new KerberosConfig();
                if(spnego != null)
                        return new KerberosConfig(spnego);
                return null;
        }

        /**
         * Any exception here, such as a non-numeric port or an unknown login name, aborts the load
         * partway; the constructor then falls back to loadFromEnvironment.
         */
        private void loadFromProperties(Properties properties) {
                host = properties.getProperty("host", "0.0.0.0");
                port = Integer.parseInt(properties.getProperty("port", "8080"));
                sslPort = Integer.parseInt(properties.getProperty("port.ssl", "443"));
                fileSystem = properties.getProperty("store", "local");
                bucket = properties.getProperty("bucket","");
                // Same upper-casing as the environment path: "kerberos" resolves to KERBEROS.
                authType = AuthenticationType.valueOf(properties.getProperty("login", "BASIC").toUpperCase());
                ldapConfig = new LdapConfig(
                        properties.getProperty("ldap.url", ""),
                        properties.getProperty("ldap.domain", ""),
                        properties.getProperty("ldap.user.dn.pattern", "")
                        );
                kerberosConfig = buildKerberosConfig(authType, getStringEnv("spnego"));
                String zenvatroData = properties.getProperty("data", "");
                // Placed after the store property is read, because setDataFolder consults isADLS.
                setDataFolder(zenvatroData);

                maxConnPerPool = Integer.parseInt(properties.getProperty("max.conn.per.pool", "10"));
                batchRequestsErrorMode = properties.getProperty("batch.requests.error.mode", "STOP");
                monitorApiKey = properties.getProperty("monitor.api.key", DEFAULT_KEY);
                defaultPassword = properties.getProperty("admin.default.password", DEFAULT_ADMIN_PASSWORD);
                // Although the field is long, the value goes through Integer.parseInt, so the
                // largest accepted value is Integer.MAX_VALUE.
                maximumResultOutput = Integer.parseInt(properties.getProperty("output.result.max", "30000"));
                enableKnoxHostRetrieval = Boolean.parseBoolean(properties.getProperty("enable.knox.host.retrieval","false"));
                adlsClientId = properties.getProperty("adls.client.id", "");
                adlsClientSecret = properties.getProperty("adls.client.secret", "");
                adlsTenantId = properties.getProperty("adls.tenant.id", "");
                startWebBrowser = Boolean.parseBoolean(properties.getProperty("start.browser", "false"));
                azureIdentityApplication = properties.getProperty("azure.identity.application");
                shellScript = properties.getProperty("process.shell.script");
                oneclickZoo = properties.getProperty("zookeeper.host");
                tdsDriverClass = properties.getProperty("tds.driver.class");
                detectTimeout = Boolean.parseBoolean(properties.getProperty("detect.timeout", "false"));
        }
    
    /**
     * Must run after fileSystem is assigned, because isADLS reads it. An empty argument falls back
     * to the zenvatro.data system property, then to user.home plus "/zenvatro-data". For
     * example, "C:\data" becomes "C:/data/", and "data" on ADLS becomes "/data/".
     */
    private void setDataFolder(String zenvatroData) {
        if (StringUtils.isEmpty(zenvatroData)) {
            zenvatroData = System.getProperty("zenvatro.data");
        }

        if (isADLS() && StringUtils.isNotEmpty(zenvatroData) && !zenvatroData.startsWith("/")) {
            zenvatroData = "/"+zenvatroData;
        }
        // With no argument and no zenvatro.data property, a user.home of "/home/u" gives
        // "/home/u/zenvatro-data", which then becomes "/home/u/zenvatro-data/".
        dataFolder = StringUtils.isEmpty(zenvatroData) ? System.getProperty("user.home") + "/zenvatro-data" : zenvatroData;
        // The regex matches a single backslash and replaces each one with "/", so Windows-style
        // paths join cleanly with the "/"-based getters.
        dataFolder = dataFolder.replaceAll("\\\\", "/");
        dataFolder = dataFolder.endsWith("/") ? dataFolder : dataFolder + "/";
    }

        @VisibleForTesting
        public void setAuthType(AuthenticationType type) {
                authType = type;
        }

        public int getMaxConnPerPool() {
                return maxConnPerPool;
        }

        /**
         * Exact, case-sensitive match: only "STOP" stops; "SKIP", "stop" or any other text lets
         * the batch continue.
         */
        public boolean shouldStopOnErrorInBatchRequest() {
                switch(batchRequestsErrorMode) {
                case "SKIP": return false;
                case "STOP": return true;
                default: return false;
                }
        }
    
        public String getMonitorApiKey() {
                return monitorApiKey;
        }

        /**
         * Unchecked, so a validate failure in the constructor escapes the holder's initialisation
         * without being declared.
         */
        public static class ConfigurationException extends RuntimeException {
                public ConfigurationException() {
                }
                public ConfigurationException(String message) {
                        super(message);
                }
        }
}
