package com.zenvatro.query;

import com.zenvatro.hive.HiveTransport;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Groups the workers of one execution which share a single connection.
 *
 */
public class QueryPool
{

  private String id;
  private String owner;
  private List<QueryWorker> workers;
  private HiveTransport connection;
  private boolean shouldStopOnError;
  /**
   * Once set, this flag is never cleared for the life of the pool.
   */
  private boolean inError;

  public QueryPool(String owner, HiveTransport connection, boolean shouldStopOnError)
  {
    this.id = UUID.randomUUID().toString();
    this.owner = owner;
    this.workers = new LinkedList<>();
    this.connection = connection;
    this.shouldStopOnError = shouldStopOnError;
  }

  /**
   * Retrieves all workers of this pool.
   *
   * @return list of workers associated with this pool.
   */
  public Collection<QueryWorker> getAll()
  {
    return Collections.unmodifiableList(workers);
  }

  /**
   * Registers a worker to this pool.
   *
   * @param worker worker.
   */
  public void addWorker(QueryWorker worker)
  {
    this.workers.add(worker);
  }

  /**
   * Retrieves the id of this pool.
   *
   * @return random UUID.
   */
  public String getId()
  {
    return id;
  }

  /**
   * Clean this pool.
   *
   * @throws SQLException if {@linkplain HiveTransport} fails to close.
   */
  public void clean() throws SQLException
  {
    // All workers of the pool share this connection, so closing it here affects each of them.
    this.connection.close();
  }

  /**
   * Retrieves owner of this pool.
   *
   * @return owner of this pool.
   */
  public String getOwner()
  {
    return this.owner;
  }

  /**
   * This has an effect only for pools created with shouldStopOnError. Otherwise errors never mark
   * the pool and later workers still run.
   */
  public void setInError()
  {
    if (this.shouldStopOnError)
    {
      this.inError = true;
    }
  }

  public boolean isInError()
  {
    return this.inError;
  }

}
