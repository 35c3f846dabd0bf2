package com.ellerel.pacs.gateway.pacsone21;

import com.ellerel.pacs.gateway.pacsonecore.PacsOneCore;
import com.ellerel.pacs.gateway.pacsonecore.utils.ConnectionManager;
import com.ellerel.pacs.gateway.pacsonecore.utils.DataConverter;
import com.ellerel.pacs.gateway.sdk.annotations.ConfigValue;
import com.ellerel.pacs.gateway.sdk.utils.Database;

import java.util.Arrays;

public class PacsOne21Pacs extends PacsOneCore
{
    /**
     * Instantiates a new Pacs one 21 pacs.
     *
     * @param databaseType            the database type
     * @param databaseHost            the database host
     * @param databaseName            the database name
     * @param databaseUser            the database user name
     * @param databasePassword        the database user password
     * @param databaseEncoding        the charset to recode
     * @param searchExcludeModalities flag to exclude modalities from the search result
     * @param logSql                  flag to turn on logging of sql queries
     */
    public PacsOne21Pacs(@ConfigValue("databaseType") String databaseType, @ConfigValue("databaseHost") String databaseHost,
                         @ConfigValue("databaseName") String databaseName, @ConfigValue("databaseUser") String databaseUser,
                         @ConfigValue("databasePassword") String databasePassword, @ConfigValue("databaseEncoding") String databaseEncoding,
                         @ConfigValue("searchExcludeModalities") Boolean searchExcludeModalities, @ConfigValue("logSql") Boolean logSql)
    {
        Database dbSettings = new Database();
        dbSettings.setDatabaseType(databaseType);
        dbSettings.setDatabaseHost(databaseHost);
        dbSettings.setDatabaseName(databaseName);
        dbSettings.setDatabaseUser(databaseUser);
        dbSettings.setLogSql(logSql);
        dbSettings.setDatabasePassword(databasePassword);

        // When the setting is absent the inherited excludeModalities value is kept, and assigning
        // the null Boolean would fail on unboxing.
        if (searchExcludeModalities != null)
        {
            excludeModalities = searchExcludeModalities;
        }
        // The encoding goes only to the converter and is not part of the connection settings.
        converter = new DataConverter(databaseEncoding);
        // The millisecond suffix keeps the name apart from instances created at other moments. Two
        // instances made in the same millisecond would share a name. Each entity class used in
        // queries must be listed here.
        connection = new ConnectionManager("PacsOne21-" + Long.toString(System.currentTimeMillis()), dbSettings,
                                           Arrays.asList("com.ellerel.pacs.gateway.pacsone21.entity.Study",
                                                         "com.ellerel.pacs.gateway.pacsone21.entity.Series",
                                                         "com.ellerel.pacs.gateway.pacsone21.entity.Instance",
                                                         "com.ellerel.pacs.gateway.pacsone21.entity.Patient",
                                                         "com.ellerel.pacs.gateway.pacsone21.entity.StudyNotes"));
    }
}
