/*
 * Adapts the Pacs interface to a dcm4chee5 database. The constructor copies the connection
 * settings into a Database object, has JpaConfiguration build an entity manager factory from them,
 * and keeps that factory. The getters then create each DAO and service once, wiring each service
 * to its DAO and to one shared FsUriService. The Pacs methods pass each request to the study,
 * series or instance service.
 */
package com.ellerel.pacs.gateway.dcm4chee5;

import com.ellerel.pacs.gateway.dcm4chee.dao.InstanceDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.SeriesDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.StudyDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.StudyNotesDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.jpa.StudyNotesDaoJpa;
import com.ellerel.pacs.gateway.dcm4chee.service.InstanceService;
import com.ellerel.pacs.gateway.dcm4chee.service.SeriesService;
import com.ellerel.pacs.gateway.dcm4chee.service.StudyService;
import com.ellerel.pacs.gateway.dcm4chee5.dao.jpa.InstanceDaoJpa;
import com.ellerel.pacs.gateway.dcm4chee5.dao.jpa.SeriesDaoJpa;
import com.ellerel.pacs.gateway.dcm4chee5.dao.jpa.StudyDaoJpa;
import com.ellerel.pacs.gateway.dcm4chee5.service.FsUriService;
import com.ellerel.pacs.gateway.dcm4chee5.service.InstanceServiceImpl;
import com.ellerel.pacs.gateway.dcm4chee5.service.SeriesServiceImpl;
import com.ellerel.pacs.gateway.dcm4chee5.service.StudyServiceImpl;
import com.ellerel.pacs.gateway.dcm4chee5.utils.JpaConfiguration;
import com.ellerel.pacs.gateway.sdk.Pacs;
import com.ellerel.pacs.gateway.sdk.annotations.ConfigValue;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.sdk.utils.Database;

import java.util.Collection;

import javax.persistence.EntityManagerFactory;

/**
 * Pacs adapter for the dcm4chee5 schema. DAOs and services are built on first use by the getters
 * below, and all of them share the entity manager factory that this object built.
 */
public class Dcm4chee5Pacs implements Pacs {

    /**
     * Filled from the constructor arguments and handed to JpaConfiguration, which builds the
     * entity manager factory from it.
     */
    private Database dbSettings = new Database();
    /**
     * Set once in the constructor; every DAO created by this object receives this same factory.
     */
    private final EntityManagerFactory entityManagerFactory;
    /**
     * Kept as the raw configuration text and passed unchanged to FsUriService when that service is
     * first created.
     */
    private String fsUriListString;
    /**
     * Set in the constructor; the remaining DAO, service and FsUriService fields stay null until
     * their getter first runs.
     */
    private StudyNotesDao studyNotesDao;
    private StudyDao studyDao;
    private StudyService studyService;
    private SeriesDao seriesDao;
    private SeriesService seriesService;
    private InstanceDao instanceDao;
    private InstanceService instanceService;
    private FsUriService fsUriService;

    public Dcm4chee5Pacs(@ConfigValue("databaseType") String databaseType, @ConfigValue("databaseHost") String databaseHost,
                         @ConfigValue("databaseName") String databaseName, @ConfigValue("databaseUser") String databaseUser,
                         @ConfigValue("databasePassword") String databasePassword, @ConfigValue("logSql") Boolean logSql,
                         @ConfigValue("fsUriList") String fsUriList) {

        // Every setting has to be on dbSettings before the factory is built below, because the
        // factory is built from this object.
        dbSettings.setDatabaseType(databaseType);
        dbSettings.setDatabaseHost(databaseHost);
        dbSettings.setDatabaseName(databaseName);
        dbSettings.setDatabaseUser(databaseUser);
        dbSettings.setLogSql(logSql);
        dbSettings.setDatabasePassword(databasePassword);
        this.fsUriListString = fsUriList;

        // This must run before any DAO is created. Every getter takes the factory kept here, so a
        // later backend of the same type doesn't replace this one's database.
        JpaConfiguration.setEntityManagerFactory(dbSettings);
        this.entityManagerFactory = JpaConfiguration.getEntityManagerFactory();
        // Created eagerly, so getStudyDao always passes this instance to StudyDaoJpa instead of
        // creating a new one.
        this.studyNotesDao = new StudyNotesDaoJpa(entityManagerFactory);
    }

    /**
     * Each getter below creates its object on the first call and returns that same object on later
     * calls.
     */
    public StudyNotesDao getStudyNotesDao() {
        if (studyNotesDao == null) {
            studyNotesDao = new StudyNotesDaoJpa(entityManagerFactory);
        }
        return studyNotesDao;
    }

    public StudyDao getStudyDao() {
        if (studyDao == null) {
            // The study DAO needs the notes DAO because its queries add a notes join and flag
            // column only when notes are supported.
            studyDao = new StudyDaoJpa(entityManagerFactory, getStudyNotesDao());
        }
        return studyDao;
    }

    public StudyService getStudyService() {
        if (studyService == null) {
            // The first call here also builds the study DAO and the notes chain, and builds the
            // shared FsUriService if no other service has done so yet.
            studyService = new StudyServiceImpl(getStudyDao(), getFsUriService());
        }
        return studyService;
    }

    public SeriesDao getSeriesDao() {
        if (seriesDao == null) {
            seriesDao = new SeriesDaoJpa(entityManagerFactory);
        }
        return seriesDao;
    }

    public SeriesService getSeriesService() {
        if (seriesService == null) {
            seriesService = new SeriesServiceImpl(getSeriesDao(), getFsUriService());
        }
        return seriesService;
    }

    public InstanceDao getInstanceDao() {
        if (instanceDao == null) {
            instanceDao = new InstanceDaoJpa(entityManagerFactory);
        }
        return instanceDao;
    }

    public InstanceService getInstanceService() {
        if (instanceService == null) {
            instanceService = new InstanceServiceImpl(getInstanceDao(), getFsUriService());
        }
        return instanceService;
    }

    public FsUriService getFsUriService() {
        if (fsUriService == null) {
            // One FsUriService is shared by the study, series and instance services, so all three
            // work from the same fsUriList value.
            fsUriService = new FsUriService(fsUriListString);
        }
        return fsUriService;
    }

    @Override
    public void fetchStudy(String studyUid) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public Collection<SearchResult> getSearchResults(StudySearchForm searchForm) {
        // Search and counts both go through the study service, which is built on the first call to
        // either method.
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
    public Object getStudyMetadata(String uid, Boolean disableFilter, Boolean fromCache, int studyUidType) {
        return getStudyService().getStudyMetadata(uid, disableFilter);
    }

    @Override
    public Object getStudyPkUidByFileRefPkInstanceUid(String instanceUidFileRefPK) {
        // Each key lookup below goes straight to the instance or series service, and the first
        // such call builds that service's DAO.
        return getInstanceService().getStudyUidByInstanceUid(instanceUidFileRefPK);
    }

    @Override
    public Object getFileRefPkInstanceUidByInstanceUid(String instanceUid) {
        return getInstanceService().getPkByIuid(instanceUid);
    }

    @Override
    public Object getInstanceUidByFileRefPkInstanceUid(String fileRefPkInstanceUid) {
        return getInstanceService().getIuidByPk(fileRefPkInstanceUid);
    }

    @Override
    public Object getSeriesPkUidBySeriesUid(String seriesUid) {
        return getSeriesService().getSeriesPkByIuid(seriesUid);
    }

    @Override
    public Object getSeriesPksUidsByStudyPkUid(String studyUid) {
        return getSeriesService().getSeriesUidsByStudyUid(studyUid);
    }

}
