/*
 * Sets up the PacsOneCore base class to read a PacsOne 13 database. The constructor builds
 * database settings, an encoding-aware data converter and a connection manager from injected
 * configuration values. The connection manager maps the five entity classes of this module, and
 * all three results are stored in inherited fields.
 */
package com.ellerel.pacs.gateway.pacsone13;

import com.ellerel.pacs.gateway.pacsonecore.PacsOneCore;
import com.ellerel.pacs.gateway.pacsonecore.utils.ConnectionManager;
import com.ellerel.pacs.gateway.pacsonecore.utils.DataConverter;
import com.ellerel.pacs.gateway.sdk.annotations.ConfigValue;
import com.ellerel.pacs.gateway.sdk.utils.Database;

import java.util.Arrays;

/**
 * PacsOne 13 version, Most of logic is in PacsOneCore class.
 */
public class PacsOne13Pacs extends PacsOneCore {

    public PacsOne13Pacs(@ConfigValue("databaseType") String databaseType,
                         @ConfigValue("databaseHost") String databaseHost,
                         @ConfigValue("databaseName") String databaseName,
                         @ConfigValue("databaseUser") String databaseUser,
                         @ConfigValue("databasePassword") String databasePassword,
                         @ConfigValue("databaseEncoding") String databaseEncoding,
                         @ConfigValue("searchExcludeModalities") Boolean searchExcludeModalities,
                         @ConfigValue("logSql") Boolean logSql) {

        // The encoding is not stored in these database settings; it is passed only to the
        // DataConverter below.
        Database dbSettings = new Database();
        dbSettings.setDatabaseType(databaseType);
        dbSettings.setDatabaseHost(databaseHost);
        dbSettings.setDatabaseName(databaseName);
        dbSettings.setDatabaseUser(databaseUser);
        dbSettings.setLogSql(logSql);
        dbSettings.setDatabasePassword(databasePassword);

        // When the setting is absent, excludeModalities keeps its inherited value.
        if(searchExcludeModalities != null) {
            excludeModalities = searchExcludeModalities;
        }

        this.converter = new DataConverter(databaseEncoding);
        // The connection name includes the current time in milliseconds, so managers created at
        // different moments get different names. Entity classes are listed as fully qualified name
        // strings, so renaming or moving one of them means changing this list too.
        this.connection = new ConnectionManager("PacsOne13-"+Long.toString(System.currentTimeMillis()), dbSettings, Arrays.asList(
                "com.ellerel.pacs.gateway.pacsone13.entity.Study",
                "com.ellerel.pacs.gateway.pacsone13.entity.Series",
                "com.ellerel.pacs.gateway.pacsone13.entity.Instance",
                "com.ellerel.pacs.gateway.pacsone13.entity.Patient",
                "com.ellerel.pacs.gateway.pacsone13.entity.StudyNotes"
        ));
    }

}
