/*
 * Adapts the Pacs gateway interface to a relational image archive reached through JPA. The
 * constructor copies its configuration values into a Database settings object. It then has
 * JpaConfiguration build an EntityManagerFactory from them and keeps that factory for every DAO
 * this instance creates. DAOs, and the services wrapping them, are built on the first getter call
 * and reused afterwards. Each Pacs query method forwards to the study, series or instance service,
 * which reaches the database through its DAO.
 */
package com.ellerel.pacs.gateway.dcm4chee2;

import com.ellerel.pacs.gateway.dcm4chee.dao.InstanceDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.SeriesDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.StudyDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.StudyNotesDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.jpa.StudyNotesDaoJpa;
import com.ellerel.pacs.gateway.dcm4chee.service.InstanceService;
import com.ellerel.pacs.gateway.dcm4chee.service.SeriesService;
import com.ellerel.pacs.gateway.dcm4chee.service.StudyService;
import com.ellerel.pacs.gateway.dcm4chee2.dao.jpa.InstanceDaoJpa;
import com.ellerel.pacs.gateway.dcm4chee2.dao.jpa.SeriesDaoJpa;
import com.ellerel.pacs.gateway.dcm4chee2.dao.jpa.StudyDaoJpa;
import com.ellerel.pacs.gateway.dcm4chee2.service.impl.InstanceServiceImpl;
import com.ellerel.pacs.gateway.dcm4chee2.service.impl.SeriesServiceImpl;
import com.ellerel.pacs.gateway.dcm4chee2.service.impl.StudyServiceImpl;
import com.ellerel.pacs.gateway.dcm4chee2.utils.JpaConfiguration;
import com.ellerel.pacs.gateway.sdk.Pacs;
import com.ellerel.pacs.gateway.sdk.annotations.ConfigValue;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.sdk.utils.Database;

import java.util.Collection;

import javax.persistence.EntityManagerFactory;

public class Dcm4chee2Pacs implements Pacs {

    /**
     * Connection settings, set once in the constructor and read by JpaConfiguration when it builds
     * the factory.
     */
    private Database dbSettings = new Database();
    /**
     * Shared by every DAO built here; being final, it stays the factory captured during
     * construction.
     */
    private final EntityManagerFactory entityManagerFactory;
    /**
     * The notes DAO is built in the constructor; the other DAO and service fields stay null until
     * their getter first runs.
     */
    private StudyNotesDao studyNotesDao;
    private StudyDao studyDao;
    private StudyService studyService;
    private SeriesDao seriesDao;
    private SeriesService seriesService;
    private InstanceDao instanceDao;
    private InstanceService instanceService;

    public Dcm4chee2Pacs(@ConfigValue("databaseType") String databaseType,
                         @ConfigValue("databaseHost") String databaseHost,
                         @ConfigValue("databaseName") String databaseName,
                         @ConfigValue("databaseUser") String databaseUser,
                         @ConfigValue("databasePassword") String databasePassword,
                         @ConfigValue("logSql") Boolean logSql) {
        // All settings are copied before JpaConfiguration is called, since it builds the factory
        // from this object.
        this.dbSettings.setDatabaseType(databaseType);
        this.dbSettings.setDatabaseHost(databaseHost);
        this.dbSettings.setDatabaseName(databaseName);
        this.dbSettings.setDatabaseUser(databaseUser);
        this.dbSettings.setLogSql(logSql);
        this.dbSettings.setDatabasePassword(databasePassword);

        // Must run before any DAO is built. Every DAO below takes the factory kept here, so a
        // later backend of the same type doesn't replace this one's database.
        JpaConfiguration.setEntityManagerFactory(this.dbSettings);
        this.entityManagerFactory = JpaConfiguration.getEntityManagerFactory();

        // Created eagerly so getStudyDao hands this same notes DAO to the study DAO.
        studyNotesDao = new StudyNotesDaoJpa(entityManagerFactory);
    }

