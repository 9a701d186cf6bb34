-- Tables of the graph store on H2 1.4.200, for a URL with DATABASE_TO_LOWER=TRUE, e.g.
--   jdbc:h2:./tritest1;DATABASE_TO_LOWER=TRUE;INIT=RUNSCRIPT FROM 'classpath:schema/h2.sql'
-- Each table holds triples: id (filled from <table>_id_seq), then field1, field2, field3.

CREATE SEQUENCE IF NOT EXISTS def_edges_id_seq;
CREATE TABLE IF NOT EXISTS def_edges (id BIGINT PRIMARY KEY, field1 BIGINT, field2 VARCHAR, field3 BIGINT);
CREATE INDEX IF NOT EXISTS def_edges_field1 ON def_edges (field1);
CREATE INDEX IF NOT EXISTS def_edges_field2 ON def_edges (field2);
CREATE INDEX IF NOT EXISTS def_edges_field3 ON def_edges (field3);
CREATE SEQUENCE IF NOT EXISTS def_props_id_seq;
CREATE TABLE IF NOT EXISTS def_props (id BIGINT PRIMARY KEY, field1 BIGINT, field2 VARCHAR, field3 VARCHAR);
CREATE INDEX IF NOT EXISTS def_props_field1 ON def_props (field1);
CREATE INDEX IF NOT EXISTS def_props_field2 ON def_props (field2);
CREATE INDEX IF NOT EXISTS def_props_field3 ON def_props (field3);

CREATE SEQUENCE IF NOT EXISTS testgraph_edges_id_seq;
CREATE TABLE IF NOT EXISTS testgraph_edges (id BIGINT PRIMARY KEY, field1 BIGINT, field2 VARCHAR, field3 BIGINT);
CREATE INDEX IF NOT EXISTS testgraph_edges_field1 ON testgraph_edges (field1);
CREATE INDEX IF NOT EXISTS testgraph_edges_field2 ON testgraph_edges (field2);
CREATE INDEX IF NOT EXISTS testgraph_edges_field3 ON testgraph_edges (field3);
CREATE SEQUENCE IF NOT EXISTS testgraph_props_id_seq;
CREATE TABLE IF NOT EXISTS testgraph_props (id BIGINT PRIMARY KEY, field1 BIGINT, field2 VARCHAR, field3 VARCHAR);
CREATE INDEX IF NOT EXISTS testgraph_props_field1 ON testgraph_props (field1);
CREATE INDEX IF NOT EXISTS testgraph_props_field2 ON testgraph_props (field2);
CREATE INDEX IF NOT EXISTS testgraph_props_field3 ON testgraph_props (field3);

CREATE SEQUENCE IF NOT EXISTS edges_id_seq;
CREATE TABLE IF NOT EXISTS edges (id BIGINT PRIMARY KEY, field1 BIGINT, field2 VARCHAR, field3 BIGINT);
CREATE INDEX IF NOT EXISTS edges_field1 ON edges (field1);
CREATE INDEX IF NOT EXISTS edges_field2 ON edges (field2);
CREATE INDEX IF NOT EXISTS edges_field3 ON edges (field3);
