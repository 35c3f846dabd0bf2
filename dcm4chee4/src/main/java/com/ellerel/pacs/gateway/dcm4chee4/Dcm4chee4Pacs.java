/*
 * Reads database settings from configuration values and builds one JPA entity manager factory from
 * them through JpaConfiguration. It then answers each Pacs request by passing it to a study,
 * series or instance service. Each service is created on first use around a JPA DAO, and every DAO
 * is given the factory held here. The study DAO is also given the notes DAO, which the constructor
 * creates first so that study queries can ask it whether notes are supported.
 */
package com.ellerel.pacs.gateway.dcm4chee4;

import com.ellerel.pacs.gateway.dcm4chee.dao.InstanceDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.SeriesDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.StudyDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.StudyNotesDao;
import com.ellerel.pacs.gateway.dcm4chee.dao.jpa.StudyNotesDaoJpa;
import com.ellerel.pacs.gateway.dcm4chee.service.InstanceService;
import com.ellerel.pacs.gateway.dcm4chee.service.SeriesService;
import com.ellerel.pacs.gateway.dcm4chee.service.StudyService;
import com.ellerel.pacs.gateway.dcm4chee4.dao.jpa.InstanceDaoJpa;
import com.ellerel.pacs.gateway.dcm4chee4.dao.jpa.SeriesDaoJpa;
import com.ellerel.pacs.gateway.dcm4chee4.dao.jpa.StudyDaoJpa;
import com.ellerel.pacs.gateway.dcm4chee4.service.impl.InstanceServiceImpl;
import com.ellerel.pacs.gateway.dcm4chee4.service.impl.SeriesServiceImpl;
import com.ellerel.pacs.gateway.dcm4chee4.service.impl.StudyServiceImpl;
import com.ellerel.pacs.gateway.dcm4chee4.utils.JpaConfiguration;
import com.ellerel.pacs.gateway.sdk.Pacs;
import com.ellerel.pacs.gateway.sdk.annotations.ConfigValue;
import com.ellerel.pacs.gateway.sdk.types.SearchResult;
import com.ellerel.pacs.gateway.sdk.types.StudyCountResult;
import com.ellerel.pacs.gateway.sdk.types.form.StudySearchForm;
import com.ellerel.pacs.gateway.sdk.utils.Database;

