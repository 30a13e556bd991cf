package com.zenvatro.query;

import com.zenvatro.entity.error.ZenvatroError;
import com.zenvatro.entity.json.output.Output;
import com.zenvatro.hive.HiveTransport;

import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * This class wraps the query execution and gives it an id and a status.
 */
public class QueryWorker implements Callable<Output>
{

  private final String id;
  private final String query;
  private final String user;
  private QueryStatus status;
  private String errorMsg;

  private final HiveTransport connection;

  private final QueryPool owner;
  private final Consumer<QueryPool> notifier;

  /**
   * Use create(), which assigns a random UUID as the id.
   */
  private QueryWorker(final String user, final String id, final HiveTransport connection, final String query, QueryPool owner, Consumer<QueryPool> notifier)
  {
    this.id = id;
    this.user = user;
    this.query = query;
    this.connection = connection;
    this.status = QueryStatus.PENDING;
    this.owner = owner;
    this.notifier = notifier;
  }

  /**
   * Retrieves {@linkplain this} id.
   *
   * @return identifier.
   */
  public String getId()
  {
    return this.id;
  }

  /**
   * Retrieves the query set to the worker.
   *
   * @return the query.
   */
  public String getQuery()
  {
    return this.query;
  }

  /**
   * Checks if {@linkplain this} work is done or not.
   *
   * @return true if the work is finished, false otherwise.
   */
  public boolean isDone()
  {
    return this.status.isFinish();
  }

  /**
   * Execute the query and returns the response.
   *
   * @return the query response
   */
  @Override
  public Output call()
  {
    Output output;
    this.status = QueryStatus.RUNNING;
    // The notifier receives the owning pool each time a worker starts, before the pool state is
    // checked.
    this.notifier.accept(owner);

    try
    {
      // This is checked per worker, so once a stop-on-error pool fails, every later worker returns
      // NOT_EXECUTED with an error output instead of running.
      if (!this.owner.isInError())
      {
        output = this.connection.executeQuery(user, this.query);

        // An error output marks only this worker as ERROR. The pool is flagged only by an
        // SQLException below.
        this.status = output.isError() ? QueryStatus.ERROR : QueryStatus.SUCCESS;
      }
      else
      {
        this.errorMsg = "Not executed, previous statement was in error";
        this.status = QueryStatus.NOT_EXECUTED;
        output = new ZenvatroError(errorMsg);
      }
    }
    catch (SQLException ex)
    {
      this.errorMsg = ex.getMessage();
      output = new ZenvatroError(errorMsg);
      this.status = QueryStatus.ERROR;
      // Later workers are skipped only if the pool was created with shouldStopOnError.
      this.owner.setInError();
    }
    return output;
  }

  /**
   * Creates a worker.
   *
   * @param user user who executes this worker.
   * @param connection connection to the Hive instance.
   * @param query the query to execute.
   * @param owner pool this worker belongs to.
   * @param notifier notified with the pool when the worker starts running.
   *
   * @return worker ready to be executed.
   */
  public static QueryWorker create(String user, final HiveTransport connection, final String query, QueryPool owner, Consumer<QueryPool> notifier)
  {
    String uuid = UUID.randomUUID().toString();
    return new QueryWorker(user, uuid, connection, query, owner, notifier);
  }

  public QueryStatus getStatus()
  {
    return this.status;
  }

  public String getErrorMsg()
  {
    return this.errorMsg;
  }
}
