-- Stand-in for the host platform's index view KSQL_INDEXES (table and index names), over H2's information schema.
CREATE VIEW IF NOT EXISTS ksql_indexes AS SELECT table_name ksql_tabname, index_name ksql_indname FROM information_schema.indexes;