    public StudyNotesDao getStudyNotesDao() {
        if(studyNotesDao == null)
            studyNotesDao = new StudyNotesDaoJpa(entityManagerFactory);

        return studyNotesDao;
    }

    /**
     * Built on first call from the shared factory and the notes DAO, then reused; every study
     * query reaches the database through it.
     */
    public StudyDao getStudyDao() {
        if(studyDao == null)
            studyDao = new StudyDaoJpa(entityManagerFactory, getStudyNotesDao());

        return studyDao;
    }

    /**
     * The first call also builds the study DAO, because the service wraps whatever getStudyDao
     * returns.
     */
    public StudyService getStudyService() {
        if(studyService == null)
            studyService = new StudyServiceImpl(getStudyDao());

        return studyService;
    }

    public SeriesDao getSeriesDao() {
        if(seriesDao == null)
            seriesDao = new SeriesDaoJpa(entityManagerFactory);

        return seriesDao;
    }

    /**
     * Same lazy pattern as the study service: the first call builds the series DAO and wraps it.
     */
    public SeriesService getSeriesService() {
        if(seriesService == null)
            seriesService = new SeriesServiceImpl(getSeriesDao());

        return seriesService;
    }

    public InstanceDao getInstanceDao() {
        if(instanceDao == null)
            instanceDao = new InstanceDaoJpa(entityManagerFactory);

        return instanceDao;
    }

    /**
     * The first call builds the instance DAO and its service; the UID and key lookups below all
     * run through this one object.
     */
    public InstanceService getInstanceService() {
        if(instanceService == null)
            instanceService = new InstanceServiceImpl(getInstanceDao());
        return instanceService;
    }

    public void fetchStudy(String studyUid) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * The search form is passed by reference to the study service, which produces the rows from
     * the study DAO's search query.
     */
    public Collection<SearchResult> getSearchResults(StudySearchForm searchForm) {
        return getStudyService().searchStudies(searchForm);
    }

    @Override
    public StudyCountResult getStudyCounts() {
        return getStudyService().getStudyCounts();
    }

    @Override
    public Object getInstanceMetadata(String instancePkUid, Boolean includePatient, Boolean fromCache) {
        return getInstanceService().getMetadata(instancePkUid, includePatient);
    }

    @Override
    public Object getSeriesMetadata(String seriesPkUid, Boolean fromCache) {
        return getSeriesService().getMetadata(seriesPkUid);
    }

    @Override
    public Object getStudyMetadata(String uid, Boolean disableFilter, Boolean fromCache, int type) {
        return getStudyService().getStudyMetadata(uid, disableFilter);
    }

    /**
     * Forwards the combined key string to the instance service's study lookup.
     */
    @Override
    public Object getStudyPkUidByFileRefPkInstanceUid(String instanceUidFileRefPK) {
        return getInstanceService().getStudyUidByInstanceUid(instanceUidFileRefPK);
    }

    /**
     * Together with getInstanceUidByFileRefPkInstanceUid, this maps between an instance UID and
     * its key in both directions, and both go through the instance service.
     */
    @Override
    public Object getFileRefPkInstanceUidByInstanceUid(String instanceUid) {
        return getInstanceService().getPkByIuid(instanceUid);
    }

    @Override
    public Object getInstanceUidByFileRefPkInstanceUid(String fileRefPkInstanceUid) {
        return getInstanceService().getIuidByPk(fileRefPkInstanceUid);
    }

    /**
     * Both series lookups, UID to key and study to its series keys, are answered by the series
     * service.
     */
    @Override
    public Object getSeriesPkUidBySeriesUid(String seriesUid) {
        return getSeriesService().getSeriesPkByIuid(seriesUid);
    }

    @Override
    public Object getSeriesPksUidsByStudyPkUid(String studyUid){
        return getSeriesService().getSeriesUidsByStudyUid(studyUid);
    }
}
