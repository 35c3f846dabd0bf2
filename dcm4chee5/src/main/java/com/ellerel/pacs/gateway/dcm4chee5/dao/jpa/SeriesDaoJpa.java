/*
 * Supplies the dcm4chee5-specific JPQL for the series DAO base class. It provides the sort used
 * when listing series keys for a study, and a query that returns one row per instance of a series
 * with its file location and patient fields.
 */
package com.ellerel.pacs.gateway.dcm4chee5.dao.jpa;

import com.ellerel.pacs.gateway.dcm4chee.dao.jpa.SeriesDaoBaseJpa;

import javax.persistence.EntityManagerFactory;

public class SeriesDaoJpa extends SeriesDaoBaseJpa {

    public SeriesDaoJpa(EntityManagerFactory emf) {
        super(emf);
    }

    @Override
    protected String getSeriesPksByStudyOrderByJpql() {
        // A series with no number sorts as -1. For example, series numbers null, 2, 1 come out in
        // the order null, 1, 2.
        return "order by case when sr.seriesNo is null then -1 else sr.seriesNo end";
    }

    @Override
    protected String getMetadataJpql(String paramName) {
        StringBuilder jpql = new StringBuilder();

        jpql.append("select");
        jpql.append(" se.uid,");
        jpql.append(" se.modality,");
        jpql.append(" se.description,");
        jpql.append(" se.srcAETitle,");
        jpql.append(" i.sopIuid,");
        jpql.append(" i.sopCuid,");
        jpql.append(" loc.filePath,");
        jpql.append(" loc.fileTsUid,");
        jpql.append(" loc.storageId,");
        jpql.append(" pid.id,");
        jpql.append(" pn.givenName,");
        jpql.append(" pn.familyName,");
        jpql.append(" p.birthdate,");
        jpql.append(" (case when i.instNo is null then -1 else i.instNo end) as instanceNo");
        jpql.append(" from Series se");
        jpql.append(" join se.instance i");
        // These left joins keep instances that have no location, person name or patient ID row;
        // those columns come back null.
        jpql.append(" left join i.location loc");
        jpql.append(" join se.study s");
        jpql.append(" join s.patient p");
        jpql.append(" left join p.personName pn");
        jpql.append(" left join p.patientId pid");
        jpql.append(" where se.uid = :" + paramName);
        // When instance numbers are equal, the newest instance by date, then time, then pk comes
        // first.
        jpql.append(" order by instanceNo, i.date desc, i.time desc, i.pk desc");

        return jpql.toString();
    }

    @Override
    public int getMetadataColumnCount() {
            // Must equal the 14 expressions selected in getMetadataJpql.
            return 14;
    }

}
