/*
 * Defines objects that track a pending change status, UPDATED or DELETED, with null meaning clean,
 * and merges each newly reported status into the current one.
 */
package net.selnelia.domain;

public interface DirtyObject {

    public enum DirtyStatus {
        UPDATED,
        DELETED;

        /**
         * A null new status clears to null and DELETED always wins, while UPDATED keeps any
         * existing status: DELETED then UPDATED stays DELETED, and only a null status becomes
         * UPDATED.
         */
        public static DirtyStatus determine(DirtyStatus currentStatus, DirtyStatus newStatus) {
            if (newStatus == null) {
                newStatus = null;
            } else {
                switch (newStatus) {
                    case DELETED:
                        newStatus = DELETED;
                        break;
                    default:
                        if (currentStatus !=null) {
                            newStatus = currentStatus;
                        }
                }
            }
            return newStatus;
        }
    }

    void setDirtyStatus(DirtyStatus status);

    DirtyStatus getDirtyStatus();
}
