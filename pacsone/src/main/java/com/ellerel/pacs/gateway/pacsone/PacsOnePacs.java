/*
 * Builds a PacsOne-backed gateway by reading a version number from one key-value file and a
 * database name from another. It then constructs the matching schema adapter and copies that
 * adapter's connection and study, series and instance services into the fields inherited from the
 * core class. The adapter object itself is not kept.
 */
package com.ellerel.pacs.gateway.pacsone;

import com.ellerel.pacs.gateway.pacsone13.PacsOne13Pacs;
import com.ellerel.pacs.gateway.pacsone21.PacsOne21Pacs;
import com.ellerel.pacs.gateway.pacsonecore.PacsOneCore;
import com.ellerel.pacs.gateway.pacsonecore.utils.DataConverter;
import com.ellerel.pacs.gateway.sdk.annotations.ConfigValue;
import com.ellerel.pacs.gateway.sdk.utils.DataUtils;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacsOnePacs extends PacsOneCore {
    private static final Logger LOG = LoggerFactory.getLogger(PacsOnePacs.class);

    /**
     * Fallback returned by getVersion when the version file has no VERSION entry; 621 selects the
     * newer adapter.
     */
    private Integer version = 621;

    public PacsOnePacs(@ConfigValue("iniPath") String iniPath,
                       @ConfigValue("versionPath") String versionPath,
                       @ConfigValue("databaseType") String databaseType,
                       @ConfigValue("databaseHost") String databaseHost,
                       @ConfigValue("databaseUser") String databaseUser,
                       @ConfigValue("databasePassword") String databasePassword,
                       @ConfigValue("databaseEncoding") String databaseEncoding,
                       @ConfigValue("searchExcludeModalities") Boolean searchExcludeModalities,
                       @ConfigValue("logSql") Boolean logSql) {

        // A null setting leaves the inherited excludeModalities value untouched, but the raw,
        // possibly null value is still passed to either adapter.
        if (searchExcludeModalities != null)
            excludeModalities = searchExcludeModalities;

        converter = new DataConverter(databaseEncoding);

        // Example: "6.1.3" becomes 613, which is below 621 and selects the older adapter; "6.2.1"
        // becomes 621 and selects the newer one.
        if (getVersion(versionPath) < 621) {
            if(LOG.isInfoEnabled())
                LOG.info("Selected Pacsone <=6.1.3 version");
            PacsOne13Pacs pacs = new PacsOne13Pacs(databaseType, databaseHost, getDatabaseName(iniPath), databaseUser, databasePassword, databaseEncoding, searchExcludeModalities, logSql);
            // The core methods work through these inherited fields, so all four must be copied
            // from the same adapter.
            this.connection = pacs.connection;
            this.seriesService = pacs.getSeriesService();
            this.studyService = pacs.getStudyService();
            this.instanceService = pacs.getInstanceService();
        } else {
            if(LOG.isInfoEnabled())
                LOG.info("Selected Pacsone >=6.2.1 version");
            PacsOne21Pacs pacs = new PacsOne21Pacs(databaseType, databaseHost, getDatabaseName(iniPath), databaseUser, databasePassword, databaseEncoding, searchExcludeModalities, logSql);
            this.connection = pacs.connection;
            this.seriesService = pacs.getSeriesService();
            this.studyService = pacs.getStudyService();
            this.instanceService = pacs.getInstanceService();
        }
    }

    /**
     * Returns the trimmed Database entry, and throws when the file yields no entries or lacks that
     * key.
     */
    public String getDatabaseName(String iniPath) {
        HashMap<String, String> data = DataUtils.getIniData(iniPath);
        if (!data.isEmpty() && data.get("Database") != null) {
            return data.get("Database").trim();
        }
        throw new RuntimeException("Missing PACS.ini database name");
    }

    public Integer getVersion(String versionPath) {
        HashMap<String, String> data = DataUtils.getIniData(versionPath);
        if (!data.isEmpty() && data.get("VERSION") != null) {
            String dataString = data.get("VERSION");
            // Dots, double quotes and semicolons are stripped so the rest parses as an integer;
            // any other leftover character makes parseInt throw NumberFormatException.
            dataString = dataString.replace(".", "");
            dataString = dataString.replace("\"", "");
            dataString = dataString.replace(";", "");
            return Integer.parseInt(dataString);
        }
        if(LOG.isInfoEnabled())
            LOG.info("Missing sharedData.php pacs version number - select" + Integer.toString(this.version));
        return this.version;
    }
}
