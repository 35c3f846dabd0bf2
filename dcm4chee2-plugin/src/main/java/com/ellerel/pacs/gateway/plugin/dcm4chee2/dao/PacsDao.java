/*
 * Runs the plugin's three read queries against the PACS database through JPA: a filtered study
 * list, one study with its series and instances, and one instance with its series and study. Each
 * method opens its own EntityManager from the shared factory and closes it in a finally block, so
 * no persistence context outlives a call. Study-list JPQL and its parameters come from
 * FindStudiesQueryBuilder, and the other two queries are written inline. Every failure leaves as
 * Dcm4chee2PluginException, and a not-found case is first logged with the configured storage id.
 */
package com.ellerel.pacs.gateway.plugin.dcm4chee2.dao;

import com.ellerel.pacs.gateway.plugin.dcm4chee2.Config;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.dao.query.FindStudiesQuery;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.dao.query.FindStudiesQueryBuilder;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.entity.InstanceEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.entity.StudyEntity;
import com.ellerel.pacs.gateway.plugin.dcm4chee2.exception.Dcm4chee2PluginException;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacsDao {
  private static final Logger LOG = LoggerFactory.getLogger(PacsDao.class);

  private EntityManagerFactory emf;
  /**
   * Used here only to put the storage id into not-found log lines.
   */
  private Config config;

  public PacsDao(EntityManagerFactory emf, Config config) {
    this.emf = emf;
    this.config = config;
  }

  /*
   * This method returns a list of Object[]:
   * 
   * Object[0] - study.uid
   * Object[1] - study.dateTime
   * Object[2] - study.description
   * Object[3] - study.accessionNumber
   * Object[4] - study.createdTime
   * Object[5] - study.modalities
   * Object[6] - study.patient.id
   * Object[7] - study.patient.name
   * Object[8] - series.sourceAET
   * */
  public List<Object[]> findStudies(Map<Integer, Object> filters) {
    EntityManager em = emf.createEntityManager();
    try {
      // Building inside the try means a filter value of the wrong type, which fails a String cast
      // in the builder, also surfaces as a DAO exception.
      FindStudiesQuery findStudiesQuery = new FindStudiesQueryBuilder(filters).build(); // TODO: summary log
      // Rows are capped at 1000 from offset 0, so a broad filter returns only the first 1000 rows
      // in date-descending order.
      Query query = em.createQuery(findStudiesQuery.getJpql())
          .setFirstResult(0).setMaxResults(1000);
      findStudiesQuery.getParameters().forEach((key, value) -> query.setParameter(key, value));
      return query.getResultList();
    } catch (Exception e) {
      throw new Dcm4chee2PluginException("DAO exception", e); // TODO: handle
      // TODO: handle timeout
    } finally {
      em.close();
    }
  }

  public StudyEntity findStudy(String uid) {
    EntityManager em = emf.createEntityManager();
    try {
      StringBuilder jpql = new StringBuilder();
      jpql.append("from StudyEntity s");
      jpql.append(" left join fetch s.series sr");
      jpql.append(" left join fetch sr.instances i");
      jpql.append(" where s.uid = :uid");
      // Series numbers are strings and are ordered numerically once the case maps '*' to -1 and
      // null to -2; for null, '*', '3', '10' the order is null, '*', 3, 10, not the string order
      // that puts '10' before '3'.
      jpql.append(" order by cast((case when trim(sr.seriesNumber) = '*' then '-1' when sr.seriesNumber is null then '-2' else sr.seriesNumber end) as int) asc,");
      jpql.append(" cast((case when trim(i.instanceNumber) = '*' then '-1' when i.instanceNumber is null then '-2' else i.instanceNumber end) as int) asc,");
      // Ids break ties, so rows with equal numbers keep a stable order.
      jpql.append(" sr.id asc, i.id asc");
      return (StudyEntity) em.createQuery(jpql.toString()).setParameter("uid", uid).getSingleResult();
    } catch (NoResultException e) {
      LOG.error("Study not found. storageId: {}, studyUid: {}.", this.config.getStorageId(), uid);
      throw new Dcm4chee2PluginException("Object not found", e); // TODO: error handle
    } catch (Exception e) {
      throw new Dcm4chee2PluginException("DAO exception", e); // TODO: handle
      // TODO: handle timeout
    } finally {
      em.close();
    }
  }

  public InstanceEntity findInstance(String studyUid, String seriesUid, String imageUid) {
    EntityManager em = emf.createEntityManager();
    try {
      StringBuilder jpql = new StringBuilder();
      jpql.append("from InstanceEntity i")
          .append(" join fetch i.series sr")
          .append(" join fetch sr.study s")
          .append(" where s.uid = :studyUid and sr.uid = :seriesUid and i.sopInstanceUID = :imageUid");

      return (InstanceEntity) em.createQuery(jpql.toString())
          .setParameter("studyUid", studyUid).setParameter("seriesUid", seriesUid).setParameter("imageUid", imageUid)
          .getSingleResult();
    } catch (NoResultException e) {
      LOG.error(
          "Image not found. storageId: {}, studyUid: {}, seriesUid: {}, imageUid: {}",
          this.config.getStorageId(),
          studyUid,
          seriesUid,
          imageUid
      );
      throw new Dcm4chee2PluginException("Object not found", e); // TODO: error handle
    } catch (Exception e) {
      throw new Dcm4chee2PluginException("DAO exception", e); // TODO: handle
      // TODO: handle timeout
    } finally {
      em.close();
    }
  }
}
