/*
 * Stores reject reasons received as RejectReasonData, looks them up by ReasonId and displays them
 * as their text, with a bulk delete to clear the table.
 */
package com.cynorio.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.cynorio.socket.data.RejectReasonData;

@Table(name = "RejectReasons")
public class RejectReason extends Model {

    /**
     * Fixed negative reason ids; no method in this class stores or queries them.
     */
    public static final int REJECT_REASON_DRIVER = -1;
    public static final int REJECT_REASON_TIMEOUT = -2;
    public static final int REJECT_REASON_REASSIGNED = -3;

    @Column(name = "ReasonText")
    public String reasonText;
    /**
     * Unlike the id columns of the other tables here, this one isn't unique, so the same ReasonId
     * can be saved twice.
     */
    @Column(name = "ReasonId")
    public int reasonId;

    public RejectReason(RejectReasonData rejectReason) {
        reasonId = rejectReason.reasonId;
        reasonText = rejectReason.reasonText;
    }

    public RejectReason() {
    }

    public static void deleteAll() {
        new Delete()
                .from(RejectReason.class)
                .execute();
    }

    /**
     * Returns a single row, or null when none matches; when ReasonIds are duplicated, only one of
     * those rows comes back.
     */
    public static RejectReason getByReasonId(int reasonId) {
        return new Select()
                .from(RejectReason.class)
                .where("ReasonId = ?", reasonId)
                .executeSingle();
    }

    @Override
    public String toString() {
        return reasonText;
    }
}
