package com.garberex.dicom.scu;

import com.garberex.dicom.DicomObject;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.TagFromName;

import java.io.IOException;
import java.util.List;

import org.dcm4che2.tool.dcmqr.DcmQR;

/**
 * A Study Root C-FIND client that runs several queries on one association. The network work is
 * stubs/dcm4che2's DcmQR over libpixelmed-java, which splits a query that lacks the UID of a
 * level above into queries of that level, as strict hierarchical peers require.
 */
public class MultiCFindSCU extends DcmQR {

    MultiCFindSCU(String host, int port, String calledAET, String callingAET) {
        super(callingAET);
        setRemoteHost(host);
        setRemotePort(port);
        setCalledAET(calledAET, false);
    }

    /**
     * The request is made in associate.
     */
    public void createAssociationRequest() {
    }

    public AssociationResult associate() {
        try {
            open();
            return new AssociationResult(true);
        } catch (Exception e) {
            return new AssociationResult(false);
        }
    }

    /**
     * The identifier names the level in (0008,0052).
     */
    public MultiCFindResult executeFind(DicomObject identifier) throws SCUException {
        AttributeList keys = identifier.getAttributeList();
        try {
            List<AttributeList> answers = find(QueryRetrieveLevel.valueOf(
                    Attribute.getSingleStringValueOrEmptyString(keys, TagFromName.QueryRetrieveLevel).trim()), keys);
            return new MultiCFindResult(answers.stream().map(answer -> new CFindItemResult(new DicomObject(answer)))
                    .toArray(CFindItemResult[]::new));
        } catch (IOException | IllegalArgumentException e) {
            throw new SCUException("C-FIND failed: " + e.getMessage(), e);
        }
    }

    public void release() throws InterruptedException {
        close();
    }
}
