-- Stand-in for a dcm4chee 4 archive database: only the tables and columns that dcm4chee's and
-- dcm4chee4's entities and JPQL read, with a few sample rows. Loads into MariaDB and into H2
-- (MODE=MySQL). A file's path is filesystem.fs_uri (a file: URI) joined with file_ref.filepath;
-- instances with replaced other than 0 are left out.

CREATE TABLE patient (
    pk INT NOT NULL PRIMARY KEY,
    pat_id VARCHAR(64),
    pat_name VARCHAR(255),
    pat_birthdate VARCHAR(16),
    pat_sex VARCHAR(16)
);

CREATE TABLE study (
    pk INT NOT NULL PRIMARY KEY,
    patient_fk INT,
    study_iuid VARCHAR(64),
    study_id VARCHAR(64),
    study_date VARCHAR(16),
    study_time VARCHAR(16),
    accession_no VARCHAR(64),
    ref_physician VARCHAR(255),
    study_desc VARCHAR(64),
    mods_in_study VARCHAR(64),
    created_time TIMESTAMP NULL
);

CREATE TABLE series (
    pk INT NOT NULL PRIMARY KEY,
    study_fk INT,
    series_iuid VARCHAR(64),
    series_no VARCHAR(16),
    modality VARCHAR(16),
    series_desc VARCHAR(64),
    src_aet VARCHAR(16)
);

CREATE TABLE instance (
    pk INT NOT NULL PRIMARY KEY,
    series_fk INT,
    sop_iuid VARCHAR(64),
    sop_cuid VARCHAR(64),
    inst_no VARCHAR(16),
    content_date VARCHAR(16),
    content_time VARCHAR(16),
    replaced INT NOT NULL DEFAULT 0
);

CREATE TABLE filesystem (
    pk INT NOT NULL PRIMARY KEY,
    fs_uri VARCHAR(255)
);

CREATE TABLE file_ref (
    pk INT NOT NULL PRIMARY KEY,
    instance_fk INT,
    filesystem_fk INT,
    filepath VARCHAR(255),
    file_tsuid VARCHAR(64)
);

CREATE TABLE studynotes (
    pk INT NOT NULL PRIMARY KEY,
    study_fk INT
);

INSERT INTO patient VALUES (1, 'P1', 'DOE^JOHN', '19700101', 'M');
INSERT INTO patient VALUES (2, 'P2', 'ROE^JANE', '19800202', 'F');

INSERT INTO study VALUES (1, 1, '1.2.4.1', 'S1', '20240115', '101500.000', 'A1', 'HOUSE^GREGORY', 'CT HEAD', 'CT', '2024-01-15 10:20:00');
INSERT INTO study VALUES (2, 2, '1.2.4.2', 'S2', '20230601', '083000.000', 'A2', 'GREY^MEREDITH', 'MR KNEE', 'MR', '2023-06-01 08:45:00');

INSERT INTO series VALUES (11, 1, '1.2.4.1.1', '1', 'CT', 'Head', 'CTAE');
INSERT INTO series VALUES (12, 1, '1.2.4.1.2', '2', 'PR', 'Presentation State', 'CTAE');
INSERT INTO series VALUES (21, 2, '1.2.4.2.1', '1', 'MR', 'Knee', 'MRAE');
INSERT INTO series VALUES (22, 2, '1.2.4.2.2', '*', 'MR', 'Knee localizer', 'MRAE2');

INSERT INTO instance VALUES (111, 11, '1.2.4.1.1.1', '1.2.840.10008.5.1.4.1.1.2', '1', '20240115', '101600.000', 0);
INSERT INTO instance VALUES (112, 11, '1.2.4.1.1.2', '1.2.840.10008.5.1.4.1.1.2', '2', '20240115', '101601.000', 0);
INSERT INTO instance VALUES (113, 11, '1.2.4.1.1.2', '1.2.840.10008.5.1.4.1.1.2', '2', '20240115', '101601.000', 1);
INSERT INTO instance VALUES (121, 12, '1.2.4.1.2.1', '1.2.840.10008.5.1.4.1.1.11.1', '1', '20240115', '102000.000', 0);
INSERT INTO instance VALUES (211, 21, '1.2.4.2.1.1', '1.2.840.10008.5.1.4.1.1.4', '1', '20230601', '083100.000', 0);
INSERT INTO instance VALUES (221, 22, '1.2.4.2.2.1', '1.2.840.10008.5.1.4.1.1.4', '*', '20230601', '083030.000', 0);

INSERT INTO filesystem VALUES (1, 'file:///archive/fs1');
INSERT INTO filesystem VALUES (2, 'file:/archive/fs2');

INSERT INTO file_ref VALUES (1111, 111, 1, '2024/1/15/10/1.2.4.1.1.1', '1.2.840.10008.1.2.1');
INSERT INTO file_ref VALUES (1121, 112, 1, '2024/1/15/10/1.2.4.1.1.2', '1.2.840.10008.1.2.1');
INSERT INTO file_ref VALUES (1211, 121, 1, '2024/1/15/10/1.2.4.1.2.1', '1.2.840.10008.1.2.1');
INSERT INTO file_ref VALUES (2111, 211, 2, '2023/6/1/8/my%20knee', '1.2.840.10008.1.2.4.70');

INSERT INTO studynotes VALUES (1, 1);
