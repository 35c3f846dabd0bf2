-- Stand-in for a dcm4chee 5 archive database: only the tables and columns that dcm4chee's and
-- dcm4chee5's entities and JPQL read, with a few sample rows. Loads into MariaDB and into H2
-- (MODE=MySQL). The storage roots are not in the database: the gateway's fsUriList maps each
-- location.storage_id to one (e.g. fs1=file:///var/local/dcm4chee-arc/fs1). As in the archive, the
-- patient and study text columns that the search reads are NOT NULL, with "*" for an empty value.

CREATE TABLE person_name (
    pk INT NOT NULL PRIMARY KEY,
    family_name VARCHAR(64),
    given_name VARCHAR(64)
);

CREATE TABLE patient_id (
    pk INT NOT NULL PRIMARY KEY,
    pat_id VARCHAR(64)
);

CREATE TABLE patient (
    pk INT NOT NULL PRIMARY KEY,
    patient_id_fk INT,
    pat_name_fk INT,
    pat_birthdate VARCHAR(16) DEFAULT '*' NOT NULL,
    pat_sex VARCHAR(16) DEFAULT '*' NOT NULL
);

CREATE TABLE study (
    pk INT NOT NULL PRIMARY KEY,
    patient_fk INT,
    study_iuid VARCHAR(64) NOT NULL,
    study_id VARCHAR(64) DEFAULT '*' NOT NULL,
    study_date VARCHAR(16) DEFAULT '*' NOT NULL,
    study_time VARCHAR(16) DEFAULT '*' NOT NULL,
    accession_no VARCHAR(64) DEFAULT '*' NOT NULL,
    study_desc VARCHAR(64) DEFAULT '*' NOT NULL,
    ref_phys_name_fk INT,
    created_time TIMESTAMP
);

CREATE TABLE series (
    pk INT NOT NULL PRIMARY KEY,
    study_fk INT,
    series_iuid VARCHAR(64),
    series_no INT,
    modality VARCHAR(16),
    series_desc VARCHAR(64),
    src_aet VARCHAR(16)
);

CREATE TABLE instance (
    pk INT NOT NULL PRIMARY KEY,
    series_fk INT,
    sop_iuid VARCHAR(64),
    sop_cuid VARCHAR(64),
    inst_no INT,
    content_date VARCHAR(16),
    content_time VARCHAR(16)
);

CREATE TABLE location (
    pk INT NOT NULL PRIMARY KEY,
    instance_fk INT,
    storage_id VARCHAR(64),
    storage_path VARCHAR(255),
    tsuid VARCHAR(64)
);

CREATE TABLE studynotes (
    pk INT NOT NULL PRIMARY KEY,
    study_fk INT
);

INSERT INTO person_name VALUES (1, 'DOE', 'JOHN');
INSERT INTO person_name VALUES (2, 'ROE', 'JANE');
INSERT INTO person_name VALUES (3, 'HOUSE', 'GREGORY');
INSERT INTO patient_id VALUES (1, 'P1');
INSERT INTO patient_id VALUES (2, 'P2');
INSERT INTO patient VALUES (1, 1, 1, '19700101', 'M');
INSERT INTO patient VALUES (2, 2, 2, '19800202', 'F');

INSERT INTO study VALUES (1, 1, '1.2.5.1', 'S1', '20240115', '101500.000', 'A1', 'CT HEAD', 3, '2024-01-15 10:20:00');
INSERT INTO study VALUES (2, 2, '1.2.5.2', 'S2', '20230601', '083000.000', 'A2', 'MR KNEE', NULL, '2023-06-01 08:45:00');

INSERT INTO series VALUES (11, 1, '1.2.5.1.1', 1, 'CT', 'Head', 'CTAE');
INSERT INTO series VALUES (12, 1, '1.2.5.1.2', 2, 'PR', 'Presentation State', 'CTAE');
INSERT INTO series VALUES (21, 2, '1.2.5.2.1', 1, 'MR', 'Knee', 'MRAE');
INSERT INTO series VALUES (22, 2, '1.2.5.2.2', 2, 'US', 'Knee echo', 'USAE');

INSERT INTO instance VALUES (111, 11, '1.2.5.1.1.1', '1.2.840.10008.5.1.4.1.1.2', 1, '20240115', '101600.000');
INSERT INTO instance VALUES (112, 11, '1.2.5.1.1.2', '1.2.840.10008.5.1.4.1.1.2', 2, '20240115', '101601.000');
INSERT INTO instance VALUES (121, 12, '1.2.5.1.2.1', '1.2.840.10008.5.1.4.1.1.11.1', 1, '20240115', '102000.000');
INSERT INTO instance VALUES (211, 21, '1.2.5.2.1.1', '1.2.840.10008.5.1.4.1.1.4', 1, '20230601', '083100.000');
INSERT INTO instance VALUES (221, 22, '1.2.5.2.2.1', '1.2.840.10008.5.1.4.1.1.6.1', 1, '20230601', '083500.000');

INSERT INTO location VALUES (1111, 111, 'fs1', '2024/01/15/1.2.5.1.1.1', '1.2.840.10008.1.2.1');
INSERT INTO location VALUES (1121, 112, 'fs1', '2024/01/15/1.2.5.1.1.2', '1.2.840.10008.1.2.1');
INSERT INTO location VALUES (1211, 121, 'fs1', '2024/01/15/1.2.5.1.2.1', '1.2.840.10008.1.2.1');
INSERT INTO location VALUES (2111, 211, 'fs2', '2023/06/01/my%20knee', '1.2.840.10008.1.2.1');
INSERT INTO location VALUES (2211, 221, 'fs2', '2023/06/01/1.2.5.2.2.1', '1.2.840.10008.1.2.4.102');

INSERT INTO studynotes VALUES (1, 2);
