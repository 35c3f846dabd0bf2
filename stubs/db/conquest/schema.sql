-- Stand-in for a Conquest DICOM server database: only the tables and columns that conquest's
-- entities and HQL, and conquest-plugin's plug-in, read, with a few sample rows. Loads into MariaDB, into
-- H2 (MODE=MySQL) and into PostgreSQL.
-- Conquest keeps numbers as text. studynotes is optional: without it, notes are reported as
-- unsupported. Image files are DICOMImages.ObjectFile under the root of DICOMImages.DeviceName,
-- which dicom.ini (beside this file) gives.

CREATE TABLE DICOMPatients (
    PatientID VARCHAR(64) NOT NULL PRIMARY KEY,
    PatientNam VARCHAR(64),
    PatientBir VARCHAR(8),
    PatientSex VARCHAR(16)
);

CREATE TABLE DICOMStudies (
    StudyInsta VARCHAR(64) NOT NULL PRIMARY KEY,
    StudyDate VARCHAR(8),
    StudyTime VARCHAR(16),
    StudyID VARCHAR(16),
    StudyDescr VARCHAR(64),
    AccessionN VARCHAR(16),
    ReferPhysi VARCHAR(64),
    StudyModal VARCHAR(64),
    PatientID VARCHAR(64)
);

CREATE TABLE DICOMSeries (
    SeriesInst VARCHAR(64) NOT NULL PRIMARY KEY,
    SeriesNumb VARCHAR(12),
    SeriesDesc VARCHAR(64),
    Modality VARCHAR(16),
    StudyInsta VARCHAR(64)
);

CREATE TABLE DICOMImages (
    SOPInstanc VARCHAR(64) NOT NULL PRIMARY KEY,
    ImageID INT,
    SOPClassUI VARCHAR(64),
    ImageNumbe VARCHAR(12),
    NumberOfFr VARCHAR(12),
    AcqNumber VARCHAR(12),
    BitsStored VARCHAR(6),
    ImagePat VARCHAR(64),
    SeriesInst VARCHAR(64),
    ObjectFile VARCHAR(255),
    DeviceName VARCHAR(32),
    ImageDate VARCHAR(8),
    ImageTime VARCHAR(16)
);

CREATE TABLE studynotes (
    id INT NOT NULL PRIMARY KEY,
    uid VARCHAR(64)
);

INSERT INTO DICOMPatients VALUES ('P1', 'DOE^JOHN', '19700101', 'M');
INSERT INTO DICOMPatients VALUES ('P2', 'ROE^JANE', '19800202', 'F');

INSERT INTO DICOMStudies VALUES ('1.2.8.1', '20240115', '101500', 'S1', 'CT HEAD', 'A1', 'HOUSE^G', 'CT', 'P1');
INSERT INTO DICOMStudies VALUES ('1.2.8.2', '20230601', '083000', 'S2', 'MR KNEE', 'A2', 'GREY^M', 'MR', 'P2');

INSERT INTO DICOMSeries VALUES ('1.2.8.1.1', '1', 'Head', 'CT', '1.2.8.1');
INSERT INTO DICOMSeries VALUES ('1.2.8.1.2', '2', 'Presentation State', 'PR', '1.2.8.1');
INSERT INTO DICOMSeries VALUES ('1.2.8.2.1', '1', 'Knee', 'MR', '1.2.8.2');

INSERT INTO DICOMImages VALUES ('1.2.8.1.1.1', 1, '1.2.840.10008.5.1.4.1.1.2', '1', '1', '1', '12', 'P1', '1.2.8.1.1', 'P1/1.2.8.1.1.1.dcm', 'MAG0', '20240115', '101600');
INSERT INTO DICOMImages VALUES ('1.2.8.1.1.2', 2, '1.2.840.10008.5.1.4.1.1.2', '10', '1', '1', '12', 'P1', '1.2.8.1.1', 'P1/1.2.8.1.1.2.dcm', 'MAG0', '20240115', '101610');
INSERT INTO DICOMImages VALUES ('1.2.8.1.1.3', 3, '1.2.840.10008.5.1.4.1.1.2', '2', '1', '1', '12', 'P1', '1.2.8.1.1', 'P1/1.2.8.1.1.3.dcm', 'MAG0', '20240115', '101602');
INSERT INTO DICOMImages VALUES ('1.2.8.1.2.1', 4, '1.2.840.10008.5.1.4.1.1.11.1', '1', NULL, '1', NULL, 'P1', '1.2.8.1.2', 'P1/1.2.8.1.2.1.dcm', 'MAG0', '20240115', '102000');
INSERT INTO DICOMImages VALUES ('1.2.8.2.1.1', 5, '1.2.840.10008.5.1.4.1.1.4', '1', '1', '1', '16', 'P2', '1.2.8.2.1', 'P2/my%20knee.dcm', 'MAG1', '20230601', '083100');

INSERT INTO studynotes VALUES (1, '1.2.8.2');
