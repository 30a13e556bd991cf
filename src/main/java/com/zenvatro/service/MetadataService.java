/*
 * Runs metadata statements (SHOW SCHEMAS, SHOW TABLES, DESC, SHOW INDEXES) through a QueryService
 * on the given connection and turns the rows of the first result into plain lists or output
 * objects. Schema and table names are backtick-quoted by quote and toTableName before they are
 * spliced into the statement text. The schema, column and index lookups turn the first error of
 * the result into an IllegalArgumentException carrying its message. getTables instead returns an
 * empty list when no output came back. getVersion stands apart and reads the build version from a
 * classpath properties file.
 */
package com.zenvatro.service;

import com.zenvatro.entity.error.ZenvatroError;
import com.zenvatro.entity.json.output.QueryOutput;
import com.zenvatro.entity.json.output.ResultOutput;
import com.zenvatro.entity.json.output.metadata.ColumnOutput;
import com.zenvatro.entity.json.output.metadata.IndexOutput;
import com.zenvatro.entity.json.output.metadata.IndexPart;
import com.zenvatro.entity.json.output.metadata.OldIndexOutput;
import com.zenvatro.entity.model.cluster.VConnection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataService {

    private static final Logger LOGGER = LogManager.getLogger(MetadataService.class);

    /**
     * Returned by getVersion when the version file or its key is absent, or when reading it fails.
     */
    private static final String UNKNOWN_VERSION = "???";

    private final QueryService queryService = new QueryService();

    /**
     * Returns the first column of each row in server order, with no sorting or deduplication.
     */
    public List<String> getSchemas(String user, VConnection vConnection) {
        final List<String> schemas = new ArrayList<>();
        final ResultOutput resultOutput = queryService.run(user, vConnection, "SHOW SCHEMAS");
        final Optional<ZenvatroError> firstError = resultOutput.getFirstError();
        if (firstError.isPresent()) {
            throw new IllegalArgumentException(firstError.get().getMessage());
        }

        final QueryOutput queryOutput = resultOutput.getFirst().get();
        for (Object[] line : queryOutput) {
            schemas.add(line[0].toString());
        }

        return schemas;
    }

    public List<String> getTables(String user, VConnection vConnection, String schema) {
        // A set drops repeated names before sorting, so rows b, a, b give [a, b].
        final Set<String> tables = new HashSet<>();
        final ResultOutput memory = queryService.run(user, vConnection, "SHOW TABLES IN " + quote(schema));

        final Optional<QueryOutput> output = memory.getFirst();
        // When there is no query output at all, the result is an empty list rather than an
        // exception.
        if (!output.isPresent()) {
            return Collections.emptyList();
        }

        final QueryOutput queryOutput = output.get();

        final List<Object[]> results = queryOutput.getResults();
        for (int i = 0; i < results.size(); i++) {
            final Object[] line = results.get(i);
            tables.add(line[0].toString());
        }

        final List<String> tableOutputs = new ArrayList<>(tables);
        Collections.sort(tableOutputs);
        return tableOutputs;
    }

    /**
     * Builds one ColumnOutput per DESC row from its first four columns, in server order. The
     * statement targets `schema`.`table`.
     */
    public List<ColumnOutput> getColumns(String user, VConnection vConnection, String schema, String tablename) {
        final List<ColumnOutput> columnOutputs = new ArrayList<>();
        final ResultOutput columns = queryService.run(user, vConnection, "DESC " + toTableName(schema, tablename));

        final Optional<ZenvatroError> firstError = columns.getFirstError();
        if (firstError.isPresent()) {
            throw new IllegalArgumentException(firstError.get().getMessage());
        }

        for (Object[] line : columns.getFirst().get()) {
            columnOutputs.add(new ColumnOutput(
                    line[0].toString(),
                    line[1].toString(),
                    line[2].toString(),
                    line[3].toString()));
        }

        return columnOutputs;
    }

    /**
     * Folds the flat index rows into one IndexOutput per index. Column 0 names the index, column 1
     * picks a part within it, and column 2 is added to that part. So rows (i1, p, a) and (i1, p,
     * b) give one index i1 whose part p holds a and b.
     */
    public Collection<IndexOutput> getIndexes(String user, VConnection vConnection, String schema, String tablename) {
        final ResultOutput columns = queryService.run(user, vConnection, "SHOW INDEXES IN " + toTableName(schema, tablename));

        final Optional<ZenvatroError> firstError = columns.getFirstError();
        if (firstError.isPresent()) {
            throw new IllegalArgumentException(firstError.get().getMessage());
        }

        final Map<String, IndexOutput> map = new HashMap<>();
        for (Object[] line : columns.getFirst().get()) {
            // computeIfAbsent creates the index object only on the first row with this name, and
            // later rows reuse it.
            final IndexOutput idx = map.computeIfAbsent(line[0].toString(), x -> new IndexOutput(line[0].toString()));
            final IndexPart p = idx.get(line[1].toString());
            p.addValue(line[2].toString());
        }

        // The values come from a HashMap, so the order of indexes is not defined.
        return map.values();
    }

    /**
     * Sends the same statement as getIndexes with OLD_FORMAT appended. Each row maps column by
     * column to one OldIndexOutput, so every row needs at least seven columns.
     */
    public List<OldIndexOutput> getOldIndexes(String user, VConnection vConnection, String schema, String tablename) {
        final List<OldIndexOutput> indexOutputs = new ArrayList<>();
        final ResultOutput columns = queryService.run(user, vConnection, "SHOW INDEXES IN " + toTableName(schema, tablename) + " OLD_FORMAT");

        final Optional<ZenvatroError> firstError = columns.getFirstError();
        if (firstError.isPresent()) {
            throw new IllegalArgumentException(firstError.get().getMessage());
        }

        for (Object[] line : columns.getFirst().get()) {
            indexOutputs.add(new OldIndexOutput(
                    line[0].toString(),
                    line[1].toString(),
                    line[2].toString(),
                    line[3].toString(),
                    line[4].toString(),
                    line[5].toString(),
                    line[6].toString()));
        }

        return indexOutputs;
    }

    public String getVersion() {
        // Loads version.txt from the classpath as a Java properties file. Try-with-resources
        // closes the stream, and a null stream (file absent) skips loading.
        try (final InputStream document = this.getClass().getClassLoader().getResourceAsStream("version.txt")) {
            String version = UNKNOWN_VERSION;
            if (document != null) {
                final Properties props = new Properties();
                props.load(document);
                version = props.getProperty("version", UNKNOWN_VERSION);
            }
            return version;
        } catch (Exception exc) {
            LOGGER.warn("Can't retrieve the version from 'version.txt'", exc);
            return UNKNOWN_VERSION;
        }
    }

    private String quote(String s) {
        // A backtick inside the name is doubled, so the name stays one quoted identifier.
        return String.format("`%s`", s.replace("`", "``"));
    }

    /**
     * Quotes each part separately, so schema s and table t become `s`.`t`, and a dot inside either
     * name stays part of that name.
     */
    private String toTableName(String schema, String table) {
        return quote(schema) + "." + quote(table);
    }

}
