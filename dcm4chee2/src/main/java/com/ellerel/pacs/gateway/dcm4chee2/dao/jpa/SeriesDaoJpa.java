/*
 * Supplies the JPQL that SeriesDaoBaseJpa runs for this schema. It gives the sort order for the
 * series of a study and a metadata query that returns one row per instance file of a single
 * series, with patient fields joined in. getMetadataColumnCount must agree with the number of
 * select items in getMetadataJpql.
 */
package com.ellerel.pacs.gateway.dcm4chee2.dao.jpa;

import com.ellerel.pacs.gateway.dcm4chee.dao.jpa.SeriesDaoBaseJpa;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesDaoJpa extends SeriesDaoBaseJpa {
    private static final Logger LOG = LoggerFactory.getLogger(SeriesDaoJpa.class);

    public SeriesDaoJpa(EntityManagerFactory emf)
    {
        super(emf);
    }

    @Override
    protected String getSeriesPksByStudyOrderByJpql()
    {
        // seriesNo is text, so it is trimmed, a lone '*' becomes -1, and the result is cast to
        // integer; series numbered 10, 2 and * then sort as *, 2, 10, not in string order. The
        // clause relies on the enclosing query naming the series sr.
        return "order by cast((case when trim(sr.seriesNo) = '*' then '-1' else sr.seriesNo end) as integer)";
    }

    /**
     * paramName becomes the named parameter bound to the series UID. The file and file-system
     * joins are left joins, so an instance with no file still appears with null path columns,
     * while the study and patient joins are inner joins.
     */
    @Override
    protected String getMetadataJpql(String paramName)
    {
        StringBuilder jpql = new StringBuilder();

        jpql.append("select");
        jpql.append(" se.uid,");
        jpql.append(" se.modality,");
        jpql.append(" se.description,");
        jpql.append(" se.srcAETitle,");
        jpql.append(" i.sopIuid,");
        jpql.append(" i.sopCuid,");
        jpql.append(" f.filePath,");
        jpql.append(" f.fileTsUid,");
        jpql.append(" fs.dirPath,");
        jpql.append(" p.id,");
        jpql.append(" p.name,");
        jpql.append(" p.birthdate,");
        // Uses the same '*' to -1 mapping as series numbers; the alias lets the order by clause
        // sort numerically.
        jpql.append(" cast((case when trim(i.instNo) = '*' then '-1' else i.instNo end) as integer) as instanceNo");

        jpql.append(" from Series se");
        jpql.append(" join se.instance i");
        jpql.append(" left join i.files f");
        jpql.append(" left join f.fileSystem fs");
        jpql.append(" join se.study s");
        jpql.append(" join s.patient p");

        jpql.append(" where se.uid = :" + paramName);

        // Among instances with an equal number, the newest comes first, and then the one with the
        // highest key.
        jpql.append(" order by instanceNo, i.dateTime desc, i.pk desc");

        return jpql.toString();
    }

    @Override
    public int getMetadataColumnCount()
    {
        // Matches the 13 select items above; change both together.
        return 13;
    }
}