import java.util.Collection;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dcm4chee4Pacs implements Pacs {

    private static final Logger LOG = LoggerFactory.getLogger(Dcm4chee4Pacs.class);

    /**
     * Filled from the constructor arguments before JpaConfiguration builds the factory from it, so
     * every setter must run before that call.
     */
    private Database dbSettings = new Database();
    /**
     * Set once in the constructor and then handed to every DAO this class creates.
     */
    private final EntityManagerFactory entityManagerFactory;

    private SeriesService seriesService;
    private StudyService studyService;
    private InstanceService instanceService;

    private StudyDao studyDao;
    private StudyNotesDao studyNotesDao;
    private SeriesDao seriesDao;
    private InstanceDao instanceDao;

    /**
     * Each argument is copied unchanged into dbSettings, so a null configuration value reaches
     * JpaConfiguration as null.
     */
    public Dcm4chee4Pacs(
            @ConfigValue("databaseType") String databaseType,
            @ConfigValue("databaseHost") String databaseHost,
            @ConfigValue("databaseName") String databaseName,
            @ConfigValue("databaseUser") String databaseUser,
            @ConfigValue("databasePassword") String databasePassword,
            @ConfigValue("logSql") Boolean logSql) {
        this.dbSettings.setDatabaseType(databaseType);
        this.dbSettings.setDatabaseHost(databaseHost);
        this.dbSettings.setDatabaseName(databaseName);
        this.dbSettings.setDatabaseUser(databaseUser);
        this.dbSettings.setLogSql(logSql);
        this.dbSettings.setDatabasePassword(databasePassword);

        // Every DAO takes the factory kept in a field here, so a later backend of the same type
        // doesn't replace this one's database.
        JpaConfiguration.setEntityManagerFactory(this.dbSettings);
        // Read straight after the factory is built from this instance's settings, so the field
        // keeps that factory even if JpaConfiguration later builds another.
        this.entityManagerFactory = JpaConfiguration.getEntityManagerFactory();

        // Created here rather than on demand, so getStudyDao always finds this instance and passes
        // it to StudyDaoJpa.
        this.studyNotesDao = new StudyNotesDaoJpa(entityManagerFactory);
    }

    /**
     * Built on the first call from getSeriesDao(); later calls return the same object.
     */
    public SeriesService getSeriesService() {
        if (null == this.seriesService) {
            this.seriesService = new SeriesServiceImpl(this.getSeriesDao());
        }

        return this.seriesService;
    }

    /**
     * Creating the service also creates the study DAO, and through it the notes DAO, if they do
     * not exist yet.
     */
    public StudyService getStudyService() {
        if (null == this.studyService) {
            this.studyService = new StudyServiceImpl(this.getStudyDao());
        }

        return this.studyService;
    }

    /**
     * Built on the first call from getInstanceDao(); later calls return the same object.
     */
    public InstanceService getInstanceService() {
        if (null == this.instanceService) {
            this.instanceService = new InstanceServiceImpl(this.getInstanceDao());
        }

        return this.instanceService;
    }

    /**
     * Takes the notes DAO from getStudyNotesDao(), so study queries and note lookups share one
     * notes DAO instance.
     */
    public StudyDao getStudyDao() {
        if (null == this.studyDao) {
            this.studyDao = new StudyDaoJpa(entityManagerFactory, this.getStudyNotesDao());
        }

        return this.studyDao;
    }

    /**
     * The constructor already sets this field, so this method returns that instance unless the
     * field is cleared.
     */
    public StudyNotesDao getStudyNotesDao() {
        if (null == this.studyNotesDao) {
            this.studyNotesDao = new StudyNotesDaoJpa(entityManagerFactory);
        }

        return this.studyNotesDao;
    }

    /**
     * Each DAO getter creates its DAO on the first call with the shared factory and returns the
     * same DAO on later calls.
     */
    public InstanceDao getInstanceDao() {
        if (null == this.instanceDao) {
            this.instanceDao = new InstanceDaoJpa(entityManagerFactory);
        }

        return this.instanceDao;
    }

    public SeriesDao getSeriesDao() {
        if (null == this.seriesDao) {
            this.seriesDao = new SeriesDaoJpa(entityManagerFactory);
        }

        return this.seriesDao;
    }

    /**
     * Counting is done in the study service, which uses StudyDaoJpa's count query and date
     * parameter.
     */
    public StudyCountResult getStudyCounts() {
        return this.getStudyService().getStudyCounts();
    }

    /**
     * Only the uid and includePatient are passed on to the instance service.
     */
    public Object getInstanceMetadata(String instancePkUid, Boolean includePatient, Boolean fromCache) {
        return this.getInstanceService().getMetadata(instancePkUid, includePatient);
    }

    public Object getSeriesMetadata(String seriesPkUid, Boolean fromCache) {
        return this.getSeriesService().getMetadata(seriesPkUid);
    }

    /**
     * Only the uid and disableFilter are passed on; disableFilter reaches StudyDaoJpa as the flag
     * that turns off the KO/PR and presentation-state exclusion.
     */
    public Object getStudyMetadata(String uid, Boolean disableFilter, Boolean fromCache, int type) {
        return this.getStudyService().getStudyMetadata(uid, disableFilter);
    }

    /**
     * The argument is passed unchanged to the instance service's study lookup.
     */
    public Object getStudyPkUidByFileRefPkInstanceUid(String instanceUidFileRefPK) {
        return this.getInstanceService().getStudyUidByInstanceUid(instanceUidFileRefPK);
    }

    public Object getFileRefPkInstanceUidByInstanceUid(String instanceUid) {
        return this.getInstanceService().getPkByIuid(instanceUid);
    }

    public Object getInstanceUidByFileRefPkInstanceUid(String fileRefPkInstanceUid) {
        return this.getInstanceService().getIuidByPk(fileRefPkInstanceUid);
    }

    public Object getSeriesPkUidBySeriesUid(String seriesUid) {
        return this.getSeriesService().getSeriesPkByIuid(seriesUid);
    }

    public Object getSeriesPksUidsByStudyPkUid(String studyUid) {
        return this.getSeriesService().getSeriesUidsByStudyUid(studyUid);
    }

    public void fetchStudy(String studyUid) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * The search form goes to the study service; StudyDaoJpa turns it into the where clause and
     * supplies the 16-column select.
     */
    public Collection<SearchResult> getSearchResults(StudySearchForm searchForm) {
        return this.getStudyService().searchStudies(searchForm);
    }
}
