/*
 * Part of the stand-in for the CaptureIt app's web service (see ServiceStub). Plain read-only
 * snapshots of what the stub has been sent, returned by ServiceStub's accessors for tests.
 */
package servicestub;

import java.util.List;

public final class Kept {

    private Kept() {
    }

    /**
     * One SaveForm call: a revision of a form instance. formJson is the submitted form (JSON
     * text, with \' already turned back into '), propertyDetails the PropertyDetails JSON text.
     */
    public record FormRevision(int instanceId, int revision, int userId, int formId, int parentId,
                               String addressLine1, String postcode, String propertyDetails,
                               String formJson, String modifiedDate) {
    }

    /**
     * One file received by SaveFormFile. base64Data is the data as sent ("" for the app's
     * "EmptyString" marker); uuidMatchesData tells whether fileUuid is the SHA-256 hex of it.
     */
    public record UploadedFile(String fileUuid, int instanceId, int formId, int userId, int fileType,
                               String fileName, String extension, String formRowLabel,
                               String base64Data, int sizeInBytes, boolean uuidMatchesData) {
    }

    /** One SubmitErrorLog report, values as sent with wrapping quotes removed. */
    public record ErrorReport(String userId, String userName, String device, String osVersion,
                              String softwareType, String versionNumber, String log, String receivedAt) {
    }

    /** The current state of one calendar job; history lists the changes the app made to it. */
    public record Job(int itemId, int jobId, int userId, String itemDescription, String startDate,
                      String endDate, boolean scheduled, int status, String statusDescription,
                      boolean acknowledged, List<String> history) {
    }

    /** One CheckIn or CheckOut; jobId is the user's job at that address, 0 when none matches. */
    public record CheckEvent(String kind, int userId, double latitude, double longitude,
                             String addressLine1, String postcode, long epochMillis, int jobId) {
    }
}
