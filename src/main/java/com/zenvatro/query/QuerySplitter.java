/*
 * Splits script text into statements at semicolons that lie outside quotes and outside "--" line
 * comments. extractQueries runs split and then drops pieces that consist only of comment lines.
 * split scans one character at a time, tracking quote and comment state, removes comment text and
 * collapses runs of spaces outside quotes.
 */
package com.zenvatro.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Splits a statement into multiple statements.
 * 
 */
public class QuerySplitter
{
  public List<String> extractQueries(String content)
  {
    List<String> queries = split(content);
    return queries.stream().filter(query -> !isOneLineOrBlockOfComments(query)).collect(Collectors.toList());
  }

  /**
   * Split queries delimited by ";" ignoring ";" contained in strings or in comments.
   *
   * @param query the query text to split into queries
   * @return the list of queries, not including the final blank query
   */
  public static List<String> split(String query)
  {
    // Tabs become spaces so they collapse together with runs of spaces.
    query = query.replace('\t', ' ');
    // The split array only sizes the result list; the scan below decides the real boundaries.
    String[] split = query.split(";");
    List<String> queries = new ArrayList<>(split.length);
    boolean isSingleQuote = false;
    boolean isDoubleQuote = false;
    boolean lastIsBlank = false;
    boolean isComment = false;
    StringBuilder sb = new StringBuilder(query.length());
    for (int n = 0; n < query.length(); n++)
    {
      char c = query.charAt(n);
      // "--" inside a quoted string does not start a comment.
      if (c == '-' && !isSingleQuote && !isDoubleQuote && n + 1 < query.length() && query.charAt(n + 1) == '-')
      {
        isComment = true;
      }
      // The newline that ends a comment is not appended.
      if (c == '\n' && isComment)
      {
        isComment = false;
      }
      else if (!isComment && c == ';' && !isSingleQuote && !isDoubleQuote)
      {
        // Pieces that are empty after trimming, as between ";;", are dropped.
        String sql = sb.toString().trim();
        if (sql.length() > 0)
        {
          queries.add(sql);
        }
        sb.setLength(0);
        lastIsBlank = false;
      }
      else
      {
        // A quote of the other kind inside an open string does not toggle, so 'a"b' stays one
        // string.
        if (!isComment && (c == '\'' || c == '"') && (n == 0 || !isEscaped(n, query)))
        {
          if (c == '\'' && !isDoubleQuote)
          {
            isSingleQuote = !isSingleQuote;
          }
          else if (c == '"' && !isSingleQuote)
          {
            isDoubleQuote = !isDoubleQuote;
          }
        }
        // Outside quotes, "a   b" becomes "a b".
        if (c == ' ' && !isSingleQuote && !isDoubleQuote)
        {
          if (lastIsBlank)
          {
            continue;
          }
          lastIsBlank = true;
        }
        else
        {
          lastIsBlank = false;
        }
        // All comment characters, including the opening "--", are left out of the statement.
        if (!isComment)
        {
          sb.append(c);
        }
      }
    }
    // A final statement without a trailing semicolon is still returned.
    String sql = sb.toString().trim();
    if (sql.length() > 0)
    {
      queries.add(sql);
    }
    return queries;
  }

  private static boolean isEscaped(int n, String query)
  {
    // A quote counts as escaped only after one backslash that is not itself escaped, so in \\' the
    // quote is not escaped.
    return n >= 2 && query.charAt(n - 1) == '\\' && query.charAt(n - 2) != '\\';
  }

  /**
   * True when the text starts with "--" and every line after splitting on newlines also starts
   * with "--".
   */
  public static boolean isOneLineOrBlockOfComments(String s)
  {
    if (s.startsWith("--"))
    {
      if (!s.contains("\n"))
      {
        return true;
      }
      else
      {
        final String[] lines = s.split("\n");
        for (String line : lines)
        {
          if (!line.startsWith("--"))
          {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }
}
