/*
 * Wraps a dcm4che2 DicomObject so callers read attributes by DicomTag instead of raw tag numbers.
 * Each getter delegates using the tag's packed id, and the date and time getters share one
 * conversion through the system default time zone.
 */
package com.ellerel.pacs.gateway.qr.dicom;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Optional;

public class DicomObject {
    private final org.dcm4che2.data.DicomObject object;

    public DicomObject(org.dcm4che2.data.DicomObject object) {
        this.object = object;
    }

    public int getInt(DicomTag tag) {
        return object.getInt(tag.getId());
    }

    public String getString(DicomTag tag) {
        return object.getString(tag.getId());
    }

    public String[] getStrings(DicomTag tag) {
        return object.getStrings(tag.getId());
    }

    public LocalDate getDate(DicomTag tag) {
        return getLocalDateTime(tag)
                .map(LocalDateTime::toLocalDate)
                .orElse(null);
    }

    public LocalTime getTime(DicomTag tag) {
        return getLocalDateTime(tag)
                .map(LocalDateTime::toLocalTime)
                .orElse(null);
    }

    /**
     * Yields empty when the attribute has no date, so getDate and getTime return null rather than
     * throwing; both read the same attribute and each keeps only its own half of the converted
     * value.
     */
    private Optional<LocalDateTime> getLocalDateTime(DicomTag tag) {
        return Optional.ofNullable(object.getDate(tag.getId()))
                .map(Date::toInstant)
                .map(this::fromInstant);
    }

    private LocalDateTime fromInstant(Instant instant) {
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
