-- Stand-in for a PacsOne 6.2.1 database: only the tables and columns that the pacsone21 entities
-- and pacsonecore's HQL read, with a few sample rows. Loads into MariaDB and into H2
-- (MODE=MySQL).

CREATE TABLE patient (
    origid VARCHAR(64) NOT NULL PRIMARY KEY,
    lastname VARCHAR(64),
    firstname VARCHAR(64),
    birthdate VARCHAR(16),
    sex VARCHAR(8)
);

CREATE TABLE study (
    uuid VARCHAR(64) NOT NULL PRIMARY KEY,
    patientid VARCHAR(64),
    id VARCHAR(16),
    studydate VARCHAR(8),
    studytime VARCHAR(16),
    description VARCHAR(64),
    accessionnum VARCHAR(16),
    referringphysician VARCHAR(64),
    readingphysician VARCHAR(64),
    modalities VARCHAR(64),
    reviewed VARCHAR(64),
    sourceae VARCHAR(16),
    -- PacsOne keeps a DATETIME here; this stand-in keeps the text that Connector/J 5.1 gives for
    -- it (yyyy-MM-dd HH:mm:ss.S), so that MariaDB and H2 hand back the same value.
    received VARCHAR(32)
);

CREATE TABLE series (
    uuid VARCHAR(64) NOT NULL PRIMARY KEY,
    studyuid VARCHAR(64),
    seriesnumber INT,
    description VARCHAR(64),
    modality VARCHAR(16)
);

CREATE TABLE image (
    uuid VARCHAR(64) NOT NULL PRIMARY KEY,
    seriesuid VARCHAR(64),
    sopclass VARCHAR(64),
    instance VARCHAR(12),
    numframes VARCHAR(12),
    bitsstored VARCHAR(6),
    path VARCHAR(255),
    instancedate VARCHAR(8),
    instancetime VARCHAR(16),
    xfersyntax VARCHAR(64)
);

CREATE TABLE studynotes (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    uuid VARCHAR(64)
);

INSERT INTO patient VALUES ('P1', 'DOE', 'JOHN', '19700101', 'M');
INSERT INTO patient VALUES ('P2', 'ROE', 'JANE', '19800202', 'F');

INSERT INTO study VALUES ('1.2.3.1', 'P1', 'S1', '20240115', '101500', 'CT HEAD', 'A1', 'HOUSE^G', 'WILSON^J', 'CT', NULL, 'CTAE', '2024-01-15 10:20:00.0');
INSERT INTO study VALUES ('1.2.3.2', 'P2', 'S2', '20230601', '083000', 'MR KNEE', 'A2', 'GREY^M', 'KELSO^B', 'MR', 'admin', 'MRAE', '2023-06-01 08:45:00.0');

INSERT INTO series VALUES ('1.2.3.1.1', '1.2.3.1', 1, 'Head', 'CT');
INSERT INTO series VALUES ('1.2.3.1.2', '1.2.3.1', 2, 'Presentation State', 'PR');
INSERT INTO series VALUES ('1.2.3.2.1', '1.2.3.2', 1, 'Knee', 'MR');
INSERT INTO series VALUES ('1.2.3.2.2', '1.2.3.2', 2, 'Knee echo', 'US');

INSERT INTO image VALUES ('1.2.3.1.1.1', '1.2.3.1.1', '1.2.840.10008.5.1.4.1.1.2', '1', '1', '12', '/data/pacsone/1.2.3.1.1.1.dcm', '20240115', '101600', '1.2.840.10008.1.2.1');
INSERT INTO image VALUES ('1.2.3.1.1.2', '1.2.3.1.1', '1.2.840.10008.5.1.4.1.1.2', '2', '1', '12', '/data/pacsone/1.2.3.1.1.2.dcm', '20240115', '101601', '1.2.840.10008.1.2.1');
INSERT INTO image VALUES ('1.2.3.1.1.10', '1.2.3.1.1', '1.2.840.10008.5.1.4.1.1.2', '10', '1', '12', '/data/pacsone/1.2.3.1.1.10.dcm', '20240115', '101610', '1.2.840.10008.1.2.1');
INSERT INTO image VALUES ('1.2.3.1.2.1', '1.2.3.1.2', '1.2.840.10008.5.1.4.1.1.11.1', '1', NULL, NULL, '/data/pacsone/1.2.3.1.2.1.dcm', '20240115', '102000', '1.2.840.10008.1.2.1');
INSERT INTO image VALUES ('1.2.3.2.1.1', '1.2.3.2.1', '1.2.840.10008.5.1.4.1.1.4', '1', '1', '16', '/data/pacsone/my%20knee/1.2.3.2.1.1.dcm', '20230601', '083100', '1.2.840.10008.1.2.1');
INSERT INTO image VALUES ('1.2.3.2.2.1', '1.2.3.2.2', '1.2.840.10008.5.1.4.1.1.6.1', '1', '0', '8', '/data/pacsone/1.2.3.2.2.1.dcm', '20230601', '083500', '1.2.840.10008.1.2.4.102');

INSERT INTO studynotes (uuid) VALUES ('1.2.3.2');
