/*
 * Holds the current Kerberos connection settings in a static field and persists them as
 * hadoop.json in the configuration folder. loadKerberos reads that file into the field at startup.
 * updateKerberosConnection writes or deletes the file and sets the field, and
 * getKerberosConnection hands the current value to other services. clear resets only the in-memory
 * value.
 */
package com.zenvatro.service;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.model.KerberosConnection;
import com.zenvatro.io.IO;
import com.zenvatro.io.json.Json;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.utils.StringUtils;

/**
 * Service used to handle application configuration.
 */
public class ConfigurationService {
    private static final Logger LOGGER = LogManager.getLogger(ConfigurationService.class);

    /**
     * Null when no hadoop.json was found, after a disabling update, or after clear.
     */
    private static KerberosConnection connection;

    public static void clear() {
        connection = null;
    }


    /**
     * Return the current connection to kerberos if any.
     *
     * @return the current connection
     */
    public static KerberosConnection getKerberosConnection() {
        return connection;
    }

    /**
     * Update Kerberos connection information.
     *
     * @param newConnection the connection info.
     * @throws IOException on io error.
     */
    public void updateKerberosConnection(KerberosConnection newConnection) throws IOException {
        String kerberosKeytab = newConnection.getKerberosKeytab();
        // Kerberos is enabled only when a keytab path is given and the user is not
        // UNSPECIFIED_USER (compared ignoring case); otherwise the stored settings are removed.
        if (StringUtils.isNotBlank(kerberosKeytab) && !newConnection.getKerberosUser().equalsIgnoreCase(KerberosConnection.UNSPECIFIED_USER)) {
            // The keytab must exist before anything is written, so a missing file leaves both
            // hadoop.json and the current connection unchanged.
            if (!IO.fileExists(kerberosKeytab)) {
                throw new IllegalArgumentException("Keytab file (" + kerberosKeytab + ") not found");
            }
            IO.write(getHadoopFile(), Json.toJson(newConnection));
            connection = newConnection;
            LOGGER.info("Enable Kerberos configuration for user " + newConnection.getKerberosUser());
        } else {
            // The file is deleted only when a connection is currently loaded; the field is cleared
            // either way.
            if (connection != null) {
                IO.delete(getHadoopFile());
                LOGGER.info("Disable Kerberos configuration");
            }
            connection = null;
        }
    }

    /**
     * Load kerberos information.
     */
    public static void loadKerberos() {
        try {
            KerberosConnection kc = retrieveConnectionFromConfig();
            if (kc != null) {
                // A stored connection without a keytab is replaced by a default KerberosConnection
                // instead of being kept.
                connection = StringUtils.isNotEmpty(kc.getKerberosKeytab()) ? kc : new KerberosConnection();
            } else {
                connection = null;
                LOGGER.info("no kerberos connection configuration found");
            }
        } catch (IOException e) {
            // On an IOException while reading or parsing, the previous value of connection is
            // kept.
            LOGGER.error("Unable to load configuration", e);
        }
    }




    /**
     * Return the hadoop configuration file path.
     *
     * @return the hadoop configuration file path.
     */
    public static String getHadoopFile() {
        return Configuration.getInstance().getConfigurationFolder() + "hadoop.json";
    }

    public static KerberosConnection retrieveConnectionFromConfig() throws IOException {
        String path = getHadoopFile();
        // Returns null when hadoop.json does not exist.
        if (IO.fileExists(path)) {
            String content = IO.readFile(path);
            return Json.fromJson(content, KerberosConnection.class);
        }
        return null;
    }

}
