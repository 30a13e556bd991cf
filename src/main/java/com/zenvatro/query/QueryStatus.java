/*
 * Query states; isFinish counts only ERROR and SUCCESS, not NOT_EXECUTED.
 */
package com.zenvatro.query;

public enum QueryStatus
{
  PENDING,
  RUNNING,
  NOT_EXECUTED,
  ERROR,
  SUCCESS;

  public boolean isFinish()
  {
    return this == ERROR || this == SUCCESS;
  }

}
