/*
 * Finds where one stored DICOM image sits on disk and can open it as a stream. getImagePath looks
 * up the image record through Hibernate and gets back a filename and a device name. It uses two
 * separate single-row queries when the JDBC URL is a dBase one, and one joined study/series/image
 * query otherwise. getStoragePath turns the device name into a key, scans the ini file at
 * pathToDicomIni for it and takes the directory after '='. The filename is then resolved against
 * that directory, with backslashes turned into the platform separator on both parts.
 */
package com.ellerel.pacs.gateway.plugin.conquest;

import com.ellerel.pacs.gateway.plugin.conquest.entities.ImageEntity;
import com.ellerel.pacs.gateway.plugin.conquest.entities.SeriesEntity;
import com.ellerel.pacs.gateway.plugin.conquest.utils.ConquestPluginException;
import com.ellerel.pacs.gateway.plugin.conquest.utils.HibernateUtil;
import com.ellerel.pacs.gateway.sdk.ImageAPI;
import com.ellerel.pacs.gateway.sdk.model.ExtraParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.persistence.NoResultException;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Image implements ImageAPI {

    private static final Logger log = LoggerFactory.getLogger(Image.class);
    /**
     * Connection settings handed to HibernateUtil for the session factory; url is also checked for
     * the dBase JDBC prefix.
     */
    private String id;
    private String url;
    private String username;
    private String password;
    /**
     * Location of the ini file that getStoragePath reads; it must be non-blank when that method
     * runs.
     */
    private String pathToDicomIni;

    private static final String WHERE = "where ";
    private static final String SERIESUID = "seriesUid";
    private static final String NOINSTANCEFOUND = "No matching instance found.";

    /**
     * Leaves every field null, so getImagePath fails on url and getStoragePath on the
     * pathToDicomIni check.
     */
    public Image() {
    }

    public Image(String id, String url, String username, String password, String pathToDicomIni) {
        this.id = id;
        this.url = url;
        this.username = username;
        this.password = password;
        this.pathToDicomIni = pathToDicomIni;
    }

    /**
     * The extra parameters are ignored; the lookup depends only on the three UIDs.
     */
    @Override
    public Path getImagePath(String studyUid, String seriesUid, String imageUid, ExtraParameters extraParameters) {
        return this.getImagePath(studyUid, seriesUid, imageUid);
    }

    @Override
    public Path getImagePath(String studyUid, String seriesUid, String imageUid) {

        ImageEntity image = null;
        // try-with-resources closes the session even when a query throws; the queries run inside
        // the transaction begun next.
        try (Session session = HibernateUtil.getSessionFactory(id, url, username, password).getCurrentSession()) {

            session.getTransaction().begin();

            // dBase: image and series are queried separately instead of joined
            if (url.contains("jdbc:dbf")) {
                log.debug("dBase detected, using separate queries.");
                final Query<ImageEntity> imgQuery = session
                        .createQuery("select image from ImageEntity as image " + WHERE
                                + "image.seriesId = :seriesUid AND image.uid = :imageUid ",
                                ImageEntity.class)
                        .setParameter(SERIESUID, seriesUid)
                        .setParameter("imageUid", imageUid);
                final Query<SeriesEntity> serQuery = session
                        .createQuery("select series from SeriesEntity as series " + WHERE
                                + "series.uid = :seriesUid AND series.studyId = :studyUid ",
                                SeriesEntity.class)
                        .setParameter("studyUid", studyUid)
                        .setParameter(SERIESUID, seriesUid);

                // The image is matched on series and image UID, and the series on series and study
                // UID, so together they enforce the same links as the joined query.
                // getSingleResult throws NoResultException when nothing matches.
                image = imgQuery.getSingleResult();
                final SeriesEntity series = serQuery.getSingleResult();

                // A series row with a blank UID counts as no match.
                if (image == null || series == null || isEmpty(series.getUid())) {
                    log.error(NOINSTANCEFOUND);
                    throw new NoResultException(NOINSTANCEFOUND);
                }

            } else {
                // seriesUid is bound once and used for both series.uid and image.seriesId, tying
                // the image to the series and the series to the study.
                final Query<ImageEntity> query = session
                        .createQuery("select image from StudyEntity as study, SeriesEntity as series, ImageEntity as image "
                                + WHERE + "study.uid = :studyUid AND series.studyId = study.uid AND series.uid = :seriesUid "
                                + "AND image.seriesId = :seriesUid AND image.uid = :imageUid ", ImageEntity.class)
                        .setParameter("studyUid", studyUid)
                        .setParameter(SERIESUID, seriesUid)
                        .setParameter("imageUid", imageUid);

                image = query.getSingleResult();

                if (image == null) {
                    log.error(NOINSTANCEFOUND);
                    throw new NoResultException(NOINSTANCEFOUND);
                }
            }
            session.getTransaction().commit();
            session.close();
            log.debug("ImageEntity: {},{},{},{}", image.getUid(), image.getSeriesId(), image.getDeviceName(),
                    image.getId());

        } catch (final NoResultException e) {
            // Callers get ConquestPluginException without the cause, which is only logged here.
            log.error("Could not retrieve path to image: {}/{}/{}", studyUid, seriesUid, imageUid, e);
            throw new ConquestPluginException("Could not retrieve path to image.");

        }
        // Reached only with a found image. Example: a stored filename 'a\b.dcm' becomes 'a/b.dcm'
        // where the separator is '/'.
        final String filename = updatePathSeparators(image.getFilename());
        if (log.isDebugEnabled()) {
            log.debug("Filename retrieved: {}", filename);
        }

        final Path directory = getStoragePath(image.getDeviceName());
        if (log.isDebugEnabled()) {
            log.debug("Storage path retrieved: {}", directory);
        }
        // Path.resolve returns the filename as is when it is absolute; otherwise it appends it to
        // the storage directory.
        return directory.resolve(filename);
    }

    @Override
    public InputStream getImageInputStream(String studyUid, String seriesUid, String imageUid,
            ExtraParameters extraParameters) {
        return this.getImageInputStream(studyUid, seriesUid, imageUid);
    }

    /**
     * The returned stream is open on the file and must be closed by the caller; lookup failures
     * propagate from getImagePath as ConquestPluginException.
     */
    @Override
    public InputStream getImageInputStream(String studyUid, String seriesUid, String imageUid) {
        final Path path = this.getImagePath(studyUid, seriesUid, imageUid);
        try {
            log.debug("Retrieving image: {}", path);
            return Files.newInputStream(path);
        } catch (final IOException e) {
            log.error("Could not get InputStream using path : {}", path, e);
            throw new ConquestPluginException("Could not get InputStream.");
        }
    }

    /**
     * deviceNumber needs at least three characters, because 'Device' is inserted after the first
     * three: 'MAG0' becomes 'MAGDevice0'. A shorter value throws StringIndexOutOfBoundsException.
     */
    public Path getStoragePath(final String deviceNumber) {

        final String storageDeviceName = deviceNumber.substring(0, 3).concat("Device").concat(deviceNumber.substring(3));
        if (log.isDebugEnabled()) {
            log.debug("Parsed storage device name: {}", storageDeviceName);
        }
        if (isEmpty(pathToDicomIni)) {
            log.error("pathToDicomIni variable not set.");
            throw new ConquestPluginException("pathToDicomIni variable not set.");
        }
        final Path pathToDicom = Paths.get(pathToDicomIni);
        try (final BufferedReader br = Files.newBufferedReader(pathToDicom)) {
            String line;
            // The first line containing the key anywhere wins. Its text after the first '=' is
            // trimmed, converted to the platform separator and normalized. With no '=', indexOf
            // gives -1 and the whole line is used.
            while ((line = br.readLine()) != null) {
                if (line.contains(storageDeviceName)) {
                    return Paths.get(updatePathSeparators(line.substring(line.indexOf('=') + 1))).normalize();
                }
            }
        } catch (final IOException e) {
            log.error("Could not read dicom.ini file using path: {}", pathToDicomIni, e);
            throw new ConquestPluginException("Could not read dicom.ini file.");
        }
        // Reached when no line of the file contains the key.
        log.error("Could not find storage device: {} in  dicom.ini file at {}", storageDeviceName, pathToDicomIni);
        throw new ConquestPluginException("Could not find storage device.");

    }

    private static boolean isEmpty(final String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Null or blank input is returned untouched. Otherwise it is trimmed and each backslash is
     * replaced by File.separator, which on Windows changes nothing but the trim.
     */
    private static String updatePathSeparators(String filename) {
        if (!isEmpty(filename)) {
            filename = filename.trim().replace("\\", File.separator);
        }
        return filename;
    }
}
