-- Tables of the graph store on PostgreSQL. Load into the database tritest1:
--   psql -h localhost -U postgres -d tritest1 -f src/main/resources/schema/postgresql.sql
-- Each table holds triples: id (filled from <table>_id_seq, which bigserial makes), then
-- field1, field2, field3. A props table keeps strings of 900 chars and more in lg_field3, with
-- a 900-char copy in field3 (PostgresTableAdapter); field3 gets a hash index, since a btree
-- entry of 900 three-byte chars is past the btree size limit.

-- The graph "def" (DefaultGraph.create), and "testgraph" (RandomSpeedTest's "testGraph")
CREATE TABLE IF NOT EXISTS def_edges (id bigserial PRIMARY KEY, field1 bigint, field2 text, field3 bigint);
CREATE INDEX IF NOT EXISTS def_edges_field1 ON def_edges (field1);
CREATE INDEX IF NOT EXISTS def_edges_field2 ON def_edges (field2);
CREATE INDEX IF NOT EXISTS def_edges_field3 ON def_edges (field3);
CREATE TABLE IF NOT EXISTS def_props (id bigserial PRIMARY KEY, field1 bigint, field2 text, field3 text, lg_field3 text);
CREATE INDEX IF NOT EXISTS def_props_field1 ON def_props (field1);
CREATE INDEX IF NOT EXISTS def_props_field2 ON def_props (field2);
CREATE INDEX IF NOT EXISTS def_props_field3 ON def_props USING hash (field3);

CREATE TABLE IF NOT EXISTS testgraph_edges (id bigserial PRIMARY KEY, field1 bigint, field2 text, field3 bigint);
CREATE INDEX IF NOT EXISTS testgraph_edges_field1 ON testgraph_edges (field1);
CREATE INDEX IF NOT EXISTS testgraph_edges_field2 ON testgraph_edges (field2);
CREATE INDEX IF NOT EXISTS testgraph_edges_field3 ON testgraph_edges (field3);
CREATE TABLE IF NOT EXISTS testgraph_props (id bigserial PRIMARY KEY, field1 bigint, field2 text, field3 text, lg_field3 text);
CREATE INDEX IF NOT EXISTS testgraph_props_field1 ON testgraph_props (field1);
CREATE INDEX IF NOT EXISTS testgraph_props_field2 ON testgraph_props (field2);
CREATE INDEX IF NOT EXISTS testgraph_props_field3 ON testgraph_props USING hash (field3);

-- (Long, String, Long) triples of SqlTest and SqlTest2
CREATE TABLE IF NOT EXISTS edges (id bigserial PRIMARY KEY, field1 bigint, field2 text, field3 bigint);
CREATE INDEX IF NOT EXISTS edges_field1 ON edges (field1);
CREATE INDEX IF NOT EXISTS edges_field2 ON edges (field2);
CREATE INDEX IF NOT EXISTS edges_field3 ON edges (field3);

-- QueryTest2.statementPerf3 and 4 compare TO_CHAR(field3), Oracle's text conversion of a CLOB
CREATE OR REPLACE FUNCTION to_char(text) RETURNS text AS 'SELECT $1' LANGUAGE sql IMMUTABLE;
