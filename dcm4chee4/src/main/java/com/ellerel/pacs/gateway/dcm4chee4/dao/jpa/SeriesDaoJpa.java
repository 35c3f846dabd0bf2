/*
 * Supplies the series-level JPQL that SeriesDaoBaseJpa runs: an ordering of a study's series by
 * series number, and a metadata query that returns one row per non-replaced instance in a series,
 * with file, file-system and patient details.
 */
package com.ellerel.pacs.gateway.dcm4chee4.dao.jpa;

import com.ellerel.pacs.gateway.dcm4chee.dao.jpa.SeriesDaoBaseJpa;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesDaoJpa extends SeriesDaoBaseJpa {

    private static final Logger LOG = LoggerFactory.getLogger(SeriesDaoJpa.class);

    public SeriesDaoJpa(EntityManagerFactory emf) {
        super(emf);
    }

    protected String getSeriesPksByStudyOrderByJpql() {
        // The series number is text; '*' becomes -1 and every value is cast to an integer, so '*',
        // '10' and '2' sort as -1, 2, 10 and not in text order.
        return "order by cast((case when trim(sr.seriesNo) = '*' then '-1' else sr.seriesNo end) as integer)";
    }

    protected String getMetadataJpql(String paramName) {
        var jpql = new StringBuilder();
        jpql.append("select");
        jpql.append(" se.uid,");
        jpql.append(" se.modality,");
        jpql.append(" se.description,");
        jpql.append(" se.srcAETitle,");
        jpql.append(" i.sopIuid,");
        jpql.append(" i.sopCuid,");
        jpql.append(" fr.filePath,");
        jpql.append(" fr.fileTsUid,");
        jpql.append(" fs.fsUri,");
        jpql.append(" p.id,");
        jpql.append(" p.name,");
        jpql.append(" p.birthdate,");
        // The instance number is mapped the same way, and its alias instanceNo is used by the
        // order by below.
        jpql.append(" cast((case when trim(i.instNo) = '*' then '-1' else i.instNo end) as integer) as instanceNo");
        jpql.append(" from Series se");
        jpql.append(" join se.instance i");
        // Left joins keep instances that have no file reference or file system; those columns come
        // back null.
        jpql.append(" left join i.fileRef fr");
        jpql.append(" left join fr.fileSystem fs");
        jpql.append(" join se.study s");
        jpql.append(" join s.patient p");
        jpql.append(" where se.uid = :" + paramName);
        jpql.append(" and i.replaced = 0");
        // Equal instance numbers are ordered by date and time ascending, then by pk with the
        // highest first.
        jpql.append(" order by instanceNo, i.date, i.time, i.pk desc");

        return jpql.toString();
    }

    public int getMetadataColumnCount() {
        // Must equal the 13 select items above; adding or removing a column means changing this
        // number as well.
        return 13;
    }
}
