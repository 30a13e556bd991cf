/*
 * Converts every stored project once into a cluster, a connection on that cluster and a workbook
 * folder of sheets, guarded by a lock file in the data folder. migrate() checks the lock, reads
 * the Kerberos settings once, converts the projects one by one, then writes the lock with today's
 * date. For each project the cluster step runs first because its result is the connection's
 * target, and the workbook step runs after. Each step reuses what already exists, by name and for
 * clusters and connections also by matching fields, so a rerun does not duplicate matched
 * entities. A failure in one project is logged and the remaining projects still run.
 */
package com.zenvatro.migration;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.json.ClusterInputOutput;
import com.zenvatro.entity.json.SheetDirectoryInput;
import com.zenvatro.entity.model.KerberosConnection;
import com.zenvatro.entity.model.NamedQuery;
import com.zenvatro.entity.model.Project;
import com.zenvatro.entity.model.cluster.Cluster;
import com.zenvatro.entity.model.cluster.VConnection;
import com.zenvatro.entity.model.cluster.VConnectionTarget;
import com.zenvatro.entity.model.cluster.authentication.BasicVConnectionAuthentication;
import com.zenvatro.entity.model.cluster.authentication.KerberosVConnectionAuthentication;
import com.zenvatro.entity.model.cluster.authentication.VConnectionAuthentication;
import com.zenvatro.io.IO;
import com.zenvatro.service.ClusterService;
import com.zenvatro.service.ConfigurationService;
import com.zenvatro.service.ProjectService;
import com.zenvatro.service.VConnectionService;
import com.zenvatro.service.WorkbookService;
import com.zenvatro.utils.AmazonUtils;
import com.zenvatro.workbook.Sheet;
import com.zenvatro.workbook.SheetDirectory;
import com.zenvatro.workbook.Workbook;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterMigration
{
  private static final Logger LOGGER = LogManager.getLogger(ClusterMigration.class);

  public static void migrate()
  {
    String lockFile = AmazonUtils.getPath(Configuration.getInstance().getDataFolder(), "/projects/migration.lock");
    try
    {
      // An existing lock file means the migration has already run, so every project is skipped.
      if (IO.fileExists(lockFile))
      {
        return;
      }
    }
    catch (IOException ex)
    {
      // A failed check is only logged, and the migration then runs as if no lock existed.
      LOGGER.error("Unable to check migration lock file.", ex);
    }
    // Read once and shared by every project so that all connections pick the same authentication
    // mode.
    KerberosConnection kc = ConfigurationService.getKerberosConnection();
    ProjectService.getAll().forEach(p -> migrate(p, kc));

    LOGGER.info("Migration completed, creating lock file.");

    try
    {
      // Written after the loop even when some projects failed, because each failure is caught per
      // project, so failed projects are not retried on later runs.
      IO.write(lockFile, LocalDate.now().toString());
    }
    catch (IOException ex)
    {
      LOGGER.error("Unable to write migration lock file.", ex);
    }
  }

  /**
   * Any exception stops the remaining steps of this project only; a cluster created before the
   * failure stays attached.
   */
  private static void migrate(final Project p, KerberosConnection kc)
  {
    LOGGER.info("Migrating project '" + p.getName() + "'");
    try
    {
      Cluster c = migrateClusterPart(p);
      migrateConnectionPart(p, c, kc);

      migrateWorkbookPart(p);
      LOGGER.info("Project '" + p.getName() + "' migrated.");
    }
    catch (Exception ex)
    {
      LOGGER.error("Fail migrating project " + p.getName() + ".", ex);
    }
  }

  /**
   * Looks up by project name first, then by host, port and Hive parameters, and attaches a new
   * cluster only when both lookups miss.
   */
  private static Cluster migrateClusterPart(Project p) throws IOException
  {
    Cluster existingOne = ClusterService.getClusterByName(p.getName()).orElse(null);
    if (existingOne != null)
    {
      return existingOne;
    }
    existingOne = ClusterService.getClusters().stream().filter(c -> matchCluster(c, p)).findFirst().orElse(null);

    if (existingOne == null)
    {
      ClusterInputOutput io = new ClusterInputOutput();
      LOGGER.info(String.format("Creating cluster '%s' on %s:%d", p.getName(), p.getHost(), p.getApiPort()));

      io.setName(p.getName());
      io.setHost(p.getHost());
      io.setPort(p.getApiPort());
      io.setApiSecretKey("API_SECRET_KEY_PLACEHOLDER");
      io.setNoErrorOnInit(true);
      io.setBypassOnInit(true);
      // Hive settings come from the project's JDBC URL, the same source matchCluster compares
      // against, so a later run finds this cluster.
      io.setHiveConfigurationFromJdbcURL(p.getJdbc());

      existingOne = ClusterService.attach(io);
    }
    return existingOne;
  }

  private static boolean matchCluster(Cluster c, Project p)
  {
    // Host is compared ignoring case, and the Hive parameters use Objects.equals, so two null
    // parameter sets also count as a match.
    return c.getHost().equalsIgnoreCase(p.getHost())
           && c.getPort() == p.getApiPort()
           && Objects.equals(c.getHive().getParameters(), ClusterInputOutput.extractHiveParameters(p.getJdbc()));
  }

  private static VConnection migrateConnectionPart(Project p, Cluster cluster, KerberosConnection kc) throws IOException
  {
    Collection<VConnection> existings = new VConnectionService().getAllConnectionsOf(cluster);
    // A connection whose unique id equals the project name, ignoring case, is reused before any
    // field matching.
    VConnection existingOne = existings.stream().filter(c -> p.getName().equalsIgnoreCase(c.getUniqueId())).findFirst().orElse(null);
    if (existingOne != null)
    {
      return existingOne;
    }
    existingOne = existings.stream().filter(c -> matchConnection(c, p)).findFirst().orElse(null);

    if (existingOne == null)
    {
      // The target is built from the cluster, so the Hive host and port logged and used for
      // authentication come from the cluster, not from the project.
      VConnectionTarget target = new VConnectionTarget(cluster);
      LOGGER.info(String.format("Creating connection on '%s' with %s:%d/%s", cluster.getName(), target.getHive().getHost(), target.getHive().getPort(), target.getHive().getParameters()));
      VConnectionAuthentication authentication = buildAuthentication(target.getHive().getPort(), p.getUser(), p.getPassword(), kc);
      // The connection is public exactly when the project is not private.
      existingOne = new VConnection(p.getCreator(), p.isImpersonation(), !p.isPrivate(), target, authentication);
      VConnectionService.register(existingOne);
    }
    return existingOne;
  }

  private static VConnectionAuthentication buildAuthentication(int port, String user, String password, KerberosConnection kc)
  {
    // Falls back to user and password when the port is the Knox port, no Kerberos settings exist,
    // the keytab is empty or the user is unspecified; otherwise the shared Kerberos user and
    // keytab are used and the project's credentials are ignored.
    if (VConnection.KNOX_PORT.equals(String.valueOf(port)) || kc == null || kc.getKerberosKeytab().isEmpty() || KerberosConnection.UNSPECIFIED_USER.equals(kc.getKerberosUser()))
    {
      return new BasicVConnectionAuthentication(user, password);
    }
    return new KerberosVConnectionAuthentication(kc.getKerberosUser(), kc.getKerberosKeytab());
  }

  private static boolean matchConnection(VConnection c, Project p)
  {
    // Unlike matchCluster, the host comparison here is case-sensitive, and it checks the project
    // host against the connection target's Hive host.
    return c.getTarget().getHive().getHost().equals(p.getHost()) && c.getAuthentication().getUser().equals(p.getUser());
  }

  /**
   * Reuses the workbook and folder named after the project, creating each only when missing, then
   * adds the project's named queries as sheets.
   */
  private static Workbook migrateWorkbookPart(Project p) throws IOException
  {
    Workbook existingOne = WorkbookService.getByName(p.getName()).orElse(null);
    if (existingOne == null)
    {
      // The workbook is public exactly when the project is not private.
      existingOne = new Workbook(null, p.getCreator(), p.getName(), !p.isPrivate());
      WorkbookService.register(existingOne);
    }

    SheetDirectory dir = existingOne.getFolderByName(p.getName()).orElse(null);
    if (dir == null)
    {
      SheetDirectoryInput input = new SheetDirectoryInput();
      input.setFolder(new SheetDirectory(p.getName()));
      String uuid = WorkbookService.createFolder(existingOne, input);
      dir = existingOne.getFolder(uuid).orElse(null);
    }

    for (NamedQuery q : p.getNamedQueries())
    {
      addQuery(q, existingOne, dir);
    }
    return existingOne;
  }

  private static void addQuery(NamedQuery q, Workbook wb, SheetDirectory dir) throws IOException
  {
    // Sheets are matched by query name only, so an existing sheet with the same name keeps its old
    // query text.
    String sheetName = dir.getSheetByName(q.getName()).orElse(null);
    if (sheetName == null)
    {
      Sheet s = new Sheet(null, q.getName(), q.getQuery());
      WorkbookService.registerSheet(wb, dir, s);
    }
  }
}
