-- Tables of the graph store on Oracle, as OracleTableAdapter reads them: NUMBER ids and ends,
-- field3 of the props tables a CLOB. Each table holds triples: id (filled from
-- <table>_id_seq), then field1, field2, field3. No Oracle server runs here; this is untried.

CREATE SEQUENCE def_edges_id_seq;
CREATE TABLE def_edges (id NUMBER PRIMARY KEY, field1 NUMBER, field2 VARCHAR2(4000), field3 NUMBER);
CREATE INDEX def_edges_field1 ON def_edges (field1);
CREATE INDEX def_edges_field2 ON def_edges (field2);
CREATE INDEX def_edges_field3 ON def_edges (field3);
CREATE SEQUENCE def_props_id_seq;
CREATE TABLE def_props (id NUMBER PRIMARY KEY, field1 NUMBER, field2 VARCHAR2(4000), field3 CLOB);
CREATE INDEX def_props_field1 ON def_props (field1);
CREATE INDEX def_props_field2 ON def_props (field2);

CREATE SEQUENCE testgraph_edges_id_seq;
CREATE TABLE testgraph_edges (id NUMBER PRIMARY KEY, field1 NUMBER, field2 VARCHAR2(4000), field3 NUMBER);
CREATE INDEX testgraph_edges_field1 ON testgraph_edges (field1);
CREATE INDEX testgraph_edges_field2 ON testgraph_edges (field2);
CREATE INDEX testgraph_edges_field3 ON testgraph_edges (field3);
CREATE SEQUENCE testgraph_props_id_seq;
CREATE TABLE testgraph_props (id NUMBER PRIMARY KEY, field1 NUMBER, field2 VARCHAR2(4000), field3 CLOB);
CREATE INDEX testgraph_props_field1 ON testgraph_props (field1);
CREATE INDEX testgraph_props_field2 ON testgraph_props (field2);

CREATE SEQUENCE edges_id_seq;
CREATE TABLE edges (id NUMBER PRIMARY KEY, field1 NUMBER, field2 VARCHAR2(4000), field3 NUMBER);
CREATE INDEX edges_field1 ON edges (field1);
CREATE INDEX edges_field2 ON edges (field2);
CREATE INDEX edges_field3 ON edges (field3);
