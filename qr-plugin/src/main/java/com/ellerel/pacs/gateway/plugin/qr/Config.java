/*
 * Holds the connection settings and search options for one remote PACS node. Callers build it with
 * the identity fields, then set the optional values and call validate. The string getters turn
 * null into "", which lets validate check for emptiness without null checks. Two nullable Boolean
 * flags default to true when unset, and strictSearchIsEnabled is returned as stored, possibly
 * null.
 */
package com.ellerel.pacs.gateway.plugin.qr;

/**
 * Config structure
 */
public class Config {
    private String id;
    private String localAET;
    private String remoteAET;
    private String remoteHost;
    private int remotePort;
    private Boolean studyLevelRequest;
    private String defaultStartDate = "";
    private String defaultEndDate = "";
    private Boolean strictSearchIsEnabled;
    private Boolean multipleModalitySupport;
    private String cacheDir;

    public Config(String id, String localAET, String remoteAET, String remoteHost, int remotePort) {
        this.id = id;
        this.localAET = localAET;
        this.remoteAET = remoteAET;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
    }

    /**
     * Checks run in a fixed order and only the first failure is reported. A null AET or host
     * counts as empty because the getters return "". The port must lie in 1..65535, so 0, the
     * default for an unset int, is rejected.
     */
    public void validate() {
        if(getLocalAET().isEmpty()) {
            throw new QRPluginException("Invalid parameter 'localAET'");
        }
        if(getRemoteAET().isEmpty()) {
            throw new QRPluginException("Invalid parameter 'remoteAET'");
        }
        if(getRemoteHost().isEmpty()) {
            throw new QRPluginException("Invalid parameter 'remoteHost'");
        }
        if(remotePort <= 0 || remotePort > 65535) {
            throw new QRPluginException("Invalid parameter 'remotePort'");
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocalAET() {
        return CommonUtil.getString(localAET);
    }

    public void setLocalAET(String localAET) {
        this.localAET = localAET;
    }

    public String getRemoteAET() {
        return CommonUtil.getString(remoteAET);
    }

    public void setRemoteAET(String remoteAET) {
        this.remoteAET = remoteAET;
    }

    public String getRemoteHost() {
        return CommonUtil.getString(remoteHost);
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * Unset (null) means true; setting false is the only way to turn it off.
     */
    public boolean isStudyLevelRequest() {
        if (studyLevelRequest == null) {
            return true;
        }
        return studyLevelRequest;
    }

    public void setStudyLevelRequest(boolean studyLevelRequest) {
        this.studyLevelRequest = studyLevelRequest;
    }

    public String getDefaultStartDate() {
        return defaultStartDate;
    }

    public void setDefaultStartDate(String defaultStartDate) {
        this.defaultStartDate = defaultStartDate;
    }

    public String getDefaultEndDate() {
        return defaultEndDate;
    }

    public void setDefaultEndDate(String defaultEndDate) {
        this.defaultEndDate = defaultEndDate;
    }

    /**
     * Unlike the other two flags, no default is applied here, so callers must handle null.
     */
    public Boolean getStrictSearchIsEnabled() {
        return strictSearchIsEnabled;
    }

    public void setStrictSearchIsEnabled(Boolean strictSearchIsEnabled) {
        this.strictSearchIsEnabled = strictSearchIsEnabled;
    }

    /**
     * Unset (null) means multiple modalities are allowed, the same default rule as
     * isStudyLevelRequest.
     */
    public boolean isMultipleModalitySupport() {
        if (multipleModalitySupport == null) {
            return true;
        }
        return multipleModalitySupport;
    }

    public void setMultipleModalitySupport(Boolean multipleModalitySupport) {
        this.multipleModalitySupport = multipleModalitySupport;
    }

    /**
     * Returns "" when no cache directory is set; CMove then resolves cache files against the
     * process working directory.
     */
    public String getCacheDir() {
        return CommonUtil.getString(cacheDir);
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    @Override
    public String toString() {
        // Prints the effective values of the defaulted flags, so an unset flag appears as true.
        return "{" +
                "id='" + id + '\'' +
                ", localAET='" + localAET + '\'' +
                ", remoteAET='" + remoteAET + '\'' +
                ", remoteHost='" + remoteHost + '\'' +
                ", remotePort=" + remotePort +
                ", studyLevelRequest=" + isStudyLevelRequest() +
                ", defaultStartDate='" + defaultStartDate + '\'' +
                ", defaultEndDate='" + defaultEndDate + '\'' +
                ", strictSearchIsEnabled=" + strictSearchIsEnabled +
                ", multipleModalitySupport=" + isMultipleModalitySupport() +
                ", cacheDir='" + cacheDir + '\'' +
                '}';
    }
}
